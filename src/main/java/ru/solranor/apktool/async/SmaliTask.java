/*
 * Assembles smali into dex and disassembles dex into smali. With mergeDex set, processFiles
 * assembles every plain file in the selection into one classes dex through a shared DexPool.
 * Otherwise BaseTask's processFiles runs, and processFile here assembles a folder with
 * Androlib.smali or disassembles a file with baksmali. The API level comes from the constructor,
 * or is detected per input when that value is negative. resolveOutputFile places the outputs, and
 * addOutput records their locations.
 */
package ru.solranor.apktool.async;

import android.content.Context;

import brut.androlib.Androlib;
import brut.androlib.AndrolibException;
import brut.androlib.ApkOptions;
import brut.util.OS;

import java.io.File;

import org.jf.dexlib2.Opcodes;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;
import ru.solranor.smali.SmaliAssembler;

public class SmaliTask extends BaseTask {

    /**
     * A negative value means the level is detected per input rather than fixed.
     */
    private int apiLevel;

    private boolean mergeDex = false;

    private boolean deleteSource = false;

    private Context context;

    private FileActionListener listener;

    public SmaliTask(Context context, int apiLevel, FileActionListener callback) {
        super(context, callback);
        this.context = context;
        this.apiLevel = apiLevel;
        this.listener = callback;
    }

    public void setMergeDex(boolean mergeDex) {
        this.mergeDex = mergeDex;
    }

