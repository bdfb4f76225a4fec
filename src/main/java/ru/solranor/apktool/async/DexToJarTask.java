/*
 * Converts files between dex and jar in the direction fixed at construction: with toDex set, dx
 * turns the input into a dex file; otherwise dex2jar turns dex into a jar. processFile converts
 * one file per call, writes to a unique name chosen by resolveOutputFile, and registers the parent
 * directory through addOutput. A failure is reported through showError and returns false. The
 * ongoing and finish notifications appear only when their preferences, which default to true, are
 * on.
 */
package ru.solranor.apktool.async;

import android.content.Context;

import java.io.File;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktoolX.R;

public class DexToJarTask extends BaseTask {

    /**
     * Set once in the constructor; it picks both the title and the conversion direction.
     */
    private boolean toDex;

    /**
     * No setters exist, so these stay false. keepDebugInfo is passed inverted to skipDebug().
     */
    private boolean reUseReg = false;
    private boolean keepDebugInfo = false;
    private boolean printIR = false;
    private boolean optimizeSynchronized = false;
    private boolean skipExceptions = false;
    private boolean noCode = false;

    private Context context;

    public DexToJarTask(Context context, FileActionListener callback, boolean toDex) {
        super(context, callback);
        this.context = context;
        this.toDex = toDex;
    }

    @Override
    protected int getTitleRes() {
        return toDex ? R.string.jar2dex : R.string.dex2jar;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        setProgress(R.string.mplease_wait, (Object) null);
        if (AppPrefs.getBoolean(context, "ongoing_notification", true)) {
            startNotification(context.getString(getTitleRes()), "decompile_task");
        }
    }

    @Override
    protected boolean processFile(File file) {
        try {
            setProgress(R.string.mprocessing_file, file.getName());
            if (toDex) {
                File outputFile = resolveOutputFile(file, null, ".dex", this);
                // The array mirrors a dx command line. It is split up because parseFlags takes
                // only the options, while the input path is put into fileNames directly.
                String[] args = new String[3];
                args[0] = "--no-strict";
                args[1] = "--output=" + outputFile.getAbsolutePath();
                args[2] = file.getAbsolutePath();
                com.android.dx.command.dexer.Main.Arguments options = new com.android.dx.command.dexer.Main.Arguments();
                options.parseFlags(new String[]{args[0], args[1]});
                options.fileNames = new String[]{args[2]};
                // dx signals success with 0; any other code is shown together with the file name,
                // and the file counts as failed.
                int result = com.android.dx.command.dexer.Main.run(options);
                if (result == 0) {
                    addOutput(outputFile.getParentFile());
                } else {
                    showError(R.string.mprocessing_error, file.getName(), new Integer(result));
                }
                return result == 0;
            } else {
                File outputFile = resolveOutputFile(file, null, ".jar", this);
                // The whole dex is read into memory and opened with MultiDexFileReader, and the
                // chain sets each translation option before writing the jar. With the defaults
                // above, debug info is skipped and the other options are off.
                com.googlecode.d2j.dex.Dex2jar.from(com.googlecode.d2j.reader.MultiDexFileReader.open(java.nio.file.Files.readAllBytes(file.toPath()))).
                    reUseReg(this.reUseReg).
                    topoLogicalSort().
                    skipDebug(!this.keepDebugInfo).
                    optimizeSynchronized(this.optimizeSynchronized).
                    printIR(this.printIR).
                    noCode(this.noCode).
                    skipExceptions(this.skipExceptions).
                    to(outputFile.toPath());
                addOutput(outputFile.getParentFile());
                return true;
            }
        } catch (Error e) {
            showError(R.string.errorf, e.toString());
        } catch (Exception e) {
            showError(R.string.errorf, e.toString());
        }
        return false;
    }

    /**
     * Places the output beside the input unless the input is outside internal storage or
     * all_to_out_dir is set; in those cases the configured output directory is used. Adds an error
     * to the given task and returns null when that directory is unset, cannot be created or is not
     * a directory. uniqueFileName gives the final name.
     */
    private File resolveOutputFile(File file, String outputName, String ext, BaseTask task) {
        String outDir = file.getParent();
        final String outName = null == outputName ? file.getName() : outputName;
        final boolean allToOutDir = AppPrefs.getBoolean(context, "all_to_out_dir", false);
        final boolean isExternalFile = !FileUtils.isInternalPath(context, file);
        if (allToOutDir || isExternalFile) {
            outDir = AppPrefs.outputDir;
            if (null == outDir) {
                task.addError(R.string.output_directory_not_set);
                return null;
            }
            File outDirFile = new File(outDir);
            if (!outDirFile.exists() && !outDirFile.mkdirs()) {
                task.addError(R.string.output_directory_not_extsts, outDir);
                return null;
            }
            if (!outDirFile.isDirectory()) {
                task.addError(R.string.not_directory, outDir);
                return null;
            }
        }
        final String unique = FileUtils.uniqueFileName(context, outDir, outName, ext, 0);
        return new File(outDir, unique);
    }

    @Override
    protected void onTaskFinished(Boolean success) {
        super.onTaskFinished(success);
        // The finish notification is shown for success and failure alike, unless
        // build_notification is off.
        if (AppPrefs.getBoolean(context, "build_notification", true)) {
            showFinishNotification(success);
        }
    }

}
