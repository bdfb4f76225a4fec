/*
 * Deletes the selected files and folders one at a time, then calls
 * EditorPagerAdapter.closeDeletedTabs once the task has finished.
 */
package ru.solranor.apktool.async;

import android.content.Context;

import brut.util.OS;

import java.io.File;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoolX.R;

/**
 * Deletes each selected entry in turn. An entry that is still there afterwards marks the task as
 * failed.
 */
public class DeleteTask extends BaseTask {

    public DeleteTask(Context context, FileActionListener callback) {
        super(context, callback);
        setDeleting(true);
    }

    @Override
    protected int getTitleRes() {
        return R.string.delete;
    }

    @Override
    protected boolean processFile(File file) {
        setProgress(R.string.deletion, "\"" + file.getName() + "\"");
        if (file.isDirectory()) {
            OS.rmdir(file);
        } else {
            file.delete();
        }
        // Success is judged by whether the path still exists, because the results of OS.rmdir and
        // delete are not used.
        return !file.exists();
    }

    @Override
    protected boolean isInPlace() {
        return false;
    }

    @Override
    protected void onTaskFinished(Boolean success) {
        super.onTaskFinished(success);
        EditorPagerAdapter.INSTANCE.closeDeletedTabs();
    }

}
