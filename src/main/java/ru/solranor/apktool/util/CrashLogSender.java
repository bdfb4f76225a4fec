/*
 * Sends the crash report that CrashHandler saved under the same file name. sendReport does nothing
 * if that file is absent, and otherwise tries to save a logcat dump next to it. When
 * StringUtils.isSignatureOriginal is true, it opens a chooser for an email with both files
 * attached; otherwise it hands the files to FileUtils.shareFiles.
 */
package ru.solranor.apktool.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import ru.solranor.apktool.util.xml.FileIO;
import ru.solranor.apktoolX.R;

public class CrashLogSender {
	
	private File logFile;
	
	private Activity activity;
	
	public CrashLogSender(Activity activity) {
		this.activity = activity;
		logFile = new File(activity.getExternalFilesDir(null), "Apktool_M.crashlog.txt");
	}
	
	public String readLog() {
		return FileIO.readString(logFile);
	}
	
	public void sendReport(String description) {
		if (!logFile.exists() || logFile.isDirectory()) {
			return;
		}
		// An empty description is replaced by a marker so the message body is never blank.
		if (description.isEmpty()) {
			description = "##### NO DESCRIPTION #####" + "\n";
		}
		File logcatFile = null;
		try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// The file name follows Apktool_M_LogCat_<versionCode>_<yyyyMMdd_HHmmss>.txt, so calls
			// made in different seconds write different files.
			logcatFile = new File(String.format("%s/Apktool_M_LogCat_%d_%s.txt", activity.getExternalFilesDir(null).getAbsolutePath(), new Integer(pi.versionCode), Messages.currentDate("yyyyMMdd_HHmmss")));
			if (!StringUtils.saveLogcat(logcatFile)) {
				logcatFile = null;
			}
		} catch (Exception e) {
			logcatFile = null;
		}
		if (StringUtils.isSignatureOriginal(activity)) {
			ArrayList<Uri> uriLogList = new ArrayList<>();
			uriLogList.add(FileUtils.getUri(activity, logFile));
			if (logcatFile != null) {
				uriLogList.add(FileUtils.getUri(activity, logcatFile));
			}
			Messages.showToast(activity, R.string.send_log);
			Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
			intent.putExtra("android.intent.extra.EMAIL", new String[]{"crashreports@devmail.example"});
			intent.setType("vnd.android.cursor.dir/email");
			intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uriLogList);
			intent.putExtra("android.intent.extra.SUBJECT", "Apktool M Crash");
			intent.putExtra("android.intent.extra.TEXT", description);
			// The receiving app may read the attached URIs.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_log)));
		} else {
			// The crash log always comes first; the logcat file is added only if it was saved.
			File[] logs = logcatFile == null ? new File[]{logFile} : new File[]{logFile, logcatFile};
			FileUtils.shareFiles(activity, logs);
		}
	}
	
}
