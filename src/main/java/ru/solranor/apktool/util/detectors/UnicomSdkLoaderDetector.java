/*
 * Reports the Unicom SDK loader when libunicomsdk.jar is found together with either libdecrypt.jar
 * or classes.jar, all through matchesPath.
 */
package ru.solranor.apktool.util.detectors;

public class UnicomSdkLoaderDetector extends ProtectorDetector {

    private final String decryptJarName = "libdecrypt.jar";
    private final String unicomSdkJarName = "libunicomsdk.jar";
    private final String classesJarName = "classes.jar";

    private boolean detected = false;
    private int decryptCount = 0;
    private int unicomCount = 0;
    private int classesCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // In the else-if chain, each entry lands in the first counter whose name matches.
        if (matchesPath(entryName, decryptJarName)) {
            decryptCount++;
        } else if (matchesPath(entryName, unicomSdkJarName)) {
            unicomCount++;
        } else if (matchesPath(entryName, classesJarName)) {
            classesCount++;
        }

        // unicomCount is mandatory. For example, classes.jar plus libdecrypt.jar without the
        // Unicom jar stays false, while adding the Unicom jar makes it true.
        detected = unicomCount > 0 &&
                   (decryptCount > 0 || classesCount > 0);
    }

    @Override
    protected String getName() {
        return "Unicom SDK Loader";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
