/*
 * Reports ApkPacker once two scanned entries have matched its configuration file or its dex path
 * under assets/ApkPacker/.
 */
package ru.solranor.apktool.util.detectors;

public class ApkPackerDetector extends ProtectorDetector {

    private final String configPath = "assets/ApkPacker/apkPackerConfiguration";
    private final String classesDexPath = "assets/ApkPacker/classes.dex";

    private boolean detected = false;
    private int hits = 0;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        // Each matching entry adds one, so with one config entry and one dex entry the second
        // match brings hits to 2 and sets the flag.
        if (configPath.equals(entry) || classesDexPath.equals(entry)) hits++;
        detected = hits >= 2;
    }

    @Override
    protected String getName() {
        return "ApkPacker";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
