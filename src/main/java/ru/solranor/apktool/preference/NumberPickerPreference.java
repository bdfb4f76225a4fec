/*
 * Opens a number picker for one of six integer settings, choosing the title, default and range by
 * key in configureForKey. Unknown keys show nothing.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.util.AttributeSet;

import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

public class NumberPickerPreference extends CustomPreference {

	private int titleRes;
	private int defaultValue;
	/**
	 * configureForKey never sets min and max for the first two keys, so those keys rely on these
	 * starting values of 8 to 40.
	 */
	private int min = 8;
	private int max = 40;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean configureForKey() {
		String key = getKey();
		boolean ok = true;
		if (key.equals("napp_fontsz")) {
			titleRes = R.string.app_fontsz;
			defaultValue = 16;
		} else if (key.equals("nfont_size")) {
			titleRes = R.string.font_size;
			defaultValue = 14;
		} else if (key.equals("update_freq")) {
			titleRes = R.string.update_freq;
			defaultValue = 1;
			min = 1;
			max = 30;
		} else if (key.equals("buffer_size")) {
			titleRes = R.string.buffer_size;
			defaultValue = 10;
			min = 1;
			max = 30;
		} else if (key.equals("clear_preview")) {
			titleRes = R.string.clear_preview;
			defaultValue = 7;
			min = 1;
			max = 30;
		} else if (key.equals("aicon_size")) {
			titleRes = R.string.aicon_size;
			defaultValue = 108;
			min = 50;
			max = 250;
		} else {
			ok = false;
		}
		return ok;
	}

	@Override
	protected void onClick() {
		if (configureForKey()) {
			// Passes the range, the key's default, the key itself and the title resource to the
			// shared picker dialog.
			StringUtils.showNumberPickerDialog(getContext(), min, max, defaultValue, getKey(), titleRes);
		}
	}

}
