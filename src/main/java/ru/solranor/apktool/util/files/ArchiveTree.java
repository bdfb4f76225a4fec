/*
 * Turns the flat list of archive entries into a tree once, in the constructor: items are grouped
 * by parent URL and each group is sorted. FileTreeAdapter then pulls the tree through the
 * TreeCallbacks methods: the root, child counts, children by index, row binding and clicks. A
 * directory is an item with selected set, the root included. Nothing changes after construction,
 * so the indexes given out by getChild stay valid for the life of the dialog.
 */
package ru.solranor.apktool.util.files;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.SizeFormatter;
import ru.solranor.apktool.view.FileTreeAdapter;
import ru.solranor.apktool.view.TreeCallbacks;
import ru.solranor.apktoolX.R;

/**
 * The entries of an archive as a tree, folders first. Items carry the zip metadata the way
 * ZipLoadTask stores it: method in index, compressed and full size in start and end, time in total,
 * CRC in size, the directory flag in selected.
 */
public class ArchiveTree implements TreeCallbacks<FileItem>, Comparator<FileItem> {

	private final Context context;
	/**
	 * Built from "" and marked as a directory in the constructor; its children are the items filed
	 * under its path.
	 */
	private final FileItem root = new FileItem("");
	/**
	 * Parent URL to that folder's children, sorted by compare.
	 */
	private final Map<String, List<FileItem>> children = new HashMap<>();
	/**
	 * Put in front of the size of a locked entry.
	 */
	private final String lockIcon;

	public ArchiveTree(Context context, List<FileItem> items) {
		this.context = context;
		lockIcon = context.getString(R.string.lock_icon);
		// Without this flag getChildCount would report 0 for the root and the tree would be empty.
		root.setSelected(true);
		for (FileItem item : items) {
			String parent = item.getParentUrl();
			List<FileItem> list = children.get(parent);
			if (list == null) {
				// The group list is created the first time a parent is seen.
				children.put(parent, list = new ArrayList<>());
			}
			list.add(item);
		}
		for (List<FileItem> list : children.values()) {
			// Sorted once here; getChild relies on this fixed order for its indexes.
			Collections.sort(list, this);
		}
	}

	/**
	 * Shows the tree in a dialog titled with the archive's name, its SHA-1 above the entries.
	 */
	public void show(String name, String sha1) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView checksum = new TextView(context);
		checksum.setText("SHA-1: " + sha1);
		checksum.setTextIsSelectable(true);
		// Padding is in pixels, not dp.
		checksum.setPadding(24, 8, 24, 8);
		layout.addView(checksum);
		ListView list = new ListView(context);
		FileTreeAdapter<FileItem> adapter = new FileTreeAdapter<>(context);
		// The adapter serves both as the list's data and as its click listener, and reads the tree
		// through this object.
		adapter.setCallbacks(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
		layout.addView(list);
		new AlertDialog.Builder(context)
			.setTitle(name)
			.setView(layout)
			.setPositiveButton(R.string.close_cur, null)
			.show();
	}

	@Override
	public int compare(FileItem a, FileItem b) {
		// Directories come before files, then names in case-insensitive order: a folder res,
		// AndroidManifest.xml and classes.dex are listed in that order.
		if (a.isSelected() != b.isSelected()) {
			return a.isSelected() ? -1 : 1;
		}
		return a.getName().compareToIgnoreCase(b.getName());
	}

	/**
	 * Nothing is kept; the tree never needs to notify the adapter because it never changes.
	 */
	@Override
	public void setAdapter(FileTreeAdapter<FileItem> adapter) {
	}

	@Override
	public FileItem getRoot() {
		return root;
	}

	@Override
	public int getChildCount(FileItem parent) {
		// A file always has 0 children, and so does a directory with no key in the map.
		List<FileItem> list = parent.isSelected() ? children.get(parent.getPath()) : null;
		return list == null ? 0 : list.size();
	}

	@Override
	public FileItem getChild(FileItem parent, int index) {
		// Only called with an index below getChildCount, so the list exists here.
		return children.get(parent.getPath()).get(index);
	}

	@Override
	public boolean isTreeMode() {
		return true;
	}

	/**
	 * A file entry shows its zip metadata.
	 */
	@Override
	public void onItemClick(FileItem item, View view) {
		// Clicks on folders show nothing here.
		if (item.isSelected()) {
			return;
		}
		// Fields are read as the class comment maps them. A method other than stored or deflated
		// shows as its number, the time field is millisecond time, and the CRC is 8 upper-case hex
		// digits, e.g. 0x1A2B becomes 00001A2B.
		String info = context.getString(R.string.archive_entry_info,
			SizeFormatter.formatSize(item.getEnd(), AppPrefs.sizeFormat),
			SizeFormatter.formatSize(item.getStart(), AppPrefs.sizeFormat),
			item.getIndex() == ZipEntry.STORED ? "stored" : item.getIndex() == ZipEntry.DEFLATED ? "deflated" : String.valueOf(item.getIndex()),
			DateFormat.getDateFormat(context).format(item.getTotal()) + " " + DateFormat.getTimeFormat(context).format(item.getTotal()),
			String.format("%08X", item.getSize()));
		new AlertDialog.Builder(context)
			.setTitle(item.getPath())
			.setMessage(info)
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	@Override
	public void bindView(TextView name, TextView details, ImageView icon, FileItem item) {
		name.setText(item.getName());
		icon.setImageResource(item.isSelected() ? R.drawable.ic_folder : R.drawable.ic_file);
		if (item.isSelected()) {
			// Folders get an empty detail line rather than none, so text from an earlier bind does
			// not stay.
			details.setText("");
		} else {
			String size = SizeFormatter.formatSize(item.getEnd(), AppPrefs.sizeFormat);
			details.setText(item.isLocked() ? lockIcon + " " + size : size);
		}
	}

}
