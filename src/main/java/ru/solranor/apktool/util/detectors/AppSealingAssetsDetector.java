/*
 * Reports AppSealing once more than three entries lie under assets/AppSealing/, so the fourth such
 * entry sets the flag and fewer leave it false.
 */
package ru.solranor.apktool.util.detectors;

public class AppSealingAssetsDetector extends ProtectorDetector {

    private final String assetPattern = "^assets/AppSealing/.*$";

    private boolean detected = false;
    private int hits = 0;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        if (entry.matches(assetPattern)) hits++;
        detected = hits > 3;
    }

    @Override
    protected String getName() {
        return "AppSealing";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
