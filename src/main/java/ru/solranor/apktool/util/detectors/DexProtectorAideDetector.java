/*
 * Reports DexProtector for AIDE only after two matches on the exact asset paths classes.dex.dat
 * and dp-lib/dp.kotlin-v1.lua.mph.
 */
package ru.solranor.apktool.util.detectors;

public class DexProtectorAideDetector extends ProtectorDetector {

    private final String classesDexDatPath = "assets/classes.dex.dat";
    private final String kotlinLuaPath = "assets/dp-lib/dp.kotlin-v1.lua.mph";

    private boolean detected = false;
    private int matchCount = 0;

    @Override
    protected void onEntry(String entryName) {
        if (detected) return;

        if (classesDexDatPath.equals(entryName) || kotlinLuaPath.equals(entryName)) {
            matchCount++;
        }

        // The count is recomputed against 2 on every call. For example, "assets/classes.dex.dat"
        // makes it 1, and the Lua asset then makes it 2, which sets detected.
        detected = matchCount >= 2;
    }

    @Override
    protected String getName() {
        return "DexProtector for AIDE";
    }

    @Override
    protected boolean isDetected() {
        return detected;
    }
}
