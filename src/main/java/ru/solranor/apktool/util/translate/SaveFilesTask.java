/*
 * Writes edited string entries back through EmbedProvider.save in the background, behind a
 * non-cancelable progress dialog. saveFiles returns null for success or an error text otherwise,
 * and onPostExecute closes the dialog and turns that result into a success or error message.
 */
package ru.solranor.apktool.util.translate;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import ru.solranor.apktool.util.Messages;
import ru.solranor.apktoolX.R;

public class SaveFilesTask extends AsyncTask {
	
	private AlertDialog dialog;
	private Context context;
	private List<StringEntry> items;
	
	private int savedCount;

	public SaveFilesTask(Context context, List<StringEntry> items) {
		this.context = context;
		this.items = items;
		savedCount = 0;
	}
	
	@Override
	protected void onPreExecute() {
		View v = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		dialog = new AlertDialog.Builder(context)
			.setView(v)
			.setCancelable(false)
			.create();
		dialog.show();
	}
	
	protected String saveFiles(String[] params) {
		// An empty list saves nothing but still returns null, so the user sees the all-files-saved
		// message.
		if (items.isEmpty()) {
			return null;
		}
		try {
			savedCount = EmbedProvider.save(items);
			return null;
		} catch (Exception e) {
			// The exception message becomes the error text shown to the user; one without a
			// message is named by its class, so it is never taken for success.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}
	
	protected void showSaveResult(String error) {
		// Any failure while closing the dialog is swallowed, so the save result is still reported.
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
		} catch (Exception e) {}
		if (error == null) {
			Messages.show(context, R.string.all_files_saved);
		} else {
			Messages.showError(context, context.getString(R.string.errorf, error));
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return saveFiles((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showSaveResult((String) result);
	}
	
}
