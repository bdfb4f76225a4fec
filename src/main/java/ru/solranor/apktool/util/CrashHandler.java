/*
 * Builds a plain-text crash report when a thread dies with an uncaught exception, saves it to a
 * file in the app's external files directory, posts a notification that leads to a crash screen,
 * and then passes the exception to the handler that was the default when this one was constructed.
 * The constructor only records that previous handler and does not install itself. The caller must
 * therefore construct it before registering it with Thread.setDefaultUncaughtExceptionHandler;
 * otherwise the captured handler would be this object. The report is assembled in one
 * StringBuilder in sections: header, stack trace, cause, system details and android.os.Build
 * fields.
 */
package ru.solranor.apktool.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeoutException;

import ru.solranor.apktool.service.OngoingNotification;
import ru.solranor.apktool.util.xml.FileIO;
import ru.solranor.apktoolX.R;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * When false, uncaughtException writes nothing and only forwards to the previous handler.
	 */
	private boolean  crashLogEnabled;
	private Activity activity;
	
	/**
	 * Null when no default handler existed at construction; the exception then goes no further
	 * than this object.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	public CrashHandler(Activity act, boolean enabled) {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		activity = act;
		crashLogEnabled = enabled;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Finalizer watchdog timeouts are swallowed entirely
		if (thread.getName().equals("FinalizerWatchdogDaemon") && ex instanceof TimeoutException) {
			// Returning here also skips the previous handler, so that handler never sees these
			// timeouts.
			return;
		}
		if (crashLogEnabled) {
			// The report shows this fallback of 1 when the package lookup fails.
			int buildcode = 1;
			try { 
				PackageInfo packageinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				buildcode = packageinfo.versionCode; 
			} catch (Exception e) { 
				e.printStackTrace(); 
			}
			String date = Messages.currentDate("dd/MM/yyyy HH:mm:ss");
			StackTraceElement[] stackTrace = ex.getStackTrace();
			StringBuilder result = new StringBuilder();
			result.append(new StringBuffer().append("##### ").append(date).toString() + " #####\n\n");
			result.append(ex.toString() + "\n\n");
			result.append("--------------------------------\n\n");
			result.append("---------- Stack trace ---------\n\n");
			result.append("--------------------------------\n\n");
			// Each frame goes on its own line, indented by four spaces.
			for(int i=0; i<stackTrace.length; i++) {
				result.append(new StringBuffer().append("    ").append(stackTrace[i].toString()).toString() + "\n");
			}
			// Only the direct cause is written; causes nested more than one level deep are left
			// out of the report.
			Throwable cause = ex.getCause();
			if (cause != null) {
				result.append("\n--------------------------------\n\n");
				result.append("------------- Cause ------------\n\n");
				result.append("--------------------------------\n\n");
				result.append(new StringBuffer().append(cause.toString()).append("\n\n").toString());
				stackTrace = cause.getStackTrace();
				for (int i=0; i<stackTrace.length; i++) {
					result.append(new StringBuffer().append("    ").append(stackTrace[i].toString()).toString() + "\n");
				}
			}
			result.append("\n--------------------------------\n\n");
			result.append("------------- System -----------\n\n");
			result.append("--------------------------------\n\n");
			result.append(new StringBuffer().append("BUILD CODE: ").append(buildcode).toString() + "\n");
			result.append(new StringBuffer().append("SDK CODE: ").append(Build.VERSION.SDK_INT).append(" (").append(StringUtils.getAndroidVersionName(Build.VERSION.SDK_INT, true)).append(")").toString() + "\n");
			// Combines the signature hash, a 1 or 0 from isSignatureOriginal, and
			// AppPrefs.hashState in parentheses.
			result.append(new StringBuffer().append("HASH CODE: ").append(StringUtils.getSignatureHash((Context) activity)).append(StringUtils.isSignatureOriginal(activity) ? 1 : 0).append(" (").append(String.valueOf(AppPrefs.hashState)).append(")").toString() + "\n");
			result.append(new StringBuffer().append("HEAP: ").append(new MemoryInfo()).toString() + "\n");
			result.append(new StringBuffer().append("LANGUAGE: ").append(StringUtils.getLanguage(activity).toUpperCase()).toString() + "\n");
			// This line is written only when MiuiUtils.isMiui() is true.
			if (MiuiUtils.isMiui()) {
				result.append(new StringBuffer().append("MIUI OPTIMIZATION: ").append(MiuiUtils.isOptimizationDisabled() ? "OFF" : "ON").append(" (").append(MiuiUtils.getMiuiVersion()).append(")").toString() + "\n");
			}
			result.append("\n--------------------------------\n\n");
			result.append("------------- Build ------------\n\n");
			result.append("--------------------------------\n\n");
			appendBuildFields(result);
			result.append("----------------------------------\n\n\n\n");
			try {
				// CrashLogSender reads a file of the same name, so this report is what it later
				// sends.
				File crashLog = new File(activity.getExternalFilesDir(null), "Apktool_M.crashlog.txt");
				if (!crashLog.exists()) {
					crashLog.createNewFile();
				}
				FileIO.writeString(crashLog, result.toString());
				OngoingNotification notification = new OngoingNotification(activity);
				Class cls = null;
				try {
					cls = Class.forName(new StringBuffer().append("ru.solranor.apktool.").append("CrashActivity").toString());
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				notification.setTargetActivity(cls);
				notification.setNotificationId(123);
				notification.setChannelId("app_crashed");
				// The channel is created before the notification is built so that the notification
				// has a channel to post into.
				notification.createChannel(activity.getString(R.string.error), activity.getString(R.string.app_crashed));
				notification.buildNotification(activity.getString(R.string.error), activity.getString(R.string.crash_log));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Forwarding lets the previous handler's usual crash handling run after the report is
		// saved.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
	
	/**
	 * Reflects over every declared field of android.os.Build and writes one "NAME: value" line per
	 * field. It passes "" as the receiver because static fields ignore it; a non-static field
	 * makes get throw IllegalArgumentException, which is caught, so that field is skipped.
	 * String[] values are joined with ", ". An access failure or an Error on one field drops only
	 * that field.
	 */
	public void appendBuildFields(StringBuilder report) {
		Class buildClass = null;
		try {
			buildClass = Class.forName(new StringBuffer().append("android.os").append(".Build").toString());
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		Field[] fields = buildClass.getDeclaredFields();
		// An empty field array writes a single marker line instead of field lines.
		if (fields != null && fields.length != 0) {
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				try {
					field.setAccessible(true);
					Object value = field.get("");
					if (value instanceof String[]) {
						report.append(new StringBuffer().append(field.getName()).append(": ").toString() + StringUtils.join((String[]) value, ", ") + "\n");
					} else {
						report.append(new StringBuffer().append(field.getName()).append(": ").toString() + String.valueOf(value) + "\n");
					}
				} catch (IllegalArgumentException e) {}
				catch (IllegalAccessException e) {}
				catch (Error e) {}
			}
		} else {
			report.append("*** Build declared fields is null ***");
		}
	}
	
}
