/*
 * Overwrites a batch of images with placeholder images bundled in the app assets, optionally
 * keeping backups first. For each file, processFiles picks an asset from the extension. When the
 * imgs_backup preference is on, it first copies the original aside using resolveOutputFile, then
 * streams the asset over the source. Counts, written paths and errors gathered in the background
 * are used by showResult to refresh and select files, toast the tally, and show either the errors
 * or an offer to open the output directory.
 */
package ru.solranor.apktool.async;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.DialogBuilder;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

public class ReplaceImagesTask extends AsyncTask<File, String, Boolean> {

	private AlertDialog progressDialog;

	private int processedCount, totalCount;

	/**
	 * processedPaths always holds source paths, because the placeholder is written in place.
	 */
	private List<String> processedPaths, errors;

	/**
	 * Set only when a backup lands in an output directory other than the source folder; once set,
	 * it stays true for later files.
	 */
	private boolean openOutputDir;

	private FileActionListener callback;

	private Context context;

	public ReplaceImagesTask(Context context, FileActionListener callback) {
		this.context = context;
		this.callback = callback;
		openOutputDir = false;
		processedPaths = new ArrayList<String>();
		errors = new ArrayList<String>();
		processedCount = totalCount = 0;
	}

	@Override
	protected void onPreExecute() {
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
			totalCount = files.length;
			boolean backup = AppPrefs.getBoolean(context, "imgs_backup", false);
			for (int i = 0; i < files.length; i++) {
				File src = files[i];
				String fileName = src.getName()
						.toLowerCase();
				String[] nameParts = FileUtils.splitName(fileName);
				// Nine-patch files get their own placeholder, and .jpeg maps to the .jpg asset.
				// Any other extension needs a matching dummy asset, or opening it throws and stops
				// the batch.
				String dummyPath = (fileName.endsWith(".9.png") ? "dummy/dummy.9.png" :
						nameParts[1].equals("jpeg") ? "dummy/dummy.jpg" : "dummy/dummy." + nameParts[1]);
				if (backup) {
					String baseName = nameParts[0], extension = "." + nameParts[1];
					if (fileName.endsWith(".9.png")) {
						// The base part still ends in .9 here. For icon.9.png, two characters are
						// trimmed to give icon, with .9.png as the extension.
						baseName = baseName.substring(0, baseName.length() - 2);
						extension = ".9.png";
					}
					File dest = resolveOutputFile(src, baseName, extension);
					if (null == dest) return false;
					// The backup is written before the source is overwritten below. If no
					// destination could be found, the batch has already stopped before this file
					// was touched.
					FileUtils.copy(src, dest);
				}
				// try-with-resources closes both streams even if the copy fails. Opening the
				// FileOutputStream truncates the source right away.
				try (InputStream is = context.getAssets().open(dummyPath); OutputStream os = new FileOutputStream(src)) {
					org.apache.commons.io.IOUtils.copy(is, os);
				}
				processedPaths.add(src.getAbsolutePath());
				processedCount++;
			}
			return true;
		} catch (Error e) {
			errors.add(e.toString());
		} catch (Exception e) {
			errors.add(e.toString());
		}
		return false;
	}

	protected void showResult(Boolean result) {
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
		callback.refresh();
		callback.selectFiles(processedPaths);
		Messages.showToast(context, context.getString(R.string.success_of, processedCount, totalCount));
		if (!errors.isEmpty()) {
			String error = StringUtils.join(errors, "\n\n");
			new DialogBuilder(context)
					.setTitle(R.string.error)
					.setMessage(context.getString(R.string.errorf, error))
					.setPositiveButton(R.string.copy, new CopyErrorRunnable(error))
					.setNegativeButton(R.string.close_cur)
					.show();
		} else if (openOutputDir) {
			String message = context.getString(R.string.complete_msg, AppPrefs.outputDir);
			new DialogBuilder(context)
					.setTitle(R.string.complete)
					.setMessage(message)
					.setPositiveButton(R.string.go_to, new OpenOutputDirRunnable())
					.setNegativeButton(R.string.close_cur)
					.show();
		}
	}

	/**
	 * Always returns a new file, since it is used only for backups. In the source folder, icon.png
	 * gets a name built by FileUtils.getUniqueName from icon_orig and .png. In a separate output
	 * directory, the suffix is left off.
	 */
	private File resolveOutputFile(File file, String newName, String newExtension) {
		String dirPath = file.getParent();
		if (AppPrefs.getBoolean(context, "all_to_out_dir", false)) {
			dirPath = AppPrefs.outputDir;
			if (null == dirPath) {
				errors.add(context.getString(R.string.output_directory_not_set));
				return null;
			}
			File dir = new File(dirPath);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					errors.add(context.getString(R.string.output_directory_not_extsts, dirPath));
					return null;
				}
			}
			if (!dir.isDirectory()) {
				errors.add(context.getString(R.string.not_directory, dirPath));
				return null;
			}
			openOutputDir = !dirPath.equals(file.getParent());
		}
		if (null == newName) newName = file.getName();
		if (!openOutputDir) newName += "_orig";
		String uniqueName = FileUtils.getUniqueName(context, dirPath, newName, newExtension, 0);
		return new File(dirPath, uniqueName);
	}

	class OpenOutputDirRunnable implements Runnable {
		@Override
		public void run() {
			callback.openDirectory(new File(AppPrefs.outputDir));
		}	
	}

	class CopyErrorRunnable implements Runnable {
		private final String message;

		CopyErrorRunnable(String msg) {
			message = msg;
		}

		@Override
		public void run() {
			Messages.copyToClipboard(context, message);
		}
	}
}
