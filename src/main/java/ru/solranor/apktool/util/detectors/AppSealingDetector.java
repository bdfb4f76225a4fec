/*
 * Reports AppSealing only when all three kinds of evidence have been seen: the covault library,
 * the covault-appsec library, and two hits on the appsealing or sealed1 dex assets.
 */
package ru.solranor.apktool.util.detectors;

public class AppSealingDetector extends ProtectorDetector {

    private final String covaultLib = "libcovault.so";
    private final String covaultAppsecLib = "libcovault-appsec.so";
    private final String appsealingDexPath = "assets/appsealing.dex";
    private final String sealedDexPath = "assets/sealed1.dex";

    private boolean detected = false;
    private int covaultHits = 0;
    private int appsecHits = 0;
    private int dexHits = 0;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        // Libraries are checked by name through the hasFileName helper, while the dex assets need
        // an exact full path.
        if (hasFileName(entry, covaultLib)) covaultHits++;
        if (hasFileName(entry, covaultAppsecLib)) appsecHits++;
        if (appsealingDexPath.equals(entry) || sealedDexPath.equals(entry)) dexHits++;
        // Example: both dex assets plus one of each library give dexHits 2, appsecHits 1 and
        // covaultHits 1, which sets the flag.
        detected = dexHits >= 2 && appsecHits > 0 && covaultHits > 0;
    }

    @Override
    protected String getName() {
        return "AppSealing";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
