/*
 * Reports DexProtector when assets/ holds both a dp.<abi>.so.<tag>.mp3 library and a short-stem
 * .mp3, where each tag or stem has 2 to 8 alphanumerics.
 */
package ru.solranor.apktool.util.detectors;

public class DexProtectorMp3Detector extends ProtectorDetector {

    private final String dpLibMp3Pattern = "^assets/dp\\.(arm-v7|arm-v8|x86|x86_64)\\.so\\.[A-Za-z0-9]{2,8}\\.mp3$";
    private final String assetMp3Pattern = "^assets/[A-Za-z0-9]{2,8}\\.mp3$";

    private boolean detected = false;
    private int dpMatchCount = 0;
    private int assetMatchCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // The ABI alternation accepts only arm-v7, arm-v8, x86 and x86_64.
        if (entryName.matches(dpLibMp3Pattern)) {
            dpMatchCount++;
        }

        if (entryName.matches(assetMp3Pattern)) {
            assetMatchCount++;
        }

        // "assets/dp.arm-v8.so.ab12.mp3" counts only as a dp library, because its dots fail the
        // alphanumeric stem of assetMp3Pattern. Adding "assets/xy.mp3" satisfies both counts.
        detected = dpMatchCount > 0 && assetMatchCount > 0;
    }

    @Override
    protected String getName() {
        return "DexProtector";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
