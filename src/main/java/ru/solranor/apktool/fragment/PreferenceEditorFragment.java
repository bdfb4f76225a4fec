package ru.solranor.apktool.fragment;

import android.os.Bundle;
import android.preference.Preference;

import ru.solranor.apktool.preference.CheckBoxPreference;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktoolX.R;

public class PreferenceEditorFragment extends BaseFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_editor);
		((CheckBoxPreference) findPreference("editor_rem_tabs")).setOnPreferenceClickListener(new RemoveTabsClickListener());
	}
	
	/**
	 * This only raises AppPrefs.editorTabsChanged for other code to act on, and nothing here
	 * clears it. Returning true marks the click as handled.
	 */
	class RemoveTabsClickListener implements Preference.OnPreferenceClickListener {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			AppPrefs.editorTabsChanged = true;
			return true;
		}
		
	}
	
	@Override
	public int getTitleResId() {
		return R.string.editor;
	}
	
}
