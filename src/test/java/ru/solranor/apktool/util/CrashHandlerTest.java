/*
 * Calls CrashHandler directly on the test thread instead of letting an exception escape. A handler
 * built with false writes no log. One built with the log-dir flag writes a report holding the
 * exception, its cause and a heap line, and posts a notification with id 123 on the "app_crashed"
 * channel.
 */
package ru.solranor.apktool.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.solranor.apktool.util.xml.FileIO;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void crashWritesReportAndPostsNotification() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// The report file the handler writes in the app's external files folder.
		File log = new File(activity.getExternalFilesDir(null), "Apktool_M.crashlog.txt");
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// The process-wide default handler is emptied during the calls and restored in finally, so
		// later tests keep the one they had.
		Thread.setDefaultUncaughtExceptionHandler(null);
		try {
			new CrashHandler(activity, false).uncaughtException(Thread.currentThread(), new IllegalStateException("off"));
			assertFalse(log.exists());

			// getLogDir returns true here, and that value enables logging in the second handler.
			assertTrue(StringUtils.getLogDir(activity));
			CrashHandler handler = new CrashHandler(activity, StringUtils.getLogDir(activity));
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom", new ArithmeticException("cause")));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		String report = FileIO.readString(log);
		assertTrue(report.contains("java.lang.IllegalStateException: boom"));
		// The cause's line appears in the report too, so the whole chain is written.
		assertTrue(report.contains("java.lang.ArithmeticException: cause"));
		assertTrue(report.contains("HEAP: max "));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		assertEquals("app_crashed", shadowOf(manager).getNotification(123).getChannelId());
		// The unsigned test build is not the original: the log goes to a generic share.
		assertFalse(StringUtils.isSignatureOriginal(activity));
	}

}
