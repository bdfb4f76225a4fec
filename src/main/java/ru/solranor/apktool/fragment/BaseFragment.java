/*
 * Requires every settings page to name the string resource shown as its title.
 */
package ru.solranor.apktool.fragment;

import android.preference.PreferenceFragment;

/**
 * A page of the settings screen; the settings activity shows its title.
 */
public abstract class BaseFragment extends PreferenceFragment {

	public abstract int getTitleResId();

}
