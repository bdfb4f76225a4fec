/*
 * Gathers unrelated static helpers used across the app. Theme, language and screen choices come
 * from AppPrefs and are passed on to plugins as intent extras. Every activity launch goes through
 * the private start, which adds the new-task flag when needed and turns a failure into a
 * launch_fail message. Package details come from PackageManager and are shown in AlertDialogs,
 * with manifest constants named through ManifestValues. The only state is the constant tables and
 * apiNames, which the static block fills once when the class loads.
 */
package ru.solranor.apktool.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.activities.ActItem;
import ru.solranor.apktoolX.R;

/**
 * Miscellaneous helpers: themes, language, links, dialogs, the signature check and joins.
 */
public class StringUtils {

	/**
	 * Android version of each API level, index = level (0 unused).
	 */
	private static final String[] versions = {"", "1.0", "1.1", "1.5", "1.6", "2.0", "2.0.1", "2.1",
		"2.2", "2.3", "2.3.3", "3.0", "3.1", "3.2", "4.0", "4.0.3", "4.1", "4.2", "4.3", "4.4", "4.4W",
		"5.0", "5.1", "6.0", "7.0", "7.1", "8.0", "8.1", "9", "10", "11", "12", "12L", "13", "14", "15"};

	/**
	 * The API levels offered for smali and baksmali; the first one is used when none is known.
	 * apiNames holds their Android names at the same indexes.
	 */
	public static final int[] apiLevels = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
	/**
	 * Filled by the static block below from apiLevels: level 15 becomes "Android 4.0.3" and level
	 * 30 becomes "Android 11".
	 */
	public static final String[] apiNames = new String[apiLevels.length];

	static {
		// Runs after versions is set because static initialisers run in textual order; if versions
		// came later, getAndroidVersionName would read null here.
		for (int i = 0; i < apiLevels.length; i++) {
			apiNames[i] = getAndroidVersionName(apiLevels[i], true);
		}
	}

