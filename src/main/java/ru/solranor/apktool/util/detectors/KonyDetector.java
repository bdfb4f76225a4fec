/*
 * Reports Kony when the JavaScript VM library is present together with both application.properties
 * and js/startup.js under assets/.
 */
package ru.solranor.apktool.util.detectors;

public class KonyDetector extends ProtectorDetector {

    private final String konyLibName = "libkonyjsvm.so";
    private final String applicationPropertiesPath = "assets/application.properties";
    private final String startupJsPath = "assets/js/startup.js";

    private boolean detected = false;
    private int libCount = 0;
    private int assetCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // The library is tested first, and only non-library names reach the asset comparisons.
        if (matchesPath(entryName, konyLibName)) {
            libCount++;
        } else if (applicationPropertiesPath.equals(entryName) || startupJsPath.equals(entryName)) {
            assetCount++;
        }

        // With distinct entries, assetCount reaches 2 only when both assets exist. The library
        // plus application.properties alone leaves the result false.
        detected = libCount > 0 && assetCount >= 2;
    }

    @Override
    protected String getName() {
        return "Kony";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
