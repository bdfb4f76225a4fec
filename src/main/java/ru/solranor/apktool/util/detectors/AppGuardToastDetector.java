/*
 * Reports the TOAST AppGuard variant when a loader or diresu native library is present together
 * with either a classes archive or one of four config assets. Counters accumulate across entries,
 * so the pieces can appear in any order.
 */
package ru.solranor.apktool.util.detectors;

public class AppGuardToastDetector extends ProtectorDetector {

    /**
     * The optional single digit from 1 to 9 admits assets/classes.jet or assets/classes2.zip but
     * not classes0.zip or classes10.jet.
     */
    private final String classesPattern = "^assets/classes[1-9]{0,1}\\.(jet|zip)$";
    private final String loaderLibPattern = "^lib/(arm.*|x86.*)/libloader\\.so$";
    private final String diresuLibPattern = "^lib/(arm.*|x86.*)/libdiresu\\.so$";
    private final String m7aPath = "assets/m7a";
    private final String m8aPath = "assets/m8a";
    private final String agConfigPath = "assets/agconfig";
    private final String agMetaInfoPath = "assets/agmetainfo";

    private boolean detected = false;
    private int classesHits = 0;
    private int libHits = 0;
    private int assetHits = 0;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        // The else-if chain puts each entry in at most one bucket, and the library count is
        // mandatory in the final test.
        if (entry.matches(classesPattern)) classesHits++;
        else if (entry.matches(loaderLibPattern) || entry.matches(diresuLibPattern)) libHits++;
        else if (m7aPath.equals(entry) || m8aPath.equals(entry)
            || agConfigPath.equals(entry) || agMetaInfoPath.equals(entry)) assetHits++;
        detected = libHits > 0 && (classesHits > 0 || assetHits > 0);
    }

    @Override
    protected String getName() {
        return "AppGuard (TOAST-NHNent)";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
