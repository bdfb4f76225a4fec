/*
 * Reports ApkEncryptor when any scanned entry is exactly one of three fixed names under src/; a
 * single hit sets a flag that stays set.
 */
package ru.solranor.apktool.util.detectors;

public class ApkEncryptorDetector extends ProtectorDetector {

    /**
     * These names are compared as literal strings with equals, not as patterns, and nothing is
     * hashed here.
     */
    private final String firstHashPath = "src/2ba5b2615b9b71b48c7694d6489e0171";
    private final String secondHashPath = "src/2e15f58d32a5ff652706ef41ec85a763";
    private final String thirdHashPath = "src/3676d55f84497cbeadfc614c1b1b62fc";

    private boolean detected = false;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        if (firstHashPath.equals(entry) || secondHashPath.equals(entry)
            || thirdHashPath.equals(entry)) detected = true;
    }

    @Override
    protected String getName() {
        return "ApkEncryptor";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
