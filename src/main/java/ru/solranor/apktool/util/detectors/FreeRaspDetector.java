/*
 * Reports FreeRASP from the native libraries libsecurity.so and libpolarssl.so under a lib/arm* or
 * lib/x86* directory, with an assets/talsec entry taking part in the second rule.
 */
package ru.solranor.apktool.util.detectors;

public class FreeRaspDetector extends ProtectorDetector {

    private final String securityLibPattern = "^lib/(arm.*|x86.*)/libsecurity\\.so$";
    private final String polarsslLibPattern = "^lib/(arm.*|x86.*)/libpolarssl\\.so$";
    private final String securityLibAltPattern = "^lib/(arm.*|x86.*)/libsecurity\\.so$";
    private final String polarsslLibAltPattern = "^lib/(arm.*|x86.*)/libpolarssl\\.so$";
    private final String talsecAssetPath = "assets/talsec";

    private boolean detected = false;
    private int securityLibCount = 0;
    private int polarsslLibCount = 0;
    private int securityLibAltCount = 0;
    private int polarsslLibAltCount = 0;
    private int talsecAssetCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // The else-if chain puts each entry into at most one counter, and the first matching
        // branch wins.
        if (entryName.matches(securityLibPattern)) {
            securityLibCount++;
        } else if (entryName.matches(polarsslLibPattern)) {
            polarsslLibCount++;
        } else if (entryName.matches(securityLibAltPattern)) {
            securityLibAltCount++;
        } else if (entryName.matches(polarsslLibAltPattern)) {
            polarsslLibAltCount++;
        } else if (talsecAssetPath.equals(entryName)) {
            talsecAssetCount++;
        }

        // For example, "lib/armeabi-v7a/libsecurity.so" then "lib/x86/libpolarssl.so" satisfies
        // the first rule, because the two libraries need not share an ABI directory.
        detected = (securityLibCount > 0 && polarsslLibCount > 0) ||
                   (securityLibAltCount > 0 && polarsslLibAltCount > 0 && talsecAssetCount > 0);
    }

    @Override
    protected String getName() {
        return "FreeRASP";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
