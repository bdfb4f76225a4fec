/*
 * Holds the app settings as static fields filled by load, plus thin get and put wrappers over the
 * default shared preferences. The wrappers always go to the store, while the fields reflect it
 * only as of the last load, so a put is not seen in the fields until load runs again. The rest of
 * the class consists of start-up chores, such as the licence dialog, the update check and
 * thumbnail cleanup, and the choice of a starting folder.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.editor.core.common.ColorScheme;

import java.io.File;
import java.io.IOException;

import ru.solranor.apktool.service.ReportSink;
import ru.solranor.apktool.util.download.UpdateCheckTask;
import ru.solranor.apktoolX.R;

/**
 * Static cache over the default SharedPreferences. load re-reads every field; the initial values
 * are the defaults, so fields read before the first load still work.
 */
public class AppPrefs {

	public static int theme = 0;
	public static boolean lightTheme = true;
	public static boolean darkTheme = false;
	public static boolean lightIcons = true;
	/**
	 * Raised by the settings, cleared by BaseActivity.onResume.
	 */
	public static boolean themeChanged;
	public static boolean editorTabsChanged;
	/**
	 * "1" landscape, "2" portrait, anything else follows the sensor.
	 */
	public static String orientation = "0";
	/**
	 * True hides the status bar.
	 */
	public static boolean fullscreen;
	public static boolean keepScreenOn;
	/**
	 * Two-letter code, "" for the system language.
	 */
	public static String language = "";
	public static int fontSize = 16;
	public static int textSize = 16;
	public static int fs = 16;
	/**
	 * The editor's text size in sp.
	 */
	public static int editorFontSize = 14;
	/**
	 * True formats sizes in units of 1000, false in units of 1024.
	 */
	public static boolean sizeUnits;
	public static boolean sizeFormat;
	public static int sizeLimitKb = 10;
	/**
	 * Null when no output folder is set.
	 */
	public static String outputDir;
	public static String homeDir;
	public static String defaultKeyPath;
	public static String defaultCertPath;
	/**
	 * Per-run override of the use_v1_sign..use_v4_sign settings; null means the settings apply.
	 */
	public static boolean[] signSchemeFlags;
	public static String THUMBNAIL_CACHE_DIR;
	/**
	 * At least one even if the runtime reports no processors.
	 */
	public static int threadCount = Math.max(1, Runtime.getRuntime().availableProcessors());
	public static boolean fastScroll;
	public static int iconMode;
	public static boolean xmlCompletion = true;
	public static boolean noHighlight;
	/**
	 * Seconds between automatic saves in the editor, 0 for none.
	 */
	public static int autoSaveDelay;
	public static String versionName = "";
	/**
	 * The first, preferred ABI of the device, or "" when the list is empty.
	 */
	public static String arch = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
	public static int hashState;

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean def) {
		return prefs(context).getBoolean(key, def);
	}

	public static int getInt(Context context, String key, int def) {
		return prefs(context).getInt(key, def);
	}

	public static String getString(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// apply writes in the background; the value is visible to later get calls at once.
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static void remove(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}

	public static void load(Context context) {
		SharedPreferences p = prefs(context);
		theme = StringUtils.getAppTheme(context);
		// Derived from theme, so theme must be read first; any theme other than 0 counts as dark.
		lightTheme = theme == 0;
		darkTheme = !lightTheme;
		lightIcons = lightTheme;
		orientation = p.getString("orientation", "0");
		fullscreen = p.getBoolean("fullscreen", false);
		keepScreenOn = p.getBoolean("keep_screen_on", false);
		language = p.getString("app_language", "");
		fontSize = p.getInt("napp_fontsz", 16);
		// textSize and fs are copies of fontSize and change only here.
		textSize = fontSize;
		fs = fontSize;
		editorFontSize = p.getInt("nfont_size", 14);
		sizeUnits = p.getBoolean("size_si_units", false);
		sizeFormat = sizeUnits;
		sizeLimitKb = p.getInt("buffer_size", 10);
		outputDir = p.getString("output_directory", "");
		// A stored "" means unset and becomes null, so callers test for null, not for emptiness.
		if (outputDir.isEmpty()) {
			outputDir = null;
		}
		homeDir = p.getString("home_dir", "");
		if (homeDir.isEmpty()) {
			homeDir = null;
		}
		// Only paths are built here; nothing checks that the key files exist.
		File keys = new File(context.getFilesDir(), "keys");
		defaultKeyPath = new File(keys, "testkey.pk8").getAbsolutePath();
		defaultCertPath = new File(keys, "testkey.x509.pem").getAbsolutePath();
		THUMBNAIL_CACHE_DIR = new File(context.getCacheDir(), "thumbnails").getAbsolutePath();
		// A stored 0 or negative count still yields one thread.
		threadCount = Math.max(1, p.getInt("threads_others", Runtime.getRuntime().availableProcessors()));
		fastScroll = p.getBoolean("fast_scroll", false);
		iconMode = p.getInt("icon_mode", 0);
		xmlCompletion = p.getBoolean("xml_completion", true);
		noHighlight = p.getBoolean("no_highlight", false);
		autoSaveDelay = p.getInt("auto_save", 0);
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			versionName = "";
		}
	}

	/**
	 * The licence gate: onAccept runs at once when version 1 was accepted before, unless force.
	 * Storing the accepted version is left to onAccept.
	 */
	public static void showLicense(AppCompatActivity activity, Runnable onAccept, Runnable onDecline, boolean force) {
		if (!force && getInt(activity, "license_version", 0) >= 1) {
			// Returning here skips the dialog, so onAccept must not assume a dialog was shown.
			onAccept.run();
			return;
		}
		// Not cancelable, so only the two buttons close it; a null runnable makes its button just
		// close.
		new AlertDialog.Builder(activity)
			.setTitle(R.string.license_agreement)
			.setMessage(R.string.license_text)
			.setCancelable(false)
			.setPositiveButton(R.string.accept, new DialogBuilder.RunListener(onAccept))
			.setNegativeButton(R.string.decline, new DialogBuilder.RunListener(onDecline))
			.show();
	}

	/**
	 * Chores once the files pager is up: the launcher shortcuts and the thumbnail cache, whose
	 * files older than clear_preview days are removed.
	 */
	public static void afterFilesSetup(AppCompatActivity activity) {
		// Dynamic launcher shortcuts need API level 25 (N_MR1).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			new ShortcutHelper(activity).refreshShortcuts();
		}
		// A quiet update check every update_freq days: only a newer version is reported.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		long now = System.currentTimeMillis();
		// The interval is update_freq days in milliseconds; 24L makes the product long, so 1 gives
		// 86,400,000. The time is stored before checking, so a failed check waits for the next
		// interval.
		if (now - prefs.getLong("last_update_check", 0) >= getInt(activity, "update_freq", 1) * 24L * 60 * 60 * 1000) {
			prefs.edit().putLong("last_update_check", now).apply();
			try {
				int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
				new UpdateCheckTask(activity, versionCode, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (Exception e) {}
		}
		// With the default of 7 days this is 604,800,000 ms; a failed delete is ignored and
		// retried next time.
		long maxAge = getInt(activity, "clear_preview", 7) * 24L * 60 * 60 * 1000;
		File[] thumbnails = new File(activity.getCacheDir(), "thumbnails").listFiles();
		if (thumbnails != null) {
			for (File file : thumbnails) {
				if (System.currentTimeMillis() - file.lastModified() > maxAge) {
					file.delete();
				}
			}
		}
	}

	/**
	 * The stored folder of file pane 0 or 1, else that pane's storage root.
	 */
	public static String getStoragePath(Context context, int pane, String[] storages) {
		// Each pane has its own key, "storage_path_0" or "storage_path_1"; a stored path that is
		// no longer a folder is ignored.
		String path = getString(context, "storage_path_" + pane, "");
		if (!path.isEmpty() && new File(path).isDirectory()) {
			return path;
		}
		if (storages == null || storages.length == 0) {
			return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		// A pane past the end of the list falls back to the first storage: pane 1 with one storage
		// gives storages[0].
		return storages[pane < storages.length ? pane : 0];
	}

	public static float secondaryTextSize() {
		// Two below the app font size, so 16 gives 14.
		return fontSize - 2;
	}

	public static float getSmallFontSize() {
		return secondaryTextSize();
	}

	public static float getSmallTextSize() {
		return secondaryTextSize();
	}

	public static float smallFontSize() {
		return secondaryTextSize();
	}

	/**
	 * The error sinks of the files open in the editor, by file.
	 */
	public static final ReportSink.Registry fileHandlers = new ReportSink.Registry();

	/**
	 * Gives the editor's colour scheme the current theme; ColorScheme.TokenType.applyTheme() then
	 * recolours.
	 */
	public static void loadThemes(Context context, AssetManager assets, File filesDir) throws IOException {
		ColorScheme.lightTheme = lightTheme;
	}

}
