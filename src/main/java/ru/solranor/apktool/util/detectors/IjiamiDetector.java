/*
 * Marks an APK as Ijiami-protected as soon as one marker appears: the exact assets/ijiami.dat, a
 * matchesPath hit on ijiami.ajm, or any entry under assets/ijm_lib/.
 */
package ru.solranor.apktool.util.detectors;

public class IjiamiDetector extends ProtectorDetector {
    
    private boolean detected = false;
    
    private final String IJIAMI_DAT_PATH = "assets/ijiami.dat";
    private final String IJIAMI_AJM_NAME = "ijiami.ajm";
    private final String IJM_LIB_PREFIX = "assets/ijm_lib/";
    
    @Override
    protected void onEntry(String entryName) {
        if (detected) {
            return;
        }
        
        // A bare "assets/ijm_lib/" directory entry also passes the prefix test.
        if (IJIAMI_DAT_PATH.equals(entryName) ||
                matchesPath(entryName, IJIAMI_AJM_NAME) ||
                entryName.startsWith(IJM_LIB_PREFIX)) {
            detected = true;
        }
    }
    
    @Override
    protected String getName() {
        return "Ijiami";
    }
    
    @Override
    protected boolean isDetected() {
        return detected;
    }
}
