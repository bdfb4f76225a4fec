/*
 * Builds a preference page from resources named by string arguments, looking each name up in the
 * app's package at run time.
 */
package ru.solranor.apktool.fragment;

import android.os.Bundle;

/**
 * A settings page with no code of its own: the header's extras name its preference XML ("xml")
 * and its title string ("title").
 */
public class SettingsFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getResId("xml", "xml"));
	}

	private int getResId(String extra, String type) {
		// getIdentifier gives 0 when no resource of that name and type exists.
		return getResources().getIdentifier(getArguments().getString(extra), type, getActivity().getPackageName());
	}

	@Override
	public int getTitleResId() {
		return getResId("title", "string");
	}

}
