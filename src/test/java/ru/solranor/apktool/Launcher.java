/*
 * Runs the app from a launch intent built from system properties and follows every activity start
 * in turn until none is left. It then renders the last activity, plus any showing dialog over a
 * dimmed background, into a PNG and prints the visible texts. Started intents that no activity of
 * the app resolves are printed instead of launched. Files and permissions are set up before the
 * first activity, since the app can read storage as soon as it starts. It is a tool, not a check:
 * nothing is asserted.
 */
package ru.solranor.apktool;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as Android would: the manifest's MAIN/LAUNCHER activity, then each activity it
 * starts, with the main looper running. Writes the screen to target/screen.png and prints its texts.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false, optionally with
 * -Dlaunch.action=..., -Dlaunch.data=... ({storage} stands for the external storage folder),
 * -Dlaunch.type=mime/type, -Dlaunch.extras=key=value,key2=123
 * (numbers are int extras), -Dlaunch.files=folder (copied into external storage first) and
 * -Dlaunch.accept (the user grants storage access and accepts the licence).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String files = System.getProperty("launch.files");
		if (files != null) {
			// Copies before any activity starts, so the first screen already sees the files.
			copyTree(Paths.get(files), Environment.getExternalStorageDirectory().toPath());
		}
		if (System.getProperty("launch.accept") != null) {
			// The user's part: storage access granted in the system dialog, the licence accepted below.
			shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// Without launch.action this is the launcher intent; resolve adds the launcher category
		// again for ACTION_MAIN.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (System.getProperty("launch.action") != null) {
			// A custom action replaces the whole intent, so the launcher category is dropped.
			intent = new Intent(System.getProperty("launch.action"));
		}
		if (System.getProperty("launch.data") != null) {
			// {storage} becomes the external storage path. launch.type may be unset, and the type
			// is then null.
			String data = System.getProperty("launch.data").replace("{storage}", Environment.getExternalStorageDirectory().getAbsolutePath());
			intent.setDataAndType(Uri.parse(data), System.getProperty("launch.type"));
		}
		String extras = System.getProperty("launch.extras");
		if (extras != null && !extras.isEmpty()) {
			for (String pair : extras.split(",")) {
				// Splits at the first = only, so a value may itself contain =. A pair with no =
				// throws ArrayIndexOutOfBoundsException on kv[1].
				String[] kv = pair.split("=", 2);
				// Whole numbers with an optional minus become int extras, so "count=12" puts the
				// int 12 and "name=x1" puts a string. A number outside the int range makes
				// parseInt throw.
				if (kv[1].matches("-?\\d+")) {
					intent.putExtra(kv[0], Integer.parseInt(kv[1]));
				} else {
					intent.putExtra(kv[0], kv[1]);
				}
			}
		}
		// Holds the last activity created. If the first intent never resolves it stays null, and
		// getWindow below then throws.
		Activity top = null;
		while (intent != null) {
			if (resolve(app, intent)) {
				// resolve has set the component whenever it returns true, so the class name is
				// always present here.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				top = Robolectric.buildActivity(cls, intent).setup().get();
				// One second of looper time lets posted and delayed work run, so any activities it
				// starts are queued before the next loop.
				shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
				if (System.getProperty("launch.accept") != null && top instanceof MainActivity) {
					// Only a showing AlertDialog has its positive button pressed, and only right
					// after MainActivity starts, when that dialog is the licence.
					Dialog licence = ShadowDialog.getLatestDialog();
					if (licence instanceof AlertDialog && licence.isShowing()) {
						((AlertDialog) licence).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
						shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
					}
				}
			} else {
				// What leaves the app is only printed.
				System.out.println("started: " + intent);
			}
			// Each started intent is taken once, and the loop ends when the queue is empty.
			intent = shadowOf(app).getNextStartedActivity();
		}
		View screen = top.getWindow().getDecorView();
		// The activity is drawn in a fixed 1080 by 1920 frame.
		Bitmap bitmap = render(screen, 1080, 1920);
		Canvas canvas = new Canvas(bitmap);
		System.out.println("screen: " + top.getClass().getName());
		printTexts(screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// Alpha 0x99 is 153 of 255, so black at about 60 percent dims the screen behind the
			// dialog.
			canvas.drawARGB(0x99, 0, 0, 0);
			View dv = dialog.getWindow().getDecorView();
			// The dialog is 960 wide with its own height, capped at 1920, and is centred: a 960 by
			// 500 dialog lands at (60, 710).
			Bitmap db = render(dv, 960, 0);
			canvas.drawBitmap(db, (1080 - db.getWidth()) / 2f, (1920 - db.getHeight()) / 2f, null);
			System.out.println("dialog:");
			printTexts(dv);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// A relative path: the target folder must already exist, or FileOutputStream throws.
		File out = new File("target/screen.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("wrote " + out.getAbsolutePath());
	}

	/**
	 * Finds the app's activity for an intent the way Android would; false when none of the app's
	 * activities takes it.
	 */
	private static boolean resolve(Application app, Intent intent) {
		// An explicit component is taken only if it belongs to this app, without asking the
		// package manager.
		if (intent.getComponent() != null) {
			return intent.getComponent().getPackageName().equals(app.getPackageName());
		}
		Intent query = new Intent(intent).setPackage(app.getPackageName());
		// Adds the launcher category to MAIN intents so the MAIN/LAUNCHER activity is the one
		// found. Categories form a set, so adding it to the default intent again changes nothing.
		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			query.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(query, 0);
		if (found.isEmpty()) {
			return false;
		}
		// Takes the first match and writes it into the caller's intent, so launch can load that
		// class.
		intent.setClassName(app, found.get(0).activityInfo.name);
		return true;
	}

	/**
	 * Lays a view out at the given width, and the given height or its own when 0, and draws it.
	 */
	private static Bitmap render(View view, int width, int height) {
		// With height 0 the view may grow up to 1920 and is sized by its content.
		int hs = height > 0 ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
			: View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), hs);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void printTexts(View view) {
		// Hidden and gone subtrees are skipped whole.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are not printed, and nested view groups are walked depth first.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static void copyTree(Path from, Path to) throws Exception {
		try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
			// Files.walk gives a folder before its contents, so each directory exists before its
			// files are copied.
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Resolving the relative path as a string lets the source and the storage folder
				// be on different file systems.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					// Files.copy does not replace files, so a file already in storage makes it
					// throw FileAlreadyExistsException.
					Files.copy(p, target);
				}
			}
		}
	}

}
