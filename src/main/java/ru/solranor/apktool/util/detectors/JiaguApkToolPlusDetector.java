/*
 * Reports the ApkToolPlus variant of Jiagu only when both sign assets and the native library are
 * present.
 */
package ru.solranor.apktool.util.detectors;

public class JiaguApkToolPlusDetector extends ProtectorDetector {

    private final String jiaguDataPath = "assets/jiagu_data.bin";
    private final String signBinPath = "assets/sign.bin";
    private final String apktoolPlusJiaguLibName = "libapktoolplus_jiagu.so";

    private boolean detected = false;
    private int signMatchCount = 0;
    private int libMatchCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // Because this is an else-if, a name equal to a sign path is never also tried against the
        // library name.
        if (jiaguDataPath.equals(entryName) || signBinPath.equals(entryName)) {
            signMatchCount++;
        } else if (matchesPath(entryName, apktoolPlusJiaguLibName)) {
            libMatchCount++;
        }

        // jiagu_data.bin and sign.bin raise signMatchCount to 2, and one library hit then makes
        // the condition true in either arrival order.
        detected = signMatchCount >= 2 && libMatchCount > 0;
    }

    @Override
    protected String getName() {
        return "Jiagu (ApkToolPlus)";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
