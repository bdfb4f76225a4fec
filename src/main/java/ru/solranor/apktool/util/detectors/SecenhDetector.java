/*
 * Reports Secenh when one of its two library assets and one of its two resource assets both appear
 * as exact paths under assets/.
 */
package ru.solranor.apktool.util.detectors;

public class SecenhDetector extends ProtectorDetector {

    private final String secenhLibPath = "assets/libsecenh.so";
    private final String secenhX86LibPath = "assets/libsecenh_x86.so";
    private final String respatcherJarPath = "assets/respatcher.jar";
    private final String resZipPath = "assets/res.zip";

    private boolean detected = false;
    private int secenhCount = 0;
    private int resCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // The ARM-style and x86 library names count toward the same group, so either one satisfies
        // that side.
        if (secenhLibPath.equals(entryName) || secenhX86LibPath.equals(entryName)) {
            secenhCount++;
        } else if (respatcherJarPath.equals(entryName) || resZipPath.equals(entryName)) {
            resCount++;
        }

        // For example, assets/libsecenh_x86.so plus assets/res.zip gives 1 and 1, which is enough.
        // Two library assets without a resource asset are not.
        detected = secenhCount > 0 && resCount > 0;
    }

    @Override
    protected String getName() {
        return "Secenh";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
