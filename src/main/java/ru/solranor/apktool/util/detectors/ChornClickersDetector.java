/*
 * Reports ChornClickers after two matches on the armeabi libraries libhdus.so and libwjus.so;
 * other ABI folders are not checked because both paths are fixed to lib/armeabi/.
 */
package ru.solranor.apktool.util.detectors;

public class ChornClickersDetector extends ProtectorDetector {

    private final String hdusLib = "lib/armeabi/libhdus.so";
    private final String wjusLib = "lib/armeabi/libwjus.so";

    private boolean detected = false;
    private int hits = 0;

    @Override
    protected void scanEntry(String entry) {
        if (detected) return;
        if (hdusLib.equals(entry) || wjusLib.equals(entry)) hits++;
        detected = hits >= 2;
    }

    @Override
    protected String getName() {
        return "ChornClickers";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
