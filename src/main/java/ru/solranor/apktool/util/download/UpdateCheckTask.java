/*
 * doInBackground fetches version.json, and onPostExecute compares its versionCode with the running
 * one. A newer version opens a dialog whose download button hands the URL and name to
 * DownloadHelper. fetch and userAgent are shared with ChangelogTask and DownloadHelper, so every
 * request to the server carries the same user agent with the app's version code. The quiet flag is
 * read only when the result is shown.
 */
package ru.solranor.apktool.util.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktool.util.xml.FileIO;
import ru.solranor.apktoolX.R;

/**
 * Asks the update server (setting "update_server") for its latest version: a newer one is offered
 * for download, else the user is told the app is up to date. A quiet check reports only a newer
 * version.
 */
public class UpdateCheckTask extends AsyncTask<Void, Void, JSONObject> {

	private final Activity activity;
	private final int versionCode;
	private final boolean quiet;
	private Exception error;

	public UpdateCheckTask(Activity activity, int versionCode, boolean quiet) {
		this.activity = activity;
		this.versionCode = versionCode;
		this.quiet = quiet;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		try {
			// A network, HTTP or JSON failure is kept in error for onPostExecute.
			return new JSONObject(fetch(activity, "/version.json", versionCode));
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject latest) {
		if (activity.isFinishing()) {
			return;
		}
		// A quiet check stays silent both on failure and when there is no update.
		if (latest == null) {
			if (!quiet) {
				Messages.showMessage(activity, activity.getString(R.string.errorf, error.getMessage()));
			}
		} else if (latest.optInt("versionCode") > versionCode) {
			String name = latest.optString("versionName");
			new AlertDialog.Builder(activity)
				.setTitle(R.string.mupdate_pref)
				.setMessage(activity.getString(R.string.update_available, name))
				.setPositiveButton(R.string.download, new DownloadListener(latest.optString("url"), name))
				.setNegativeButton(R.string.cancel, null)
				.show();
		} else if (!quiet) {
			Messages.showMessage(activity, R.string.no_updates);
		}
	}

	/**
	 * Reads a path of the update server as text. The user agent tells the server which version
	 * asks, as DownloadHelper does.
	 */
	static String fetch(Context context, String path, int versionCode) throws IOException {
		// The update_server setting overrides the built-in URL. The path starts with "/" and is
		// appended as it is, so the server value is expected without a trailing slash.
		String server = AppPrefs.getString(context, "update_server", context.getString(R.string.update_server_url));
		HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
		// 10 seconds each for connecting and for reading; a timeout throws and takes the error
		// path.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		// E.g. the system agent followed by " #AppDownloader_118" for version code 118.
		connection.setRequestProperty("User-Agent", userAgent() + " #AppDownloader_" + versionCode);
		try {
			// Any status other than 200 becomes an IOException carrying the code and the message,
			// which the callers show.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			try {
				// Read line by line and joined with "\n", so \r\n endings become \n and a final
				// line break is dropped; neither matters to the JSON parser.
				return StringUtils.join(FileIO.readLines(in), "\n");
			} finally {
				in.close();
			}
		} finally {
			// Disconnected in the outer finally, so this also happens on a bad status or a read
			// error.
			connection.disconnect();
		}
	}

	static String userAgent() {
		// Falls back to "Android" when the http.agent property is not set.
		return System.getProperty("http.agent", "Android");
	}

	class DownloadListener implements DialogInterface.OnClickListener {

		private final String url;
		private final String versionName;

		DownloadListener(String url, String versionName) {
			this.url = url;
			this.versionName = versionName;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The file is named after the server's versionName, e.g. "2.1" gives update_2.1.apk.
			DownloadHelper.startDownload(activity, url, "update_" + versionName + ".apk", userAgent(), versionCode);
		}

	}

}
