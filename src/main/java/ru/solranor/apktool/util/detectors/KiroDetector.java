/*
 * Reports Kiro when the archive has both the exact entry assets/sbox and an entry that matchesPath
 * pairs with libkiroro.so.
 */
package ru.solranor.apktool.util.detectors;

public class KiroDetector extends ProtectorDetector {

    private final String kiroroLibName = "libkiroro.so";
    private final String sboxPath = "assets/sbox";

    private boolean detected = false;
    private int sboxCount = 0;
    private int libCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        // The else-if lets each entry raise one counter at most.
        if (sboxPath.equals(entryName)) {
            sboxCount++;
        } else if (matchesPath(entryName, kiroroLibName)) {
            libCount++;
        }

        // Either entry may come first; detection happens on whichever call supplies the second
        // one.
        detected = sboxCount > 0 && libCount > 0;
    }

    @Override
    protected String getName() {
        return "Kiro";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
