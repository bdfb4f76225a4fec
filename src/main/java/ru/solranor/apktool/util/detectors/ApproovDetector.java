/*
 * Reports Approov when both an approov library, matched through hasFileName, and the exact
 * assets/cbconfig.JSON entry have been seen. The uppercase JSON suffix is compared
 * case-sensitively, so a lowercase .json entry does not count.
 */
package ru.solranor.apktool.util.detectors;

public class ApproovDetector extends ProtectorDetector {

    private final String approovLib = "libapproov.so";
    private final String cbConfigPath = "assets/cbconfig.JSON";

    private boolean detected = false;
    private int libHits = 0;
    private int configHits = 0;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        if (hasFileName(entry, approovLib)) libHits++;
        if (cbConfigPath.equals(entry)) configHits++;
        detected = libHits > 0 && configHits > 0;
    }

    @Override
    protected String getName() {
        return "Approov";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
