/*
 * Shows a text-editing dialog for a few known preference keys and writes the edited text to shared
 * preferences. configureForKey fills the instance fields for the current key, onClick builds the
 * dialog from those fields, and the save listener reads plainText again to decide how the text is
 * stored. For the symbols key, the stored value is a JSON array that is shown one entry per line.
 * The other keys hold plain strings that fall back to a fixed default. Focus, save and reset are
 * handled by inner listeners that share the dialog's EditText and key.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktool.util.AppConstants;
import ru.solranor.apktoolX.R;

public class EditTextPreference extends CustomPreference {

	private boolean singleLine = true;
	private boolean plainText = false;
	private int lineCount = 1;
	private int hintRes = 0;
	private org.json.JSONArray entries;
	private String defaultValue;

	public EditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns false for any key other than the four handled here, and onClick then shows nothing.
	 * The fields it sets are read again later by EditSaveListener when Save is pressed.
	 */
	private boolean configureForKey() {
		String key = getKey();
		boolean ok = false;
		if (key.equals("quick_panel_symbols")) {
			plainText = false;
			hintRes = R.string.quick_panel_sym;
			// A new array is built on every call, so repeated clicks do not append the symbols
			// twice.
			entries = new org.json.JSONArray();
			for (String item : AppConstants.punctuationTokens) {
				entries.put(item);
			}
			singleLine = false;
			// Both setMinLines and setMaxLines use this value, so the box stays exactly seven
			// lines tall.
			lineCount = 7;
			ok = true;
		} else if (key.equals("v1_cert_name")) {
			plainText = true;
			hintRes = R.string.v1_cert_name;
			defaultValue = "CERT";
			singleLine = true;
			lineCount = 1;
			ok = true;
		} else if (key.equals("created_cert_name")) {
			plainText = true;
			hintRes = R.string.created_cert_name;
			defaultValue = "Apktool M";
			singleLine = true;
			lineCount = 1;
			ok = true;
		} else if (key.equals("suffix_apk")) {
			plainText = true;
			hintRes = R.string.suffix;
			defaultValue = "_src";
			singleLine = true;
			lineCount = 1;
			ok = true;
		}
		return ok;
	}

	@Override
	protected void onClick() {
		if (configureForKey()) {
			final Context context = getContext();
			final String key = getKey();
			View view = LayoutInflater.from(context).inflate(R.layout.mdialog, null);
			TextView info = (TextView) view.findViewById(R.id.mdialogTextView1);
			final EditText editText = (EditText) view.findViewById(R.id.mdialogEditText1);
			editText.setSingleLine(singleLine);
			editText.setMinLines(lineCount);
			editText.setMaxLines(lineCount);
			editText.setHint(hintRes);
			String value;
			if (key.equals("v1_cert_name")) {
				info.setText(R.string.v1_cert_name_info);
			} else {
				info.setVisibility(View.GONE);
			}
			if (!plainText) {
				// The JSON default applies only when the key is absent, so a stored empty string
				// still needs the check below.
				value = getSharedPreferences().getString(key, entries.toString());
				// An empty stored list is replaced by the default symbols
				if (value.equals("")) {
					SharedPreferences.Editor editor = getSharedPreferences().edit();
					editor.putString(key, entries.toString());
					editor.commit();
					value = entries.toString();
				}
				try {
					// Turns ["a","b"] into "a\nb", putting each entry on its own line. If parsing
					// fails, the box is left empty instead of showing the raw stored text.
					org.json.JSONArray arr = new org.json.JSONArray(value);
					value = "";
					for (int i = 0; i < arr.length(); ++i) {
						if (i > 0) {
							value += "\n";
						}
						value += arr.get(i);
					}
					editText.setText(value);
				} catch (Exception ex) {
					editText.setText("");
				}
			} else {
				// Plain keys show the stored string, or the key's fixed default (for example
				// "CERT") when nothing is stored.
				editText.setText(getSharedPreferences().getString(key, defaultValue));
			}
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setView(view);
			dialog.setTitle(hintRes);
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.setPositiveButton(R.string.save, new EditSaveListener(editText, key));
			dialog.setNeutralButton(R.string.search_reset, new EditResetListener(key));
			AlertDialog alert = dialog.create();
			// ADJUST_RESIZE makes the dialog shrink rather than be covered when the keyboard
			// opens, which matters for the seven-line box.
			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			alert.setOnShowListener(new EditFocusListener(editText));
			alert.show();
		}
	}

	class EditFocusListener implements DialogInterface.OnShowListener {

		private final EditTextPreference owner = EditTextPreference.this;

		private final EditText editText;

		EditFocusListener(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			editText.requestFocus();
			// Places the cursor after the last character of the loaded text.
			editText.setSelection(editText.getText().length());
		}

	}

	class EditSaveListener implements DialogInterface.OnClickListener {

		private final EditTextPreference owner = EditTextPreference.this;

		private final EditText editText;

		private final String key;

		EditSaveListener(EditText editText, String key) {
			this.editText = editText;
			this.key = key;
		}

		@Override
		public void onClick(DialogInterface d, int which) {
			String output = editText.getText().toString();
			// plainText is the value configureForKey set when the dialog was opened.
			if (!plainText) {
				// One list entry per line
				org.json.JSONArray arr = new org.json.JSONArray();
				// "a\nb\n" gives ["a","b"] because split drops trailing empty strings, while an
				// empty box gives [""].
				for (String item : output.split("\n")) {
					arr.put(item);
				}
				output = arr.toString();
			} else {
				if (key.equals("v1_cert_name")) {
					// For example, "my.cert" is stored as "MY_CERT": the text is upper-cased and
					// the dot becomes an underscore.
					output = output.toUpperCase().replaceAll("[^A-Z0-9-_]", "_");
				}
			}
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putString(key, output);
			// commit writes synchronously, so the value is stored by the time the listener
			// returns.
			editor.commit();
		}

	}

	class EditResetListener implements DialogInterface.OnClickListener {

		private final EditTextPreference owner = EditTextPreference.this;

		private final String key;

		EditResetListener(String key) {
			this.key = key;
		}

		@Override
		public void onClick(DialogInterface d, int which) {
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			// With the key removed, the next open falls back to the fixed default or the built-in
			// symbol list.
			editor.remove(key);
			editor.commit();
		}

	}

}
