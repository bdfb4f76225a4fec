/*
 * Stand-in for the app's modified apktool Androlib, which no registry serves in a
 * usable form: assembles a smali folder into a dex and disassembles a dex into a smali folder,
 * handing on to smali and baksmali 2.5.2 and logging into the running task. The thread counts come
 * from the threads_smali and threads_baksmali settings.
 */
package brut.androlib;

import java.io.File;
import java.io.IOException;

import org.jf.baksmali.Baksmali;
import org.jf.baksmali.BaksmaliOptions;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;

import ru.solranor.apktool.async.BaseTask;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktoolX.R;

public class Androlib {

    private final BaseTask task;

    /**
     * The default options are the only ones there are, so nothing is read from them.
     */
    public Androlib(ApkOptions options, BaseTask task) {
        this.task = task;
    }

    /**
     * Assembles smaliParent/smaliDirName into outDex; false when the sources have errors.
     */
    public boolean smali(File smaliParent, String smaliDirName, File outDex, int api) throws AndrolibException {
        File dir = new File(smaliParent, smaliDirName);
        task.logInfo(R.string.text, "Smaling " + smaliDirName + " folder into " + outDex.getName() + "...");
        SmaliOptions smaliOptions = new SmaliOptions();
        smaliOptions.apiLevel = api;
        smaliOptions.outputDexFile = outDex.getAbsolutePath();
        smaliOptions.jobs = threads("threads_smali", 4);
        try {
            if (Smali.assemble(smaliOptions, dir.getAbsolutePath())) {
                return true;
            }
        } catch (IOException e) {
            throw new AndrolibException(e.toString(), e);
        }
        task.addError(R.string.errorf, "could not smali " + dir.getAbsolutePath());
        return false;
    }

    /**
     * Disassembles dex into outDir, with or without debug info.
     */
    public boolean baksmali(File dex, File outDir, boolean debugInfo, int api) throws AndrolibException {
        task.logInfo(R.string.text, "Baksmaling " + dex.getName() + "...");
        BaksmaliOptions baksmaliOptions = new BaksmaliOptions();
        baksmaliOptions.apiLevel = api;
        baksmaliOptions.debugInfo = debugInfo;
        try {
            return Baksmali.disassembleDexFile(DexFileFactory.loadDexFile(dex, Opcodes.forApi(api)), outDir,
                threads("threads_baksmali", 6), baksmaliOptions);
        } catch (IOException e) {
            throw new AndrolibException(e.toString(), e);
        }
    }

    private int threads(String key, int max) {
        return Math.max(1, AppPrefs.getInt(task.getContext(), key, Math.min(max, Runtime.getRuntime().availableProcessors())));
    }

}
