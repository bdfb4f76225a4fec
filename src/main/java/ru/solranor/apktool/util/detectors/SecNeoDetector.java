/*
 * Marks an APK as SecNeo-protected on a single hit: either DexHelper library name through
 * matchesPath, or the exact assets/classes0.jar.
 */
package ru.solranor.apktool.util.detectors;

public class SecNeoDetector extends ProtectorDetector {
    
    private boolean detected = false;
    
    private final String DEX_HELPER_LIB_NAME = "libDexHelper.so";
    private final String DEX_HELPER_X86_LIB_NAME = "libDexHelper-x86.so";
    private final String CLASSES0_JAR_PATH = "assets/classes0.jar";
    
    @Override
    protected void onEntry(String entryName) {
        if (detected) {
            return;
        }
        
        // The x86 library has a separate name, so matching the plain name alone would miss
        // x86-only builds.
        if (matchesPath(entryName, DEX_HELPER_LIB_NAME) ||
                matchesPath(entryName, DEX_HELPER_X86_LIB_NAME) ||
                CLASSES0_JAR_PATH.equals(entryName)) {
            detected = true;
        }
    }
    
    @Override
    protected String getName() {
        return "SecNeo";
    }
    
    @Override
    protected boolean isDetected() {
        return detected;
    }
}
