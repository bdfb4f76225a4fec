/*
 * Reports Virbox when a SandHook library and a v++ library have both been seen, each matched by
 * name through hasFileName.
 */
package ru.solranor.apktool.util.detectors;

public class VirboxDetector extends ProtectorDetector {

    private final String sandhookLibName = "libsandhook.so";
    private final String sandhookNativeLibName = "libsandhook-native.so";
    private final String v64LibName = "libv++_64.so";
    private final String vppLibName = "libv++.so";

    private boolean detected = false;
    private int sandhookHits = 0;
    private int vppHits = 0;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        // The else-if keeps one entry from counting for both groups, so no single entry can
        // satisfy the check on its own.
        if (hasFileName(entry, sandhookLibName) || hasFileName(entry, sandhookNativeLibName)) sandhookHits++;
        else if (hasFileName(entry, v64LibName) || hasFileName(entry, vppLibName)) vppHits++;
        detected = sandhookHits > 0 && vppHits > 0;
    }

    @Override
    protected String getName() {
        return "Virbox";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