	/**
	 * 0 light, 1 dark, 2 black, from the app_theme setting.
	 */
	public static int getAppTheme(Context context) {
		try {
			// The setting is stored as a string; a value that is not a number falls back to light
			// (0) rather than failing.
			return Integer.parseInt(AppPrefs.getString(context, "app_theme", "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns exactly getAppTheme's value; getThemeIndex below does the same for any Context.
	 */
	public static int getThemeMode(Activity activity) {
		return getAppTheme(activity);
	}

	public static int getThemeIndex(Context context) {
		return getAppTheme(context);
	}

	public static boolean isNightMode(Configuration config) {
		// Masks out the night bits of uiMode so that other mode bits, such as the UI type, don't
		// affect the test.
		return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * 0 when light; else the dark variant (1 or 2) the user had last.
	 */
	public static int pickTheme(Context context, boolean light) {
		int current = getAppTheme(context);
		// For example, with app_theme 2 and light requested, dark_theme=2 is stored and 0
		// returned. A later call with light false while app_theme is 0 returns the stored 2, or 1
		// if nothing was ever stored.
		if (light) {
			if (current > 0) {
				AppPrefs.putInt(context, "dark_theme", current);
			}
			return 0;
		}
		return current > 0 ? current : AppPrefs.getInt(context, "dark_theme", 1);
	}

	public static void applyDisplayOption(Activity activity, boolean fullscreen) {
		if (fullscreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * True when the folder for crash logs (the external files folder) can be used.
	 */
	public static boolean getLogDir(Context context) {
		// getExternalFilesDir returns null when external storage is unavailable; mkdirs covers a
		// folder that does not exist yet.
		File dir = context.getExternalFilesDir(null);
		return dir != null && (dir.isDirectory() || dir.mkdirs());
	}

	public static String getLanguage(Context context) {
		// An empty app_language means follow the system, so the language of the current
		// configuration's locale is returned, e.g. "ru".
		String language = AppPrefs.getString(context, "app_language", "");
		if (language.isEmpty()) {
			language = context.getResources().getConfiguration().locale.getLanguage();
		}
		return language;
	}

	public static void openUrl(Context context, String url) {
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Starts a plugin with the app's theme, language and screen settings, as PatchOpener does.
	 */
	public static void openInstalledPlugin(Context context, String pkg) {
		// getLaunchIntentForPackage is null when the package is not installed or has no launcher
		// activity, so the message is shown instead of starting anything.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent == null) {
			Messages.showMessage(context, R.string.launch_fail);
			return;
		}
		// The extras let the plugin match this app: the theme number as getAppTheme gives it, the
		// language code and the keep-screen-on flag.
		intent.putExtra("appTheme", getAppTheme(context));
		intent.putExtra("appLanguage", getLanguage(context));
		intent.putExtra("keepScreenOn", AppPrefs.keepScreenOn);
		start(context, intent);
	}

	public static void launchPackage(Context context, String pkg) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent == null) {
			Messages.showMessage(context, R.string.launch_fail);
			return;
		}
		start(context, intent);
	}

	public static void openAppDetails(Context context, String pkg) {
		// The "package:" URI selects which app's settings page opens.
		start(context, new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
	}

	private static void start(Context context, Intent intent) {
		// Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
		// so the flag is added only there; an Activity keeps the new screen in its own task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			// Any failure, such as no app handling a VIEW link, becomes the launch_fail message
			// instead of a crash.
			context.startActivity(intent);
		} catch (Exception e) {
			Messages.showMessage(context, R.string.launch_fail);
		}
	}

	public static void showNumberPickerDialog(Context context, int min, int max, int def, String key, int titleRes) {
		showNumberPickerDialog(context, min, max, def, key, context.getString(titleRes));
	}

	/**
	 * Picks a number in min..max and stores it as the int setting key.
	 */
	public static void showNumberPickerDialog(Context context, int min, int max, int def, String key, String title) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// The stored value is clamped into the picker's range: with min 1, max 10 and a stored 15
		// the picker shows 10. A missing setting shows def, clamped the same way.
		picker.setValue(Math.max(min, Math.min(max, AppPrefs.getInt(context, key, def))));
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(picker)
			.setPositiveButton(R.string.ok, new NumberPickerListener(context, picker, key))
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/**
	 * Holds the picker and key until OK is pressed; Cancel has no listener, so nothing is saved
	 * then.
	 */
	static class NumberPickerListener implements DialogInterface.OnClickListener {

		private final Context context;
		private final NumberPicker picker;
		private final String key;

		NumberPickerListener(Context context, NumberPicker picker, String key) {
			this.context = context;
			this.picker = picker;
			this.key = key;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clearing focus makes the picker take in a number still being typed in its text field
			// before getValue reads it.
			picker.clearFocus();
			AppPrefs.putInt(context, key, picker.getValue());
		}

	}

	/**
	 * "mm:ss", or "h:mm:ss" with hours.
	 */
	public static String formatTime(long ms, boolean hours) {
		// Milliseconds are cut to whole seconds. For example, 3723000 ms gives "1:02:03" with
		// hours and "62:03" without, since minutes are then not wrapped at 60.
		long s = ms / 1000;
		if (hours) {
			return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		}
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	/**
	 * For example "14" for 34, or "Android 14" with the prefix.
	 */
	public static String getAndroidVersionName(int sdk, boolean prefix) {
		// versions is indexed by API level, so 34 gives "14". Zero, negatives and levels past the
		// table (36 and up) fall back to "API n".
		String name = sdk > 0 && sdk < versions.length ? versions[sdk] : "API " + sdk;
		return prefix ? "Android " + name : name;
	}

	private static android.content.pm.Signature getSignature(Context context) {
		try {
			// Asks for the signing certificates of this app's own package. Only the first one is
			// used, and any lookup failure gives null.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures != null && info.signatures.length > 0) {
				return info.signatures[0];
			}
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Hash of the signing certificate, 0 when there is none.
	 */
	public static int getSignatureHash(Context context) {
		android.content.pm.Signature signature = getSignature(context);
		return signature == null ? 0 : signature.hashCode();
	}

	/**
	 * True when the app is signed with the certificate in AppConstants.certificateBytes.
	 */
	public static boolean isSignatureOriginal(Context context) {
		android.content.pm.Signature signature = getSignature(context);
		// Compares the whole encoded certificate byte for byte rather than a hash.
		return signature != null && Arrays.equals(signature.toByteArray(), AppConstants.certificateBytes);
	}

	/**
	 * Writes the system log into file; false when logcat can't be run or gives nothing.
	 */
	public static boolean saveLogcat(File file) {
		try {
			// logcat -d dumps the current buffer and exits instead of following it. Error output
			// is merged into the same file, which is overwritten.
			Process process = new ProcessBuilder("logcat", "-d").redirectErrorStream(true).redirectOutput(file).start();
			// waitFor blocks until logcat ends; an empty file counts as failure even with exit
			// code 0.
			return process.waitFor() == 0 && file.length() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static String join(Collection<String> items, String separator) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = items.iterator();
		// The separator goes only between items: ["a","b","c"] with ", " gives "a, b, c". A single
		// item gives that item alone, and an empty collection gives "".
		while (it.hasNext()) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	public static String join(String[] items, String separator) {
		return join(Arrays.asList(items), separator);
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] concat(T[] first, T[] second) {
		// The result's element type comes from first, so a String[2] and a String[3] make a
		// String[5]. An element of second that does not fit that type throws ArrayStoreException.
		T[] result = (T[]) Array.newInstance(first.getClass().getComponentType(), first.length + second.length);
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static float dpToPx(Context context, int dp) {
		// density is the scale over 160 dpi, so 8 dp at density 2.0 is 16 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The device density as one of ImageUtils.densityNames.
	 */
	public static String getDensityName(Context context) {
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		// Each bucket takes densities up to its upper bound: 213 dpi falls into hdpi, 320 into
		// xhdpi, 400 into xxhdpi and anything above 480 into xxxhdpi.
		if (dpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
		if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
		if (dpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
		if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
		if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
		return "xxxhdpi";
	}

	/**
	 * The permission's label, null when the system does not know it.
	 */
	public static String getPermissionLabel(Context context, String permission) {
		try {
			PackageManager pm = context.getPackageManager();
			PermissionInfo info = pm.getPermissionInfo(permission, 0);
			CharSequence label = info.loadLabel(pm);
			// A permission without a label of its own loads its name as the label, and that case
			// also yields null.
			return label == null || label.toString().equals(permission) ? null : label.toString();
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * The activities a package declares, disabled ones included.
	 */
	public static List<ActItem> getActivities(Context context, String packageName) throws PackageManager.NameNotFoundException {
		PackageManager pm = context.getPackageManager();
		// MATCH_DISABLED_COMPONENTS keeps disabled activities in the result; an unknown package
		// throws NameNotFoundException to the caller.
		PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS);
		List<ActItem> items = new ArrayList<>();
		// activities is null rather than empty for a package that declares none, which gives an
		// empty list.
		if (info.activities != null) {
			for (ActivityInfo activity : info.activities) {
				items.add(new ActItem(pm, activity));
			}
		}
		return items;
	}

	/**
	 * A dialog with the package's manifest values by name: the application's, each activity's
	 * launch mode, orientation, config changes and soft input mode, each service's foreground
	 * type and each declared permission's protection level.
	 */
	public static void showAppInfo(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		StringBuilder text = new StringBuilder();
		try {
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
				| PackageManager.GET_PERMISSIONS | PackageManager.MATCH_DISABLED_COMPONENTS);
			ApplicationInfo app = info.applicationInfo;
			text.append("package: ").append(packageName).append('\n');
			text.append("versionName: ").append(info.versionName).append('\n');
			text.append("targetSdkVersion: ").append(app.targetSdkVersion).append('\n');
			text.append("installLocation: ").append(ManifestValues.installLocationName(info.installLocation)).append('\n');
			// ApplicationInfo.category exists only from Android 8.0 (O), so older systems leave
			// this line out.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				text.append("appCategory: ").append(ManifestValues.appCategoryName(app.category)).append('\n');
			}
			text.append("uiOptions: ").append(ManifestValues.uiOptionsName(app.uiOptions)).append('\n');
			if (info.activities != null) {
				for (ActivityInfo activity : info.activities) {
					text.append('\n').append(activity.name).append('\n');
					text.append("  launchMode: ").append(ManifestValues.launchModeName(activity.launchMode)).append('\n');
					text.append("  screenOrientation: ").append(ManifestValues.screenOrientationName(activity.screenOrientation)).append('\n');
					text.append("  configChanges: ").append(ManifestValues.configChangesName(activity.configChanges)).append('\n');
					text.append("  windowSoftInputMode: ").append(ManifestValues.softInputModeName(activity.softInputMode)).append('\n');
				}
			}
			// getForegroundServiceType exists only from Android 10 (Q); below that the services
			// are left out entirely.
			if (info.services != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				for (ServiceInfo service : info.services) {
					text.append('\n').append(service.name).append('\n');
					text.append("  foregroundServiceType: ").append(ManifestValues.foregroundServiceTypeName(service.getForegroundServiceType())).append('\n');
				}
			}
			if (info.permissions != null) {
				for (PermissionInfo permission : info.permissions) {
					text.append('\n').append(permission.name).append('\n');
					text.append("  protectionLevel: ").append(ManifestValues.permissionProtectionName(permission.protectionLevel)).append('\n');
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package still opens the dialog, showing just the not_found text.
			text.append(context.getString(R.string.not_found));
		}
		new AlertDialog.Builder(context)
			.setTitle(R.string.about)
			.setMessage(text.toString())
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	/**
	 * INFO_KEYS and INFO_LABELS are parallel: the label at index i formats the value stored under
	 * key i, and this order is the order the lines appear in.
	 */
	private static final String[] INFO_KEYS = {"size", "chmod", "owner", "group", "folders", "files", "public_id", "package", "version", "protector"};

	private static final int[] INFO_LABELS = {R.string.info_size, R.string.info_permissions, R.string.info_owner, R.string.info_group,
		R.string.info_folders, R.string.info_files, R.string.info_public_id, R.string.info_package, R.string.info_version, R.string.info_protector};

	/**
	 * Shows the summary of a selection: its folder, the folders and files it holds and their size.
	 */
	public static void showDetails(Context context, Map<String, String> details) {
		// path, folders, files and size must all be present. size is parsed as a decimal byte
		// count, so a missing or non-numeric size throws NumberFormatException.
		String text = context.getString(R.string.info_path, details.get("path")) + "\n"
			+ context.getString(R.string.info_folders, details.get("folders")) + "\n"
			+ context.getString(R.string.info_files, details.get("files")) + "\n"
			+ context.getString(R.string.info_size, sizeText(details.get("size")));
		new AlertDialog.Builder(context)
			.setTitle(R.string.properties)
			.setMessage(text)
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	/**
	 * Shows the properties of one file or folder: its path, then each detail that info holds.
	 */
	public static void showFileInfo(Context context, File file, Map<String, String> info, FileActionListener listener) {
		StringBuilder text = new StringBuilder(context.getString(R.string.info_path, file.getAbsolutePath()));
		for (int i = 0; i < INFO_KEYS.length; i++) {
			String value = info.get(INFO_KEYS[i]);
			if (value != null) {
				// Keys absent from info are skipped. Only index 0, the size, is reformatted from
				// bytes; the other values are shown as given.
				text.append('\n').append(context.getString(INFO_LABELS[i], i == 0 ? sizeText(value) : value));
			}
		}
		new AlertDialog.Builder(context)
			.setTitle(file.getName())
			.setMessage(text.toString())
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	private static String sizeText(String bytes) {
		// Formats in the units chosen by AppPrefs.sizeUnits.
		return SizeFormatter.formatSize(Long.parseLong(bytes), AppPrefs.sizeUnits);
	}

	/**
	 * Converter type 26: a "#hex" colour to its name in ColorUtils. Where several names share a
	 * colour the first in alphabetical order is given; a colour without a name throws.
	 */
	public static String convert(String hex) {
		// Turns any form parseColor accepts, with or without '#', into upper-case "#AARRGGBB", so
		// "ff0000" becomes "#FFFF0000". An unparsable string throws IllegalArgumentException, and
		// only map values written in this same form can match.
		String value = String.format("#%08X", Color.parseColor(hex.startsWith("#") ? hex : "#" + hex));
		// Copying into a TreeMap orders the names alphabetically, which decides the winner among
		// names that share a colour.
		for (Map.Entry<String, String> e : new TreeMap<>(ColorUtils.getColorMap()).entrySet()) {
			if (e.getValue().equals(value)) {
				return e.getKey();
			}
		}
		throw new IllegalArgumentException("No name for " + hex);
	}

	/**
	 * A colour name back to "#AARRGGBB"; an unknown name throws.
	 */
	public static String convertBack(String name) {
		// Names are trimmed and lower-cased with the root locale before the lookup, so " Navy "
		// and "navy" ask for the same key.
		String hex = ColorUtils.getColorHex(name.trim().toLowerCase(Locale.ROOT));
		if (hex == null) {
			throw new IllegalArgumentException("Unknown colour " + name);
		}
		return hex;
	}

}
