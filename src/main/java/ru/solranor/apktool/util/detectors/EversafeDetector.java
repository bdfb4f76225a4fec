/*
 * Reports Eversafe when at least two of its three artifact kinds are present: the main native
 * library, its loader library, and a data file under assets/eversafe/.
 */
package ru.solranor.apktool.util.detectors;

public class EversafeDetector extends ProtectorDetector {

    /**
     * The (.*) groups may span further slashes, so any depth below lib/ matches. The
     * libeversafe.so pattern does not match the -loader variant, because the name must end right
     * after "libeversafe".
     */
    private final String eversafeLibPattern = "^lib/(.*)/libeversafe\\.so$";
    private final String eversafeLoaderPattern = "^lib/(.*)/libeversafe-loader\\.so$";
    private final String eversafeDataPattern = "^assets/eversafe/eversafe_(.*)\\.data$";

    private boolean detected = false;
    private int libCount = 0;
    private int loaderCount = 0;
    private int dataCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        if (entryName.matches(eversafeLibPattern)) {
            libCount++;
        }
        if (entryName.matches(eversafeLoaderPattern)) {
            loaderCount++;
        }
        if (entryName.matches(eversafeDataPattern)) {
            dataCount++;
        }

        detected = meetsThreshold();
    }

    /**
     * Counts how many kinds have been seen, not how many entries. For example,
     * lib/arm64-v8a/libeversafe.so plus assets/eversafe/eversafe_a.data gives 2, so it returns
     * true. Two loader copies alone still give 1.
     */
    private boolean meetsThreshold() {
        int count = 0;
        if (libCount > 0) count++;
        if (loaderCount > 0) count++;
        if (dataCount > 0) count++;
        return count >= 2;
    }

    @Override
    protected String getName() {
        return "Eversafe";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
