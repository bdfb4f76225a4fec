/*
 * Loads a signing key and certificate, either from a keystore or from a PKCS#8 key file plus an
 * X.509 certificate file, and hands each loaded pair to a callback as a new instance. The instance
 * then signs APKs with the apksig library, using the V1 to V4 schemes chosen in preferences. start
 * picks the key source from a mode: mode 2 reads the user's key settings, and other modes, or a
 * user key file that is missing, fall back to the default key paths. Loading and signing share
 * static state: the context, a legacy flag passed to the callback, and a pending message id and
 * argument that are recorded when a file is missing or a store password is empty, and that the
 * signing calls later report as a log warning or a UI message. Signing comes in logged and quiet
 * pairs, chosen by the device's API level, and exportKeyPair writes one keystore entry out as .pk8
 * and .x509.pem files.
 */
package ru.solranor.apktool.async;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import base.log.ProgressLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktool.util.xml.FileIO;
import ru.solranor.apktoolX.R;

public class ApkSigner {

    /**
     * Indexed by the stored key type: 0 is JKS, 1 is PKCS12 and 2 is BKS. start sends type 3 to
     * the key-file loader before this array is used, and any other value throws
     * ArrayIndexOutOfBoundsException here.
     */
    private static final String[] KEYSTORE_TYPES = new String[]{"JKS", "PKCS12", "BKS"};

    static {
        // BKS keystores come from BouncyCastle, which a plain Java runtime does not register.
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }

    /**
     * Both fields are set by a loader right after construction, before the instance reaches the
     * callback, and every signing method reads them.
     */
    private X509Certificate certificate;
    private PrivateKey privateKey;

    /**
     * True only when start was given mode 0; the value is passed unchanged to each callback.
     */
    private static boolean legacyMode;
    /**
     * Set by start and by exportKeyPair. The signing methods and createOutputFile read preferences
     * through it, so one of those two calls must come first.
     */
    private static Context appContext;
    /**
     * Zero means no message is pending. start resets it, and fileExists and loadKeystore set it; a
     * later setting overwrites an earlier one.
     */
    private static int pendingMessageId = 0;
    private static Object pendingMessage = null;

    public static void start(Context context, int mode, KeyLoadCallback callback) {
        // Reset first so a message from an earlier load is not reported for this one.
        pendingMessageId = 0;
        pendingMessage = null;
        legacyMode = (mode == 0);
        appContext = context;
        // Stays set when loading the user's key throws, so the default key is not used then
        boolean customKeyLoaded = (mode == 2);
        // Example: with mode 2 and a keystore path that does not exist, fileExists records the
        // missing path, loadKeystore returns false, the default pair is loaded below, and each
        // later signing call warns about the missing file.
        if (mode == 2) {
            int keyType = AppPrefs.getInt(context, "key_type", 0);
            String keyFilePath = AppPrefs.getString(context, "key_path", "");
            String certOrAlias = AppPrefs.getString(context, "cert_or_alias", "");
            String storePass = AppPrefs.getString(context, "store_pass", "");
            String keyPass = AppPrefs.getString(context, "key_pass", "");

            try {
                // Type 3 means cert_or_alias holds a certificate file path; for other types it
                // holds a keystore alias and the type indexes KEYSTORE_TYPES.
                if (keyType == 3) {
                    customKeyLoaded = loadPemKeyPair(callback, keyFilePath, certOrAlias);
                } else {
                    customKeyLoaded = loadKeystore(context, callback, keyFilePath, keyType, certOrAlias, storePass, keyPass);
                }
            } catch (Exception e) {
                // The dialog names the user's file, and because customKeyLoaded is still true the
                // default key is skipped below.
                showErrorDialog(context, keyFilePath);
            }
        }
        try {
            // Reached with customKeyLoaded false when the mode is not 2 or the user's key file was
            // missing. Missing default files are turned into an exception so the catch shows the
            // same dialog, naming the default key path.
            if (!customKeyLoaded && !loadPemKeyPair(callback, AppPrefs.defaultKeyPath, AppPrefs.defaultCertPath)) {
                throw new FileNotFoundException(AppPrefs.defaultKeyPath + " not found!");
            }
        } catch (Exception e2) {
            showErrorDialog(context, AppPrefs.defaultKeyPath);
        }
    }

