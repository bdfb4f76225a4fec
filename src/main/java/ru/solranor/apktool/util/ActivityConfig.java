/*
 * Applies the stored language and the keep-screen-on choice to one activity; it is meant to be
 * called again after anything that resets the resources or the window.
 */
package ru.solranor.apktool.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Per-activity settings that a configuration change can undo: the app language and keeping the
 * screen on.
 */
public class ActivityConfig {

	public static void apply(Activity activity) {
		if (!AppPrefs.language.isEmpty()) {
			Resources res = activity.getResources();
			Configuration config = res.getConfiguration();
			// Only touches the configuration when the language differs, which avoids a needless
			// resource update on every call.
			if (!AppPrefs.language.equals(config.locale.getLanguage())) {
				Locale locale = new Locale(AppPrefs.language);
				Locale.setDefault(locale);
				config.setLocale(locale);
				res.updateConfiguration(config, res.getDisplayMetrics());
			}
		}
		// Both branches are needed, so that switching the setting off clears a flag set earlier.
		if (AppPrefs.keepScreenOn) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

}
