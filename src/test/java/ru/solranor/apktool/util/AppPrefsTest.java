/*
 * Checks the static settings in AppPrefs, its licence gate and the one-time setup the files screen
 * runs. The fields hold usable defaults before any load, and load() overwrites them from stored
 * strings. showLicense shows a non-cancelable dialog unless a licence version is stored or a
 * forced flag is passed. Stored prefs and the static fields persist between calls within a test,
 * so the order of steps matters.
 */
package ru.solranor.apktool.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.solranor.apktoolX.R;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

	@Test
	public void fieldsWorkBeforeLoadAndLoadReadsSettings() {
		// BaseActivity.onCreate reads these before the first load.
		assertNotNull(AppPrefs.orientation);
		// Before any load, lightTheme already agrees with a theme index of 0.
		assertEquals(AppPrefs.lightTheme, StringUtils.getAppTheme(RuntimeEnvironment.getApplication()) == 0);
		Context context = RuntimeEnvironment.getApplication();
		AppPrefs.putString(context, "output_directory", "");
		AppPrefs.putString(context, "app_theme", "2");
		AppPrefs.putString(context, "orientation", "1");
		AppPrefs.load(context);
		// An empty output_directory loads as null rather than as an empty string.
		assertNull(AppPrefs.outputDir);
		assertTrue(AppPrefs.darkTheme);
		assertFalse(AppPrefs.lightIcons);
		assertEquals("1", AppPrefs.orientation);
		AppPrefs.putString(context, "output_directory", "/sdcard/out");
		AppPrefs.load(context);
		assertEquals("/sdcard/out", AppPrefs.outputDir);
	}

	@Test
	public void licenceIsAskedUntilAcceptedVersionIsStored() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		AtomicInteger accepted = new AtomicInteger(), declined = new AtomicInteger();
		Runnable accept = accepted::incrementAndGet, decline = declined::incrementAndGet;

		// With the last flag false, the dialog is shown only while no licence version is stored.
		AppPrefs.showLicense(activity, accept, decline, false);
		AlertDialog dialog = latestDialog();
		assertEquals(0, accepted.get());
		// Declining runs only the decline action.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, declined.get());
		assertEquals(0, accepted.get());

		AppPrefs.showLicense(activity, accept, decline, false);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, accepted.get());
		// The gate stores nothing itself: FilesFragment's accept action stores the version.
		assertEquals(0, AppPrefs.getInt(activity, "license_version", 0));

		AppPrefs.putInt(activity, "license_version", 1);
		// Keeps the current dialog to prove that the next call shows none.
		Dialog shown = ShadowDialog.getLatestDialog();
		AppPrefs.showLicense(activity, accept, decline, false);
		// With version 1 stored, the accept action runs at once and no dialog appears.
		assertEquals(2, accepted.get());
		assertTrue(shown == ShadowDialog.getLatestDialog());
		AppPrefs.showLicense(activity, accept, decline, true);
		// Passing true shows the dialog even after acceptance, and accept waits for the button.
		assertTrue(shown != ShadowDialog.getLatestDialog());
		assertEquals(2, accepted.get());
	}

	@Test
	public void filesSetupPublishesShortcutsAndDropsOldThumbnails() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		File dir = new File(activity.getCacheDir(), "thumbnails");
		dir.mkdirs();
		File old = new File(dir, "old"), fresh = new File(dir, "fresh");
		old.createNewFile();
		fresh.createNewFile();
		// Eight days old; setup deletes it while keeping the thumbnail written just now.
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
		AppPrefs.afterFilesSetup(activity);
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		List<ShortcutInfo> shortcuts = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
		// The last dynamic shortcut carries id "4".
		assertEquals("4", shortcuts.get(shortcuts.size() - 1).getId());
		// The first shortcut is labelled with the first storage path.
		assertEquals(FileUtils.getStorages(activity)[0], shortcuts.get(0).getLongLabel().toString());
	}

	private static AlertDialog latestDialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Every licence dialog is checked to be showing, non-cancelable and titled with the
		// licence-agreement string.
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.license_agreement),
			((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		return dialog;
	}

}
