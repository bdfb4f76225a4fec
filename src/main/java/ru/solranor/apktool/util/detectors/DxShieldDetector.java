/*
 * Marks an APK as DxShield-protected when it contains the exact assets/DXINFO.XML entry or an
 * entry that matchesPath pairs with libdxbase.so. A single hit suffices.
 */
package ru.solranor.apktool.util.detectors;

public class DxShieldDetector extends ProtectorDetector {
    
    private boolean detected = false;
    
    private final String LIBRARY_NAME = "libdxbase.so";
    private final String INFO_XML_PATH = "assets/DXINFO.XML";
    
    @Override
    protected void onEntry(String entryName) {
        if (detected) {
            return;
        }
        
        // The XML path is compared case-sensitively, so only the upper-case name counts.
        if (INFO_XML_PATH.equals(entryName) ||
                matchesPath(entryName, LIBRARY_NAME)) {
            detected = true;
        }
    }
    
    @Override
    protected String getName() {
        return "DxShield";
    }
    
    @Override
    protected boolean isDetected() {
        return detected;
    }
}
