/*
 * Flags an archive as carrying Aegis markers as soon as any one scanned entry equals one of six
 * fixed asset paths or fits the numbered data-file pattern. scanEntry only ever sets the flag, and
 * isDetected reports it.
 */
package ru.solranor.apktool.util.detectors;

public class AegisDetector extends ProtectorDetector {

    private final String manifestPath = "assets/aegis/aegis.mf";
    private final String signaturePath = "assets/aegis/aegis.sig";
    /**
     * Exactly one digit is allowed, so assets/aegis/aegis3.dat matches while
     * assets/aegis/aegis12.dat does not.
     */
    private final String datPattern = "^assets/aegis/aegis[0-9]{1}\\.dat$";
    private final String nmssScrPath = "assets/aegis/nmsscr.nmss";
    private final String nmssEyPath = "assets/aegis/nmssey.nmss";
    private final String nmssKcPath = "assets/aegis/nmsskc.nmss";
    private final String shieldPath = "assets/aegis/shield.dat";

    private boolean detected = false;

    @Override
    protected void scanEntry(String entry) {
        // After the first hit the answer cannot change, so the regex and comparisons are skipped
        // for the remaining entries.
        if (detected) return;
        if (entry.matches(datPattern) || manifestPath.equals(entry)
            || signaturePath.equals(entry) || nmssScrPath.equals(entry)
            || nmssEyPath.equals(entry) || nmssKcPath.equals(entry)
            || shieldPath.equals(entry)) detected = true;
    }

    @Override
    protected String getName() {
        return "Aegis - Android Republic Mods";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
