/*
 * Exercises the ways the system enters the app: an APK opened from outside, a launcher shortcut,
 * the current-activity accessibility service and the crash notification. Before each test, setUp
 * marks the licence accepted, grants storage access and makes AsyncTask work run inline, so
 * background loading has finished before the assertions. Activities are resolved through the
 * package manager against the manifest. Started activities are read back from the shadow
 * application in order, so each test follows an intent from one component to the next.
 */
package ru.solranor.apktool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ru.solranor.apktool.service.ActivityDetectingService;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.CrashHandler;
import ru.solranor.apktool.util.FileProviderRoots;
import ru.solranor.apktoolX.R;

/**
 * What the system starts: an APK opened from another app, launcher shortcuts, the current-activity
 * service and the crash notification.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
	/**
	 * Every test stores preferences and grants permissions through this application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void accepted() {
		// Writes the same licence_version that MainActivityTest shows accepting the licence
		// stores, so the tests start past the licence.
		AppPrefs.putInt(app, "license_version", 1);
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		// Runs AsyncTask bodies on the calling thread, so their results are there as soon as the
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Each call takes one started intent off the queue; it returns null when nothing more was
	 * started.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void viewedApkOpensInArchiveView() throws Exception {
		File apk = new File(Environment.getExternalStorageDirectory(), "app.apk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			// A zip holding one empty classes.dex entry is enough for the archive view to open.
			out.putNextEntry(new ZipEntry("classes.dex"));
		}
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// The query is limited to this package, so only the app's own handler can match.
		assertEquals(OpenApk.class.getName(), resolve(view));
		// OpenApk only forwards the file: it finishes itself and starts MainActivity with the file
		// name as apk_name.
		assertTrue(Robolectric.buildActivity(OpenApk.class, view).setup().get().isFinishing());
		Intent open = started();
		assertEquals("app.apk", open.getStringExtra("apk_name"));
		assertEquals(MainActivity.class.getName(), resolve(open));
		Robolectric.buildActivity(MainActivity.class, open).setup();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog tree = (AlertDialog) ShadowDialog.getLatestDialog();
		// The archive tree opens as a dialog titled with the APK's name.
		assertEquals("app.apk", ((TextView) tree.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
	}

	private String resolve(Intent intent) {
		// Copies the intent before setPackage, so the caller's intent is unchanged. get(0) throws
		// when nothing matches, which fails the test.
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(new Intent(intent).setPackage(app.getPackageName()), 0);
		return found.get(0).activityInfo.name;
	}

	@Test
	public void openApkRefusesNoDataAndAppDataPaths() throws Exception {
		// An ACTION_VIEW with no data is reported as the no_data string inside errorf.
		Robolectric.buildActivity(OpenApk.class, new Intent(Intent.ACTION_VIEW)).setup();
		assertEquals(app.getString(R.string.errorf, app.getString(R.string.no_data)), ShadowToast.getTextOfLatestToast());
		// The ../ leads out of the files folder into the app's preferences folder, and OpenApk
		// must refuse a path there.
		File secret = new File(app.getFilesDir(), "../shared_prefs/x.apk");
		secret.getParentFile().mkdirs();
		secret.createNewFile();
		Robolectric.buildActivity(OpenApk.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(secret))).setup();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Access denied"));
		// Neither refusal starts another activity.
		assertNull(started());
	}

	@Test
	public void appsShortcutSelectsAppsPage() {
		Robolectric.buildActivity(MainActivity.class).setup();
		List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
		// The last dynamic shortcut is the apps one, and opening MainActivity with its intent
		// selects pager page 2.
		Intent apps = shortcuts.get(shortcuts.size() - 1).getIntent();
		assertEquals(app.getString(R.string.apps), shortcuts.get(shortcuts.size() - 1).getShortLabel());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, apps).setup().get();
		assertEquals(2, main.getFilesFragment().getPagerPosition());
	}

	@Test
	public void detectorRecordsWindowAndListsIt() throws Exception {
		ActivityDetectingService service = Robolectric.buildService(ActivityDetectingService.class).create().get();
		// START is sent first, so the service is already running its recording when the event
		// arrives.
		service.onStartCommand(new Intent("ru.solranor.apktool.AccessibilityService.START"), 0, 1);
		ComponentName settings = new ComponentName(app, SettingsActivity.class);
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(settings.getPackageName());
		event.setClassName(settings.getClassName());
		// A window-state change naming an activity is recorded and posted in notification 777 as
		// the short component name.
		service.onAccessibilityEvent(event);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(777);
		assertEquals(settings.flattenToShortString(), shadowOf(notification).getContentText().toString());
		// Tapping the notification opens ActivityList, whose first row is the full flattened
		// component name.
		Intent list = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityList activity = Robolectric.buildActivity(ActivityList.class, list).setup().get();
		ListView rows = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(settings.flattenToString(), rows.getAdapter().getItem(0));
		// Clearing the list clears the service's record too.
		shadowOf(activity).clickMenuItem(R.id.reset);
		assertEquals(0, rows.getAdapter().getCount());
		// The reset reaches the service as a started-service intent with the RESET action.
		assertEquals("ru.solranor.apktool.AccessibilityService.RESET", shadowOf(app).getNextStartedService().getAction());

		// STOP cancels notification 777.
		service.onStartCommand(new Intent("ru.solranor.apktool.AccessibilityService.STOP"), 0, 2);
		assertNull(shadowOf(manager).getNotification(777));
	}

	@Test
	public void crashNotificationOpensReportThatIsShared() throws Exception {
		FileProviderRoots.forget();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clears the default handler while CrashHandler runs, then puts the previous one back so
		// later tests keep the runner's handler.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
		try {
			new CrashHandler(main, true).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 123 carries the intent that opens CrashActivity with the report.
		Intent open = shadowOf(shadowOf(manager).getNotification(123).contentIntent).getSavedIntent();
		CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, open).setup().get();
		assertTrue(((TextView) crash.findViewById(R.id.crashTextView1)).getText().toString().contains("IllegalStateException: boom"));
		crash.findViewById(R.id.crashButton1).performClick();
		Intent chooser = started();
		// The share button wraps an ACTION_SEND, with the report file as EXTRA_STREAM, in a
		// chooser and then finishes the crash screen.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Apktool_M.crashlog.txt"));
		assertTrue(crash.isFinishing());
	}

}
