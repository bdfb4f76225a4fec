/*
 * Reports DexProtector when at least two matches occur against ten exact asset paths. Nine are
 * runtime library variants for arm-v7, arm and x86 (art.kk, art.l and dvm), and the tenth is
 * dp.mp3.
 */
package ru.solranor.apktool.util.detectors;

public class DexProtectorSoDetector extends ProtectorDetector {

    /**
     * The paths are compared with equals, so case and the assets/ prefix must match exactly, and
     * no other ABI directory is recognised.
     */
    private final String dpArmV7ArtKkSo = "assets/dp.arm-v7.art.kk.so";
    private final String dpArmV7ArtLSo = "assets/dp.arm-v7.art.l.so";
    private final String dpArmV7DvmSo = "assets/dp.arm-v7.dvm.so";
    private final String dpArmArtKkSo = "assets/dp.arm.art.kk.so";
    private final String dpArmArtLSo = "assets/dp.arm.art.l.so";
    private final String dpArmDvmSo = "assets/dp.arm.dvm.so";
    private final String dpX86ArtKkSo = "assets/dp.x86.art.kk.so";
    private final String dpX86ArtLSo = "assets/dp.x86.art.l.so";
    private final String dpX86DvmSo = "assets/dp.x86.dvm.so";
    private final String dpMp3Path = "assets/dp.mp3";

    private boolean detected = false;
    private int matchCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // Any of the ten names adds one, with no grouping by kind.
        if (dpArmV7ArtKkSo.equals(entryName) ||
            dpArmV7ArtLSo.equals(entryName) ||
            dpArmV7DvmSo.equals(entryName) ||
            dpArmArtKkSo.equals(entryName) ||
            dpArmArtLSo.equals(entryName) ||
            dpArmDvmSo.equals(entryName) ||
            dpX86ArtKkSo.equals(entryName) ||
            dpX86ArtLSo.equals(entryName) ||
            dpX86DvmSo.equals(entryName) ||
            dpMp3Path.equals(entryName)) {
            matchCount++;
        }

        // For example, "assets/dp.arm.dvm.so" followed by "assets/dp.mp3" brings the count to 2
        // and sets detected. A single library variant alone leaves it false.
        detected = matchCount >= 2;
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
