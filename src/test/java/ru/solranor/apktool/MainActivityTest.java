package ru.solranor.apktool;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.solranor.apktool.fragment.files.FilePane;
import ru.solranor.apktool.util.AppPrefs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void licence(int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(app.getMainLooper()).idle();
	}

	@Test
	public void launcherForwardsToMainActivity() {
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("start_tab", 2);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("start_tab", -1));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void declineFinishes() {
		MainActivity activity = start();
		licence(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void acceptedPaneListsAndEntersFolders() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "sub/inner").mkdirs();
		new File(root, "b.txt").createNewFile();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = start();
		licence(AlertDialog.BUTTON_POSITIVE);
		FilePane pane = activity.getFilesFragment().getPagerAdapter().getPane(0);
		pane.openDirectory(root);
		ListView list = (ListView) pane.getView().findViewById(android.R.id.list);
		// ".." first, then the folder before the file.
		assertEquals("sub", ((File) pane.getItem(1)).getName());
		assertEquals("b.txt", ((File) pane.getItem(2)).getName());
		list.performItemClick(null, 1, 1);
		assertEquals(new File(root, "sub"), pane.getDirectory());
		assertEquals("inner", ((File) pane.getItem(1)).getName());
		activity.onBackPressed();
		assertEquals(root, pane.getDirectory());
		// Accepted once, not asked again.
		assertEquals(1, AppPrefs.getInt(app, "license_version", 0));
	}

	@Test
	public void deniedPermissionOpensAppDetailsAndFinishes() {
		MainActivity activity = start();
		licence(AlertDialog.BUTTON_POSITIVE);
		activity.getFilesFragment().onRequestPermissionsResult(1010,
			new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {-1});
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void followsSystemNightMode() {
		MainActivity activity = start();
		assertTrue(AppPrefs.lightTheme);
		Configuration night = new Configuration(activity.getResources().getConfiguration());
		night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
		activity.onConfigurationChanged(night);
		assertEquals("1", AppPrefs.getString(activity, "app_theme", "0"));
	}

}
