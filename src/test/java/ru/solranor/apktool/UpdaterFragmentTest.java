/*
 * Runs the settings Updates page against a local UpdateServer bound to a free port. Its address is
 * stored as "update_server" before each test. Releases added to the server change what
 * check_update and get_changelog report, and stopping the server makes the next check fail.
 * AsyncTask work runs inline, so each click's network result is shown once the looper idles. The
 * page is opened through SettingsActivityTest's helpers.
 */
package ru.solranor.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktoolX.R;
import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterFragmentTest {

	final Application app = RuntimeEnvironment.getApplication();
	UpdateServer server;

	@Before
	public void startServer() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a port. start returns the bound port, which goes into the
		// stored address.
		server = new UpdateServer(0).addRelease(1, "1.0", "First release");
		AppPrefs.putString(app, "update_server", "http://localhost:" + server.start());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	SettingsActivity activity;

	PreferenceFragment openUpdates() {
		// Header index 4 is the Updates page. The activity is kept so tests can read the intents
		// it starts.
		activity = SettingsActivityTest.openPage(4);
		return SettingsActivityTest.page(activity);
	}

	@Test
	public void updateCheckReportsUpToDateNewerAndDownServer() {
		PreferenceFragment updates = openUpdates();
		SettingsActivityTest.click(updates, "check_update");
		// With only release 1 on the server, the check shows the no_updates toast.
		assertEquals(app.getString(R.string.no_updates), ShadowToast.getTextOfLatestToast());

		// Adding release 2, named "1.1", makes the next check show an offer naming that version.
		server.addRelease(2, "1.1", "Settings");
		Dialog offer = SettingsActivityTest.click(updates, "check_update");
		assertTrue(offer.isShowing());
		assertEquals(app.getString(R.string.update_available, "1.1"), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
		SettingsActivityTest.press(offer, DialogInterface.BUTTON_POSITIVE);
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The positive button enqueues exactly one DownloadManager request, whose URI ends in
		// /download.
		assertEquals(1, shadowOf(manager).getRequestCount());
		assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getUri().toString().endsWith("/download"));

		server.stop();
		SettingsActivityTest.click(updates, "check_update");
		// With the server down, the toast is the errorf text followed by the error. Formatting
		// errorf with an empty argument gives the prefix to match.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.errorf, "")));
	}

	@Test
	public void changelogShowsEveryReleaseNewestFirst() {
		server.addRelease(2, "1.1", "Settings screen");
		Dialog dialog = SettingsActivityTest.click(openUpdates(), "get_changelog");
		// Each release is its name and notes on two lines, newest first, with a blank line between
		// releases.
		assertEquals("1.1\nSettings screen\n\n1.0\nFirst release", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void linksAndPluginsOpenTheirIntents() {
		// A package with a launcher activity is installed, so the plugin preference finds it and
		// its title becomes mpatcher_run.
		PackageInfo sheller = new PackageInfo();
		sheller.packageName = "com.example.sheller";
		shadowOf(app.getPackageManager()).installPackage(sheller);
		ComponentName main = new ComponentName("com.example.sheller", "com.example.sheller.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		PreferenceFragment updates = openUpdates();

		SettingsActivityTest.click(updates, "telegram");
		assertEquals("https://t.me/apktool_m", shadowOf(activity).getNextStartedActivity().getDataString());
		SettingsActivityTest.click(updates, "aeplugin_key");
		// Only the prefix is checked because the ts parameter's value varies from run to run.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://site.example/apktool/AEPatcher.apk?lang=en&ts="));
		assertEquals(app.getString(R.string.mpatcher_run), updates.findPreference("mpatcher_down").getTitle());
		SettingsActivityTest.click(updates, "mpatcher_down");
		// With the plugin installed, the click launches its launcher activity by component.
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
	}

}
