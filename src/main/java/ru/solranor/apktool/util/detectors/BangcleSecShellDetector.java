/*
 * Reports Bangcle SecShell when assets/secData0.jar is present alongside either the SecShell
 * library or its x86 variant, in any order.
 */
package ru.solranor.apktool.util.detectors;

public class BangcleSecShellDetector extends ProtectorDetector {

    private final String secData0JarPath = "assets/secData0.jar";
    private final String secShellLib = "libSecShell.so";
    private final String secShellX86Lib = "libSecShell-x86.so";

    private boolean detected = false;
    private int dataHits = 0;
    private int libHits = 0;
    private int x86Hits = 0;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        // The else-if chain lets each entry raise at most one counter; the data jar must match by
        // full path, while the libraries are matched through hasFileName.
        if (secData0JarPath.equals(entry)) dataHits++;
        else if (hasFileName(entry, secShellLib)) libHits++;
        else if (hasFileName(entry, secShellX86Lib)) x86Hits++;
        detected = dataHits > 0 && (libHits > 0 || x86Hits > 0);
    }

    @Override
    protected String getName() {
        return "Bangcle (SecShell)";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
