package ru.solranor.apktool.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jadx.api.JadxArgs;
import jadx.api.JadxDecompiler;
import jadx.api.JavaClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import ru.solranor.apktoolX.R;

/**
 * Decompiles one smali class to Java with jadx, which assembles the smali itself.
 */
public class JavaTranslator {

	/** Kept open while its class is shown: the class reads its code and members from it. */
	private static JadxDecompiler last;

	/**
	 * source is the smali text of the tab; when it is null the file is read instead. className is
	 * the descriptor of the class to show ("Lcom/a/B;"); with null the first class is taken. The
	 * switches of the jadx_settings preference apply, by default only the last one is on.
	 */
	public static synchronized JavaClass translate(Context context, String source, File file, String className) throws Exception {
		File input = file;
		if (source != null) {
			File dir = new File(context.getCacheDir(), "jadx");
			dir.mkdirs();
			// The same file is overwritten on every call.
			input = new File(dir, "translate.smali");
			try (Writer out = new OutputStreamWriter(new FileOutputStream(input), "UTF-8")) {
				out.write(source);
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] keys = context.getResources().getStringArray(R.array.jadx_sets_keys);
		boolean[] on = new boolean[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// The first five keys map in order to the five options below, so the array must hold
			// at least five.
			on[i] = prefs.getBoolean(keys[i], i == keys.length - 1);
		}
		JadxArgs args = new JadxArgs();
		args.setInputFile(input);
		args.setSkipResources(true);
		args.setDeobfuscationOn(on[0]);
		args.setFallbackMode(on[1]);
		args.setEscapeUnicode(on[2]);
		args.setRespectBytecodeAccModifiers(on[3]);
		args.setShowInconsistentCode(on[4]);
		if (last != null) {
			last.close();
		}
		last = new JadxDecompiler(args);
		last.load();
		JavaClass result = null;
		// Converts a descriptor to a class name, so "Lcom/a/B;" becomes "com.a.B". Any other form
		// skips the search and ends with the first class.
		if (className != null && className.startsWith("L") && className.endsWith(";")) {
			result = last.searchJavaClassByOrigFullName(
				className.substring(1, className.length() - 1).replace('/', '.'));
		}
		List<JavaClass> classes = last.getClasses();
		if (result == null && !classes.isEmpty()) {
			result = classes.get(0);
		}
		if (result == null) {
			throw new Exception("jadx: no class in " + (source != null ? "the smali text" : file));
		}
		// Decompiles now, on the caller's thread
		result.decompile();
		return result;
	}
}
