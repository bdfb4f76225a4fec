/*
 * A plain preference whose rows apply the app's font sizes each time the row is bound. The static
 * helper is shared with CheckBoxPreference, so both kinds of row size their text the same way.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import ru.solranor.apktool.util.AppPrefs;

/**
 * Base of the dialog preferences: subclasses open their dialog in onClick. Rows use the app font
 * sizes.
 */
public class CustomPreference extends Preference {

	public CustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		applyFontSizes(view);
	}

	/**
	 * Sets the title to AppPrefs.fontSize and the summary to the smaller size, both in sp, so they
	 * scale with the system font setting.
	 */
	static void applyFontSizes(View view) {
		((TextView) view.findViewById(android.R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.fontSize);
		((TextView) view.findViewById(android.R.id.summary)).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.getSmallFontSize());
	}

}
