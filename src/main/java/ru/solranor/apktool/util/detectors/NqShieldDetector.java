/*
 * Marks an APK as protected by NQ Shield when one entry matches any of three names through
 * matchesPath: the shared library or the bare names nqshield and nqshell.
 */
package ru.solranor.apktool.util.detectors;

public class NqShieldDetector extends ProtectorDetector {
    
    private boolean detected = false;
    
    private final String NQSHIELD_LIB_NAME = "libnqshield.so";
    private final String NQSHIELD_NAME = "nqshield";
    private final String NQSHELL_NAME = "nqshell";
    
    @Override
    protected void onEntry(String entryName) {
        if (detected) {
            return;
        }
        
        // Only the first name carries a lib prefix and .so suffix. Whether the bare names match
        // files with extensions depends entirely on matchesPath.
        if (matchesPath(entryName, NQSHIELD_LIB_NAME) ||
                matchesPath(entryName, NQSHIELD_NAME) ||
                matchesPath(entryName, NQSHELL_NAME)) {
            detected = true;
        }
    }
    
    @Override
    protected String getName() {
        return "NQ Shield";
    }
    
    @Override
    protected boolean isDetected() {
        return detected;
    }
}
