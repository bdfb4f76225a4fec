/*
 * Drives the first storage pane of the files screen under Robolectric. Each test writes real files
 * into a "work" folder on external storage, shows that folder in the pane, and then taps or
 * long-presses a row. It then checks the activity that was started, the dialog left on top, or the
 * files left on disk. The tests share the activity, pane and folder that start() sets up. A tap's
 * result is only visible after tap() has idled the main looper.
 */
package ru.solranor.apktool.fragment.files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ru.solranor.apktool.FontViewer;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.PreviewActivity;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.GifEncoder;
import ru.solranor.apktool.view.ZoomableImageView;
import ru.solranor.apktoolX.R;

/**
 * The storage pane as the files screen runs it: a tap opens a file as its type implies, the
 * actions menu starts tasks that report back to the pane.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilePaneTest {
	/**
	 * Robolectric's application for the current test, used for prefs, permissions and string
	 * lookups.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private FilePane pane;
	private File dir;

	@Before
	public void start() {
		// Stores licence version 1 before the activity is built, so the licence gate in AppPrefs
		// runs its accept action without showing a dialog.
		AppPrefs.putInt(app, "license_version", 1);
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		// Runs every AsyncTask on the calling thread. Background work started by a tap or a dialog
		// button has therefore finished before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Pane 0 of the files pager is the only pane these tests drive.
		pane = activity.getFilesFragment().getPagerAdapter().getPane(0);
		dir = new File(Environment.getExternalStorageDirectory(), "work");
		dir.mkdirs();
	}

	/**
	 * Writes the bytes to a file under the work folder, overwriting any earlier file. It creates
	 * missing parent folders so names with slashes work too.
	 */
	private File file(String name, byte[] data) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * Writes a decodable 4x3 PNG; the preview test expects that size in its info line.
	 */
	private File png(String name) throws Exception {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private ListView list() {
		return (ListView) pane.getView().findViewById(android.R.id.list);
	}

	/** Shows the file's folder in the pane and taps its row. */
	private void tap(File file) {
		pane.openDirectory(file.getParentFile());
		// Builds the row's view from the pane's own adapter and clicks it. The position and id are
		// both the row index, which must be found in the listing just opened.
		list().performItemClick(pane.getView(row(file), null, list()), row(file), row(file));
		// Lets posted work run, such as dialogs, activity starts and toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int row(File file) {
		// Starts at 1 because row 0 is the parent-folder entry. Returns -1 when the file is not
		// listed.
		for (int i = 1; i < pane.getCount(); i++) {
			if (file.equals(pane.getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	private AlertDialog dialog() {
		// The most recent dialog shown anywhere in the test; the cast assumes an appcompat
		// AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void imageOpensPreviewWhoseSelectionSelectsFiles() throws Exception {
		File a = png("a.png");
		File bad = file("bad.png", "not a picture".getBytes());
		// The folder holds two images, a.png then bad.png, so the viewer's counter reads (1/2).
		tap(a);
		Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		PreviewActivity viewer = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
		assertEquals("a.png (1/2)", ((TextView) viewer.findViewById(R.id.viewerTextView1)).getText().toString());
		assertTrue(((TextView) viewer.findViewById(R.id.viewerTextView2)).getText().toString().endsWith("(4x3)"));
		assertNull(ShadowToast.getTextOfLatestToast());
		((CheckBox) viewer.findViewById(R.id.viewerCheckBox1)).performClick();
		// Ticking the checkbox marks the shown image as selected. Back then finishes the viewer
		// with a result that carries that selection.
		viewer.onBackPressed();
		// Feeds the viewer's result back to the activity as if the viewer had returned. The pane
		// then applies the selection to its own list.
		shadowOf(activity).receiveResult(preview, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
		assertEquals(a, pane.getSelectedFiles().get(0));

		// A damaged image is still listed, with a toast.
		Robolectric.buildActivity(PreviewActivity.class, new Intent().putExtra("data", bad.getPath())).setup();
		// Built straight from a path extra, the damaged file still opens the viewer and only posts
		// the image_damage toast.
		assertEquals(app.getString(R.string.image_damage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gifPlaysItsFrames() throws Exception {
		Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		File gif = new File(dir, "a.gif");
		try (FileOutputStream out = new FileOutputStream(gif)) {
			// The app's own encoder writes a one-frame GIF; start, addFrame and finish must run in
			// that order to close the stream properly.
			GifEncoder encoder = new GifEncoder();
			encoder.start(out);
			encoder.addFrame(red);
			encoder.finish();
		}
		PreviewActivity viewer = Robolectric.buildActivity(PreviewActivity.class, new Intent().putExtra("data", gif.getPath())).setup().get();
		// Lets the viewer's GIF loading post its frame and hide the progress bar.
		shadowOf(Looper.getMainLooper()).idle();
		ZoomableImageView view = (ZoomableImageView) viewer.getWindow().getDecorView().findViewWithTag("CustomView-0");
		assertTrue(view.isGifLoaded());
		Bitmap frame = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Pixel (1,1) lies inside the 2x2 red frame.
		assertEquals(Color.RED, frame.getPixel(1, 1));
		assertEquals(View.GONE, viewer.findViewById(R.id.viewerProgressBar1).getVisibility());
	}

	@Test
	public void fontOpensFontViewer() throws Exception {
		// Reads the bundled icon font by a path relative to the working directory, so the test
		// must run from the module folder.
		File font = file("a.ttf", Files.readAllBytes(Paths.get("src/main/assets/icofont.ttf")));
		File bad = file("b.otf", "no font".getBytes());
		tap(font);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FontViewer.class.getName(), intent.getComponent().getClassName());
		FontViewer viewer = Robolectric.buildActivity(FontViewer.class, intent).setup().get();
		// Two fonts are listed, a.ttf and b.otf, so the title counts 1 of 2.
		assertEquals("[1/2] a.ttf", viewer.getTitle().toString());
		assertNull(ShadowToast.getTextOfLatestToast());

		Robolectric.buildActivity(FontViewer.class, new Intent().putExtra("data", bad.getPath())).setup();
		// The failure toast names the file by its absolute path.
		assertEquals(app.getString(R.string.failed_open, bad.getAbsolutePath()), ShadowToast.getTextOfLatestToast());

		// A file outside the listed fonts is deleted alone
		File other = file("c.dat", Files.readAllBytes(font.toPath()));
		// c.dat holds valid font bytes but has no font extension, so it is not among the listed
		// fonts.
		viewer = Robolectric.buildActivity(FontViewer.class, new Intent().putExtra("data", other.getPath())).setup().get();
		shadowOf(viewer).clickMenuItem(R.id.delete);
		dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(other.exists());
		// After the delete, the title still shows the first listed font with a count of two, so
		// the listed fonts were not affected.
		assertEquals("[1/2] a.ttf", viewer.getTitle().toString());
	}

	@Test
	public void audioOpensPlayer() throws Exception {
		// Sixteen zero bytes are enough because ShadowMediaPlayer serves the registered media info
		// instead of reading the file.
		File song = file("a.mp3", new byte[16]), other = file("b.mp3", new byte[16]);
		// MediaInfo(5000, 0) gives each track a 5000 ms duration and no preparation delay. The
		// second track is registered because the next-track button moves to it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(other)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		tap(song);
		AlertDialog player = dialog();
		assertTrue(player.isShowing());
		assertEquals("a.mp3", ((TextView) player.findViewById(R.id.playerTextView1)).getText().toString());
		Button play = player.getButton(AlertDialog.BUTTON_POSITIVE);
		// The button already reads "pause" after opening, so playback starts at once; one click
		// turns it back to "play".
		assertEquals(app.getString(R.string.pause), play.getText().toString());
		play.performClick();
		assertEquals(app.getString(R.string.play), play.getText().toString());

		// Each track's player is released when the next one takes over, and the last on close
		List<MediaPlayer> players = new ArrayList<>();
		// The listener is static, so it records every MediaPlayer created after this point. The
		// two next-track presses create the two players checked below.
		ShadowMediaPlayer.setCreateListener((made, shadow) -> players.add(made));
		player.findViewById(R.id.playerButton2).performClick();
		player.findViewById(R.id.playerButton2).performClick();
		player.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cleared so later tests do not add players to this list.
		ShadowMediaPlayer.setCreateListener(null);
		// END is the state a player reaches after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}

	@Test
	public void zipShowsTreeWithSynthesizedFolders() throws Exception {
		File zip = new File(dir, "t.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Only file entries are written, with no entries for a/ or a/b/, so the folders in the
			// tree must be built from the paths.
			out.putNextEntry(new ZipEntry("a/b/c.txt"));
			out.write("c".getBytes());
			out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			out.write("<manifest/>".getBytes());
		}
		tap(zip);
		AlertDialog tree = dialog();
		assertEquals("t.zip", ((TextView) tree.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		ListView list = AppsPageTest.find(tree.getWindow().getDecorView(), Object.class);
		assertEquals("a", name(list, 0));
		assertEquals("AndroidManifest.xml", name(list, 1));
		// Tapping folder "a" expands it in place: its child "b" is inserted right after it,
		// shifting the rows below it down.
		list.performItemClick(null, 0, 0);
		assertEquals("b", name(list, 1));
		list.performItemClick(null, 1, 1);
		assertEquals("c.txt", name(list, 2));
		// A file entry shows its zip metadata.
		list.performItemClick(null, 2, 2);
		assertEquals("a/b/c.txt", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

		// A damaged archive ends in an error toast.
		tap(file("bad.zip", "junk".getBytes()));
		// errorf formatted with an empty argument and trimmed leaves only its fixed prefix. The
		// toast may end with any message.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.errorf, "").trim()));
	}

	private static String name(ListView list, int position) {
		// A fresh row view from the adapter, with no view to recycle.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void otherFilesGoToEditorMarkedOpenAndEmptyFolderListsOnlyUp() throws Exception {
		File notes = file("notes.txt", "hello".getBytes());
		// A text file has no viewer of its own, so it opens in the editor.
		tap(notes);
		assertTrue(activity.isEditorShown());
		// Back on the pane, the file open in a tab is bold.
		activity.onBackPressed();
		ListView list = list();
		TextView name = pane.getView(row(notes), null, list).findViewById(R.id.name);
		// The row view is rebuilt after returning, so its bold face reflects the tab that is now
		// open.
		assertTrue(name.getTypeface().isBold());

		File empty = new File(dir, "empty");
		empty.mkdirs();
		pane.openDirectory(empty);
		// An empty folder lists only its parent entry at row 0.
		assertEquals(1, pane.getCount());
		assertEquals(dir, pane.getItem(0));
	}

	@Test
	public void actionsMenuDeletesTheSelection() throws Exception {
		File a = file("a.txt", "a".getBytes());
		File b = file("b.txt", "b".getBytes());
		file("c.txt", "c".getBytes());
		pane.openDirectory(dir);
		ListView list = list();
		// Icon taps select two files; a long press on one keeps both for the menu.
		pane.getView(row(a), null, list).findViewById(R.id.icon).performClick();
		pane.getView(row(b), null, list).findViewById(R.id.icon).performClick();
		assertEquals(2, pane.getSelectedFiles().size());
		// Returns true, so the long press is consumed. Because the pressed row is already
		// selected, the menu acts on both selected files.
		assertTrue(pane.onItemLongClick(list, pane.getView(row(a), null, list), row(a), row(a)));
		// Picks the delete item from the popup menu the long press opened.
		AppsPageTest.popup(activity, R.string.delete);
		assertFalse(a.exists() || b.exists());
		// The listing is refreshed after the delete, leaving the parent row and c.txt.
		assertEquals(2, pane.getCount());
		assertEquals("c.txt", ((File) pane.getItem(1)).getName());
	}

	@Test
	public void manifestPermissionsWriteBackDisabled() throws Exception {
		file("apktool.yml", new byte[0]);
		File manifest = file("AndroidManifest.xml", ("<manifest>\n"
			+ "<uses-permission android:name=\"android.permission.CAMERA\"/>\n"
			+ "<uses-permission android:name=\"android.permission.INTERNET\"/>\n</manifest>").getBytes());
		pane.openDirectory(dir);
		ListView list = list();
		// Id 0 is passed; the pane goes by the position and view of the row.
		pane.onItemLongClick(list, pane.getView(row(manifest), null, list), row(manifest), 0);
		AppsPageTest.popup(activity, R.string.permissions);
		AlertDialog perms = dialog();
		ListView entries = AppsPageTest.find(perms.getWindow().getDecorView(), Object.class);
		// One entry for each uses-permission element in the manifest.
		assertEquals(2, entries.getAdapter().getCount());
		// Clicking the first entry's checkbox toggles the CAMERA permission off.
		entries.getAdapter().getView(0, null, entries).findViewById(R.id.permentryCheckBox1).performClick();
		perms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
		// A turned-off permission stays in the manifest with a "disabled_" prefix on its name,
		// while INTERNET is written back unchanged.
		assertTrue(text.contains("\"disabled_android.permission.CAMERA\""));
		assertTrue(text.contains("\"android.permission.INTERNET\""));
	}

}
