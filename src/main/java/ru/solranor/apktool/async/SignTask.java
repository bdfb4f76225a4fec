/*
 * Signs one APK per call. It first makes sure the default key and certificate files exist, then
 * picks the output folder and a free "_signed" file name, and then hands both files to ApkSigner
 * with either the user's key or the default pair. A file counts as done, and is added to the
 * task's outputs, only when the signer callback reported success.
 */
package ru.solranor.apktool.async;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktoolX.R;

/**
 * Signs each APK into "<name>_signed.apk" beside it, or in the output folder when that folder
 * cannot be written or all output goes there. The key is the one set in the signature settings,
 * else the default pair, which ships in the assets and is copied to the files folder on first use.
 */
public class SignTask extends BaseTask {

    private final Context context;

    public SignTask(Context context, FileActionListener listener) {
        super(context, listener);
        this.context = context;
    }

    @Override
    protected int getTitleRes() {
        return R.string.sign;
    }

    @Override
    protected boolean processFile(final File file) {
        setProgress(R.string.mprocessing_file, file.getName());
        try {
            // The default pair is written out before every file, whatever key is set. An I/O error
            // while copying it marks this file as failed, and the error is shown.
            extractDefaultKey();
        } catch (IOException e) {
            showError(R.string.errorf, e.toString());
            return false;
        }
        // Output goes beside the source by default. It moves to AppPrefs.outputDir when the source
        // cannot be written or when the all_to_out_dir preference is on; that folder must be set,
        // and it is created if it is absent.
        String dir = file.getParent();
        if (!FileUtils.canWrite(context, file) || AppPrefs.getBoolean(context, "all_to_out_dir", false)) {
            dir = AppPrefs.outputDir;
            if (dir == null) {
                showError(R.string.output_directory_not_set);
                return false;
            }
            new File(dir).mkdirs();
        }
        // For "app.apk" the requested name is "app_signed" plus ".apk". The base name is the first
        // element returned by splitFileName, and uniqueFileName settles the final name within dir.
        final File output = new File(dir, FileUtils.uniqueFileName(context, dir, FileUtils.splitFileName(file.getName())[0] + "_signed", ".apk", 0));
        // The one-element array lets the anonymous callback pass its result back. The value is
        // read as soon as start returns, and it stays false if the callback has not run by then.
        final boolean[] signed = new boolean[1];
        // Mode 2 loads the user's key; without a key file set, mode 1 takes the default pair.
        ApkSigner.start(context, AppPrefs.getString(context, "key_path", "").isEmpty() ? 1 : 2, new ApkSigner.KeyLoadCallback() {
            @Override
            public void onKeyLoaded(ApkSigner signer, boolean legacyMode) {
                // Lollipop's API level is passed as the version argument, and the boolean result
                // becomes this file's outcome.
                signed[0] = signer.signApk(file, output, Build.VERSION_CODES.LOLLIPOP, SignTask.this);
            }
        });
        if (signed[0]) {
            addOutput(output);
        }
        return signed[0];
    }

    /**
     * Both default paths are set under the app files folder only while defaultKeyPath is null;
     * later calls reuse the stored paths.
     */
    private void extractDefaultKey() throws IOException {
        if (AppPrefs.defaultKeyPath == null) {
            AppPrefs.defaultKeyPath = new File(context.getFilesDir(), "testkey.pk8").getAbsolutePath();
            AppPrefs.defaultCertPath = new File(context.getFilesDir(), "testkey.x509.pem").getAbsolutePath();
        }
        extractAsset("testkey.pk8", new File(AppPrefs.defaultKeyPath));
        extractAsset("testkey.x509.pem", new File(AppPrefs.defaultCertPath));
    }

    /**
     * Copies the asset only when the target file does not exist, creating its parent folders
     * first. Both streams are closed in the finally block, and an existing file is left untouched.
     */
    private void extractAsset(String name, File file) throws IOException {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            InputStream in = context.getAssets().open(name);
            OutputStream out = new FileOutputStream(file);
            try {
                IOUtils.copy(in, out);
            } finally {
                in.close();
                out.close();
            }
        }
    }

}