    /**
     * Posts the dialog through runOnUiThread whatever thread start runs on; nothing is shown when
     * there is no MainActivity instance.
     */
    private static void showErrorDialog(Context context, String errorPath) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new ErrorDialogTask(context, errorPath));
        }
    }

    /**
     * Same route as showErrorDialog, but the UI message is built with the activity itself as its
     * context.
     */
    private static void showMessage(int messageId, Object messageData) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new MessageTask(mainActivity, messageId, messageData));
        }
    }

    /**
     * Returns false only when the keystore file is missing. It returns true when the keystore was
     * read, and also when an empty store password made it load the default pair, so that start
     * does not load the default pair a second time. Other failures propagate to start.
     */
    private static boolean loadKeystore(Context context, KeyLoadCallback callback,
                                        String keystorePath, int keystoreTypeIndex, String alias,
                                        String storePassword, String keyPassword)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
        if (!fileExists(keystorePath)) return false;

        // Runs before the password check, so a type with no registered provider throws
        // KeyStoreException even when the password is empty.
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPES[keystoreTypeIndex]);
        if (storePassword.isEmpty()) {
            pendingMessageId = R.string.text;
            pendingMessage = context.getString(R.string.signature_pass_not_set);
            if (!loadPemKeyPair(callback, AppPrefs.defaultKeyPath, AppPrefs.defaultCertPath)) {
                throw new FileNotFoundException(AppPrefs.defaultKeyPath + " not found!");
            }
        } else {
            char[] storePassArr = storePassword.toCharArray();
            // An empty key password reuses the store password.
            char[] keyPassArr = keyPassword.isEmpty() ? storePassArr : keyPassword.toCharArray();
            readKeyStore(callback, keyStore, keystorePath, alias, storePassArr, keyPassArr);
        }
        return true;
    }

    private static void readKeyStore(KeyLoadCallback callback, KeyStore keyStore,
                                     String keystorePath, String alias, char[] storePassArr, char[] keyPassArr)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException {
        ApkSigner apkSigner;
        // A wrong store password makes KeyStore.load throw an IOException, which reaches start's
        // catch.
        keyStore.load(new FileInputStream(keystorePath), storePassArr);
        // Fall back to the first entry when no usable alias is given
        if (alias.isEmpty() || !keyStore.containsAlias(alias)) {
            // On a keystore with no entries nextElement throws NoSuchElementException, which start
            // also catches as an Exception.
            alias = keyStore.aliases().nextElement();
        }
        // A wrong key password throws UnrecoverableKeyException here.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, keyPassArr);
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
        apkSigner = new ApkSigner();
        apkSigner.privateKey = privateKey;
        apkSigner.certificate = certificate;
        // The callback gets the new instance synchronously; start itself keeps no reference to it.
        callback.onKeyLoaded(apkSigner, legacyMode);
    }

    /**
     * Returns false without calling the callback when either file is missing. Because of the
     * short-circuit check, a missing key file means the certificate path is never checked, so the
     * pending message names the key path.
     */
    private static boolean loadPemKeyPair(KeyLoadCallback callback, String keyPath, String certPath)
            throws IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException {
        boolean loaded = false;
        if (fileExists(keyPath) && fileExists(certPath)) {
            InputStream keyInput = new FileInputStream(keyPath);
            // The whole file is used as raw bytes, so the key must be binary DER PKCS#8;
            // generatePrivate throws InvalidKeySpecException for anything else.
            byte[] keyBytes = org.apache.commons.io.IOUtils.toByteArray(keyInput);
            keyInput.close();

            InputStream certInput = new FileInputStream(certPath);
            // The X.509 certificate factory accepts both DER and Base64 text wrapped in BEGIN and
            // END lines.
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(certInput);
            certInput.close();

            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            // The key algorithm, such as RSA or EC, is taken from the certificate's public key, so
            // the key file has to match the certificate.
            PrivateKey privateKey = KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm())
                    .generatePrivate(keySpec);
            ApkSigner apkSigner = new ApkSigner();
            apkSigner.privateKey = privateKey;
            apkSigner.certificate = certificate;
            callback.onKeyLoaded(apkSigner, legacyMode);
            loaded = true;
        }
        return loaded;
    }

    /**
     * Besides checking, it records a missing path as the pending message, which is the only way a
     * missing file is reported once start has fallen back.
     */
    private static boolean fileExists(String path) {
        boolean exists = new File(path).exists();
        if (!exists) {
            pendingMessageId = R.string.signature_file_missing;
            pendingMessage = path;
        }
        return exists;
    }

    /**
     * Package-private: instances are made by the loaders, which fill in the key and certificate.
     */
    ApkSigner() {}

    /**
     * From API 21 up all four schemes are possible; below that only V1 and V2 are. apiLevel is
     * passed on as the minimum SDK.
     */
    public boolean signApk(File inputFile, File outputFile, int apiLevel, ProgressLogger logger) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 
            signApkAllSchemes(inputFile, outputFile, apiLevel, logger) : 
            signApkV1V2(inputFile, outputFile, apiLevel, logger);
    }

    /**
     * No logger: a pending message is shown in the UI instead, and a failure only yields false.
     */
    public boolean signApk(File inputFile, File outputFile, int apiLevel) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 
            signApkAllSchemesQuiet(inputFile, outputFile, apiLevel) : 
            signApkV1V2Quiet(inputFile, outputFile, apiLevel);
    }

    public boolean signApkAllSchemes(File inputFile, File outputFile, int minSdk, ProgressLogger logger) {
        // The warning is repeated on every signing call until start resets it.
        if (pendingMessageId > 0) {
            logger.warn(pendingMessageId, pendingMessage);
        }
        boolean v1 = true, v2 = true, v3 = false, v4 = false;
        // The flags array overrides preferences only when it has exactly four entries, in V1, V2,
        // V3, V4 order; any other length falls back to the stored preferences.
        if (AppPrefs.signSchemeFlags != null && AppPrefs.signSchemeFlags.length == 4) {
            v1 = AppPrefs.signSchemeFlags[0];
            v2 = AppPrefs.signSchemeFlags[1];
            v3 = AppPrefs.signSchemeFlags[2];
            v4 = AppPrefs.signSchemeFlags[3];
        } else {
            v1 = AppPrefs.getBoolean(appContext, "use_v1_sign", true);
            v2 = AppPrefs.getBoolean(appContext, "use_v2_sign", true);
            v3 = AppPrefs.getBoolean(appContext, "use_v3_sign", false);
            v4 = AppPrefs.getBoolean(appContext, "use_v4_sign", false);
        }
        List<String> schemes = new ArrayList<>();
        // V4 alone does not count. Example: flags {false, false, false, true} end up as V1 + V2 +
        // V4, and V1 and V2 are also saved to preferences, even when the flags came from the
        // array.
        if (!v1 && !v2 && !v3) {
            v2 = true;
            v1 = true;
            AppPrefs.putBoolean(appContext, "use_v1_sign", true);
            AppPrefs.putBoolean(appContext, "use_v2_sign", true);
        }
        if (v1) schemes.add("V1");
        if (v2) schemes.add("V2");
        if (v3) schemes.add("V3");
        if (v4) schemes.add("V4");
        // Gives text such as "V1 + V2" for the log lines below.
        String schemeString = StringUtils.join(schemes, " + ");
        boolean success = false;
        try {
            // The name from "v1_cert_name", by default "CERT", is the signer name apksig uses for
            // the V1 signature files in META-INF.
            com.android.apksig.ApkSigner.SignerConfig signerConfig = new com.android.apksig.ApkSigner.SignerConfig.Builder(
                AppPrefs.getString(appContext, "v1_cert_name", "CERT"), privateKey,
                com.google.common.collect.ImmutableList.of(certificate)).build();
            com.android.apksig.ApkSigner.Builder signerBuilder = new com.android.apksig.ApkSigner.Builder(
                com.google.common.collect.ImmutableList.of(signerConfig));
            signerBuilder.setInputApk(inputFile);
            signerBuilder.setOutputApk(outputFile);
            signerBuilder.setCreatedBy(AppPrefs.getString(appContext, "created_cert_name", "Apktool M"));
            // With V1 on, the minimum SDK is capped at 14: minSdk 21 gives 14 and minSdk 9 stays
            // 9. Without V1 the value is used as given.
            int minSdkVersion = v1 ? Math.min(14, minSdk) : minSdk;
            signerBuilder.setMinSdkVersion(minSdkVersion);
            signerBuilder.setV1SigningEnabled(v1);
            signerBuilder.setV2SigningEnabled(v2);
            signerBuilder.setV3SigningEnabled(v3);
            signerBuilder.setV4SigningEnabled(v4);
            if (v4) {
                // The V4 signature goes to a file named after the output plus ".idsig", and an
                // existing file of that name is deleted first.
                File idsigFile = new File(outputFile.getAbsolutePath() + ".idsig");
                if (idsigFile.isFile()) {
                    idsigFile.delete();
                }
                signerBuilder.setV4SignatureOutputFile(idsigFile);
            }
            com.android.apksig.ApkSigner apkSigner = signerBuilder.build();
            logger.info(R.string.text, String.format("Sign File (" + schemeString + "): %s", new Object[]{inputFile}));
            apkSigner.sign();
            // Logged only after sign() returns, so the done message never follows a failure.
            logger.info(R.string.sign_done, outputFile);
            success = true;
        } catch (Exception e2) {
            // Any exception from building or signing is logged with the scheme list, and the
            // method returns false.
            logger.log(Level.WARNING, "Signature (" + schemeString + ") failed! ", e2);
        }
        return success;
    }

    /**
     * Only sign() is inside the try here, so an exception while building the config or the signer
     * propagates to the caller instead of returning false.
     */
    public boolean signApkAllSchemesQuiet(File inputFile, File outputFile, int minSdk) {
        boolean v1 = true, v2 = true, v3 = false, v4 = false;
        if (pendingMessageId > 0) {
            showMessage(pendingMessageId, pendingMessage);
        }
        if (AppPrefs.signSchemeFlags != null && AppPrefs.signSchemeFlags.length == 4) {
            v1 = AppPrefs.signSchemeFlags[0];
            v2 = AppPrefs.signSchemeFlags[1];
            v3 = AppPrefs.signSchemeFlags[2];
            v4 = AppPrefs.signSchemeFlags[3];
        } else {
            v1 = AppPrefs.getBoolean(appContext, "use_v1_sign", true);
            v2 = AppPrefs.getBoolean(appContext, "use_v2_sign", true);
            v3 = AppPrefs.getBoolean(appContext, "use_v3_sign", false);
            v4 = AppPrefs.getBoolean(appContext, "use_v4_sign", false);
        }
        if (!v1 && !v2 && !v3) {
            v2 = true;
            v1 = true;
            AppPrefs.putBoolean(appContext, "use_v1_sign", true);
            AppPrefs.putBoolean(appContext, "use_v2_sign", true);
        }
        boolean success = true;
        com.android.apksig.ApkSigner.SignerConfig signerConfig = new com.android.apksig.ApkSigner.SignerConfig.Builder(
            AppPrefs.getString(appContext, "v1_cert_name", "CERT"),
            privateKey, com.google.common.collect.ImmutableList.of(certificate)).build();
        com.android.apksig.ApkSigner.Builder signerBuilder = new com.android.apksig.ApkSigner.Builder(
            com.google.common.collect.ImmutableList.of(signerConfig));
        signerBuilder.setInputApk(inputFile);
        signerBuilder.setOutputApk(outputFile);
        signerBuilder.setCreatedBy(AppPrefs.getString(appContext, "created_cert_name", "Apktool M"));
        int minSdkVersion = v1 ? Math.min(14, minSdk) : minSdk;
        signerBuilder.setMinSdkVersion(minSdkVersion);
        signerBuilder.setV1SigningEnabled(v1);
        signerBuilder.setV2SigningEnabled(v2);
        signerBuilder.setV3SigningEnabled(v3);
        signerBuilder.setV4SigningEnabled(v4);
        if (v4) {
            File idsigFile = new File(outputFile.getAbsolutePath() + ".idsig");
            if (idsigFile.isFile()) {
                idsigFile.delete();
            }
            signerBuilder.setV4SignatureOutputFile(idsigFile);
        }
        com.android.apksig.ApkSigner apkSigner = signerBuilder.build();
        try {
            apkSigner.sign();
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Used below API 21. Flags are taken from the array only when it has exactly two entries, so a
     * four-entry array is ignored here and preferences are read instead.
     */
    public boolean signApkV1V2(File inputFile, File outputFile, int minSdk, ProgressLogger logger) {
        if (pendingMessageId > 0) {
            logger.warn(pendingMessageId, pendingMessage);
        }
        boolean v1 = true, v2 = true;
        if (AppPrefs.signSchemeFlags != null && AppPrefs.signSchemeFlags.length == 2) {
            v1 = AppPrefs.signSchemeFlags[0];
            v2 = AppPrefs.signSchemeFlags[1];
        } else {
            v1 = AppPrefs.getBoolean(appContext, "use_v1_sign", true);
            v2 = AppPrefs.getBoolean(appContext, "use_v2_sign", true);
        }
        List<String> schemes = new ArrayList<>();
        // With both schemes off, both are forced on and saved, as in the four-scheme variant.
        if (!v1 && !v2) {
            v2 = true;
            v1 = true;
            AppPrefs.putBoolean(appContext, "use_v1_sign", true);
            AppPrefs.putBoolean(appContext, "use_v2_sign", true);
        }
        if (v1) schemes.add("V1");
        if (v2) schemes.add("V2");
        String schemeString = StringUtils.join(schemes, " + ");
        boolean success = false;
        try {
            com.android.apksig.ApkSigner.SignerConfig signerConfig = new com.android.apksig.ApkSigner.SignerConfig.Builder(
                AppPrefs.getString(appContext, "v1_cert_name", "CERT"), privateKey,
                com.google.common.collect.ImmutableList.of(certificate)).build();
            com.android.apksig.ApkSigner.Builder signerBuilder = new com.android.apksig.ApkSigner.Builder(
                com.google.common.collect.ImmutableList.of(signerConfig));
            signerBuilder.setInputApk(inputFile);
            signerBuilder.setOutputApk(outputFile);
            signerBuilder.setCreatedBy(AppPrefs.getString(appContext, "created_cert_name", "Apktool M"));
            // Same cap as in the four-scheme variant: with V1 on, the minimum SDK is at most 14.
            int minSdkVersion = v1 ? Math.min(14, minSdk) : minSdk;
            signerBuilder.setMinSdkVersion(minSdkVersion);
            signerBuilder.setV1SigningEnabled(v1);
            signerBuilder.setV2SigningEnabled(v2);
            com.android.apksig.ApkSigner apkSigner = signerBuilder.build();
            logger.info(R.string.text, String.format("Sign File (" + schemeString + "): %s", new Object[]{inputFile}));
            apkSigner.sign();
            logger.info(R.string.sign_done, outputFile);
            success = true;
        } catch (Exception e2) {
            logger.log(Level.WARNING, "Signature (" + schemeString + ") failed! ", e2);
        }
        return success;
    }

    /**
     * Quiet V1/V2 variant. As in the other quiet method, only sign() failures turn into false, and
     * any build failure propagates.
     */
    public boolean signApkV1V2Quiet(File inputFile, File outputFile, int minSdk) {
        boolean v1 = true, v2 = true;
        if (pendingMessageId > 0) {
            showMessage(pendingMessageId, pendingMessage);
        }
        if (AppPrefs.signSchemeFlags != null && AppPrefs.signSchemeFlags.length == 2) {
            v1 = AppPrefs.signSchemeFlags[0];
            v2 = AppPrefs.signSchemeFlags[1];
        } else {
            v1 = AppPrefs.getBoolean(appContext, "use_v1_sign", true);
            v2 = AppPrefs.getBoolean(appContext, "use_v2_sign", true);
        }
        if (!v1 && !v2) {
            v2 = true;
            v1 = true;
            AppPrefs.putBoolean(appContext, "use_v1_sign", true);
            AppPrefs.putBoolean(appContext, "use_v2_sign", true);
        }
        boolean success = true;
        com.android.apksig.ApkSigner.SignerConfig signerConfig = new com.android.apksig.ApkSigner.SignerConfig.Builder(
            AppPrefs.getString(appContext, "v1_cert_name", "CERT"),
            privateKey, com.google.common.collect.ImmutableList.of(certificate)).build();
        com.android.apksig.ApkSigner.Builder signerBuilder = new com.android.apksig.ApkSigner.Builder(
            com.google.common.collect.ImmutableList.of(signerConfig));
        signerBuilder.setInputApk(inputFile);
        signerBuilder.setOutputApk(outputFile);
        signerBuilder.setCreatedBy(AppPrefs.getString(appContext, "created_cert_name", "Apktool M"));
        int minSdkVersion = v1 ? Math.min(14, minSdk) : minSdk;
        signerBuilder.setMinSdkVersion(minSdkVersion);
        signerBuilder.setV1SigningEnabled(v1);
        signerBuilder.setV2SigningEnabled(v2);
        com.android.apksig.ApkSigner apkSigner = signerBuilder.build();
        try {
            apkSigner.sign();
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Exports the alias entry as a key file and a certificate file, each named from the first part
     * of FileUtils.splitFileName for the keystore name plus "." + alias. The directory holding
     * both files is returned.
     */
    public static File exportKeyPair(Context context, File keystoreFile, String alias,
                                     String storePass, String keyPass,
                                     int keystoreTypeIndex) throws Exception {
        appContext = context;
        String keyFileName = FileUtils.splitFileName(keystoreFile.getName())[0];
        File pk8File = createOutputFile(
            keystoreFile,
            keyFileName + "." + alias, ".pk8");
        File x509File = createOutputFile(
            keystoreFile,
            keyFileName + "." + alias, ".x509.pem");
        // Both output files are chosen before the keystore is opened, so a missing or unusable
        // output directory fails before anything is read.
        if (pk8File == null || x509File == null) {
            throw new Exception("Failed to create files!");
        }
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPES[keystoreTypeIndex]);
        keyStore.load(new FileInputStream(keystoreFile), storePass.toCharArray());
        FileOutputStream pk8Output = new FileOutputStream(pk8File);
        // Writes the key's encoded form, which for private keys is PKCS#8 DER, the same format
        // loadPemKeyPair reads back for key type 3.
        pk8Output.write(keyStore.getKey(alias, keyPass.toCharArray()).getEncoded());
        pk8Output.flush();
        pk8Output.close();
        // Base64.DEFAULT wraps lines and ends with a newline. That puts the END line on its own
        // line.
        FileIO.writeString(x509File, "-----BEGIN CERTIFICATE-----\n" +
            Base64.encodeToString(keyStore.getCertificate(alias).getEncoded(), Base64.DEFAULT) +
            "-----END CERTIFICATE-----");
        return pk8File.getParentFile();
    }

    /**
     * Uses the input file's directory unless that directory is not writable or "all_to_out_dir" is
     * set. In those cases it uses AppPrefs.outputDir, and returns null when that is unset, cannot
     * be created or is not a directory.
     */
    private static File createOutputFile(File inputFile, String baseName, String extension) {
        String outputDir = inputFile.getParent();
        // Use the configured output directory when the source directory can't be used
        boolean useFallbackDir = !FileUtils.canWrite(appContext, inputFile) ||
            AppPrefs.getBoolean(appContext, "all_to_out_dir", false);
        if (useFallbackDir) {
            outputDir = AppPrefs.outputDir;
            if (outputDir == null) {
                return null;
            }
            File outputDirFile = new File(outputDir);
            if (!outputDirFile.exists() && !outputDirFile.mkdirs()) {
                return null;
            }
            if (!outputDirFile.isDirectory()) {
                return null;
            }
        }
        // A null base name falls back to the input file's own name.
        if (baseName == null) {
            baseName = inputFile.getName();
        }
        // The final name comes from FileUtils.uniqueFileName, called with index 0.
        String uniqueName = FileUtils.uniqueFileName(appContext, outputDir, baseName, extension, 0);
        return new File(outputDir, uniqueName);
    }

    /**
     * Shows an error dialog with load_signature_file_fail formatted with the path; the OK button
     * has no listener, so it only closes the dialog.
     */
    static class ErrorDialogTask implements Runnable {
        private final String errorMessage;
        private final Context context;

        ErrorDialogTask(Context context, String message) {
            this.context = context;
            this.errorMessage = message;
        }

        @Override
        public void run() {
            String message = context.getString(R.string.load_signature_file_fail, this.errorMessage);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.error))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
            dialogBuilder.create().show();
        }
    }

    /**
     * Defers Messages.show to the UI thread, passing the single argument wrapped in a one-element
     * array.
     */
    static class MessageTask implements Runnable {
        private final Object messageData;
        private final MainActivity activity;
        private final int messageId;

        MessageTask(MainActivity activity, int messageId, Object data) {
            this.activity = activity;
            this.messageId = messageId;
            this.messageData = data;
        }

        @Override
        public void run() {
            Messages.show(activity, messageId, new Object[]{messageData});
        }
    }

    /**
     * Called synchronously from within start, once for each pair that loads; the flag is true only
     * for mode 0.
     */
    public interface KeyLoadCallback {
        void onKeyLoaded(ApkSigner apkSigner, boolean legacyMode);
    }
}
