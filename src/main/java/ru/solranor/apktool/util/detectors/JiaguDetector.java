/*
 * Marks an APK as Jiagu-protected when one entry matches either libjiagu.so or libjiagu_art.so
 * through matchesPath. One match sets a flag that is never cleared.
 */
package ru.solranor.apktool.util.detectors;

public class JiaguDetector extends ProtectorDetector {
    
    private boolean detected = false;
    
    private final String JIAGU_LIB_NAME = "libjiagu.so";
    private final String JIAGU_ART_LIB_NAME = "libjiagu_art.so";
    
    @Override
    protected void onEntry(String entryName) {
        if (detected) {
            return;
        }
        
        // Both names go through matchesPath rather than equals, so where the library sits is left
        // to that helper.
        if (matchesPath(entryName, JIAGU_LIB_NAME) ||
                matchesPath(entryName, JIAGU_ART_LIB_NAME)) {
            detected = true;
        }
    }
    
    @Override
    protected String getName() {
        return "Jiagu";
    }
    
    @Override
    protected boolean isDetected() {
        return detected;
    }
}
