/*
 * Reports ApkProtector when any entry fits either versioned asset pattern, such as
 * assets/protect/cls-v2.mz or assets/dex/classes-v10.bin.
 */
package ru.solranor.apktool.util.detectors;

public class ApkProtectorDetector extends ProtectorDetector {

    private final String clsPattern = "^assets/protect/cls-v\\d+\\.mz$";
    private final String classesPattern = "^assets/dex/classes-v\\d+\\.bin$";

    private boolean detected = false;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        // Plain assignment is enough because the early return keeps any later non-matching entry
        // from clearing a true result.
        detected = entry.matches(clsPattern) || entry.matches(classesPattern);
    }

    @Override
    protected String getName() {
        return "ApkProtector";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
