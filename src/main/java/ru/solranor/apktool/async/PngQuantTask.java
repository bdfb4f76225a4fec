/*
 * Compresses PNG files with LibPngQuant in the background, writing each result in place, beside a
 * backup copy, or into the configured output directory. compressFiles walks the selection and asks
 * resolveOutput for each target. It runs the quantizer into a temporary file and copies that file
 * to its destination, collecting output paths and error messages in fields. showResult then runs
 * on the UI thread: it refreshes the file list, selects the written files, reports the success
 * count, and shows either the joined errors or an offer to open the output directory. The counters
 * and the outputChanged and backupEnabled flags carry state from the first phase to the second.
 */
package ru.solranor.apktool.async;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nicdahlquist.pngquant.LibPngQuant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

public class PngQuantTask extends AsyncTask {

	private Context context;
	private AlertDialog progressDialog;
	
	private ru.solranor.apktool.fragment.files.FileActionListener callback;
	private List<String> outPaths, errors;

	private int fileCount, successCount;
	private boolean outputChanged, backupEnabled;

	public PngQuantTask (Context context, ru.solranor.apktool.fragment.files.FileActionListener callback) {
		this.context = context;
		this.callback = callback;
		errors = new ArrayList<String>();
		outputChanged = false;
		// Read once per task; compressFiles may still switch it off.
		backupEnabled = AppPrefs.getBoolean(this.context, "imgs_backup", false);
		fileCount     = 0;
		successCount  = 0;
		outPaths      = new ArrayList<String>();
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
		progressDialog.show();
	}

	protected Boolean compressFiles(File[] files) {
		fileCount = files.length;
		// Only the first file's writability is checked. When it is not writable, backups are
		// switched off and resolveOutput sends every result to the output directory.
		boolean succ = false, fileInOutside = !FileUtils.canWrite(context, files[0]);
		if (fileInOutside) {
			backupEnabled = false;
		}
		int errorCount = 0;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			try {
				// Non-PNG files are skipped without an error but still count in fileCount, so the
				// toast can show fewer successes than files.
				if (!FileUtils.isPng(file)) {
					continue;
				}
				String baseName = FileUtils.splitName(file.getName())[0];
				File outFile = resolveOutput(file, baseName, backupEnabled, fileInOutside);
				if (outFile == null) {
					// A missing or unusable output directory stops the whole run. resolveOutput
					// has already added the reason to errors, so showResult still reports it.
					return new Boolean(false);
				}
				File output = File.createTempFile("APKTOOL_M", ".tmpquant");
				try {
					// With backups on, the original is first copied to outFile and then
					// overwritten by the compressed data, so the reported path is the original.
					// Otherwise the compressed data goes straight to outFile, which is the source
					// itself when compressing in place. A false return from pngQuantFile counts as
					// neither a success nor an error.
					if (new LibPngQuant().pngQuantFile(file, output)) {
						if (backupEnabled) {
							FileUtils.copy(file, outFile);
							FileUtils.copy(output, file);
							outPaths.add(file.getAbsolutePath());
						} else {
							FileUtils.copy(output, outFile);
							outPaths.add(outFile.getAbsolutePath());
						}
						successCount++;
					}
				} finally {
					// The temporary file is removed whether or not quantizing or copying threw.
					output.delete();
				}
			} catch (Error e) {
				errorCount++;
				errors.add(e.getMessage());
			} catch (Exception e) {
				errorCount++;
				errors.add(e.getMessage());
			}
		}
		// Success means nothing was thrown; files the quantizer declined do not affect it.
		if (errorCount == 0) {
			succ = true;
		}
		return new Boolean(succ);
	}

	protected void showResult(Boolean success) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		callback.refresh();
		callback.select(outPaths);
		ru.solranor.apktool.util.Messages.longToast(context, context.getString(R.string.success_of, successCount, fileCount));
		// Errors take priority over the output-directory dialog, which appears only when results
		// went to a folder other than the source's own.
		if (!errors.isEmpty()) {
			String allerr = StringUtils.join(errors, "\n\n");
			new ru.solranor.apktool.util.DialogBuilder(context)
			.setTitle(R.string.error)
			.setMessage(context.getString(R.string.errorf, allerr))
			.setPositiveButton(R.string.copy, new CopyErrorRunnable(allerr))
			.setNegativeButton(R.string.close_cur)
			.show();
		} else if (outputChanged) {
			new ru.solranor.apktool.util.DialogBuilder(context)
			.setTitle(R.string.complete)
			.setMessage(context.getString(backupEnabled ? R.string.complete_msg : R.string.complete_msg2, AppPrefs.outputDir))
			.setPositiveButton(R.string.go_to, new OpenDirRunnable())
			.setNegativeButton(R.string.close_cur)
			.show();
		}
	}

	private File resolveOutput (File file, String baseName, boolean backupEnabled, boolean fileInOutside) {
		String outDir = file.getParent();
		// Example: with all_to_out_dir set and outputDir equal to the file's own parent,
		// outputChanged stays false, so the file is handled as if it were compressed in place.
		if (fileInOutside || AppPrefs.getBoolean(context, "all_to_out_dir", false)) {
			outDir = AppPrefs.outputDir;
			if (outDir == null) {
				errors.add(context.getString(R.string.output_directory_not_set));
				return null;
			}
			File outDirFile = new File(outDir);
			if (!outDirFile.exists() && !outDirFile.mkdirs()) {
				errors.add(context.getString(R.string.output_directory_not_extsts, outDir));
				return null;
			}
			if (!outDirFile.isDirectory()) {
				errors.add(context.getString(R.string.not_directory, outDir));
				return null;
			}
			outputChanged = !outDir.equals(file.getParent());
		}
		File res = file;
		// Compressed in place without backup: the source file itself is the target
		if (!outputChanged && !backupEnabled) {
			return res;
		}
		// Example: for icon.png with backups on and no directory change, the target is the name
		// FileUtils.uniqueName builds from icon_orig and .png in the same folder.
		String outName = baseName != null ? baseName : file.getName();
		if (backupEnabled && !outputChanged) {
			outName += "_orig";
		}
		res = new File(outDir, FileUtils.uniqueName(context, outDir, outName, ".png", 0));
		return res;
	}

	class OpenDirRunnable implements Runnable {

		@Override
		public void run () {
			callback.openDirectory(new File(AppPrefs.outputDir));
		}

	}

	class CopyErrorRunnable implements Runnable {

		private final String msg;

		CopyErrorRunnable (String msg) {
			this.msg = msg;
		}

		@Override
		public void run () {
			ru.solranor.apktool.util.Messages.copyText(context, msg);
		}

	}

	@Override
	protected Object doInBackground(Object[] params) {
		return compressFiles((File[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}

}
