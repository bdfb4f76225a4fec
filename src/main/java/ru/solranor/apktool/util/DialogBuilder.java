/*
 * Wraps AlertDialog.Builder so each setter returns this builder and button actions are plain
 * Runnables adapted by RunListener, which AppPrefs.showLicense also uses.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Chainable AlertDialog builder whose buttons run Runnables; a button without one just closes.
 */
public class DialogBuilder {

	private final Context context;
	private final AlertDialog.Builder builder;

	public DialogBuilder(Context context) {
		this.context = context;
		builder = new AlertDialog.Builder(context);
	}

	public DialogBuilder setTitle(int res) {
		builder.setTitle(res);
		return this;
	}

	public DialogBuilder setMessage(int res) {
		// Resolves the text through the context first, then takes the String path.
		return setMessage(context.getString(res));
	}

	public DialogBuilder setMessage(String message) {
		builder.setMessage(message);
		return this;
	}

	public DialogBuilder setPositiveButton(int res, Runnable action) {
		builder.setPositiveButton(res, new RunListener(action));
		return this;
	}

	public DialogBuilder setNegativeButton(int res) {
		// With no listener, AlertDialog just dismisses on a tap.
		builder.setNegativeButton(res, null);
		return this;
	}

	public AlertDialog show() {
		return builder.show();
	}

	static class RunListener implements DialogInterface.OnClickListener {

		private final Runnable action;

		RunListener(Runnable action) {
			this.action = action;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A null action is allowed and leaves only the dialog's own dismissal.
			if (action != null) {
				action.run();
			}
		}

	}

}
