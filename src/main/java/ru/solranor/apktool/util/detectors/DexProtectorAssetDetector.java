/*
 * Reports DexProtector when the archive holds both a disguised asset and a native loader. The
 * asset is a .mp3 or .dat directly under assets/ with a 3 to 64 character alphanumeric stem. The
 * loader is libdexprotector.*.so or libalice.so under a lib/arm* or lib/x86* directory.
 */
package ru.solranor.apktool.util.detectors;

public class DexProtectorAssetDetector extends ProtectorDetector {

    private final String mp3Pattern = "^assets/[A-Za-z0-9]{3,64}\\.mp3$";
    private final String datPattern = "^assets/[A-Za-z0-9]{3,64}\\.dat$";
    private final String dexprotectLibPattern = "^lib/(arm.*|x86.*)/libdexprotector\\.[A-Za-z0-9.]{2,16}\\.so$";
    private final String aliceLibPattern = "^lib/(arm.*|x86.*)/libalice\\.so$";

    private boolean detected = false;
    private int assetMatchCount = 0;
    private int libMatchCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // String.matches needs the whole name to fit, and it compiles the pattern anew on every
        // call.
        if (entryName.matches(mp3Pattern) || entryName.matches(datPattern)) {
            assetMatchCount++;
        }

        if (entryName.matches(dexprotectLibPattern) || entryName.matches(aliceLibPattern)) {
            libMatchCount++;
        }

        // The two groups are counted independently and can arrive in any order. For example,
        // "assets/abc.dat" then "lib/arm64-v8a/libalice.so" gives 1 and 1, which sets detected.
        detected = assetMatchCount > 0 && libMatchCount > 0;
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
