/*
 * Reports DexProtector when an encrypted per-ABI library or dex blob and a plain .dat or .mp3
 * asset both appear under assets/. The stems are 2 to 50 characters of letters, digits and dots.
 */
package ru.solranor.apktool.util.detectors;

public class DexProtectorDatDetector extends ProtectorDetector {

    private final String armV7SoDatPattern = "^assets/[A-Za-z0-9.]{2,50}\\.arm-v7\\.so\\.dat$";
    private final String armV8SoDatPattern = "^assets/[A-Za-z0-9.]{2,50}\\.arm-v8\\.so\\.dat$";
    private final String armSoDatPattern = "^assets/[A-Za-z0-9.]{2,50}\\.arm\\.so\\.dat$";
    private final String dexDatPattern = "^assets/[A-Za-z0-9.]{2,50}\\.dex\\.dat$";
    private final String x86SoDatPattern = "^assets/[A-Za-z0-9.]{2,50}\\.x86\\.so\\.dat$";
    private final String x86_64SoDatPattern = "^assets/[A-Za-z0-9.]{2,50}\\.x86_64\\.so\\.dat$";
    private final String mp3Pattern = "^assets/[A-Za-z0-9.]{2,50}\\.mp3$";
    private final String datPattern = "^assets/[A-Za-z0-9.]{2,50}\\.dat$";

    private boolean detected = false;
    private int libMatchCount = 0;
    private int assetMatchCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // Six suffix patterns feed the library group. Their stems forbid '-' and '_', so only the
        // fixed suffix carries the ABI name.
        if (entryName.matches(armV7SoDatPattern) ||
            entryName.matches(armV8SoDatPattern) ||
            entryName.matches(armSoDatPattern) ||
            entryName.matches(dexDatPattern) ||
            entryName.matches(x86SoDatPattern) ||
            entryName.matches(x86_64SoDatPattern)) {
            libMatchCount++;
        }

        // This check is independent of the one above, not an else-branch, so both groups are
        // evaluated for every entry.
        if (entryName.matches(datPattern) || entryName.matches(mp3Pattern)) {
            assetMatchCount++;
        }

        // Worked example: "assets/ab.arm-v7.so.dat" raises only libMatchCount, because the '-'
        // keeps it out of datPattern. Then "assets/cd.mp3" raises assetMatchCount, and the result
        // becomes true.
        detected = libMatchCount > 0 && assetMatchCount > 0;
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
