/*
 * Marks an APK as protected by Protectt when one entry matches any of three native library names
 * through matchesPath. The first hit sets a flag that stays true for this instance.
 */
package ru.solranor.apktool.util.detectors;

public class ProtecttDetector extends ProtectorDetector {
    
    private boolean detected = false;
    
    private final String PROTECTT_NATIVE_LIB_NAME = "libprotectt-native-lib.so";
    private final String PROTECTT_AI_LIB_NAME = "libprotecttai.so";
    private final String APP_PROTECTT_NATIVE_LIB_NAME = "libapp-protectt-native-lib.so";
    
    @Override
    protected void onEntry(String entryName) {
        if (detected) {
            return;
        }
        
        // The three names differ in prefix and infix, for example libprotecttai.so versus
        // libapp-protectt-native-lib.so, so each must be listed separately.
        if (matchesPath(entryName, PROTECTT_NATIVE_LIB_NAME) ||
                matchesPath(entryName, PROTECTT_AI_LIB_NAME) ||
                matchesPath(entryName, APP_PROTECTT_NATIVE_LIB_NAME)) {
            detected = true;
        }
    }
    
    @Override
    protected String getName() {
        return "Protectt";
    }
    
    @Override
    protected boolean isDetected() {
        return detected;
    }
}
