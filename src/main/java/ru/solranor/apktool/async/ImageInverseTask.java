/*
 * Inverts the colours of a batch of images in the background and reports the outcome. Each source
 * is decoded, inverted with ImageUtils.invertColors and saved to a temporary file. That file is
 * then copied over the source, beside it or into the configured output directory, as
 * resolveOutputFile decides from the backup and output settings. processedPaths, processedCount
 * and errors are filled during the run and read by showResult, which refreshes the listing,
 * selects the written files, toasts the count, then shows either the errors or an offer to open
 * the output directory.
 */
package ru.solranor.apktool.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.DialogBuilder;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.ImageUtils;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

public class ImageInverseTask extends AsyncTask<File, String, Boolean> {

	private AlertDialog progressDialog;

	/**
	 * totalCount is the number of files passed in, while processedCount counts only images
	 * actually written, so the toast can read, for example, 3 of 5.
	 */
	private int processedCount, totalCount;

	/**
	 * openOutputDir becomes true once a result goes to an output directory other than the source's
	 * folder, and stays true for the rest of the batch.
	 */
	private boolean openOutputDir, backupEnabled;

	private List<String> processedPaths, errors;

	private FileActionListener callback;

	private Context context;

	public ImageInverseTask(Context context, FileActionListener callback) {
		this.context = context;
		this.callback = callback;
		openOutputDir = false;
		// Backup mode keeps the original under a new name and writes the inverted image over the
		// source.
		backupEnabled = AppPrefs.getBoolean(this.context, "imgs_backup", false);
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
			// Results go to the output directory when the source location can't be written
			boolean forceOutputDir = !FileUtils.isWritable(context, files[0]);
			// Backup would write over the source, which cannot be written, so it is turned off.
			// Writability is checked on the first file only and applies to the whole batch.
			if (forceOutputDir) backupEnabled = false;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding as ARGB_8888 keeps an alpha channel and eight bits per channel for the
			// inversion.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			totalCount = files.length;
			for (int i = 0; i < files.length; i++) {
				File src = files[i];
				String[] nameParts = FileUtils.splitName(src.getName());
				File dest = resolveOutputFile(src, nameParts[0], "." + nameParts[1], backupEnabled, forceOutputDir);
				// A failed output location stops the whole batch. The reason is already in errors,
				// and files written so far stay counted.
				if (null == dest) return false;
				File tempfile = File.createTempFile("APKTOOL_M", ".tmpinverse");
				try {
					Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), options);
					Bitmap negative = ImageUtils.invertColors(bitmap);
					// If saving fails, the file is skipped without an error entry and without
					// being counted. The finally block still deletes the temp file on this path.
					if (null == ImageUtils.saveBitmap(negative, tempfile, nameParts[1])) continue;
					if (backupEnabled) {
						// Order matters here: the original is copied to dest before the inverted
						// temp file replaces it, so the backup holds the unmodified image.
						FileUtils.copy(src, dest);
						FileUtils.copy(tempfile, src);
						processedPaths.add(src.getAbsolutePath());
					} else {
						// Without backup, dest is either the source itself, which gives an
						// in-place overwrite, or a new file in the output directory.
						FileUtils.copy(tempfile, dest);
						processedPaths.add(dest.getAbsolutePath());
					}
					processedCount++;
				} finally {
					tempfile.delete();
				}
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
		// Errors take precedence: the completion dialog appears only when nothing failed.
		if (!errors.isEmpty()) {
			String error = StringUtils.join(errors, "\n\n");
			new DialogBuilder(context)
					.setTitle(R.string.error)
					.setMessage(context.getString(R.string.errorf, error))
					.setPositiveButton(R.string.copy, new CopyErrorRunnable(error))
					.setNegativeButton(R.string.close_cur)
					.show();
		} else if (openOutputDir) {
			// The message depends on backup mode, because in that mode the originals, not the
			// results, went to the output directory.
			int stringResId = backupEnabled ? R.string.complete_msg : R.string.complete_msg2;
			String message = context.getString(stringResId, AppPrefs.outputDir);
			new DialogBuilder(context)
					.setTitle(R.string.complete)
					.setMessage(message)
					.setPositiveButton(R.string.go_to, new OpenOutputDirRunnable())
					.setNegativeButton(R.string.close_cur)
					.show();
		}
	}

	/**
	 * Returns where a result or backup copy goes, or null after adding the reason to errors. With
	 * no backup and no output directory, it returns the source itself. With backup in the same
	 * folder, icon.png gets a name built by FileUtils.getUniqueName from icon_orig and .png. With
	 * a separate output directory, the base name is used without the suffix.
	 */
	private File resolveOutputFile(File file, String newName, String newExtension, boolean backup, boolean forceOutputDir) {
		String dirPath = file.getParent();
		if (forceOutputDir || AppPrefs.getBoolean(context, "all_to_out_dir", false)) {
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
			// An output directory equal to the source folder is treated like writing in place, so
			// the _orig suffix still applies.
			openOutputDir = !dirPath.equals(file.getParent());
		}
		if (openOutputDir || backup) {
			if (null == newName) newName = file.getName();
			if (backup && !openOutputDir) newName += "_orig";
			String uniqueName = FileUtils.getUniqueName(context, dirPath, newName, newExtension, 0);
			return new File(dirPath, uniqueName);
		} else return file;
	}

	class OpenOutputDirRunnable implements Runnable {
		@Override
		public void run() {
			// The path is read from AppPrefs when the button is pressed.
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
