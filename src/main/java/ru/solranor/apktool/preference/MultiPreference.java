/*
 * Shows a multi-choice dialog of on/off options for one of three keys. Each option is stored under
 * its own preference key from a resource array, not under this preference's key. configureForKey
 * loads the display names and option keys and succeeds only when both arrays have the same length.
 * onClick fills a checked-state array that the choice listener updates and the save listener
 * writes out, so Cancel writes nothing. Reset writes every option's default instead of removing
 * the options.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktoolX.R;

public class MultiPreference extends CustomPreference {

	/**
	 * names and keys are parallel: names[i] labels the flag stored under keys[i].
	 */
	private String[] names;
	private String[] keys;
	private int titleRes = 0;
	private boolean defaultChecked = false;

	public MultiPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean configureForKey(Context context) {
		String key = getKey();
		boolean ok = false;
		if (key.equals("checksum_format")) {
			defaultChecked = false;
			titleRes = R.string.checksum_format;
			names = context.getResources().getStringArray(R.array.checksum_names);
			keys = context.getResources().getStringArray(R.array.checksum_keys);
			// A length mismatch makes onClick do nothing, which keeps every index valid for both
			// arrays.
			ok = names.length == keys.length;
		} else if (key.equals("tooltips")) {
			defaultChecked = true;
			titleRes = R.string.tooltips;
			names = context.getResources().getStringArray(R.array.tooltips_names);
			keys = context.getResources().getStringArray(R.array.tooltips_keys);
			ok = names.length == keys.length;
		} else if (key.equals("jadx_settings")) {
			defaultChecked = false;
			titleRes = R.string.jadx_settings;
			names = context.getResources().getStringArray(R.array.jadx_sets);
			keys = context.getResources().getStringArray(R.array.jadx_sets_keys);
			ok = names.length == keys.length;
		}
		return ok;
	}

	@Override
	protected void onClick() {
		final Context context = getContext();
		if (configureForKey(context)) {
			String key = getKey();
			SharedPreferences prefs = getSharedPreferences();
			// This array is shared with the choice and save listeners, so the ticks shown in the
			// dialog are exactly what gets saved.
			final boolean[] selected = new boolean[keys.length];
			for (int i = 0; i < keys.length; ++i) {
				// For jadx only the last option is on by default
				if (key.equals("jadx_settings")) {
					// With three options, for example, the defaults are false, false, true.
					selected[i] = prefs.getBoolean(keys[i], i == keys.length - 1);
				} else {
					selected[i] = prefs.getBoolean(keys[i], defaultChecked);
				}
			}
			new AlertDialog.Builder(context)
				.setTitle(titleRes)
				.setMultiChoiceItems(names, selected, new MultiChoiceListener(selected))
				.setPositiveButton(R.string.save, new MultiSaveListener(prefs, selected))
				.setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.search_reset, new MultiResetListener(prefs, key)).create().show();
		}
	}

	class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

		private final MultiPreference owner = MultiPreference.this;

		private final boolean[] selected;

		MultiChoiceListener(boolean[] selected) {
			this.selected = selected;
		}

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			selected[which] = isChecked;
		}

	}

	class MultiSaveListener implements DialogInterface.OnClickListener {

		private final MultiPreference owner = MultiPreference.this;

		private final boolean[] selected;
		private final SharedPreferences prefs;

		MultiSaveListener(SharedPreferences prefs, boolean[] selected) {
			this.prefs = prefs;
			this.selected = selected;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences.Editor editor = prefs.edit();
			// selected was sized from keys.length in onClick, so the indexes line up with the same
			// key array.
			for (int i = 0; i < keys.length; ++i) {
				editor.putBoolean(keys[i], selected[i]);
			}
			editor.commit();
		}

	}

	class MultiResetListener implements DialogInterface.OnClickListener {

		private final MultiPreference owner = MultiPreference.this;

		private final SharedPreferences prefs;

		private final String key;

		MultiResetListener(SharedPreferences prefs, String key) {
			this.prefs = prefs;
			this.key = key;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences.Editor editor = prefs.edit();
			for (int i = 0; i < keys.length; i++) {
				if (key.equals("jadx_settings")) {
					// Uses the same defaults as onClick, so after a reset the dialog shows what it
					// shows when nothing has been stored.
					editor.putBoolean(keys[i], i == keys.length - 1);
				} else {
					editor.putBoolean(keys[i], defaultChecked);
				}
			}
			editor.commit();
		}

	}

}
