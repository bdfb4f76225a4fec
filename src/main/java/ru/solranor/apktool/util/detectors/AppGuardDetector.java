/*
 * Reports AppGuard through two routes: two entries that lie under assets/appguard/ or equal
 * assets/classes.sox, or any one direct marker such as the AppGuard jar, the .dgc file or a native
 * AppGuard library under an arm or x86 folder.
 */
package ru.solranor.apktool.util.detectors;

public class AppGuardDetector extends ProtectorDetector {

    private final String appGuardPrefix = "assets/appguard/";
    private final String classesSoxPath = "assets/classes.sox";
    private final String jarPath = "assets/AppGuard0.jar";
    private final String dgcPath = "assets/AppGuard.dgc";
    private final String libPattern = "^lib/(arm.*|x86.*)/libAppGuard\\.so$";
    private final String x86LibName = "libAppGuard-x86.so";

    private boolean detected = false;
    private int hits = 0;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        if (entry.startsWith(appGuardPrefix) || classesSoxPath.equals(entry)) hits++;
        // This assignment must run before the direct-marker check below; placed after it, a false
        // count result would overwrite a direct hit found on the same entry.
        detected = hits >= 2;
        if (jarPath.equals(entry) || dgcPath.equals(entry)
            || entry.matches(libPattern) || hasFileName(entry, x86LibName)) detected = true;
    }

    @Override
    protected String getName() {
        return "AppGuard";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
