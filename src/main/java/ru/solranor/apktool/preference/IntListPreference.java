/*
 * Lets a ListPreference, which works with strings, keep an int setting. Values are parsed on save
 * and turned back into text when read.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list whose values are stored as an int setting, for keys the code reads with getInt.
 */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// Entry values must be numeric; a value such as "3" is saved as int 3, and a non-numeric
		// value throws NumberFormatException.
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultValue) {
		// Without a default, 0 is used; a stored 3 comes back as "3", so it matches the entry
		// value.
		return String.valueOf(getPersistedInt(defaultValue == null ? 0 : Integer.parseInt(defaultValue)));
	}

}
