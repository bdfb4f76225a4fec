/*
 * Gathers totals for a selection of files and folders off the UI thread and shows them in a
 * details dialog. onPreExecute shows a wait dialog that cannot be dismissed, doInBackground fills
 * the details map through collectStats, and onPostExecute closes the dialog and shows either the
 * map or the saved error message.
 */
package ru.solranor.apktool.async;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.HashMap;

import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktoolX.R;

public class FolderInfoTask extends AsyncTask {

	private Context context;
	private AlertDialog progressDialog;

	private String err;
	private HashMap<String,String> details;

	public FolderInfoTask (Context context) {
		this.context = context; 
		err = "";
		details = new HashMap<String,String>();
	}

	@Override
	protected void onPreExecute () {
		super.onPreExecute();
		View progressView = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		TextView searchprogressTextView1 = (TextView) progressView.findViewById(R.id.searchprogressTextView1);
		searchprogressTextView1.setText(R.string.mplease_wait);
		progressDialog = new AlertDialog.Builder(context)
			.setView(progressView)
			.setCancelable(false)
			.create();
		progressDialog.show();
	}

	/**
	 * Returns false and saves the message in err when anything thrown during the walk stops it,
	 * including Errors as well as Exceptions.
	 */
	protected Boolean collectStats(File[] selection) {
		Boolean succ = false;
		try {
			long size = 0;
			int folders = 0, files = 0; 
			// selection must be non-empty; the reported path is the parent of the first item only.
			for (int i = 0; i < selection.length; i++) {
				File file = selection[i];
				// A directory counts itself plus the folder and file totals that FileUtils.count
				// reports inside it. A plain file adds one to files. Every item adds its
				// FileUtils.getSize result to size.
				if (file.isDirectory()) {
					folders++;
					folders += FileUtils.count(context, file, true, true);
					files += FileUtils.count(context, file, false, true);
				} else {
					files++;
				}
				size += FileUtils.getSize(context, file);
			}
			// The keys path, folders, files and size are what StringUtils.showDetails receives,
			// with the counts and size stored as decimal strings.
			details.put("path", selection[0].getParent());
			details.put("folders", String.valueOf(folders));
			details.put("files", String.valueOf(files));
			details.put("size", Long.toString(size));
			succ = true;
		} catch (Error e) {
			err = e.getMessage();
		} catch (Exception e) {
			err = e.getMessage();
		}
		return new Boolean(succ);
	}

	protected void showResult (Boolean success) {
		// The wait dialog was built non-cancelable, so this is where it closes before either
		// outcome is shown.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		if (success) {
			StringUtils.showDetails(context, details);
		} else {
			ru.solranor.apktool.util.Messages.longToast(context, context.getString(R.string.errorf, err));
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return collectStats((File[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}

}
