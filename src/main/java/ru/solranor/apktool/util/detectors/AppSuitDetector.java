/*
 * Reports AppSuit when the archive holds a libAppSuit.so library and at least one of the momo or
 * meme assets under assets/appsuit/. Neither kind of evidence alone is enough, and the order in
 * which they arrive does not matter.
 */
package ru.solranor.apktool.util.detectors;

public class AppSuitDetector extends ProtectorDetector {

    private final String momoPath = "assets/appsuit/momo";
    private final String memePath = "assets/appsuit/meme";
    private final String appSuitLib = "libAppSuit.so";

    private boolean detected = false;
    private int libHits = 0;
    private int pathHits = 0;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        if (hasFileName(entry, appSuitLib)) libHits++;
        if (momoPath.equals(entry) || memePath.equals(entry)) pathHits++;
        detected = libHits > 0 && pathHits > 0;
    }

    @Override
    protected String getName() {
        return "AppSuit";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
