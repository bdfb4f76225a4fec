/*
 * The Find and Replace buttons each start a SearchTask. The task copies the dialog inputs and
 * lists the files under folder whose names match the chosen mask. In the background it then runs
 * findAll or replaceAll on each file. On the UI thread a replace shows a count message, and a find
 * shows a list whose match rows open the editor through MainActivity. The view fields are set only
 * by show(), so pattern(), findAll and replaceAll rely on show() having run first.
 */
package ru.solranor.apktool.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.search.FileMatches;
import ru.solranor.apktool.util.search.TextSearch;
import ru.solranor.apktoolX.R;

/**
 * Search and replace in the files of a folder and its subfolders. Find lists the matches per file;
 * a tap on a match opens the file in the editor there. Replace rewrites the files and reports the
 * count.
 */
public class FileSearchDialog {

	private static final String ENCODING = "UTF-8";

	private Context context;
	private File folder;
	private EditText findEdit, replaceEdit;
	private CheckBox caseBox, regexBox, wordsBox;
	private Spinner maskSpinner;
	private AlertDialog resultDialog;

	public FileSearchDialog(Context context, File folder) {
		this.context = context;
		this.folder = folder;
	}

	public static void show(Context context, File folder) {
		new FileSearchDialog(context, folder).show();
	}

