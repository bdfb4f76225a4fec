/*
 * Reports Tencent's Legu from four exact asset paths. firstLegacyPath is required, and any one of
 * the other three confirms it.
 */
package ru.solranor.apktool.util.detectors;

public class LeguDetector extends ProtectorDetector {

    private final String tosVersionPath = "assets/tosversion";
    private final String firstLegacyPath = "assets/0OO00l111l1l";
    private final String secondLegacyPath = "assets/0OO00oo01l1l";
    private final String datPath = "assets/o0oooOO0ooOo.dat";

    private boolean detected = false;
    private int tosCount = 0;
    private int firstCount = 0;
    private int secondCount = 0;
    private int datCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // Each name has its own counter so the rule below can treat them differently.
        if (tosVersionPath.equals(entryName)) {
            tosCount++;
        } else if (firstLegacyPath.equals(entryName)) {
            firstCount++;
        } else if (secondLegacyPath.equals(entryName)) {
            secondCount++;
        } else if (datPath.equals(entryName)) {
            datCount++;
        }

        // For example, assets/tosversion by itself gives false. Once assets/0OO00l111l1l also
        // appears, the condition holds. Without firstLegacyPath, even all three other paths
        // together never detect.
        detected = firstCount > 0 &&
                   (tosCount > 0 || secondCount > 0 || datCount > 0);
    }

    @Override
    protected String getName() {
        return "Tencent's Legu";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
