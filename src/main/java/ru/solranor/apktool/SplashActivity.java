/*
 * Launch screen that picks a splash style from the app theme and the current day, then forwards
 * the launching intent to MainActivity and closes. On the first launch in a process the forward
 * waits 300 ms. Once the static launched flag is set, later creations forward at once.
 * resolveTheme may rewrite the stored app_theme so it follows the system night mode.
 */
package ru.solranor.apktool;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

public class SplashActivity extends AppCompatActivity
	implements Runnable {

    /**
     * Static, so it lasts for the life of the process rather than one activity instance.
     */
    private static boolean launched = false;

	private Intent intent;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		if (isLaunched()) {
			run();
		} else {
			Handler handler = new Handler();
			handler.postDelayed(this, 300L);
		}
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme themeResource, int resid, boolean first) {
		// Replaces the style the system asked for with one chosen here; theme 1 and 2 pick the
		// plain and Black variants, and any other value picks the Light one.
		int theme = resolveTheme(StringUtils.getAppTheme(this));
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(new Date());	
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from zero. Because && binds tighter than ||, the second check
		// covers month 11 after day 24 or month 0 before day 11, spanning the year change.
		int month = calendar.get(Calendar.MONTH);
        if (day == 9 && month == 4) {
			switch (theme) {
				case 1 :
					resid = R.style.SplashTheme_9may;
					break;
				case 2 :
					resid = R.style.SplashTheme_9may_Black;
					break;
				default:
					resid = R.style.SplashTheme_9may_Light;
					break;
			}
		} else if (day > 24 && month == 11 || day < 11 && month == 0) {
			switch (theme) {
				case 1 :
					resid = R.style.SplashTheme_Ng;
					break;
				case 2 :
					resid = R.style.SplashTheme_Ng_Black;
					break;
				default:
					resid = R.style.SplashTheme_Ng_Light;
					break;
			}	
		} else {
			switch (theme) {
				case 1 :
					resid = R.style.SplashTheme_Default;
					break;
				case 2 :
					resid = R.style.SplashTheme_Default_Black;
					break;
				default:
					resid = R.style.SplashTheme_Default_Light;
					break;
			}
		}
        super.onApplyThemeResource(themeResource, resid, first);
    }

   	@Override
   	public void run() {
		Class mainActivityClass;
		try {
			// Loaded by name; a missing class is rethrown as NoClassDefFoundError.
			mainActivityClass = Class.forName("ru.solranor.apktool.MainActivity");
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
		Intent mainIntent = new Intent(this, mainActivityClass);
		// Action, data, flags and extras of the launching intent are carried over, and the
		// launcher category is added.
		if (intent != null) {
			if (intent.getAction() != null) {
				mainIntent.setAction(intent.getAction());
		    }
			if (intent.getData() != null) {
				mainIntent.setData(intent.getData());
			}
			mainIntent.addFlags(intent.getFlags());
			mainIntent.putExtras(intent);
			mainIntent.addCategory("android.intent.category.LAUNCHER");
		}
		// Set before starting so any later splash forwards without the delay.
		launched = true;
		startActivity(mainIntent);
		// Finishing removes the splash, so back from the main screen does not return to it.
		finish();
    }

    public static boolean isLaunched() {
        return launched;
    }
	
	/**
	 * Only with system_theme on (default true) is the theme checked against night mode. Theme 0
	 * under night mode, or a non-zero theme outside it, is replaced by pickTheme(this, !black);
	 * theme 2 by day becomes pickTheme(this, true). The result is written with commit, which
	 * stores it synchronously.
	 */
	private int resolveTheme(int theme) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (defaultPrefs.getBoolean("system_theme", true)) {
			boolean black = StringUtils.isNightMode(getResources().getConfiguration());
			if (theme == 0 && black || theme > 0 && !black) {
				theme = StringUtils.pickTheme(this, !black);
				defaultPrefs.edit().putString("app_theme", String.valueOf(theme)).commit();
			}
		}
		return theme;
	}
	
}
