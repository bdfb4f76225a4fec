/*
 * Reports VGuard when the libedex.so native library, under a lib/arm* or lib/x86* directory,
 * appears along with at least one VGuard asset.
 */
package ru.solranor.apktool.util.detectors;

public class VGuardDetector extends ProtectorDetector {

    private final String edexLibPattern = "^lib/(arm.*|x86.*)/libedex\\.so$";
    /**
     * Accepts dexsky.dba, dexsky.dbb, dexsky.dbx, dexsky.dby and the matching eb* forms.
     */
    private final String dexskyPattern = "^assets/dexsky\\.(d|e)b(a|b|x|y)$";
    private final String dexskyIniPath = "assets/dexsky.ini";
    /**
     * Matches names such as assets/dex0ab.zip, with exactly three lowercase letters or digits
     * after "dex".
     */
    private final String dexZipPattern = "^assets/dex[a-z0-9]{3}\\.zip$";
    private final String vguardPattern = "^assets/vguard\\.(key|enginehash)$";

    private boolean detected = false;
    private int libCount = 0;
    private int assetCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // A libedex.so entry is counted here, so the else branch handles only the remaining names.
        if (entryName.matches(edexLibPattern)) {
            libCount++;
        } else if (entryName.matches(edexLibPattern) || entryName.matches(dexskyPattern) ||
                   dexskyIniPath.equals(entryName) || entryName.matches(dexZipPattern) ||
                   entryName.matches(vguardPattern)) {
            assetCount++;
        }

        // For example, lib/arm64-v8a/libedex.so plus assets/vguard.key gives 1 and 1, which sets
        // detected.
        detected = libCount > 0 && assetCount > 0;
    }

    @Override
    protected String getName() {
        return "VGuard";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
