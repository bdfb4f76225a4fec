/*
 * Reports Secucen AppIron when at least two of three artifact kinds are seen: a versioned JNI
 * library under lib/, a versioned Express library anywhere, or any file under assets/appiron/.
 */
package ru.solranor.apktool.util.detectors;

public class SecucenAppIronDetector extends ProtectorDetector {

    private final String appIronJniPattern = "^lib/(.*)/libAppIron-jni_v(.*)\\.so$";
    /**
     * The leading .* lets the Express library match in any folder, including assets/ or the
     * archive root.
     */
    private final String appIronExpressPattern = "^.*libAppIronExpress_v(.*)\\.so$";
    private final String appIronAssetPattern = "^assets/appiron/(.*)$";

    private boolean detected = false;
    private int jniCount = 0;
    private int expressCount = 0;
    private int assetCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        if (entryName.matches(appIronJniPattern)) {
            jniCount++;
        }
        if (entryName.matches(appIronExpressPattern)) {
            expressCount++;
        }
        if (entryName.matches(appIronAssetPattern)) {
            assetCount++;
        }

        detected = meetsThreshold();
    }

    /**
     * Counts distinct kinds, not entries. For example, lib/arm64-v8a/libAppIron-jni_v3.so plus
     * assets/appiron/cfg gives 2 and returns true.
     */
    private boolean meetsThreshold() {
        int count = 0;
        if (jniCount > 0) count++;
        if (expressCount > 0) count++;
        if (assetCount > 0) count++;
        return count >= 2;
    }

    @Override
    protected String getName() {
        return "Secucen AppIron";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