	/**
	 * Find passes false and Replace passes true to StartClickListener; Cancel only closes the
	 * dialog.
	 */
	public void show() {
		View view = LayoutInflater.from(context).inflate(R.layout.search, null);
		findEdit = (EditText) view.findViewById(R.id.searchEditText1);
		replaceEdit = (EditText) view.findViewById(R.id.searchEditText2);
		caseBox = (CheckBox) view.findViewById(R.id.searchCheckBox1);
		regexBox = (CheckBox) view.findViewById(R.id.searchCheckBox2);
		wordsBox = (CheckBox) view.findViewById(R.id.searchCheckBox3);
		maskSpinner = (Spinner) view.findViewById(R.id.searchSpinner1);
		new AlertDialog.Builder(context)
			.setTitle(folder.getPath())
			.setView(view)
			.setPositiveButton(R.string.find, new StartClickListener(false))
			.setNeutralButton(R.string.replace, new StartClickListener(true))
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/**
	 * The regex that findFrom and replaceRegex take for a regex or whole-word search.
	 */
	private String pattern() {
		String find = findEdit.getText().toString();
		// Without the regex box the text is escaped so that it matches literally. With the words
		// box the pattern is wrapped in a non-capturing group, so the regex "a|b" becomes
		// \b(?:a|b)\b and both alternatives stay inside the word boundaries.
		String pattern = regexBox.isChecked() ? find : Messages.escapeRegex(find);
		return wordsBox.isChecked() ? "\\b(?:" + pattern + ")\\b" : pattern;
	}

	/**
	 * Walks the tree depth-first in sorted order and adds the files whose whole name matches mask.
	 * Folders are always entered and never tested against the mask, and a folder whose listing is
	 * null is skipped.
	 */
	private void listFiles(File dir, Pattern mask, List<File> out) {
		File[] files = dir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				listFiles(f, mask, out);
			} else if (mask.matcher(f.getName()).matches()) {
				out.add(f);
			}
		}
	}

	/**
	 * All matches of one file, each search resuming where the last match ended.
	 */
	private FileMatches findAll(File file, String find, String pattern, boolean ignoreCase) {
		// The regex route is also taken for whole-word searches, because the word boundaries exist
		// only in pattern.
		boolean useRegex = regexBox.isChecked() || wordsBox.isChecked();
		FileMatches matches = new FileMatches(file, wordsBox.isChecked());
		int start = 0;
		while (true) {
			TextSearch.MatchInfo info = useRegex ? TextSearch.findFrom(file, pattern, ignoreCase, ENCODING, start)
				: TextSearch.findMultiLine(file, find, ignoreCase, ENCODING, start);
			// A negative start ends the loop. The next search starts at the larger of end and
			// start+1: an empty match at 5–5 resumes at 6, and a match at 5–8 resumes at 8.
			if (info.start < 0) break;
			matches.addMatch(info);
			// An empty regex match moves on by one character.
			start = Math.max(info.end, info.start + 1);
		}
		return matches;
	}

	// Returns the number of replacements in the file
	private int replaceAll(File file, String find, String pattern, String replace, boolean ignoreCase) {
		if (regexBox.isChecked() || wordsBox.isChecked()) {
			// With the regex box, replace is used as a regex replacement, so group references in
			// it work. For a whole-word search on plain text, quoteReplacement makes "$" and "\"
			// literal.
			return TextSearch.replaceRegex(file, pattern, regexBox.isChecked() ? replace : Matcher.quoteReplacement(replace), ignoreCase, ENCODING);
		}
		// replaceText rewrites the file even without a match, so files without one are skipped.
		if (TextSearch.indexOfFirstMatch(file, find, ignoreCase, ENCODING) < 0) {
			return 0;
		}
		return TextSearch.replaceText(file, find, replace, ignoreCase, ENCODING);
	}

	/**
	 * Opens the file in the editor at the match's start offset when a MainActivity instance
	 * exists. The results dialog is closed either way.
	 */
	private void openMatch(FileMatches matches, TextSearch.MatchInfo info) {
		MainActivity main = MainActivity.getInstance();
		if (main != null) {
			main.getFilesFragment().openFileWithMode(matches.getFile(), true, info.start);
			main.showEditor(true);
		}
		if (resultDialog != null) {
			resultDialog.dismiss();
		}
	}

	private void showResults(List<FileMatches> results) {
		int total = 0;
		for (FileMatches m : results) {
			total += m.getMatchCount();
		}
		// When there is no match at all, only the not-found message is shown and resultDialog
		// keeps its earlier value.
		if (total == 0) {
			Messages.show(context, R.string.not_found);
			return;
		}
		ListView list = new ListView(context);
		ResultAdapter adapter = new ResultAdapter(results);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
		resultDialog = new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.search_result, total, results.size()))
			.setView(list)
			.setNegativeButton(R.string.close_cur, null)
			.show();
	}

	class StartClickListener implements DialogInterface.OnClickListener {

		private final boolean replace;

		StartClickListener(boolean replace) {
			this.replace = replace;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (findEdit.getText().length() == 0) {
				Messages.show(context, R.string.empty);
				return;
			}
			new SearchTask(replace).execute();
		}

	}

	/**
	 * Searches or replaces in the background behind a progress dialog.
	 */
	class SearchTask extends AsyncTask<Void, Void, List<FileMatches>> {

		private final boolean replace;
		private final String find, pattern, replacement, mask;
		private final boolean ignoreCase;
		private AlertDialog progress;
		private int replaced;

		SearchTask(boolean replace) {
			// The inputs are copied here, on the UI thread, so that doInBackground never reads the
			// views. ignoreCase is the inverse of the case box.
			this.replace = replace;
			find = findEdit.getText().toString();
			pattern = pattern();
			replacement = replaceEdit.getText().toString();
			ignoreCase = !caseBox.isChecked();
			mask = maskSpinner.getSelectedItem().toString();
		}

		@Override
		protected void onPreExecute() {
			View v = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
			((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
			// The progress dialog cannot be cancelled, so it stays up until onPostExecute
			// dismisses it.
			progress = new AlertDialog.Builder(context)
				.setView(v)
				.setCancelable(false)
				.show();
		}

		@Override
		protected List<FileMatches> doInBackground(Void... params) {
			List<File> files = new ArrayList<>();
			// File-name masks: "*" any characters, the rest literal.
			listFiles(folder, Pattern.compile(Pattern.quote(mask).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE), files);
			List<FileMatches> results = new ArrayList<>();
			for (File file : files) {
				// In replace mode a file is listed, with an empty FileMatches, only when at least
				// one replacement was made there. The list's size gives the file count, and
				// replaced adds up the counts over all files.
				if (replace) {
					int count = replaceAll(file, find, pattern, replacement, ignoreCase);
					if (count > 0) {
						replaced += count;
						results.add(new FileMatches(file, false));
					}
				} else {
					FileMatches matches = findAll(file, find, pattern, ignoreCase);
					if (matches.getMatchCount() > 0) {
						results.add(matches);
					}
				}
			}
			return results;
		}

		@Override
		protected void onPostExecute(List<FileMatches> results) {
			progress.dismiss();
			if (replace) {
				Messages.show(context, R.string.replaced, replaced, results.size());
			} else {
				showResults(results);
			}
		}

	}

	/**
	 * One row per file (tap folds its matches) and one per match (tap opens it), the match
	 * highlighted in its snippet.
	 */
	class ResultAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private final List<FileMatches> results;
		/**
		 * Each row is {FileMatches, MatchInfo}, and a null second element marks a file header.
		 * buildRows rebuilds the rows from results whenever a file's expanded flag changes.
		 */
		private final List<Object[]> rows = new ArrayList<>();

		ResultAdapter(List<FileMatches> results) {
			this.results = results;
			buildRows();
		}

		private void buildRows() {
			rows.clear();
			for (FileMatches m : results) {
				rows.add(new Object[] {m, null});
				for (int i = 0; m.expanded && i < m.getMatchCount(); i++) {
					rows.add(new Object[] {m, m.getMatch(i)});
				}
			}
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object[] getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			FileMatches m = (FileMatches) rows.get(position)[0];
			TextSearch.MatchInfo info = (TextSearch.MatchInfo) rows.get(position)[1];
			SpannableString text;
			if (info == null) {
				// The header shows the path relative to folder. With folder "/sdcard/a", the path
				// "/sdcard/a/b/c.xml" loses its first 10 characters and shows "b/c.xml". Math.min
				// keeps substring in range for a path no longer than that.
				String path = m.getPath().substring(Math.min(m.getPath().length(), folder.getPath().length() + 1));
				text = new SpannableString(path + " (" + m.getMatchCount() + ")");
				text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				String prefix = info.line + ": ";
				text = new SpannableString(prefix + info.lineText);
				// The highlight is shifted past the "line: " prefix, negative column or length
				// count as 0, and the end is clipped to the text. For prefix "12: " with column 3
				// and length 5, characters 7 to 12 are highlighted; an empty range gets no span.
				int from = prefix.length() + Math.max(0, info.column);
				int to = Math.min(text.length(), from + Math.max(0, info.length));
				if (to > from) {
					text.setSpan(new BackgroundColorSpan(0x80FFC107), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			((TextView) view).setText(text);
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FileMatches m = (FileMatches) rows.get(position)[0];
			TextSearch.MatchInfo info = (TextSearch.MatchInfo) rows.get(position)[1];
			// A header tap toggles expanded and rebuilds the rows, which shows or hides that
			// file's matches.
			if (info == null) {
				m.expanded = !m.expanded;
				buildRows();
				notifyDataSetChanged();
			} else {
				openMatch(m, info);
			}
		}

	}

}
