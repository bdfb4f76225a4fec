/*
 * For each APK, SignatureInspector.printSignatureInfo writes its report through this task, and its
 * boolean result becomes the file's outcome. Any exception is shown as an error and marks the file
 * as failed.
 */
package ru.solranor.apktool.async;

import android.content.Context;

import java.io.File;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.SignatureInspector;
import ru.solranor.apktoolX.R;

/**
 * Logs the signature schemes and certificate details of each APK; the log is shown when the task
 * ends.
 */
public class SignatureInfoTask extends BaseTask {

    public SignatureInfoTask(Context context, FileActionListener listener) {
        super(context, listener);
    }

    @Override
    protected int getTitleRes() {
        return R.string.sign_match;
    }

    @Override
    protected boolean processFile(File file) {
        setProgress(R.string.mprocessing_file, file.getName());
        try {
            // A new inspector is created for every file, from the task's context.
            return new SignatureInspector(getContext()).printSignatureInfo(file, this);
        } catch (Exception e) {
            showError(R.string.errorf, e.toString());
            return false;
        }
    }

}
