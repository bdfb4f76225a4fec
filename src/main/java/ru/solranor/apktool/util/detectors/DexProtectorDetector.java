/*
 * Reports DexProtector through either of two pairs of evidence. The first pair is a dp.*.so.dat
 * asset for one of five architectures together with a classes or resources .dat asset or dp.mp3.
 * The second pair is a libdexprotect library under assets/ together with assets/classes.dat. Four
 * counters accumulate across entries, so each pair can be completed in any order, and the flag
 * stays set after the first complete pair.
 */
package ru.solranor.apktool.util.detectors;

public class DexProtectorDetector extends ProtectorDetector {

    private final String armDat = "assets/dp.arm.so.dat";
    private final String armV7Dat = "assets/dp.arm-v7.so.dat";
    private final String armV8Dat = "assets/dp.arm-v8.so.dat";
    private final String x86Dat = "assets/dp.x86.so.dat";
    private final String x86_64Dat = "assets/dp.x86_64.so.dat";
    /**
     * Only the four listed architecture suffixes are accepted, as in
     * assets/libdexprotect_arm64.so, and the library must sit directly under assets/ rather than
     * lib/.
     */
    private final String dexProtectorLibPattern = "^assets/libdexprotect_(arm|arm64|x86|x86_64)\\.so$";
    private final String classesDexDat = "assets/classes.dex.dat";
    private final String classes1Dat = "assets/classes1.dex.dat";
    private final String classes2Dat = "assets/classes2.dex.dat";
    private final String classes3Dat = "assets/classes3.dex.dat";
    private final String resourcesDat = "assets/resources.dat";
    private final String dpMp3 = "assets/dp.mp3";
    private final String classesDat = "assets/classes.dat";

    private boolean detected = false;
    private int nativeHits = 0;
    private int dexHits = 0;
    private int libHits = 0;
    private int classesDatHits = 0;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        if (armDat.equals(entry) || armV7Dat.equals(entry)
            || armV8Dat.equals(entry) || x86Dat.equals(entry)
            || x86_64Dat.equals(entry)) nativeHits++;
        if (classesDexDat.equals(entry) || classes1Dat.equals(entry)
            || classes2Dat.equals(entry) || classes3Dat.equals(entry)
            || resourcesDat.equals(entry) || dpMp3.equals(entry)) dexHits++;
        // The library pattern and classes.dat can never match the same string, so the else-if does
        // not drop any count.
        if (entry.matches(dexProtectorLibPattern)) libHits++;
        else if (classesDat.equals(entry)) classesDatHits++;
        // Here && binds tighter than ||, so this reads as (native and dex) or (lib and
        // classes.dat); for example, dp.x86.so.dat plus classes2.dex.dat sets it without any
        // library.
        detected = nativeHits > 0 && dexHits > 0 || libHits > 0 && classesDatHits > 0;
    }

    @Override
    protected String getName() {
        return "DexProtector";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
