/*
 * Runs the image tasks of the file actions the way the menu does, each on a small bitmap or a
 * damaged file written into a temp folder, and then decodes what the task left on disk. Setup
 * swaps the AsyncTask executor for Runnable::run, so doInBackground finishes inside execute, and
 * run only has to idle the main looper to deliver onPostExecute with its toast, dialog and
 * selection. Each test sets its output options through AppPrefs before the task starts, and
 * selected gathers every path a task hands back to the list.
 */
package ru.solranor.apktool.async;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktoolX.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image jobs of the files screen's actions menu, each run as the menu starts it, on images
 * made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTasksTest {

	/**
	 * Themed with AppTheme, so the tasks' AppCompat dialogs can be built from it.
	 */
	private Context context;
	/**
	 * dir is a fresh temp folder for each test; outDir sits inside it and only exists once a task
	 * writes there.
	 */
	private File dir, outDir;
	/**
	 * Grows by every path a task passes to select; JUnit makes a new test instance for each test,
	 * so it starts empty each time.
	 */
	private final List<String> selected = new ArrayList<>();
	/**
	 * Stub file list: only select records anything, and getProjectDir answers null.
	 */
	private final FileActionListener listener = new FileActionListener() {
		public void refresh() {}
		public void openDirectory(File d) {}
		public void select(List<String> paths) { selected.addAll(paths); }
		public File getProjectDir() { return null; }
	};

	@Before
	public void setUp() throws IOException {
		context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		AppPrefs.load(context);
		dir = Files.createTempDirectory("images").toFile();
		outDir = new File(dir, "out");
		// The tasks' output folder points inside the temp folder, so the output-folder test writes
		// nothing outside it.
		AppPrefs.outputDir = outDir.getAbsolutePath();
		// background work runs at once; onPostExecute when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Inversion flips each colour channel and keeps alpha: 0x10, 0x20 and 0x30 become 0xEF, 0xDF
	 * and 0xCF, giving 0xFFEFDFCF; with imgs_backup on, the source is first kept as x_orig.png
	 * beside it.
	 */
	@Test
	public void invertsInPlaceAndKeepsBackup() throws IOException {
		AppPrefs.putBoolean(context, "imgs_backup", true);
		File x = png("x.png", solid(0xFF102030, 2, 2));
		run(new ImageInverseTask(context, listener), x);
		assertEquals(0xFFEFDFCF, decode(x).getPixel(1, 1));
		assertEquals(0xFF102030, decode(new File(dir, "x_orig.png")).getPixel(0, 0));
		assertEquals(x.getAbsolutePath(), selected.get(0));
		// The toast reports successes over the total, here one of one.
		assertEquals(context.getString(R.string.success_of, 1, 1), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * With all_to_out_dir, the source pixel stays 0xFF102030 and the inverted copy goes to outDir
	 * under the same name.
	 */
	@Test
	public void allToOutDirLeavesSourceAndWritesToOutputFolder() throws IOException {
		AppPrefs.putBoolean(context, "all_to_out_dir", true);
		File x = png("x.png", solid(0xFF102030, 2, 2));
		run(new ImageInverseTask(context, listener), x);
		assertEquals(0xFF102030, decode(x).getPixel(0, 0));
		assertEquals(0xFFEFDFCF, decode(new File(outDir, "x.png")).getPixel(0, 0));
		// the completion dialog offers to open the output folder
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The quantiser rewrites the real image in place and leaves the file that does not decode
	 * unchanged.
	 */
	@Test
	public void pngQuantWritesSmallerPaletteAndSkipsOthers() throws IOException {
		AppPrefs.putBoolean(context, "imgs_backup", true);
		File icon = png("icon.png", icon(64));
		byte[] original = Files.readAllBytes(icon.toPath());
		File text = new File(dir, "notes.png");
		Files.write(text.toPath(), "not an image".getBytes());
		run(new PngQuantTask(context, listener), icon, text);
		byte[] quantised = Files.readAllBytes(icon.toPath());
		// A PNG starts with an 8-byte signature, then the IHDR length and type (8 bytes), then
		// width and height (8 bytes), so byte 24 is the bit depth and byte 25 the colour type,
		// where 3 means palette.
		assertEquals("indexed colour", 3, quantised[25]);
		assertTrue(quantised.length <= original.length);
		assertArrayEquals(original, Files.readAllBytes(new File(dir, "icon_orig.png").toPath()));
		assertEquals("not an image", new String(Files.readAllBytes(text.toPath())));
		// Only icon.png reaches select; notes.png is skipped without a selection.
		assertEquals(1, selected.size());
		// the palette keeps the shapes: a pixel inside the circle and one of the corner
		Bitmap result = decode(icon);
		// With size 64 the circle is centred at 32,32 with a radius of about 29.1, so 32,8 lies 24
		// pixels up inside it and above the bar, which starts at y 21.3; the corner is about 45
		// pixels away, so its alpha byte must be 0.
		assertEquals(0xFF3366CC, result.getPixel(32, 8));
		assertEquals(0, result.getPixel(0, 0) >>> 24);
	}

	/**
	 * Each file is swapped for the asset dummy of its kind (.png, .9.png, or the jpg for .jpeg),
	 * and the backup name puts _orig before the whole extension, so b.9.png becomes b_orig.9.png.
	 */
	@Test
	public void replacesWithDummiesOfEachTypeAndKeepsBackups() throws IOException {
		AppPrefs.putBoolean(context, "imgs_backup", true);
		File a = png("a.png", solid(0xFF00FF00, 3, 3));
		File b = png("b.9.png", solid(0xFF0000FF, 3, 3));
		File c = png("c.jpeg", solid(0xFFFF0000, 3, 3));
		byte[] aBytes = Files.readAllBytes(a.toPath());
		run(new ReplaceImagesTask(context, listener), a, b, c);
		assertArrayEquals(asset("dummy/dummy.png"), Files.readAllBytes(a.toPath()));
		assertArrayEquals(asset("dummy/dummy.9.png"), Files.readAllBytes(b.toPath()));
		assertArrayEquals(asset("dummy/dummy.jpg"), Files.readAllBytes(c.toPath()));
		assertArrayEquals(aBytes, Files.readAllBytes(new File(dir, "a_orig.png").toPath()));
		assertTrue(new File(dir, "b_orig.9.png").exists());
		assertTrue(new File(dir, "c_orig.jpeg").exists());
	}

	/**
	 * The image is a 16 by 16 red square with a blue block from 4 to 12; the default output is a
	 * vector drawable, icon_vector.xml, whose blue path traces the block edge as M4,4H12V12H4Z.
	 */
	@Test
	public void convertsToVectorAndSvgWithPaths() throws IOException {
		Bitmap two = solid(0xFFE02020, 16, 16);
		new Canvas(two).drawRect(4, 4, 12, 12, paint(0xFF2040C0));
		File icon = png("icon.png", two);
		run(new ConvertToVectorTask(context, listener), icon);
		String xml = read(new File(dir, "icon_vector.xml"));
		assertTrue(xml.contains("<vector"));
		assertTrue(xml.contains("android:fillColor=\"#FFE02020\""));
		assertTrue(xml.contains("android:fillColor=\"#FF2040C0\" android:pathData=\"M4,4H12V12H4Z\""));
		// A second task, with SVG output and the tracer on, writes icon_vector.svg beside the
		// first result.
		ConvertToVectorTask svgTask = new ConvertToVectorTask(context, listener);
		svgTask.setSvgOutput(true);
		svgTask.setUseTracer(true);
		run(svgTask, icon);
		// the outer colour is a square with a square hole
		assertTrue(read(new File(dir, "icon_vector.svg")).contains("<path fill=\"#E02020\" d=\"M0,0H16V16H0ZM4,4V12H12V4Z\"/>"));
	}

	/**
	 * A file that holds text instead of PNG data makes the conversion fail with an error dialog
	 * whose positive button puts the error on the clipboard.
	 */
	@Test
	public void vectorErrorDialogCopiesTheError() throws IOException {
		File bad = new File(dir, "bad.png");
		Files.write(bad.toPath(), "damaged".getBytes());
		run(new ConvertToVectorTask(context, listener), bad);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is idled after the click so that any work the button posts has run before the
		// clipboard is checked.
		idle();
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.hasPrimaryClip());
	}

	/**
	 * The result is never read; the inline executor from setUp has already run the background
	 * part, and idle delivers onPostExecute.
	 */
	private void run(AsyncTask task, File... files) {
		task.execute((Object[]) files);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes the bitmap as a PNG under dir and returns that file.
	 */
	private File png(String name, Bitmap bitmap) throws IOException {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Makes an ARGB_8888 bitmap filled with one colour; colour 0 gives full transparency, as icon
	 * uses.
	 */
	private static Bitmap solid(int color, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/** An anti-aliased circle, a bar and letters on transparency, as in an app icon. */
	private static Bitmap icon(int size) {
		// Starts fully transparent, so every pixel outside the shapes keeps alpha 0.
		Bitmap bitmap = solid(0, size, size);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawCircle(size / 2f, size / 2f, size / 2.2f, paint(0xFF3366CC));
		canvas.drawRect(size / 4f, size / 3f, size * 0.6f, size * 0.7f, paint(0xFFFFCC00));
		Paint text = paint(0xFFFFFFFF);
		text.setTextSize(size / 3f);
		canvas.drawText("Ab", size / 5f, size * 0.8f, text);
		return bitmap;
	}

	/**
	 * Anti-aliased, so shape edges get blended colours on top of the pure fills.
	 */
	private static Paint paint(int color) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		return paint;
	}

	/**
	 * BitmapFactory returns null when the file cannot be decoded.
	 */
	private static Bitmap decode(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Reads the dummy bytes from the app's assets, the same files the replace task is expected to
	 * copy.
	 */
	private byte[] asset(String path) throws IOException {
		try (InputStream in = context.getAssets().open(path)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Decodes as UTF-8, so the XML and SVG text can be searched as strings.
	 */
	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
