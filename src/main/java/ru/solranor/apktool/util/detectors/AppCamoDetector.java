/*
 * Reports AppCamo only when the archive holds both a libalib.so under some lib/ subfolder and a
 * PNG whose folder and file names are each 32 lowercase hex characters. The two counters let these
 * entries arrive in any order, and one of each is enough.
 */
package ru.solranor.apktool.util.detectors;

public class AppCamoDetector extends ProtectorDetector {

    private final String libPattern = "^lib/(.*)/libalib\\.so$";
    private final String pngPattern = "^assets/[0-9a-f]{32}/[0-9a-f]{32}\\.png$";

    private boolean detected = false;
    private int libHits = 0;
    private int pngHits = 0;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        if (entry.matches(libPattern)) libHits++;
        if (entry.matches(pngPattern)) pngHits++;
        detected = libHits > 0 && pngHits > 0;
    }

    @Override
    protected String getName() {
        return "AppCamo";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
