/*
 * Tests the main screen under Robolectric: the splash hand-off, the licence dialog, the file pane,
 * the options menu and the screens it opens, a denied permission and night mode. Each test starts
 * MainActivity fresh with no licence accepted, so the latest dialog after start is the licence,
 * which licence() answers. Tests that list files grant storage permission before the start.
 */
package ru.solranor.apktool;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.solranor.apktool.fragment.files.FilePane;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktoolX.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup runs create, start and resume, so the licence dialog is already showing on return.
	 */
	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void licence(int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		// Idles the main looper so that work the click posted has run before the caller asserts.
		shadowOf(app.getMainLooper()).idle();
	}

	@Test
	public void launcherForwardsToMainActivity() {
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("start_tab", 2);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// After 300 ms of looper time the splash has started MainActivity and passed start_tab on
		// unchanged.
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
		// Position 1 is the folder right after the .. row. Clicking it enters the folder, and back
		// returns to the parent.
		list.performItemClick(null, 1, 1);
		assertEquals(new File(root, "sub"), pane.getDirectory());
		assertEquals("inner", ((File) pane.getItem(1)).getName());
		activity.onBackPressed();
		assertEquals(root, pane.getDirectory());
		// Accepted once, not asked again.
		assertEquals(1, AppPrefs.getInt(app, "license_version", 0));
	}

	/** The titles of the options menu's visible items, as the activity builds and prepares it. */
	public static List<String> shownMenu(MainActivity activity) {
		// A standalone MenuBuilder receives what the activity inflates, and onPreparePanel then
		// applies its visibility rules.
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		List<String> titles = new ArrayList<>();
		// Hidden items are skipped, so the list matches what a user sees.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				titles.add(menu.getItem(i).getTitle().toString());
			}
		}
		return titles;
	}

	@Test
	public void filesMenuOpensTheAppScreens() throws Exception {
		File project = new File(Environment.getExternalStorageDirectory(), "app_src");
		assertTrue(project.mkdirs() && new File(project, "apktool.yml").createNewFile());
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = start();
		licence(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[Search in files, Converter, Current activity, Settings, Exit]", shownMenu(activity).toString());
		// Opening a folder that holds apktool.yml adds Translate and Run the patcher to the menu.
		activity.getFilesFragment().getPagerAdapter().getPane(0).openDirectory(project);
		assertEquals("[Search in files, Translate, Run the patcher, Converter, Current activity, Settings, Exit]",
			shownMenu(activity).toString());
		int[] ids = {R.id.translate, R.id.converter, R.id.screen, R.id.settings};
		// null marks the item that leaves the app: Current activity opens the system accessibility
		// settings and is checked by action, not by class.
		String[] screens = {TranslateActivity.class.getName(), Converter.class.getName(), null, SettingsActivity.class.getName()};
		for (int i = 0; i < ids.length; i++) {
			shadowOf(activity).clickMenuItem(ids[i]);
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i] == null ? Settings.ACTION_ACCESSIBILITY_SETTINGS : screens[i],
				screens[i] == null ? next.getAction() : next.getComponent().getClassName());
		}
		shadowOf(activity).clickMenuItem(R.id.find);
		Dialog search = ShadowDialog.getLatestDialog();
		// Search in files opens a dialog titled with the current folder's path.
		assertEquals(project.getPath(), ((TextView) search.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		shadowOf(activity).clickMenuItem(R.id.patcher);
		// The patcher shows a new dialog, not the search one.
		assertTrue(ShadowDialog.getLatestDialog() != search && ShadowDialog.getLatestDialog().isShowing());
		shadowOf(activity).clickMenuItem(R.id.exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deniedPermissionOpensAppDetailsAndFinishes() {
		MainActivity activity = start();
		licence(AlertDialog.BUTTON_POSITIVE);
		// Request code 1010 with result -1, which is PERMISSION_DENIED, sends the user to the app
		// details settings and closes the activity.
		activity.getFilesFragment().onRequestPermissionsResult(1010,
			new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {-1});
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void followsSystemNightMode() {
		MainActivity activity = start();
		// The test configuration is not in night mode, so the app starts with the light theme.
		assertTrue(AppPrefs.lightTheme);
		Configuration night = new Configuration(activity.getResources().getConfiguration());
		// Clears the night bits and sets night-yes, keeping the other uiMode bits.
		night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
		activity.onConfigurationChanged(night);
		// The change to night is saved as app_theme "1".
		assertEquals("1", AppPrefs.getString(activity, "app_theme", "0"));
	}

}
