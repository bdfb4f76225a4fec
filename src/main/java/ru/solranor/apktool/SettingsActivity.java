package ru.solranor.apktool;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.util.List;

import ru.solranor.apktool.fragment.BaseFragment;
import ru.solranor.apktool.preference.HeaderAdapter;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

/**
 * The settings screen: a header list whose pages are BaseFragments. A theme change recreates this
 * screen at once and raises AppPrefs.themeChanged for the other activities.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final int[] themes = {R.style.SettingsThemeLight, R.style.SettingsTheme, R.style.SettingsThemeBlack};

	private List<Header> headers;
	private int theme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		theme = StringUtils.getAppTheme(this);
		setTheme(themes[theme >= 0 && theme < themes.length ? theme : 0]);
		AppPrefs.load(this);
		super.onCreate(savedInstanceState);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
		headers = target;
	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		// The header list gets the app's own rows; other lists stay as given.
		super.setListAdapter(headers == null ? adapter : new HeaderAdapter(this, headers, R.layout.preference_header, true));
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		try {
			return BaseFragment.class.isAssignableFrom(Class.forName(fragmentName));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof BaseFragment && !onIsMultiPane()) {
			setTitle(((BaseFragment) fragment).getTitleResId());
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("app_theme".equals(key) || "system_theme".equals(key)) {
			AppPrefs.themeChanged = true;
			if (StringUtils.getAppTheme(this) != theme) {
				recreate();
			}
		}
	}

}
