/*
 * Keeps two parallel lists, the File entries and their display strings in the adapter, rebuilt
 * together by load so that a clicked position indexes both. Navigation goes through navigateTo,
 * which resets the choice and reloads. The dialog, callback and filter are set from outside before
 * load, and getPath is what records history.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.solranor.apktool.util.search.SearchHistory;

/**
 * Folder and file picker, shown as dialog content. Tapping a folder opens it and ".." goes up;
 * tapping a file chooses it: the callback runs and the dialog closes. getPath gives the chosen
 * file, or the open folder when none was chosen. The folder of each path handed out is kept in
 * a history under the browser's key, and the newest one is where a browser with that key starts.
 */
public class FileBrowser extends ListView implements AdapterView.OnItemClickListener {
	private final ArrayAdapter<String> adapter;
	private final List<File> entries = new ArrayList<>();
	/**
	 * Every key shares the "path_history" store; the key picks the list within it.
	 */
	private SearchHistory history;
	private Runnable callback;
	private AlertDialog dialog;
	private String[] filter;
	/**
	 * folder stays null until setPath or load sets it; chosen is set only by tapping a file.
	 */
	private File folder, chosen;

	public FileBrowser(Context context) {
		super(context);
		adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
		// The empty key is the default until a setter replaces the history.
		history = new SearchHistory(context, "path_history", "");
		init();
	}

	public void setHistoryKey(String key) {
		history = new SearchHistory(getContext(), "path_history", key);
	}

	public void setPrefsKey(String key) {
		setHistoryKey(key);
	}

	public void setPathKey(String key) {
		setHistoryKey(key);
	}

	/** Sets up the list; calling it again changes nothing. */
	public void init() {
		setAdapter(adapter);
		setOnItemClickListener(this);
	}

	/** Runs when a file is chosen. */
	public void setCallback(Runnable callback) {
		this.callback = callback;
	}

	public void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	/** Only files with these extensions are listed; folders always are. */
	public void setFilter(String[] extensions) {
		filter = extensions;
	}

	/** Opens the folder of path, or path itself when it is a folder. */
	public void setPath(String path) {
		File file = new File(path);
		// A bare file name has no parent, leaving folder null, which load then replaces.
		folder = (file.isDirectory() ? file : file.getParentFile());
	}

	public SearchHistory getHistory() {
		return history;
	}

	public CharSequence getTitle() {
		return folder.getAbsolutePath();
	}

	public CharSequence getTitleText() {
		return getTitle();
	}

	/** Lists the open folder: ".." first, then folders, then files, each by name. */
	public void load() {
		if (folder == null) {
			List<String> items = history.getItems();
			// The last item is the newest one added by getPath.
			folder = (items.isEmpty() ? null : new File(items.get(items.size() - 1)));
		}
		if (folder == null || !folder.isDirectory()) {
			// A stored folder that no longer exists also falls back to external storage.
			folder = Environment.getExternalStorageDirectory();
		}
		entries.clear();
		adapter.clear();
		// The filesystem root has no parent, so ".." is left out there.
		if (folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
			adapter.add("..");
		}
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files, new FileNameComparator(getContext(), folder));
			// Pass 0 adds folders, unfiltered, and pass 1 adds the files that pass the filter, so
			// folders stay first whatever the sort does.
			for (int pass = 0; pass < 2; pass++) {
				for (File file : files) {
					if (file.isDirectory() == (pass == 0) && (pass == 0 || accepts(file))) {
						entries.add(file);
						adapter.add(file.getName() + (pass == 0 ? "/" : ""));
					}
				}
			}
		}
		if (dialog != null) {
			dialog.setTitle(getTitle());
		}
	}

	public void refresh() {
		load();
	}

	private boolean accepts(File file) {
		if (filter == null) {
			return true;
		}
		// Names are lowered, so extensions must be given lower case and without the dot, for
		// example "apk".
		String name = file.getName().toLowerCase();
		for (String extension : filter) {
			if (name.endsWith("." + extension)) {
				return true;
			}
		}
		return false;
	}

	public void navigateTo(File directory) {
		folder = directory;
		chosen = null;
		load();
	}

	public void openDirectory(File directory) {
		navigateTo(directory);
	}

	/** Opens the parent folder; false at the top. */
	public boolean navigateUp() {
		File parent = folder.getParentFile();
		if (parent == null) {
			return false;
		}
		navigateTo(parent);
		return true;
	}

	public boolean goBack() {
		return navigateUp();
	}

	public String getPath() {
		File result = (chosen != null ? chosen : folder);
		// Each call adds a history item, the folder of the chosen file or the open folder itself.
		history.addItem((chosen != null ? chosen.getParentFile() : folder).getAbsolutePath());
		return result.getAbsolutePath();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position matches entries because load fills both lists in the same order.
		File file = entries.get(position);
		if (file.isDirectory()) {
			navigateTo(file);
		} else {
			chosen = file;
			if (callback != null) {
				callback.run();
			}
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
