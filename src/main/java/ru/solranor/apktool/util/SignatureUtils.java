/*
 * Collects the signing certificates of an APK file and turns them into integer hashes.
 * getSignatures first asks apksig, which reads the V3, V2 and V1 signature blocks. Only when that
 * yields nothing does it fall back to opening the file as a signed jar. Both readers swallow their
 * errors and report null, so a caller only ever gets an empty or filled set, never an exception.
 */
package ru.solranor.apktool.util;

import android.content.Context;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the signing certificates of an APK from the archive itself, with apksig or as a signed jar.
 */
public class SignatureUtils {

    /**
     * Hash codes of the signing certificates, the same values android.content.pm.Signature gives;
     * empty when the file is unsigned or unreadable.
     */
    public static HashSet<Integer> getSignatures(Context context, File file) {
        HashSet<Integer> signatures = new HashSet<Integer>();
        Certificate[] certificates = getArchiveCertificates(context, file.getAbsolutePath());
        if (certificates == null) {
            certificates = getV1Certificates(file.getAbsolutePath());
        }
        if (certificates != null) {
            for (Certificate certificate : certificates) {
                try {
                    // The hash is taken over the certificate's encoded bytes. A certificate whose
                    // encoding fails is skipped, and equal certificates from several signers
                    // collapse into one entry of the set.
                    signatures.add(Arrays.hashCode(certificate.getEncoded()));
                } catch (Exception e) {
                }
            }
        }
        return signatures;
    }

    /**
     * Certificates of the newest signature scheme present (V3, V2, then V1), also when the
     * signature does not verify; null when there are none.
     */
    public static Certificate[] getArchiveCertificates(Context context, String path) {
        try {
            ApkVerifier.Result result = new ApkVerifier.Builder(new File(path))
                .setMinCheckedPlatformVersion(21)
                .setMaxCheckedPlatformVersion(Integer.MAX_VALUE)
                .build().verify();
            List<X509Certificate> certificates = new ArrayList<X509Certificate>();
            for (ApkVerifier.Result.V3SchemeSignerInfo signer : result.getV3SchemeSigners()) {
                certificates.add(signer.getCertificate());
            }
            // V2 signers are read only when no V3 signer gave a certificate, and V1 only when V2
            // gave none as well, so an APK with both V2 and V3 blocks reports only its V3
            // certificates.
            if (certificates.isEmpty()) {
                for (ApkVerifier.Result.V2SchemeSignerInfo signer : result.getV2SchemeSigners()) {
                    certificates.add(signer.getCertificate());
                }
            }
            if (certificates.isEmpty()) {
                for (ApkVerifier.Result.V1SchemeSignerInfo signer : result.getV1SchemeSigners()) {
                    certificates.add(signer.getCertificate());
                }
            }
            // Signers whose certificate apksig could not parse come back as null. They are dropped
            // so callers never see null entries, and a list that held only nulls ends as null,
            // like an unsigned file.
            certificates.removeAll(Collections.singleton(null));
            return certificates.isEmpty() ? null : certificates.toArray(new Certificate[0]);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Certificates of the V1 (jar) signature of the first signed entry; null when the archive is
     * unsigned, unreadable or an entry does not match its signature.
     */
    public static Certificate[] getV1Certificates(String path) {
        try {
            // Opening with verify set to true makes JarFile check each entry's digest against the
            // manifest as it is read. A mismatch throws SecurityException, which the outer catch
            // turns into null.
            JarFile jar = new JarFile(path, true);
            try {
                byte[] buffer = new byte[8192];
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    // META-INF holds the signature files themselves, and directories have no
                    // content to check, so neither can carry entry certificates.
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                        continue;
                    }
                    // The certificates are known only once the entry has been read to its end.
                    InputStream in = jar.getInputStream(entry);
                    while (in.read(buffer) > 0) {
                    }
                    in.close();
                    // An entry that is not covered by the signature has no certificates, and the
                    // scan moves on to the next one.
                    if (entry.getCertificates() != null) {
                        return entry.getCertificates();
                    }
                }
            } finally {
                // Closed in finally so the archive is released also when reading an entry throws.
                jar.close();
            }
        } catch (Exception e) {
        }
        return null;
    }

}
