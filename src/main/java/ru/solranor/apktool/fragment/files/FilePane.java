/*
 * Lists one folder, sorted by FileNameComparator, through a ListView that this adapter serves
 * itself. Taps move between folders or open files, and long presses open a popup of actions on the
 * selection. The selection is a set of absolute paths, matched to rows by path. It therefore
 * survives refreshes, but it is emptied whenever another folder opens. Each action passes the
 * selected files to an async task that has this pane as its FileActionListener. The task can then
 * refresh the listing, open a folder or select its output. Changing folders also stores the path
 * under storage_path_<index> and has the host's pager adapter renew the page titles.
 */
package ru.solranor.apktool.fragment.files;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.solranor.apktool.FontViewer;
import ru.solranor.apktool.PreviewActivity;
import ru.solranor.apktool.async.ApkSigner;
import ru.solranor.apktool.async.CompressTask;
import ru.solranor.apktool.async.ConvertToVectorTask;
import ru.solranor.apktool.async.DeleteTask;
import ru.solranor.apktool.async.DexToJarTask;
import ru.solranor.apktool.async.FileInfoTask;
import ru.solranor.apktool.async.FolderInfoTask;
import ru.solranor.apktool.async.ImageInverseTask;
import ru.solranor.apktool.async.PngQuantTask;
import ru.solranor.apktool.async.ReplaceImagesTask;
import ru.solranor.apktool.async.SignTask;
import ru.solranor.apktool.async.SignatureCompareTask;
import ru.solranor.apktool.async.SignatureInfoTask;
import ru.solranor.apktool.async.SmaliTask;
import ru.solranor.apktool.async.ZipLoadTask;
import ru.solranor.apktool.fragment.FilesFragment;
import ru.solranor.apktool.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.AudioPlayerDialog;
import ru.solranor.apktool.util.FileNameComparator;
import ru.solranor.apktool.util.IconCreator;
import ru.solranor.apktool.util.ImageInfo;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.PopupMenus;
import ru.solranor.apktool.util.SizeFormatter;
import ru.solranor.apktool.util.activities.AppDialogs;
import ru.solranor.apktoolX.R;

/**
 * One storage page of the files screen: the listing of a folder, with ".." to go up. It is the
 * listener the file tasks report to.
 */
