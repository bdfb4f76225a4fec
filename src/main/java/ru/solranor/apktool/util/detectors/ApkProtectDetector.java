/*
 * Marks an APK as protected by APKProtect as soon as one entry name hits any single marker: the
 * key file, anything under the apkprotect.com/ folder, or a matchesPath hit on the library name.
 */
package ru.solranor.apktool.util.detectors;

public class ApkProtectDetector extends ProtectorDetector {
    
    private boolean detected = false;
    
    private final String KEY_FILE_PATH = "apkprotect.com/key.dat";
    private final String FOLDER_PREFIX = "apkprotect.com/";
    private final String LIBRARY_NAME = "libAPKProtect.so";
    
    @Override
    protected void onEntry(String entryName) {
        // Once set, the flag is never cleared, so later entries are skipped.
        if (detected) {
            return;
        }
        
        if (KEY_FILE_PATH.equals(entryName) ||
                entryName.startsWith(FOLDER_PREFIX) ||
                matchesPath(entryName, LIBRARY_NAME)) {
            detected = true;
        }
    }
    
    @Override
    protected String getName() {
        return "APKProtect";
    }
    
    @Override
    protected boolean isDetected() {
        return detected;
    }
}
