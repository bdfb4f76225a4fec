/*
 * Marks an APK as LIAPP-protected on any single marker: an entry containing /LIAPPEgg, the exact
 * assets/LIAPP.ini, or a matchesPath hit on LIAPPClient.sc.
 */
package ru.solranor.apktool.util.detectors;

public class LiappDetector extends ProtectorDetector {
    
    private boolean detected = false;
    
    private final String LIAPP_EGG_MARKER = "/LIAPPEgg";
    private final String LIAPP_CLIENT_NAME = "LIAPPClient.sc";
    private final String LIAPP_INI_PATH = "assets/LIAPP.ini";
    
    @Override
    protected void onEntry(String entryName) {
        if (detected) {
            return;
        }
        
        // contains matches the marker anywhere in the path, so it may sit at any depth and be
        // followed by more characters. The leading slash means a top-level "LIAPPEgg" does not
        // match.
        if (entryName.contains(LIAPP_EGG_MARKER) ||
                LIAPP_INI_PATH.equals(entryName) ||
                matchesPath(entryName, LIAPP_CLIENT_NAME)) {
            detected = true;
        }
    }
    
    @Override
    protected String getName() {
        return "LIAPP";
    }
    
    @Override
    protected boolean isDetected() {
        return detected;
    }
}
