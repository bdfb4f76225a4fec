/*
 * Reports Bangcle on the first entry that is the plugin container dex or that passes hasFileName
 * against one of four library or jar names. Any single marker suffices, and the flag stays set.
 */
package ru.solranor.apktool.util.detectors;

public class BangcleDetector extends ProtectorDetector {

    private final String secExeLib = "libsecexe.so";
    private final String secMainLib = "libsecmain.so";
    private final String containerDexPath = "assets/bangcleplugin/container.dex";
    /**
     * The two jar names differ only by an underscore, and each is checked on its own.
     */
    private final String bangcleClassesJar = "bangcleclasses.jar";
    private final String bangcleClassesUnderscoreJar = "bangcle_classes.jar";

    private boolean detected = false;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        if (containerDexPath.equals(entry) || hasFileName(entry, secExeLib)
            || hasFileName(entry, secMainLib) || hasFileName(entry, bangcleClassesJar)
            || hasFileName(entry, bangcleClassesUnderscoreJar)) detected = true;
    }

    @Override
    protected String getName() {
        return "Bangcle";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
