/*
 * Signs hand-built unsigned APKs with SignTask and checks them with apksig's ApkVerifier, using
 * either the shipped test key or a keystore made on the fly. The key is chosen through default
 * shared preferences that useKey writes before signing; sign asserts that the task returned true
 * and derives the output name. Later checks run SignatureInfoTask and SignatureCompareTask on the
 * signed files and read their reports from the last dialog through the base class's dialogText.
 */
package ru.solranor.apktool.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing APKs, key export, signature details and comparison. */
@RunWith(RobolectricTestRunner.class)
public class SigningTest extends TaskTestBase {

    private static final String FOO = ".class public LFoo;\n.super Ljava/lang/Object;\n\n"
        + ".method public static answer()I\n    .registers 1\n    const/16 v0, 0x2a\n    return v0\n.end method\n";

    /** An unsigned APK: the app's own compiled manifest and one more entry. */
    private File apk(String name, String extra) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // The compiled resources under target supply a binary AndroidManifest.xml, which is copied
        // in as the APK's manifest.
        ZipFile resources = new ZipFile("target/resources.ap_");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        IOUtils.copy(resources.getInputStream(resources.getEntry("AndroidManifest.xml")), out);
        // The extra entry holds its own name as text, so APKs with different extras differ in
        // content.
        out.putNextEntry(new ZipEntry(extra));
        out.write(extra.getBytes("UTF-8"));
        out.close();
        resources.close();
        return file;
    }

    private File sign(File apk) throws Exception {
        assertEquals(true, run(new SignTask(activity, listener), apk));
        // The output sits beside the input with _signed before .apk, so app.apk becomes
        // app_signed.apk.
        return new File(apk.getParent(), apk.getName().replace(".apk", "_signed.apk"));
    }

    /** A keystore with one RSA key under the alias, made with BouncyCastle. */
    private File keystore(String name, String type, String alias, String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A 1024-bit RSA pair; its public half goes into a certificate signed by its own private
        // half.
        KeyPair pair = generator.generateKeyPair();
        X509V1CertificateGenerator certificates = new X509V1CertificateGenerator();
        // Issuer and subject are the same CN=alias, so the certificate is self-signed, with serial
        // 1.
        X500Principal owner = new X500Principal("CN=" + alias);
        certificates.setSerialNumber(BigInteger.ONE);
        certificates.setIssuerDN(owner);
        certificates.setSubjectDN(owner);
        certificates.setNotBefore(new Date(0));
        certificates.setNotAfter(new Date(4000000000000L));
        certificates.setPublicKey(pair.getPublic());
        certificates.setSignatureAlgorithm("SHA256withRSA");
        KeyStore store = KeyStore.getInstance(type);
        // Loading from a null stream creates an empty store of the requested type, BKS or PKCS12
        // here.
        store.load(null, null);
        // The key password and the store password are the same string.
        store.setKeyEntry(alias, pair.getPrivate(), password.toCharArray(), new Certificate[]{certificates.generate(pair.getPrivate())});
        File file = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        store.store(out, password.toCharArray());
        out.close();
        return file;
    }

    /**
     * key_type 2 goes with the BKS store and 1 with PKCS12; commit writes synchronously, so the
     * task reads the new values.
     */
    private void useKey(File keystore, int type, String alias, String password) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("key_type", type)
            .putString("key_path", keystore.getAbsolutePath()).putString("cert_or_alias", alias)
            .putString("store_pass", password).commit();
    }

    private X509Certificate signer(File apk) throws Exception {
        ApkVerifier.Result result = new ApkVerifier.Builder(apk).build().verify();
        // Fails with the verifier's error list as the message, and otherwise returns the first
        // signer certificate.
        assertTrue(result.getAllErrors().toString(), result.isVerified());
        return result.getSignerCertificates().get(0);
    }

    /**
     * Without useKey the default key signs; the result must verify under both v1 and v2 and match
     * the certificate in the testkey.x509.pem asset.
     */
    @Test
    public void signedApkVerifiesAndItsDetailsAreLogged() throws Exception {
        File signed = sign(apk("app.apk", "classes.dex"));
        ApkVerifier.Result result = new ApkVerifier.Builder(signed).build().verify();
        assertTrue(result.isVerifiedUsingV1Scheme() && result.isVerifiedUsingV2Scheme());
        X509Certificate shipped = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(activity.getAssets().open("testkey.x509.pem"));
        assertEquals(shipped, signer(signed));
        // SignTask hands the signed path to select.
        assertTrue(selected.contains(signed.getAbsolutePath()));

        // The info report lists the schemes and the owner of that certificate.
        run(new SignatureInfoTask(activity, listener), signed);
        String text = dialogText();
        assertTrue(text, text.contains("Signature schemes: V1 + V2"));
        assertTrue(text, text.contains("Owner: CN=Test key"));
    }

    /**
     * A BKS key with alias key0 signs, and exporting it yields a PEM certificate equal to the
     * signer plus a PKCS#8 key.
     */
    @Test
    public void userBksKeySignsAndExportsItsPair() throws Exception {
        File keystore = keystore("user.bks", "BKS", "key0", "secret");
        useKey(keystore, 2, "key0", "secret");
        X509Certificate used = signer(sign(apk("app.apk", "classes.dex")));
        assertEquals("CN=key0", used.getSubjectX500Principal().getName());

        // Exported names join the keystore's base name and the alias: user.bks with key0 gives
        // user.key0.x509.pem and user.key0.pk8.
        File dir = ApkSigner.exportKeyPair(activity, keystore, "key0", "secret", "secret", 2);
        X509Certificate exported = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new FileInputStream(new File(dir, "user.key0.x509.pem")));
        assertEquals(used, exported);
        // generatePrivate throws if the .pk8 bytes are not a PKCS#8 RSA key, which is the whole
        // check here.
        KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(dir, "user.key0.pk8").toPath())));
    }

    /**
     * A key path that does not exist still yields a signed APK, made with the default key, and the
     * report dialog warns of the missing file.
     */
    @Test
    public void missingKeyFileFallsBackToTheDefaultKeyWithAWarning() throws Exception {
        useKey(new File(tmp.getRoot(), "gone.p12"), 1, "key0", "secret");
        File signed = sign(apk("app.apk", "classes.dex"));
        assertEquals("CN=Test key,O=Test only", signer(signed).getSubjectX500Principal().getName());
        assertTrue(dialogText().contains("Signature file missing"));
    }

    /**
     * A wrong store password makes the task return false and leave no _signed file.
     */
    @Test
    public void wrongPasswordSignsNothing() throws Exception {
        useKey(keystore("user.p12", "PKCS12", "key0", "secret"), 1, "key0", "wrong");
        File apk = apk("app.apk", "classes.dex");
        assertEquals(false, run(new SignTask(activity, listener), apk));
        assertFalse(new File(tmp.getRoot(), "app_signed.apk").exists());
    }

    /**
     * a and b share the default key but differ in content, so they match without being identical;
     * a against itself is identical; c, signed with the user key, does not match a.
     */
    @Test
    public void signaturesCompare() throws Exception {
        File a = sign(apk("a.apk", "a.txt"));
        File b = sign(apk("b.apk", "b.txt"));
        run(new SignatureCompareTask(activity, listener), new File[]{a, b});
        assertTrue(dialogText().contains("Signatures: matches"));
        assertFalse(dialogText().contains("identical"));
        run(new SignatureCompareTask(activity, listener), new File[]{a, a});
        assertTrue(dialogText().contains("identical"));

        useKey(keystore("user.p12", "PKCS12", "key0", "secret"), 1, "key0", "secret");
        File c = sign(apk("c.apk", "c.txt"));
        run(new SignatureCompareTask(activity, listener), new File[]{a, c});
        assertTrue(dialogText().contains("Signatures: do not match"));
    }

}
