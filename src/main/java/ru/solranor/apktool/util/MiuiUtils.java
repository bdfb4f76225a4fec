/*
 * Reads MIUI system properties by reflection on the hidden android.os.SystemProperties class. Any
 * failure of that lookup yields an empty string, so isMiui is false on other systems.
 */
package ru.solranor.apktool.util;

/**
 * MIUI facts from system properties; "" and false where they are not set.
 */
public class MiuiUtils {

	private static String getProperty(String name) {
		try {
			Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, name);
			return value == null ? "" : value.toString();
		} catch (Throwable e) {
			return "";
		}
	}

	public static boolean isMiui() {
		return !getMiuiVersion().isEmpty();
	}

	public static String getMiuiVersion() {
		return getProperty("ro.miui.ui.version.name");
	}

	/**
	 * True when the user switched "MIUI optimization" off in the developer options.
	 */
	public static boolean isOptimizationDisabled() {
		// Only the exact string "false" counts; an unset property reads as "" and so counts as
		// optimization on.
		return getProperty("persist.sys.miui_optimization").equals("false");
	}

}
