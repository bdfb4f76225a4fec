/*
 * Receives calls from page JavaScript and runs each one on the activity's UI thread as a small
 * Runnable that holds its argument, where StringUtils opens a link or Messages copies the text.
 */
package ru.solranor.apktool.view;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.StringUtils;

/**
 * The "apktool" object of the FAQ and About pages. Calls arrive off the main thread and are
 * handed to it.
 */
public class JsBridge {

	/**
	 * The activity both queues the work and serves as the context handed to the helpers.
	 */
	private final Activity activity;

	public JsBridge(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Opens the link in the browser instead of the page's WebView.
	 */
	@JavascriptInterface
	public void openUrl(String url) {
		activity.runOnUiThread(new OpenUrlRunnable(url));
	}

	@JavascriptInterface
	public void copyText(String text) {
		// runOnUiThread runs the copy at once when already on the UI thread, and otherwise queues
		// it.
		activity.runOnUiThread(new CopyRunnable(text));
	}

	class OpenUrlRunnable implements Runnable {

		private final String url;

		OpenUrlRunnable(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			StringUtils.openUrl(activity, url);
		}

	}

	class CopyRunnable implements Runnable {

		private final String text;

		CopyRunnable(String text) {
			this.text = text;
		}

		@Override
		public void run() {
			Messages.copyText(activity, text);
		}

	}

}
