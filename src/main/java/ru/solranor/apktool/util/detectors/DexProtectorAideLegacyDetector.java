/*
 * Reports the older DexProtector for AIDE layout only when three matches accumulate across its
 * markers. Two are exact asset paths, and the build properties name is checked through
 * matchesPath.
 */
package ru.solranor.apktool.util.detectors;

public class DexProtectorAideLegacyDetector extends ProtectorDetector {

    private final String dexprotectClassesDatPath = "assets/dexprotect/classes.dex.dat";
    private final String eprotectDatPath = "assets/eprotect.dat";
    private final String buildPropertiesName = "dexpro-build.properties";

    private boolean detected = false;
    private int matchCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // Each call adds at most one to the count, even if a name satisfied several conditions. So
        // at least three separate entries are needed.
        if (dexprotectClassesDatPath.equals(entryName) || eprotectDatPath.equals(entryName) || matchesPath(entryName, buildPropertiesName)) {
            matchCount++;
        }

        // The threshold of 3 equals the number of markers. Seeing, for example, only the two .dat
        // assets leaves the count at 2 and the result false.
        detected = matchCount >= 3;
    }

    @Override
    protected String getName() {
        return "DexProtector for AIDE";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