public class FilePane extends BaseAdapter implements FileActionListener,
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PopupMenus.ItemSelectListener {

	/**
	 * ARGB colour behind selected rows; every other row gets 0, which clears the tint from
	 * recycled rows.
	 */
	private static final int SELECTED_COLOR = 0x4080CBC4;
	/**
	 * The activity starts the preview, so its result reaches the activity, not this pane.
	 */
	public static final int REQUEST_PREVIEW = 1;
	/**
	 * getExtension returns lower case, so every entry in these lists must be lower case too.
	 */
	private static final List<String> IMAGES = Arrays.asList("gif", "png", "jpg", "jpeg", "bmp", "webp");
	private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "ogg", "amr", "awb");
	private static final List<String> ARCHIVES = Arrays.asList("zip", "apk", "jar");
	private static final List<String> KEYSTORES = Arrays.asList("jks", "keystore", "p12", "pfx", "bks");

	private final AppCompatActivity activity;
	private final FilesFragment host;
	/**
	 * Page number, used as the suffix of the stored path key.
	 */
	private final int index;
	private final View view;
	private final TextView pathView;
	private final ListView listView;
	/**
	 * Holds the folder's entries without the ".." row, so adapter positions are one higher than
	 * indexes here whenever the folder has a parent.
	 */
	private final List<File> files = new ArrayList<>();
	/**
	 * Absolute paths, not File objects, so a refreshed listing still matches the selection.
	 */
	private final Set<String> selected = new HashSet<>();
	private File dir;

	public FilePane(AppCompatActivity activity, FilesFragment host, int index, File dir) {
		this.activity = activity;
		this.host = host;
		this.index = index;
		// Inflated without a parent, because FilesPagerAdapter adds this view to the pager itself.
		view = LayoutInflater.from(activity).inflate(R.layout.files_list, null);
		pathView = (TextView) view.findViewById(R.id.filesTextView1);
		listView = (ListView) view.findViewById(android.R.id.list);
		this.dir = dir;
		// load needs pathView, so it runs after the lookups, and it runs before setAdapter so the
		// first getCount already sees the listing.
		load();
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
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
		// Cleared so that paths from the old folder do not reappear as selected when the user
		// comes back to it.
		selected.clear();
		AppPrefs.putString(activity, "storage_path_" + index, directory.getAbsolutePath());
		refresh();
		// Scrolls the new listing back to its first row.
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
		// For example, /storage/emulated/0 goes to /storage/emulated, and "/" has no parent, so it
		// stays.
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
		// listFiles gives null for an unreadable path or a non-folder; the listing then stays
		// empty, but the path is still shown.
		File[] list = dir.listFiles();
		if (list != null) {
			files.addAll(Arrays.asList(list));
			Collections.sort(files, new FileNameComparator(activity, dir));
		}
		pathView.setText(dir.getAbsolutePath());
	}

	@Override
	public void select(List<String> paths) {
		// Replaces the selection instead of adding to it, then reloads so the selected output
		// files are in the listing.
		selected.clear();
		selected.addAll(paths);
		refresh();
	}

	/**
	 * Returns files in listing order; selected paths that are no longer in the folder, such as
	 * deleted files, are dropped.
	 */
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
		// The walk goes upward, so the innermost project wins: from /sdcard/p/res/values with
		// apktool.yml in /sdcard/p, the result is /sdcard/p.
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
		// Adapter notifications must run on the UI thread, so the call is posted there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
		// Row 0 stands for the parent folder only when one exists; otherwise it is the first
		// entry.
		if (position == 0 && hasParent()) {
			navigateUp();
			return;
		}
		File file = (File) getItem(position);
		if (file.isDirectory()) {
			openDirectory(file);
		} else {
			openFile(file);
		}
	}

	/**
	 * Opens a file as its type implies; what no viewer takes goes to the editor.
	 */
	public void openFile(File file) {
		// A name without a dot yields the whole name, for example "Makefile" gives "makefile", and
		// such a file falls through to the editor.
		String ext = getExtension(file);
		if (IMAGES.contains(ext)) {
			activity.startActivityForResult(new Intent(activity, PreviewActivity.class)
				.putExtra("data", file.getAbsolutePath()), REQUEST_PREVIEW);
		} else if (ext.equals("ttf") || ext.equals("otf")) {
			activity.startActivity(new Intent(activity, FontViewer.class).putExtra("data", file.getAbsolutePath()));
		} else if (AUDIO.contains(ext)) {
			new AudioPlayerDialog(activity, file).show();
		} else if (ARCHIVES.contains(ext)) {
			// Archives are read by ZipLoadTask with this pane as its listener; it gets an empty
			// parameter array.
			ZipLoadTask task = new ZipLoadTask(activity, file, this);
			task.setName(file.getName());
			task.execute(new String[0]);
		} else {
			host.openFile(file);
		}
	}

	/**
	 * The actions menu for the selected files, or for the pressed one when it is not selected.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
		// Returning false leaves a long press on ".." unhandled, so no menu opens.
		if (position == 0 && hasParent()) {
			return false;
		}
		File file = (File) getItem(position);
		// Long-pressing an unselected file replaces the selection with that file; long-pressing a
		// selected one keeps the whole multi-selection as the targets.
		if (!selected.contains(file.getAbsolutePath())) {
			selected.clear();
			selected.add(file.getAbsolutePath());
			notifyDataSetChanged();
		}
		List<File> targets = getSelectedFiles();
		Menu menu = PopupMenus.showPopupMenu(row, R.menu.file_actions, this);
		boolean single = targets.size() == 1;
		// The editor takes one file, never a folder.
		menu.findItem(R.id.open_in_editor).setVisible(single && !file.isDirectory());
		menu.findItem(R.id.copy_path).setVisible(single);
		menu.findItem(R.id.cp_name).setVisible(single);
		// allOf is false as soon as any target is a folder, so image actions need every target to
		// be an image file.
		boolean images = allOf(targets, IMAGES);
		menu.findItem(R.id.invert_color).setVisible(images);
		menu.findItem(R.id.pngquant).setVisible(images);
		menu.findItem(R.id.dummy).setVisible(images);
		menu.findItem(R.id.to_vector).setVisible(images);
		menu.findItem(R.id.to_svg).setVisible(images);
		String ext = getExtension(file);
		// The extension comes from the pressed file, which is the only target whenever single is
		// true.
		menu.findItem(R.id.create_icon).setVisible(single && (IMAGES.contains(ext) || ext.equals("svg") || ext.equals("apk")));
		boolean apks = allOf(targets, Arrays.asList("apk"));
		menu.findItem(R.id.sign).setVisible(apks);
		menu.findItem(R.id.verify).setVisible(apks);
		// Comparing needs exactly two APKs.
		menu.findItem(R.id.compare_sign).setVisible(apks && targets.size() == 2);
		menu.findItem(R.id.build_dex).setVisible(allSmaliFolders(targets));
		menu.findItem(R.id.decompile_dex).setVisible(allOf(targets, Arrays.asList("dex")));
		menu.findItem(R.id.merge_dex).setVisible(allOf(targets, Arrays.asList("smali")));
		menu.findItem(R.id.dex2jar).setVisible(allOf(targets, Arrays.asList("dex", "apk")));
		menu.findItem(R.id.jar2dex).setVisible(allOf(targets, Arrays.asList("jar")));
		menu.findItem(R.id.convert_jks).setVisible(single && KEYSTORES.contains(ext));
		menu.findItem(R.id.permissions).setVisible(single && file.getName().equals("AndroidManifest.xml") && getProjectDir() != null);
		return true;
	}

	@Override
	public void onSelect(Context context, int id) {
		// Recomputed when the item is chosen; if a refresh removed the files in the meantime,
		// nothing happens.
		List<File> targets = getSelectedFiles();
		if (targets.isEmpty()) {
			return;
		}
		// This local array shadows the files field; from here on, files means the targets.
		File[] files = targets.toArray(new File[targets.size()]);
		switch (id) {
			case R.id.open_in_editor:
				host.openFile(files[0]);
				break;
			case R.id.properties:
				// One file gets FileInfoTask; several get FolderInfoTask.
				if (files.length == 1) {
					new FileInfoTask(activity, this).execute(files);
				} else {
					// The cast passes the array as the whole argument list of an Object varargs
					// execute.
					new FolderInfoTask(activity).execute((Object[]) files);
				}
				break;
			case R.id.copy_path:
				Messages.copyToClipboard(activity, files[0].getAbsolutePath());
				break;
			case R.id.cp_name:
				Messages.copyToClipboard(activity, files[0].getName());
				break;
			case R.id.permissions:
				AppDialogs.editManifestPermissions(activity, files[0], this);
				break;
			case R.id.invert_color:
				new ImageInverseTask(activity, this).execute(files);
				break;
			case R.id.pngquant:
				new PngQuantTask(activity, this).execute((Object[]) files);
				break;
			case R.id.dummy:
				new ReplaceImagesTask(activity, this).execute(files);
				break;
			case R.id.to_vector:
			case R.id.to_svg:
				ConvertToVectorTask vectorTask = new ConvertToVectorTask(activity, this);
				// One task serves both items; the flag picks SVG output for to_svg.
				vectorTask.setSvgOutput(id == R.id.to_svg);
				vectorTask.execute((Object[]) files);
				break;
			case R.id.create_icon:
				// Building ImageInfo or the dialog may throw, and the error text is then shown as
				// a message.
				try {
					IconCreator.showCreateIconDialog(activity, this, files[0], new ImageInfo(files[0]), null);
				} catch (Exception e) {
					Messages.showMessage(activity, activity.getString(R.string.errorf, e.getMessage()));
				}
				break;
			case R.id.sign:
				new SignTask(activity, this).execute(files);
				break;
			case R.id.verify:
				new SignatureInfoTask(activity, this).execute(files);
				break;
			case R.id.compare_sign:
				new SignatureCompareTask(activity, this).execute((Object[]) files);
				break;
			case R.id.build_dex:
			case R.id.decompile_dex:
			case R.id.merge_dex:
				SmaliTask smaliTask = new SmaliTask(activity, -1, this);
				smaliTask.setMergeDex(id == R.id.merge_dex);
				smaliTask.execute(files);
				break;
			case R.id.dex2jar:
			case R.id.jar2dex:
				// The boolean is true for jar to dex and false for dex to jar.
				new DexToJarTask(activity, this, id == R.id.jar2dex).execute(files);
				break;
			case R.id.convert_jks:
				showExportKeyDialog(files[0]);
				break;
			case R.id.compress:
				showCompressDialog(files);
				break;
			case R.id.delete:
				new DeleteTask(activity, this).execute(files);
				break;
		}
	}

	/**
	 * Exports one alias of a keystore as .pk8 and .x509.pem; the keystore type follows its
	 * extension (p12/pfx PKCS12, bks BKS, else JKS).
	 */
	private void showExportKeyDialog(final File keystore) {
		View form = LayoutInflater.from(activity).inflate(R.layout.export_key, null);
		final EditText alias = (EditText) form.findViewById(R.id.alias);
		final EditText storePass = (EditText) form.findViewById(R.id.storePass);
		final EditText keyPass = (EditText) form.findViewById(R.id.keyPass);
		String ext = getExtension(keystore);
		// Gives 0, 1 or 2, handed to exportKeyPair as the keystore type.
		final int type = ext.equals("p12") || ext.equals("pfx") ? 1 : ext.equals("bks") ? 2 : 0;
		new AlertDialog.Builder(activity)
			.setTitle(R.string.menu_export_key)
			.setView(form)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The fields are read only when OK is pressed; on success, the refresh
						// shows the exported files if they land in this folder.
						File dir = ApkSigner.exportKeyPair(activity, keystore, alias.getText().toString(),
							storePass.getText().toString(), keyPass.getText().toString(), type);
						Messages.showMessage(activity, activity.getString(R.string.successf, dir.getAbsolutePath()));
						refresh();
					} catch (Exception e) {
						Messages.showMessage(activity, activity.getString(R.string.errorf, e.getMessage()));
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private void showCompressDialog(final File[] files) {
		final EditText name = new EditText(activity);
		// Default target: for one file, its name plus ".zip" (app.apk gives <dir>/app.apk.zip);
		// for several, the folder's name (in /sdcard/work this gives /sdcard/work/work.zip). The
		// user can edit the full path.
		String base = files.length == 1 ? files[0].getName() : dir.getName();
		name.setText(new File(dir, base + ".zip").getAbsolutePath());
		new AlertDialog.Builder(activity)
			.setTitle(R.string.mcompression)
			.setView(name)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The task always writes a compressed archive at level 9.
					CompressTask task = new CompressTask(activity, name.getText().toString(), 0, FilePane.this);
					task.setCompressed(true);
					task.setCompressionLevel(9);
					task.execute(files);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private static boolean allSmaliFolders(List<File> files) {
		for (File file : files) {
			// A folder named smali_classes2 qualifies; a file named smali.txt does not, since only
			// folders count.
			if (!file.isDirectory() || !file.getName().startsWith("smali")) {
				return false;
			}
		}
		return true;
	}

	private static boolean allOf(List<File> files, List<String> extensions) {
		for (File file : files) {
			// Folders never match, even one named like x.apk; an empty list gives true.
			if (file.isDirectory() || !extensions.contains(getExtension(file))) {
				return false;
			}
		}
		return true;
	}

	static String getExtension(File file) {
		// Root locale keeps "PNG" as "png" on every device. lastIndexOf gives -1 without a dot, so
		// substring(0) returns the whole name. "a.tar.gz" gives "gz", and a trailing dot gives "".
		String name = file.getName().toLowerCase(Locale.ROOT);
		return name.substring(name.lastIndexOf('.') + 1);
	}

	@Override
	public int getCount() {
		// One extra row for "..".
		return files.size() + (hasParent() ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		if (hasParent()) {
			// With a parent, position 3 maps to files.get(2), and position 0 to the parent folder.
			return position == 0 ? dir.getParentFile() : files.get(position - 1);
		}
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever the listing changes.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row keeps its old text, typeface, background and listener, so each of them is
		// set again below.
		if (row == null) {
			row = LayoutInflater.from(activity).inflate(R.layout.files_entry, parent, false);
		}
		TextView name = (TextView) row.findViewById(R.id.name);
		TextView details = (TextView) row.findViewById(R.id.details);
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		File file = (File) getItem(position);
		boolean up = position == 0 && hasParent();
		name.setText(up ? ".." : file.getName());
		// Files open in an editor tab show in bold.
		name.setTypeface(null, !up && EditorPagerAdapter.INSTANCE.isOpen(file) ? Typeface.BOLD : Typeface.NORMAL);
		icon.setImageResource(file.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file);
		if (up) {
			details.setText("");
		} else {
			String date = DateFormat.getDateFormat(activity).format(file.lastModified());
			// Folders show only their date; files show size and date, separated by two spaces.
			details.setText(file.isDirectory() ? date : SizeFormatter.formatSize(file.length(), AppPrefs.sizeFormat) + "  " + date);
		}
		row.setBackgroundColor(!up && selected.contains(file.getAbsolutePath()) ? SELECTED_COLOR : 0);
		// A tap on the icon adds the file to the selection or takes it out.
		icon.setOnClickListener(up ? null : new SelectToggle(file));
		// The ".." icon is not clickable, so a tap on it reaches the row and goes up.
		icon.setClickable(!up);
		return row;
	}

	class SelectToggle implements View.OnClickListener {

		private final File file;

		SelectToggle(File file) {
			this.file = file;
		}

		@Override
		public void onClick(View v) {
			// remove returns false when the path was absent, and the path is then added; each tap
			// flips the file's state.
			if (!selected.remove(file.getAbsolutePath())) {
				selected.add(file.getAbsolutePath());
			}
			notifyDataSetChanged();
		}

	}

}
