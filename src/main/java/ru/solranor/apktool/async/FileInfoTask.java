/*
 * Gathers details about one file or folder on a background thread and shows them in a dialog.
 * onPreExecute shows a wait dialog that cannot be cancelled. processFiles then fills the info map
 * with permissions, item counts or file details, an optional public resource id and the size.
 * showResult closes the wait dialog and passes the map to StringUtils.showFileInfo, or shows a
 * toast with errorMessage if anything threw.
 */
package ru.solranor.apktool.async;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.FilePermissions;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.ResourceEntry;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktool.util.xml.FileIO;
import ru.solranor.apktoolX.R;

public class FileInfoTask extends AsyncTask<File, Void, Boolean> {

	private AlertDialog progressDialog;

	/**
	 * Keys written here are read by StringUtils.showFileInfo: chmod, owner, group, folders, files,
	 * public_id, size, and whatever FileUtils.getFileInfo returns.
	 */
	private HashMap<String, String> info;

	private String errorMessage;

	private FileActionListener callback;

	private Context context;

	private File file;

	public FileInfoTask(Context context, FileActionListener callback) {
		this.context = context;
		this.callback = callback;
		errorMessage = "";
		info = new HashMap<String, String>();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.search_progress, null);
		TextView textView = (TextView) dialogView.findViewById(R.id.searchprogressTextView1);
		textView.setText(R.string.mplease_wait);

		progressDialog = new AlertDialog.Builder(context)
				.setView(dialogView)
				.setCancelable(false)
				.create();
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(File[] files) {
		return processFiles(files);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}

	protected Boolean processFiles(File[] files) {
		try {
			// Only the first argument is used. An empty array throws here, and the task ends with
			// the error toast.
			file = files[0];
			FilePermissions perm = new FilePermissions(file);
			// The permission entries are added only when load reports success; otherwise the map
			// simply lacks them.
			if (perm.load()) {
				info.put("chmod", perm.getPermissions() + " (" + perm.getMode() + ")");
				info.put("owner", perm.getOwner());
				info.put("group", perm.getGroup());
			}
			if (file.isDirectory()) {
				info.put("folders", String.valueOf(FileUtils.countFiles(context, file, true, true)));
				info.put("files", String.valueOf(FileUtils.countFiles(context, file, false, true)));
			} else {
				info.putAll(FileUtils.getFileInfo(context, file.getAbsolutePath()));
				// The public id lookup runs only when a callback with a project directory exists
				// and the file lies under that project's res folder.
				if (null != callback && null != callback.getProjectDir() && file.getAbsolutePath().startsWith(callback.getProjectDir().getAbsolutePath() + "/res/")) {
					File publicXml = new File(callback.getProjectDir().getAbsolutePath() + "/res/values/public.xml");
					if (publicXml.isFile()) {
						// Everything from the first dot is cut off, so icon.9.png gives icon. A
						// name that starts with a dot is kept whole, because dpos is then zero.
						int dpos = file.getName().indexOf('.');
						String filename = (dpos > 0 ? file.getName().substring(0, dpos) : file.getName());
						String type = file.getParentFile().getName();
						Collection<ResourceEntry> entries = FileIO.readPublicXml(publicXml);
						for (ResourceEntry resourceEntry : entries) {
							// The folder name is matched by prefix, so drawable-hdpi matches an
							// entry of type drawable. Only the first match is used.
							if (type.startsWith(resourceEntry.getType()) && filename.equals(resourceEntry.getName())) {
								info.put("public_id", resourceEntry.getId());
								break;
							}
						}
					}
				}

			}
			long filesize = FileUtils.getSize(context, file);
			info.put("size", Long.toString(filesize));
			return true;
		} catch (Error e) {
			errorMessage = e.getMessage();
		} catch (Exception e) {
			errorMessage = e.getMessage();
		}
		return false;
	}

	protected void showResult(Boolean result) {
		if (null != progressDialog && progressDialog.isShowing()) progressDialog.cancel();
		if (result) {
			StringUtils.showFileInfo(context, file, info, callback);
		} else Messages.showToast(context, context.getString(R.string.errorf, errorMessage));
	}
}
