/*
 * Runs a fixed set of detectors over the entry names of an APK in a single pass through the zip.
 * Each name goes to every detector in array order through scanEntry, and the detector keeps
 * whatever state it needs. Once every entry has been scanned, each detector is asked isDetected,
 * and the names of those that match are collected in array order. Only entry names are looked at,
 * never entry contents. A new set of detectors is built for each call, so no state carries over
 * from one APK to the next.
 */
package ru.solranor.apktool.util.detectors;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base of the protector and packer detectors. Each detector is fed every entry name of an APK and
 * then tells whether it found its protector; detect runs all of them over one APK.
 */
public abstract class ProtectorDetector {

    /**
     * Takes one entry name. Detectors override this or onEntry, which is the same hook.
     */
    protected void scanEntry(String entry) {
        // A subclass that overrides scanEntry without calling super bypasses onEntry.
        onEntry(entry);
    }

    protected void onEntry(String entryName) {
    }

    /**
     * True when the entry's last path segment is fileName, e.g. "lib/arm64-v8a/libjiagu.so" and
     * "libjiagu.so".
     */
    protected boolean matchesPath(String entry, String fileName) {
        // Requiring the "/" before the name stops partial matches: with fileName "a.dat",
        // "assets/a.dat" matches but "assets/xa.dat" does not.
        return entry.equals(fileName) || entry.endsWith("/" + fileName);
    }

    /**
     * Same test as matchesPath under another name.
     */
    protected boolean hasFileName(String entry, String fileName) {
        return matchesPath(entry, fileName);
    }

    protected abstract String getName();

    protected abstract boolean isDetected();

    /**
     * Names of the protectors found in the APK's entries, in detector order; empty when none.
     */
    public static List<String> detect(File apk) throws IOException {
        // The array order fixes the order of the returned names.
        ProtectorDetector[] detectors = new ProtectorDetector[] {
            new AegisDetector(),
            new AndroidRepublicDetector(),
            new ApkEncryptorDetector(),
            new ApkPackerDetector(),
            new ApkProtectDetector(),
            new ApkProtectorDetector(),
            new AppCamoDetector(),
            new AppGuardDetector(),
            new AppGuardToastDetector(),
            new AppSealingAssetsDetector(),
            new AppSealingDetector(),
            new AppSuitDetector(),
            new ApproovDetector(),
            new BangcleDetector(),
            new BangcleSecShellDetector(),
            new ChornClickersDetector(),
            new DexProtectorAideDetector(),
            new DexProtectorAideLegacyDetector(),
            new DexProtectorAssetDetector(),
            new DexProtectorDatDetector(),
            new DexProtectorDetector(),
            new DexProtectorMp3Detector(),
            new DexProtectorSoDetector(),
            new DxShieldDetector(),
            new EversafeDetector(),
            new FreeRaspDetector(),
            new IjiamiDetector(),
            new JiaguApkToolPlusDetector(),
            new JiaguDetector(),
            new KiroDetector(),
            new KonyDetector(),
            new LeguDetector(),
            new LiappDetector(),
            new NqShieldDetector(),
            new ProtecttDetector(),
            new SecNeoDetector(),
            new SecenhDetector(),
            new SecucenAppIronDetector(),
            new UnicomSdkLoaderDetector(),
            new VGuardDetector(),
            new VirboxDetector()
        };
        // The ZipFile constructor throws IOException for a file that is not a readable zip; that
        // goes to the caller.
        ZipFile zip = new ZipFile(apk);
        try {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                for (ProtectorDetector detector : detectors) {
                    detector.scanEntry(name);
                }
            }
        } finally {
            // Closed in finally, so a detector that throws still leaves no open file.
            zip.close();
        }
        List<String> found = new ArrayList<String>();
        // isDetected is only asked after the last entry, so a detector can decide on several
        // entries together.
        for (ProtectorDetector detector : detectors) {
            if (detector.isDetected()) {
                found.add(detector.getName());
            }
        }
        return found;
    }

}
