/*
 * Runs the create-icon dialog and the icon loader against a themed context, with AsyncTask work
 * made synchronous. With the vector and adaptive prefs on, pressing the positive button writes
 * launcher PNGs for six densities, a v24 vector and an anydpi-v26 adaptive icon into a res_ folder
 * beside the source. SVG sources are rasterised to a 512-pixel-wide bitmap.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktoolX.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The create-icon dialog: its sources and the icon set it exports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconCreatorTest {

	private Context context;
	private File dir;
	/**
	 * A stub listener; the export is checked through the files it writes, not through these
	 * callbacks.
	 */
	private final FileActionListener listener = new FileActionListener() {
		public void refresh() {}
		public void openDirectory(File d) {}
		public void select(List<String> paths) {}
		public File getProjectDir() { return null; }
	};

	@Before
	public void setUp() throws IOException {
		// Appcompat dialogs need an AppCompat theme, so the application is wrapped in the app's
		// own theme.
		context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		AppPrefs.load(context);
		dir = Files.createTempDirectory("icons").toFile();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void createsLauncherIconSet() throws IOException {
		// Turn on the vector and adaptive outputs checked below; both are stored before the dialog
		// reads them.
		AppPrefs.putBoolean(context, "ic_create_vector", true);
		AppPrefs.putBoolean(context, "ic_create_adapt", true);
		File logo = new File(dir, "logo.png");
		Bitmap source = Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888);
		// A single solid colour, so the vector fill and the adaptive background can be checked as
		// exact hex.
		source.eraseColor(0xFF336699);
		try (FileOutputStream out = new FileOutputStream(logo)) {
			source.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		IconCreator.showCreateIconDialog(context, listener, logo, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Output goes to "res_" plus the source's base name, beside the source.
		File res = new File(dir, "res_logo");
		String[] densities = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
		// Sizes follow 48 px at mdpi scaled by 0.75, 1, 1.5, 2, 3 and 4; for example, xxhdpi is 48
		// x 3 = 144.
		int[] sizes = {36, 48, 72, 96, 144, 192};
		for (int i = 0; i < sizes.length; i++) {
			Bitmap icon = BitmapFactory.decodeFile(new File(res, "drawable-" + densities[i] + "/ic_launcher.png").getPath());
			assertEquals(sizes[i], icon.getWidth());
			assertEquals(sizes[i], icon.getHeight());
		}
		// No round icon is written with these settings.
		assertFalse(new File(res, "drawable-mdpi/ic_launcher_round.png").exists());
		assertTrue(read(res, "drawable-v24/ic_launcher.xml").contains("<path android:fillColor=\"#FF336699\""));
		String adaptive = read(res, "drawable-anydpi-v26/ic_launcher.xml");
		assertTrue(adaptive.contains("<color android:color=\"#FF336699\"/>"));
		assertTrue(adaptive.contains("<foreground>"));
	}

	@Test
	public void iconSourceFromSvgFile() throws Exception {
		File svg = new File(dir, "logo.svg");
		Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 20 10\">"
				+ "<rect width=\"10\" height=\"10\" fill=\"#ff0000\"/><rect x=\"10\" width=\"10\" height=\"10\" fill=\"#0000ff\"/></svg>").getBytes());
		Bitmap bitmap = IconCreator.loadIconBitmap(context, svg, new ImageInfo(svg), null);
		// The 20x10 viewBox is drawn 512 wide, keeping the 2:1 ratio, so the height is 256.
		assertEquals(512, bitmap.getWidth());
		assertEquals(256, bitmap.getHeight());
		// x=100 falls in the left half (red) and x=400 in the right half (blue), both halfway
		// down.
		assertEquals(0xFFFF0000, bitmap.getPixel(100, 128));
		assertEquals(0xFF0000FF, bitmap.getPixel(400, 128));
	}

	private static String read(File dir, String path) throws IOException {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), "UTF-8");
	}
}
