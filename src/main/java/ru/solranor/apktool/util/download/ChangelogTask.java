/*
 * Downloads changelog.json from the update server through UpdateCheckTask.fetch on the worker
 * thread. It turns the JSON array into plain text: each entry's versionName on one line, its
 * changes below, and a blank line between entries, in the order the server sends them. A failure
 * is kept in error and the result is null; onPostExecute on the UI thread reads both to show
 * either the message or the changelog.
 */
package ru.solranor.apktool.util.download;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.solranor.apktool.util.Messages;
import ru.solranor.apktoolX.R;

/**
 * Fetches the changelog from the update server and shows it, newest version first.
 */
public class ChangelogTask extends AsyncTask<Void, Void, String> {

	private final Activity activity;
	private final int versionCode;
	private Exception error;

	public ChangelogTask(Activity activity, int versionCode) {
		this.activity = activity;
		this.versionCode = versionCode;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// The JSONArray constructor throws if the body is not an array; that takes the error
			// path.
			JSONArray entries = new JSONArray(UpdateCheckTask.fetch(activity, "/changelog.json", versionCode));
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				if (i > 0) {
					text.append("\n\n");
				}
				// optString gives "" for a missing key, so an entry without changes shows just its
				// version line.
				text.append(entry.optString("versionName")).append('\n').append(entry.optString("changes"));
			}
			return text.toString();
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String text) {
		// Once the activity is finishing, neither a message nor a dialog is shown.
		if (activity.isFinishing()) {
			return;
		}
		// A null text only comes from the catch block, so error is set here.
		if (text == null) {
			Messages.showMessage(activity, activity.getString(R.string.errorf, error.getMessage()));
		} else {
			new AlertDialog.Builder(activity)
				.setTitle(R.string.get_changelog)
				.setMessage(text)
				.setPositiveButton(R.string.ok, null)
				.show();
		}
	}

}
