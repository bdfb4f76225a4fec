/*
 * Sets thread counts for four kinds of work, each stored under its own key, with the device's
 * processor count as the upper limit. onClick lists the four kinds. Choosing one closes the list
 * and opens a number picker for that kind's key, titled with the chosen label. The choice listener
 * reads the min and max that configureForKey set.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

public class ThreadsPickerPreference extends CustomPreference {

	private int min = 1;
	private int max = 8;
	private int titleRes;

	public ThreadsPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean configureForKey() {
		String key = getKey();
		boolean ok = true;
		if (key.equals("threads_count")) {
			titleRes = R.string.threads_count;
			min = 1;
			// The fallback of 4 covers a non-positive processor count.
			max = Runtime.getRuntime().availableProcessors();
			if (max <= 0) {
				max = 4;
			}
		} else {
			ok = false;
		}
		return ok;
	}

	@Override
	protected void onClick() {
		if (configureForKey()) {
			Context context = getContext();
			String[] items = {
				context.getString(R.string.build_smali),
				context.getString(R.string.decode_smali),
				context.getString(R.string.mantisplit),
				context.getString(R.string.others)
			};
			new AlertDialog.Builder(context)
				.setTitle(R.string.threads_count)
				.setItems(items, new ThreadChoiceListener(context, items))
				.setPositiveButton(R.string.cancel, null).create().show();
		}
	}

	class ThreadChoiceListener implements DialogInterface.OnClickListener {

		private final ThreadsPickerPreference owner = ThreadsPickerPreference.this;

		private final Context context;

		private final String[] items;

		ThreadChoiceListener(Context context, String[] items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The list closes first, so only the number picker stays on screen.
			dialog.cancel();
			String key;
			int defValue;
			// Defaults are capped by max. On 2 cores every kind gets 2; on 8 cores they are 4, 6,
			// 8 and 8.
			switch (which) {
				case 0:
					key = "threads_smali";
					defValue = Math.min(4, max);
					break;
				case 1:
					key = "threads_baksmali";
					defValue = Math.min(6, max);
					break;
				case 2:
					key = "threads_antisplit";
					defValue = max;
					break;
				case 3:
					key = "threads_others";
					defValue = max;
					break;
				// Any other index falls back to the first entry's key and default.
				default: {
					key = "threads_smali";
					defValue = Math.min(4, max);
				}
			}
			// The label the user chose becomes the picker's title.
			StringUtils.showNumberPickerDialog(context, min, max, defValue, key, items[which]);
		}

	}

}
