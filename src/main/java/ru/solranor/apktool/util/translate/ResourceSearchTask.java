/*
 * Searches a decoded app directory for XML attributes that hold literal text and hands them to
 * TranslateActivity as string entries. onPreExecute shows a non-cancelable progress dialog. The
 * background step walks res recursively plus AndroidManifest.xml and submits one LineScanTask per
 * XML file to a fixed pool sized by AppPrefs.threadCount, then waits for the pool to finish. The
 * tasks append to a synchronized list that all the threads share, and onPostExecute closes the
 * dialog and passes that list to the activity.
 */
package ru.solranor.apktool.util.translate;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktool.TranslateActivity;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.xml.FileIO;
import ru.solranor.apktoolX.R;

public class ResourceSearchTask extends AsyncTask {

	private AlertDialog dialog;
	private TranslateActivity activity;
	private File dir;
	/**
	 * The list is synchronized because pool threads call addResult at the same time.
	 */
	private List<StringEntry> results;

	public ResourceSearchTask(TranslateActivity activity, File dir) {
		this.activity = activity;
		this.dir = dir;
		results = Collections.synchronizedList(new ArrayList<StringEntry>());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		View v = activity.getLayoutInflater().inflate(R.layout.search_progress, null);
		((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		dialog = new AlertDialog.Builder(activity)
			.setView(v)
			.setCancelable(false)
			.create();
		dialog.show();
	}

	protected String searchResources(String[] params) {
		File res = new File(dir, "res");
		File manifest = new File(dir, "AndroidManifest.xml");
		// The method stops early only when both inputs are missing; if res is not a directory,
		// listFiles gives null and only the manifest is queued.
		if (!res.isDirectory() && !manifest.isFile()) return null;
		ExecutorService executor = Executors.newFixedThreadPool(AppPrefs.threadCount);
		scanFiles(res, manifest, executor);
		// Shutdown must follow scanFiles, because the pool accepts no new tasks after it; tasks
		// already queued still run.
		executor.shutdown();
		// wait until all scan tasks have finished
		boolean finished = false;
		while (!finished) {
			try {
				// If the wait is interrupted, it is abandoned, and the results can be incomplete
				// when they are shown.
				finished = executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException ex) {
				break;
			}
		}
		return null;
	}

	protected void showResults(String result) {
		super.onPostExecute(result);
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
		} catch (Exception e) {}
		// The order of the entries depends on which scan thread added each one first, not on the
		// file order.
		activity.openResourceEntries(results);
	}


	private void addResult(StringEntry e) {
		results.add(e);
	}

	/**
	 * The manifest is added only at the top level, and recursion passes null, so it is queued
	 * once. Only names ending in ".xml" are scanned, and the check is case-sensitive.
	 */
	private void scanFiles(File dir, File manifest, ExecutorService executor) {
		File[] xmlFiles = dir.listFiles(new XmlFilenameFilter());
		File[] dirs = dir.listFiles(new DirectoryFileFilter());
		if (manifest != null) {
			if (xmlFiles == null) {
				xmlFiles = new File[]{manifest};
			} else {
				xmlFiles = StringUtils.concat(xmlFiles, new File[]{manifest});
			}
		}
		if (xmlFiles != null && xmlFiles.length > 0) {
			for (int i = 0; i < xmlFiles.length; i++) {
				executor.submit(new LineScanTask(xmlFiles[i], this));
			}
		}
		if (dirs != null && dirs.length > 0) {
			for (int i = 0; i < dirs.length; i++) {
				scanFiles(dirs[i], null, executor);
			}
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return searchResources((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResults((String) result);
	}

	class XmlFilenameFilter implements FilenameFilter {

		@Override
		public boolean accept(File parent, String name) {
			return name.endsWith(".xml");
		}
			
	}

	class DirectoryFileFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}

	}

	private class LineScanTask implements Runnable {

		private File file;
		// text-like attributes with a literal value (not a ?attr or @resource reference)
		private Pattern pattern = Pattern.compile("^\\s+?([A-Za-z0-9_]+)\\:(text|title|label|contentDescription|hint)=\"(?!(\\?|@))(.+?)\"\\s?(\\/>|>)?$");
		private ResourceSearchTask search;

		public LineScanTask(File file, ResourceSearchTask search) {
			this.file = file;
			this.search = search;
		}

		@Override
		public void run() {
			List<String> list = FileIO.readLines(file);
			for (int i = 0; i < list.size(); i++) {
				String line = list.get(i);
				// The pattern needs leading whitespace and the whole attribute alone on the line,
				// optionally followed by "/>" or ">".
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					// The name is rebuilt as prefix:attr="value", so the line
					// android:text="Hello" gives the name android:text="Hello" and the value
					// Hello.
					String name = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(matcher.group(1)).append(":").toString()).append(matcher.group(2)).toString()).append("=\"").toString()).append(matcher.group(4)).append("\"").toString();
					String value = matcher.group(4);
					StringEntry e = new StringEntry(name, value, true);
					// Each entry records the full matched line, the file and the zero-based line
					// index within that file.
					e.setSourceLine(matcher.group(0));
					e.setFile(file);
					e.setLineIndex(i);
					search.addResult(e);
				}
			}
		}

	}

}
