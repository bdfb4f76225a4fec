/*
 * Round-trips bitmaps through ImageUtils' GIF and BMP writers pixel for pixel. It checks that a
 * tint paints a drawable in an opaque colour, and that cached thumbnails are found by file and
 * size key.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import ru.solranor.apktoolX.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The image helpers the tools and previews share: export formats, tints and the thumbnail cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savesGifWithTransparencyAndBmp() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888);
		// Columns 0 and 1 are fully transparent. The rest are opaque, with red x*40 and blue y*80
		// (up to 200 and 160), so 12 opaque colours plus transparency fit a GIF palette exactly.
		for (int x = 0; x < 6; x++)
			for (int y = 0; y < 3; y++)
				bitmap.setPixel(x, y, x < 2 ? 0 : 0xFF000000 | x * 40 << 16 | y * 80);
		File dir = Files.createTempDirectory("save").toFile();
		for (String ext : new String[]{"gif", "bmp"}) {
			File file = ImageUtils.saveBitmap(bitmap, new File(dir, "a." + ext), ext);
			Bitmap back = BitmapFactory.decodeFile(file.getAbsolutePath());
			// Every pixel must come back unchanged, transparent ones included.
			for (int x = 0; x < 6; x++)
				for (int y = 0; y < 3; y++)
					assertEquals(ext + " " + x + "," + y, bitmap.getPixel(x, y), back.getPixel(x, y));
		}
	}

	@Test
	public void tintsWithOpaqueColour() {
		Drawable drawable = ImageUtils.getTintedDrawable(context, R.drawable.ic_file, 0xFF00C000);
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, 16, 16);
		drawable.draw(new Canvas(bitmap));
		// The centre pixel of the icon takes the tint colour exactly.
		assertEquals(0xFF00C000, bitmap.getPixel(8, 8));
	}

	@Test
	public void thumbnailCacheKeyedByFileAndKey() throws Exception {
		// Loads prefs before the cache is used.
		AppPrefs.load(context);
		File file = File.createTempFile("photo", ".png");
		Bitmap thumb = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(0xFF808000);
		ImageUtils.cacheThumbnail(thumb, file, "96");
		Bitmap cached = ImageUtils.getCachedThumbnail(file, "96");
		assertNotNull(cached);
		assertEquals(0xFF808000, cached.getPixel(7, 3));
		// The same file under another key is a miss, so the key is part of the cache identity.
		assertNull(ImageUtils.getCachedThumbnail(file, "192"));
	}
}
