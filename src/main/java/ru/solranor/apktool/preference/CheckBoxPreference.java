/*
 * A stock checkbox preference whose row title and summary use the app's font sizes, applied after
 * each bind.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A checkbox row in the app font sizes.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

	public CheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Runs after super, so these sizes override those the stock binding set.
		CustomPreference.applyFontSizes(view);
	}

}
