/*
 * Shared base for the app's activities: onCreate loads preferences, applies the stored theme,
 * orientation and crash handler, and only then hands off to the subclass through onCreateContent.
 * Theme switches follow one path: handleThemeChange stores a new theme and raises
 * AppPrefs.themeChanged, onResume consumes that flag, reloads themes and posts a recreate, and
 * recreate reloads preferences before the activity is rebuilt.
 */
package ru.solranor.apktool;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.editor.core.common.ColorScheme.TokenType;

import java.io.IOException;

import ru.solranor.apktool.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktool.util.ActivityConfig;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.CrashHandler;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Called last in onCreate, once preferences, theme, orientation and crash handler are in
	 * place.
	 */
	protected abstract void onCreateContent(Bundle savedInstanceState);

	/**
	 * Returns true only when a new theme was stored. When system_theme is off, config is null, or
	 * night mode already matches the app theme, it just reapplies ActivityConfig.
	 */
	protected boolean handleThemeChange(Configuration config) {
		boolean changed = false;
		if (AppPrefs.getBoolean(this, "system_theme", true) && config != null) {
			boolean dark = StringUtils.isNightMode(config);
			// True when the app is light but the system is dark, or the app is dark but the system
			// is light.
			if (AppPrefs.lightTheme ? dark : !dark) {
				// changed doubles as the pickTheme argument: it is true when moving to a light
				// theme and false when moving to a dark one.
				if (!dark) {
					changed = true;
				}
				AppPrefs.putString(this, "app_theme", String.valueOf(StringUtils.pickTheme(this, changed)));
				AppPrefs.themeChanged = true;
				// Calling onResume directly lets it see themeChanged, reload themes and schedule
				// the recreate.
				onResume();
				changed = true;
			} else {
				ActivityConfig.apply(this);
			}
		} else {
			ActivityConfig.apply(this);
		}
		return changed;
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		handleThemeChange(config);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are loaded before the theme and orientation use them, and setTheme runs
		// before super.onCreate so the views are built with that style.
		AppPrefs.load(this);
		applyTheme();
		super.onCreate(savedInstanceState);
		// Orientation preference "1" locks sensor landscape, "2" locks sensor portrait, and any
		// other value leaves it unspecified.
		if (AppPrefs.orientation.equals("1")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (AppPrefs.orientation.equals("2")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		ActivityConfig.apply(this);
		// Replaces the process-wide default exception handler unless disable_crashes is set.
		if (!AppPrefs.getBoolean(this, "disable_crashes", false)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, StringUtils.getLogDir(this)));
		}
		onCreateContent(savedInstanceState);
	}

	private void applyTheme() {
		// Theme 1 maps to AppTheme and 2 to AppThemeBlack; every other value falls to
		// AppThemeLight.
		int theme = StringUtils.getAppTheme(this);	
		switch (theme) {
			case 1 :
				setTheme(R.style.AppTheme);
				break;
			case 2 :
				setTheme(R.style.AppThemeBlack);
				break;
			default:
				setTheme(R.style.AppThemeLight);
				break;
		}
		// From API 26 the light navigation bar flag is set only for theme 0 and cleared otherwise,
		// while the other flags are kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			View decorView = getWindow().getDecorView();
			int flag = decorView.getSystemUiVisibility();
			decorView.setSystemUiVisibility(theme == 0 ? (flag | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) : (flag & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
		}
	}

	@Override
	public void recreate() {
        // Reloads preferences and reapplies the config so the rebuilt activity starts from current
        // settings.
        AppPrefs.load(this);
        ActivityConfig.apply(this);
		super.recreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppPrefs.load(this);
		StringUtils.applyDisplayOption(this, AppPrefs.fullscreen);
		// The flag is cleared before the recreate is posted, so the rebuilt activity's own
		// onResume does not start another rebuild. A theme load IOException is ignored and the
		// rebuild still happens.
		if (AppPrefs.themeChanged) {
			AppPrefs.themeChanged = false;
			try {
				AppPrefs.loadThemes(this, getAssets(), getFilesDir());
			} catch (IOException e) {}
			TokenType.applyTheme();
			Handler delay = new Handler();
			// Posted 100 ms later instead of recreating inside onResume itself.
			delay.postDelayed(new RecreateRunnable(), 100L);
		} else if (AppPrefs.editorTabsChanged) {
			AppPrefs.editorTabsChanged = false;
			EditorPagerAdapter.INSTANCE.resetTabs();
		}
	}
	
	/**
	 * Posted by onResume to rebuild the owning activity.
	 */
	class RecreateRunnable implements Runnable {

		private final BaseActivity activity = BaseActivity.this;		
		
		@Override
		public void run() {
			activity.recreate();
		}

	}

}
