/*
 * Reads an archive's entry list in the background and opens it through FileUtils.showArchiveList.
 * loadArchive hashes the file with SHA-1, turns the entries into FileItem objects, and adds folder
 * items for paths that appear only inside entry names. showResult then passes the list, name and
 * checksum on, or toasts the saved error. The wait dialog ignores ordinary dismissal, but
 * BackPressListener lets two quick back presses cancel the task and interrupt the worker thread
 * that loadArchive records.
 */
package ru.solranor.apktool.async;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipException;

import ru.solranor.apktool.util.AppConstants;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.files.FileItem;
import ru.solranor.apktoolX.R;
import zip.archive.ZipEntryInfo;
import zip.archive.ZipInput;

public class ZipLoadTask extends AsyncTask {

	private Context context;
	private File apkFile;

	/**
	 * Set at the start of loadArchive to the background thread so the back-press handler can
	 * interrupt it; null until then.
	 */
	private Thread worker;
	private AlertDialog progressDialog;
	private long lastBackPressTime = 0;

	private List<FileItem> list;
	private ru.solranor.apktool.fragment.files.FileActionListener listener;
	private String name;
	private String checksum;

	private String err;

	public ZipLoadTask (Context context, File apkFile, ru.solranor.apktool.fragment.files.FileActionListener listener) {
		this.context = context; 
		this.apkFile = apkFile;
		this.listener = listener;
		name = "";
		err = "";
	}

	/**
	 * Only read in showResult, so the value set before the task finishes is the one passed on.
	 */
	public void setName(String name) {
		this.name = name; 
	}

	@Override
	protected void onPreExecute () {
		View progressView = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		TextView searchprogressTextView1 = (TextView) progressView.findViewById(R.id.searchprogressTextView1);
		searchprogressTextView1.setText(R.string.mplease_wait);
		progressDialog = new AlertDialog.Builder(context)
			.setView(progressView)
			.setCancelable(false)
			.create();
		progressDialog.setOnKeyListener(new BackPressListener());
		progressDialog.show();
	}

	protected Boolean loadArchive (String[] params) {
		Boolean succ = false;
		worker = Thread.currentThread();
		try {
			// The hash is computed before the archive is opened, so a hashing failure ends the
			// load before any entries are read.
			checksum = FileUtils.getFileHash(apkFile.getAbsolutePath(), "SHA-1");
			// try-with-resources closes the archive whether or not reading the entries throws.
			try (ZipInput zip = new ZipInput(apkFile)) {
				list = readEntries(zip);
			}
			succ = true;
		} catch (Error e) {
			err = e.getMessage();
		} catch (Exception e) {
			err = e.getMessage();
		}
		return new Boolean(succ);
	}

	protected void showResult (Boolean success) {
		// A task cancelled by the back-press handler shows nothing here.
		if (!isCancelled()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			if (success) {
				FileUtils.showArchiveList(context, apkFile, listener, list, name, checksum);
			} else {
				ru.solranor.apktool.util.Messages.longToast(context, context.getString(R.string.errorf, err));
			}
		}
	}

	private List<FileItem> readEntries(ZipInput zip) throws ZipException {
		List<FileItem> res = new ArrayList<FileItem>();
		Enumeration<ZipEntryInfo> en = zip.entries();
		while (en.hasMoreElements()) {
			ZipEntryInfo item = en.nextElement();
			// Only names ending in .xml, in any letter case, are checked, through a stream
			// buffered to AppConstants.getSizeLimit(). The FileUtils.checkXml result becomes the
			// item's locked flag, and every other entry is unlocked.
			boolean locked = item.getName().toLowerCase().endsWith(".xml") ? FileUtils.checkXml(new BufferedInputStream(zip.getInputStream(item), AppConstants.getSizeLimit())) : false;
			FileItem fi = new FileItem(item.getName());
			fi.setIndex(item.getMethod());
			fi.setRange(item.getCompressedSize(), item.getSize());
			// The selected flag marks directories; containsFolder relies on it to tell folder
			// items apart from file items.
			fi.setSelected(item.isDirectory());
			fi.setTotal(item.getTime());
			fi.setSize(item.getCrc());
			fi.setLocked(locked);
			res.add(fi);
		}
		return addParentFolders(res);
	}

	// Adds a directory entry for every parent path that is not listed yet
	private List<FileItem> addParentFolders(List<FileItem> files) {
		List<FileItem> res = new ArrayList<FileItem>();
		res.addAll(files);
		// Iterates the original entries but checks against res, so a folder added for one entry is
		// not added again for the next. Example: res/drawable/icon.png strips to res/drawable,
		// which splits into res/ and res/drawable/, each added unless already present. A top-level
		// name such as classes.dex has no slash and adds nothing.
		for (FileItem item : files) {
			String path = item.getPath();
			int pos = path.lastIndexOf('/');
			if (pos == -1) {
				continue;
			}
			path = path.substring(0, pos);
			pos = path.lastIndexOf('/');
			// A single-level parent, as when META-INF/MANIFEST.MF gives META-INF/, is added
			// directly. A directory entry res/ reduces to res and finds its own item already
			// present.
			if (pos == -1) {
				if (!containsFolder(res, path + "/")) {
					FileItem fi = new FileItem(path + "/");
					fi.setSelected(true);
					// Added folders take the time value of the entry that led to them.
					fi.setTotal(item.getTotal());
					res.add(fi);
				}
				continue;
			}
			String[] arr = path.split("/");
			path = ""; 
			for (int i = 0; i < arr.length; i++) {
				path += arr[i] + "/";
				if (containsFolder(res, path)) {
					continue;
				}
				FileItem fi = new FileItem(path);
				fi.setSelected(true);
				fi.setTotal(item.getTotal());
				res.add(fi);
			}
		}
		return res;
	}

	/**
	 * Linear scan over every item, so building the list grows quadratically with the number of
	 * entries.
	 */
	private boolean containsFolder(List<FileItem> list, String s) {
		boolean ret = false;
		for (FileItem item : list) {
			if (item.getPath().equals(s) && item.isSelected()) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	// Cancels the task only on a second back press within two seconds
	class BackPressListener implements DialogInterface.OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Acting only on ACTION_UP for an event that was not canceled counts each physical
			// press once.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
				long now = System.currentTimeMillis();
				// lastBackPressTime starts at 0, so the first press only shows the hint; a second
				// press within 2000 ms cancels.
				if (now - lastBackPressTime > 2000) {
					ru.solranor.apktool.util.Messages.toast(context, R.string.click_once_more2);
					lastBackPressTime = now;
					// Returning false leaves the key unhandled; the dialog is not cancelable, so
					// it stays open.
					return false;
				}
				cancel(true);
				// worker is still null if back is pressed before loadArchive starts, and then only
				// cancel(true) applies.
				if (worker != null) {
					worker.interrupt();
				}
				dialog.cancel();
				return true;
			}
			return false;
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadArchive((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}

}
