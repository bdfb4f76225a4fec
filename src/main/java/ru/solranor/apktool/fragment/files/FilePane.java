package ru.solranor.apktool.fragment.files;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.solranor.apktool.fragment.FilesFragment;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileNameComparator;
import ru.solranor.apktool.util.SizeFormatter;
import ru.solranor.apktoolX.R;

/**
 * One storage page of the files screen: the listing of a folder, with ".." to go up. It is the
 * listener the file tasks report to.
 */
public class FilePane extends BaseAdapter implements FileActionListener,
	AdapterView.OnItemClickListener {

	private static final int SELECTED_COLOR = 0x4080CBC4;

	private final AppCompatActivity activity;
	private final FilesFragment host;
	private final int index;
	private final View view;
	private final TextView pathView;
	private final ListView listView;
	private final List<File> files = new ArrayList<>();
	private final Set<String> selected = new HashSet<>();
	private File dir;

	public FilePane(AppCompatActivity activity, FilesFragment host, int index, File dir) {
		this.activity = activity;
		this.host = host;
		this.index = index;
		view = LayoutInflater.from(activity).inflate(R.layout.files_list, null);
		pathView = (TextView) view.findViewById(R.id.filesTextView1);
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
		this.dir = dir;
		load();
	}

	public View getView() {
		return view;
	}

	public File getDirectory() {
		return dir;
	}

	/**
	 * A folder with a parent gets ".." as its first row.
	 */
	public boolean hasParent() {
		return dir.getParentFile() != null;
	}

	@Override
	public void openDirectory(File directory) {
		dir = directory;
		selected.clear();
		AppPrefs.putString(activity, "storage_path_" + index, directory.getAbsolutePath());
		refresh();
		listView.setSelection(0);
		if (host.getPagerAdapter() != null) {
			// Page titles show the folder name.
			host.getPagerAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Goes up one folder; false at the top, so Back can leave the screen.
	 */
	public boolean navigateUp() {
		File parent = dir.getParentFile();
		if (parent == null) {
			return false;
		}
		openDirectory(parent);
		return true;
	}

	@Override
	public void refresh() {
		load();
		notifyDataSetChanged();
	}

	private void load() {
		files.clear();
		File[] list = dir.listFiles();
		if (list != null) {
			files.addAll(Arrays.asList(list));
			Collections.sort(files, new FileNameComparator(activity, dir));
		}
		pathView.setText(dir.getAbsolutePath());
	}

	@Override
	public void select(List<String> paths) {
		selected.clear();
		selected.addAll(paths);
		refresh();
	}

	public List<File> getSelectedFiles() {
		List<File> result = new ArrayList<>();
		for (File file : files) {
			if (selected.contains(file.getAbsolutePath())) {
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * The decompiled project the shown folder lies in: the nearest folder, this one or above,
	 * holding apktool.json or apktool.yml. Null outside a project.
	 */
	@Override
	public File getProjectDir() {
		for (File d = dir; d != null; d = d.getParentFile()) {
			if (new File(d, "apktool.json").isFile() || new File(d, "apktool.yml").isFile()) {
				return d;
			}
		}
		return null;
	}

	/**
	 * May be called from a worker thread.
	 */
	public void onTabsChanged() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
		if (position == 0 && hasParent()) {
			navigateUp();
			return;
		}
		File file = (File) getItem(position);
		if (file.isDirectory()) {
			openDirectory(file);
		}
	}

	@Override
	public int getCount() {
		return files.size() + (hasParent() ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		if (hasParent()) {
			return position == 0 ? dir.getParentFile() : files.get(position - 1);
		}
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(activity).inflate(R.layout.files_entry, parent, false);
		}
		TextView name = (TextView) row.findViewById(R.id.name);
		TextView details = (TextView) row.findViewById(R.id.details);
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		File file = (File) getItem(position);
		boolean up = position == 0 && hasParent();
		name.setText(up ? ".." : file.getName());
		icon.setImageResource(file.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file);
		if (up) {
			details.setText("");
		} else {
			String date = DateFormat.getDateFormat(activity).format(file.lastModified());
			details.setText(file.isDirectory() ? date : SizeFormatter.formatSize(file.length(), AppPrefs.sizeFormat) + "  " + date);
		}
		row.setBackgroundColor(!up && selected.contains(file.getAbsolutePath()) ? SELECTED_COLOR : 0);
		return row;
	}

}