    public void setDeleteSource(boolean deleteSource) {
        this.deleteSource = deleteSource;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (AppPrefs.getBoolean(context, "ongoing_notification", true)) {
            startNotification(context.getString(getTitleRes()), "decompile_task");
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.mplease_wait;
    }

    @Override
    protected Boolean processFiles(File[] files) {
        Boolean result;
        if (mergeDex) {
            try {
                // Merge mode does no detection: a negative level falls back to the first entry of
                // StringUtils.apiLevels.
                final int api = apiLevel < 0 ? StringUtils.apiLevels[0] : apiLevel;
                // The output is named classes and placed from the first file alone, so that file
                // decides the target directory for the whole merge.
                final File outFile = resolveOutputFile(files[0], "classes", ".dex", this);
                setProgress(R.string.text, "Smaling smali files into " + outFile.getAbsolutePath() + "...");
                Opcodes opcodes = Opcodes.forApi(api);
                org.jf.dexlib2.writer.pool.DexPool dexPool = new org.jf.dexlib2.writer.pool.DexPool(opcodes);
                for (int i = 0; i < files.length; i++) {
                    File inputFile = files[i];
                    if (inputFile.isFile()) {
                        // Directories in the selection are skipped. Overflow is checked after each
                        // class, so the task stops as soon as the pool holds more than one dex
                        // file can.
                        dexPool.internClass(SmaliAssembler.assemble(inputFile, opcodes));
                        if (dexPool.hasOverflowed())
                            throw new Exception(context.getString(R.string.merge_dex_error));
                    }
                }
                dexPool.writeTo(new org.jf.dexlib2.writer.io.FileDataStore(outFile));
                addOutput(outFile.getParentFile());
                // Sources are removed only after the pool was written without an exception.
                if (deleteSource) {
                    for (int i = 0; i < files.length; i++) {
                        File inputFile = files[i];
                        if (inputFile.isFile())
                            inputFile.delete();
                    }
                }
                result = new Boolean(true);
            } catch (Error e) {
                showError(R.string.errorf, e.toString());
                result = new Boolean(false);
            } catch (Exception e) {
                showError(R.string.errorf, e.toString());
                result = new Boolean(false);
            }
        } else
            result = super.processFiles(files);
        return result;
    }

    @Override
    protected boolean processFile(File file) {
        try {
            Androlib smali = new Androlib(ApkOptions.DEFAULT, this);
            if (file.isDirectory()) {
                // For a folder, the API index comes from FileUtils.getApiIndex applied to that
                // folder.
                final int api = apiLevel < 0 ? StringUtils.apiLevels[FileUtils.getApiIndex(file)] : apiLevel;
                String dexName = file.getName();
                // The dex name is whatever follows the first underscore: smali_classes2 gives
                // classes2, while smali or smali_ gives classes.
                int underscore = dexName.indexOf("_");
                if (underscore < 0) {
                    dexName = "classes";
                } else {
                    dexName = file.getName().substring(underscore+1);
                    if (dexName.equals("")) {
                        dexName = "classes";
                    }
                }
                final File outFile = resolveOutputFile(file, dexName, ".dex", this);
                // The parent directory is registered before assembling, so it is listed even if
                // smali fails.
                addOutput(outFile.getParentFile());
                final boolean result = smali.smali(file.getParentFile(), file.getName(), outFile, api);
                if (result && deleteSource)
                    OS.rmdir(file);
                return result;
            } else if (file.isFile()) {
                final int api;
                if (apiLevel < 0) {
                    // A negative index from getDexVersionIndex falls back to the first API level.
                    final int apiIndex = FileUtils.getDexVersionIndex(file);
                    api = StringUtils.apiLevels[apiIndex < 0 ? 0 : apiIndex];
                } else {
                    api = apiLevel;
                }
                String folderName;
                // classes.dex maps to smali; any other dex maps to smali_ plus its name without
                // the extension. For example, classes2.dex gives smali_classes2, the reverse of
                // the folder naming above.
                if (file.getName().equals("classes.dex")) {
                    folderName = "smali";
                } else {
                    folderName = "smali_" + file.getName().substring(0, file.getName().lastIndexOf("."));
                }
                // The extension is empty because the output is a folder.
                final File outFile = resolveOutputFile(file, folderName, "", this);
                addOutput(outFile);
                // The mBakdeb preference, default true, is passed straight to baksmali as its
                // flag.
                smali.baksmali(file, outFile, AppPrefs.getBoolean(context, "mBakdeb", true), api);
                // Levels 14 and below get no marker. apiLevels and apiNames are read as parallel
                // arrays, and the loop stops at the first matching level.
                if (api > 14) {
                    // Mark the output folder with the name of the API level
                    final int count = StringUtils.apiLevels.length;
                    for (int i = 0; i < count; i++) {
                        if (StringUtils.apiLevels[i] == api) {
                            try {
                                File emptyFile = new File(outFile, "." + StringUtils.apiNames[i].replaceAll("\\s", ""));
                                emptyFile.createNewFile();
                                break;
                            } catch (Exception ex) {
                                // A marker that cannot be created is ignored; the disassembly
                                // still counts as success.
                                break;
                            }
                        }
                    }
                }
                if (deleteSource) {
                    file.delete();
                }
                return true;
            } else
                showError(R.string.errorf, file.getAbsolutePath() + " is bad file");
        } catch (AndrolibException e) {
            showError(R.string.errorf, e.toString());
        } catch (Error e) {
            showError(R.string.errorf, e.toString());
        } catch (Exception e) {
            showError(R.string.errorf, e.toString());
        }
        return false;
    }

    /**
     * Works like the output placement in the other tasks, with one difference: all_to_out_dir is
     * ignored when the input's directory holds apktool.json or apktool.yml, so the output stays
     * inside a decoded project. External inputs still go to the configured output directory.
     * Returns null after adding an error when that directory is unusable.
     */
    private File resolveOutputFile(File file, String outputName, String ext, BaseTask task) {
        String outDir = file.getParent();
        String outName = null == outputName ? file.getName() : outputName;
        final boolean hasApktoolFiles = hasApktoolFiles(outDir);
        final boolean allToOutDir = AppPrefs.getBoolean(context, "all_to_out_dir", false);
        final boolean isExternalFile = !FileUtils.isInternalPath(context, file);
        if ((allToOutDir && !hasApktoolFiles) || isExternalFile) {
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
        final String outputFileName = FileUtils.uniqueFileName(context, outDir, outName, ext, 0);
        return new File(outDir, outputFileName);
    }

    private boolean hasApktoolFiles(String dir) {
        File apktoolJsonFile = new File(dir + "/apktool.json");
        File apktoolYmlFile = new File(dir + "/apktool.yml");
        return apktoolJsonFile.isFile() || apktoolYmlFile.isFile();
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
