/*
 * Loads string entries from two directories through EmbedProvider and pairs entries that share a
 * name, keeping the first directory's value next to the second's. The work runs in the background
 * behind a non-cancelable progress dialog. Afterwards it either reports that nothing was found or
 * opens the pairs in TranslateActivity.
 */
package ru.solranor.apktool.util.translate;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.TranslateActivity;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktoolX.R;

public class TranslateMatchTask extends AsyncTask {
	
	private AlertDialog dialog;
	private TranslateActivity activity;
	private String firstDir, secondDir;
	private List<StringEntry> matches;
	
	
	public TranslateMatchTask(TranslateActivity activity, String firstDir, String secondDir) {
		this.activity = activity;
		this.firstDir = firstDir;
		this.secondDir = secondDir;
		matches = new ArrayList<>();
	}
	
	@Override
	protected void onPreExecute() {
		View v = LayoutInflater.from(activity).inflate(R.layout.search_progress, null);
		((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		dialog = new AlertDialog.Builder(activity)
			.setView(v)
			.setCancelable(false)
			.create();
		dialog.show();
	}
	
	protected String findMatches(String[] params) {
		List<StringEntry> first = EmbedProvider.load(firstDir);
		List<StringEntry> second = EmbedProvider.load(secondDir);
		// Each first entry pairs only with the first same-named entry in the second list, and
		// unmatched first entries are dropped; for example, first {a, b} and second {b, c} give a
		// single pair for b. The pairs keep the order of the first list.
		for (StringEntry fe : first) {
			for (StringEntry se : second) {
				if (fe.getName().equals(se.getName())) {
					StringEntry e = new StringEntry(fe.getName(), fe.getValue(), se.getValue());
					matches.add(e);
					break;
				}
			}
		}
		return null;
	}
	
	/**
	 * The result string is always null, so the outcome depends only on whether any matches were
	 * collected.
	 */
	protected void showResults(String result) {
		if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
		if (matches.isEmpty()) {
			Messages.showError(activity, activity.getString(R.string.not_found));
		} else {
			activity.openEntries(false, matches);
		}
	}
	
	
	@Override
	protected Object doInBackground(Object[] params) {
		return findMatches((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResults((String) result);
	}
	
}
