/*
 * Marks an archive as AndroidRepublic-modified when any scanned entry exactly equals one of nine
 * image paths under assets/emt.androidrepublic/. Matching uses whole-string equality, so a path
 * with a leading slash or different letter case does not count, and the flag never resets once
 * set.
 */
package ru.solranor.apktool.util.detectors;

public class AndroidRepublicDetector extends ProtectorDetector {

    private final String configPng = "assets/emt.androidrepublic/config.png";
    private final String monkeyPng = "assets/emt.androidrepublic/monkey.png";
    private final String systemPng = "assets/emt.androidrepublic/system.png";
    private final String system000Png = "assets/emt.androidrepublic/system_000.png";
    private final String system001Png = "assets/emt.androidrepublic/system_001.png";
    private final String system002Png = "assets/emt.androidrepublic/system_002.png";
    private final String system003Png = "assets/emt.androidrepublic/system_003.png";
    private final String system004Png = "assets/emt.androidrepublic/system_004.png";
    private final String system005Png = "assets/emt.androidrepublic/system_005.png";

    private boolean detected = false;

    @Override
    protected void scanEntry(String entry) {
        // One marker settles the result, so later entries are ignored.
        if (detected) return;
        // A single match is enough and nothing is counted; other names in the same folder, such as
        // system_006.png, are not markers.
        if (configPng.equals(entry) || monkeyPng.equals(entry)
            || systemPng.equals(entry) || system000Png.equals(entry)
            || system001Png.equals(entry) || system002Png.equals(entry)
            || system003Png.equals(entry) || system004Png.equals(entry)
            || system005Png.equals(entry)) detected = true;
    }

    @Override
    protected String getName() {
        return "AndroidRepublic";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
