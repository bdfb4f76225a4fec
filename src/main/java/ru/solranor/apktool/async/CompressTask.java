/*
 * Compresses the selected entries into a single archive through CompressUtils, and can then delete
 * the sources. The constructor fixes the output name and compression method. The compressed flag,
 * level and source-deletion setters must be called before the task runs, because processFiles
 * reads them all at once. processFiles takes the whole array in one call rather than entry by
 * entry, and returns true once compression and any deletion have run.
 */
package ru.solranor.apktool.async;

import android.content.Context;

import brut.util.OS;

import java.io.File;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.CompressUtils;
import ru.solranor.apktoolX.R;

public class CompressTask extends BaseTask {

    private boolean compressed;

    private int compressionMethod;

    private int compressionLevel;

    private boolean deleteSource;

    private String outputName;

    private Context context;

    public CompressTask(Context context, String outputName, int compressionMethod, FileActionListener callback) {
        super(context, callback);
        this.context = context;
        this.outputName = outputName;
        this.compressed = false;
        this.deleteSource = false;
        this.compressionLevel = 0;
        this.compressionMethod = compressionMethod;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    public void setDeleteSource(boolean deleteSource) {
        this.deleteSource = deleteSource;
    }

    @Override
    protected int getTitleRes() {
        return R.string.mcompression;
    }

    @Override
    protected boolean processFile(File file) {
        return false;
    }

    @Override
    protected boolean isInPlace() {
        return false;
    }

    @Override
    protected Boolean processFiles(File[] files) {
        setProgress(R.string.mplease_wait, (Object) null);
        // All files go into one compress call, so the archive is written before any source is
        // removed below; deleting first would lose the inputs.
        CompressUtils.compress(files, outputName, compressionMethod, compressed, compressionLevel);
        if (deleteSource) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                setProgress(R.string.deletion, "\"" + file.getName() + "\"");
                // Directories go through OS.rmdir because File.delete removes only empty
                // directories.
                if (file.isDirectory()) {
                    OS.rmdir(file);
                } else {
                    file.delete();
                }
            }
        }
        return new Boolean(true);
    }

    @Override
    protected void onTaskFinished(Boolean success) {
        super.onTaskFinished(success);
    }

}
