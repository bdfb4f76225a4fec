/*
 * Static helpers that load, resize, recolour, crop and save Android bitmaps, and that turn
 * compiled binary XML into vector drawables. Raster images are usually decoded with a power-of-two
 * sample size, brought to a maximum side by scaleToMaxSize, transformed, then written by
 * saveBitmap, which picks an encoder from the file extension and sends PNG through pngquant.
 * getCachedThumbnail and cacheThumbnail share a cache directory whose file names are SHA-1 digests
 * of the same formatted string, so both must build that string identically. For XML, parseDrawable
 * checks the binary header, transformVectorXml rewrites colour and path attributes through two
 * visitors, and the result is inflated through a reflected platform parser.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.nicdahlquist.pngquant.LibPngQuant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class ImageUtils {

	/**
	 * Pixel sizes matched by index to densityNames, so both arrays must keep the same length and
	 * order; 48 at mdpi doubles to 96 at xhdpi.
	 */
	public static final int[] sizes = new int[] {36, 48, 72, 96, 144, 192};

	public static final String[] densityNames = new String[] {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

	/**
	 * Each density folder gets a square icon of the matching size, plus a circular copy when
	 * roundName is non-null. The source is first fitted into 192 px, the largest entry in sizes,
	 * then centred on a transparent square.
	 */
	public static void saveDensityImages(String toDir, Bitmap bitmap, String name, String roundName, String ext) {
		Bitmap scaled = scaleToMaxSize(bitmap, 192);
		Bitmap square = padToSquare(scaled);
		for (int i = 0; i < sizes.length; ++i) {
			File folder = new File(toDir, densityNames[i]);
			// mkdir creates only the last path level, so toDir must already exist or the saves
			// below fail and return null unnoticed.
			if (!folder.exists())
				folder.mkdir();

			saveBitmap(scaleBitmap(square, sizes[i], sizes[i]), new File(folder, name + "." + ext), ext);
			if (roundName != null) {
				// The round icon is cut from the padded square too, so it keeps the proportions.
				saveBitmap(toCircle(scaleBitmap(square, sizes[i], sizes[i])), new File(folder, roundName + "." + ext), ext);
			}
		}
	}


	public static Bitmap createBlankBitmap(int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		return bitmap;
	}

	/**
	 * The square icon is centred on a transparent canvas with a quarter of its side as margin on
	 * every edge. With a 100 px square, padSize is 50, the canvas is 150 px and the icon is drawn
	 * at 25,25, leaving 25 px all round.
	 */
	public static Bitmap createPaddedIcon(Bitmap bitmap, boolean circle) {
		bitmap = padToSquare(bitmap);
		if (circle)
			bitmap = toCircle(bitmap);
		// Integer division already floors here, so a 101 px square also gives padSize 50.
		int padSize = Math.round(bitmap.getWidth() / 2);
		Bitmap out = createBlankBitmap(padSize * 3);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(bitmap, padSize / 2, padSize / 2, paint);
		return out;
	}

	/**
	 * A 100x60 bitmap becomes a 100x100 transparent square with the image drawn at y offset 20;
	 * the longer side is never changed.
	 */
	public static Bitmap padToSquare(Bitmap bitmap) {
		int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2, (size - bitmap.getHeight()) / 2, paint);
		return out;
	}

	/**
	 * The bitmap is encoded as PNG into a temp file, which pngquant then writes to the target.
	 * Returns the target, or null if any step throws.
	 */
	public static File compressPngQuant(Bitmap bitmap, File file) {
		try {
			File temp = File.createTempFile("APKTOOL_M", ".tmpquant");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

			FileOutputStream fos = new FileOutputStream(temp);
			fos.write(baos.toByteArray());
			fos.close();
			// When pngquant reports failure, the unquantized PNG is copied over instead, so the
			// target still ends up holding the image.
			if (new LibPngQuant().pngQuantFile(temp, file))
				temp.delete();
			else {
				FileUtils.copyFile(temp, file);
				temp.delete();
			}
		} catch (Exception e) {
			file = null;
		}
		return file;
	}

	/**
	 * Returns the written file, or null on any exception, including a null ext, so callers can
	 * test the result instead of catching.
	 */
	public static File saveBitmap(Bitmap bitmap, File file, String ext) {
		try {
			Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
			boolean gif = false;
			// Matching is case-insensitive; bmp and png return from inside the switch, so only
			// jpeg, webp and gif reach the byte stream below.
			switch (ext.toLowerCase()) {
				case "jpeg":
				case "jpg":
					format = Bitmap.CompressFormat.JPEG;
					break;
					
				case "webp":
					format = Bitmap.CompressFormat.WEBP;
					break;
					
				case "bmp": 
					// BmpWriter writes straight to the path, and its boolean result is turned into
					// the same null-on-failure contract.
					if (!new BmpWriter().save(bitmap, file.getAbsolutePath()))
						file = null; 
					return file;
					
				case "gif":
					format = Bitmap.CompressFormat.PNG;
					gif = true;
					break;

				case "png":
				// Any unknown extension is written as quantized PNG, whatever name the file has.
				default: 
					return compressPngQuant(bitmap, file);

			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (gif)  {
				GifEncoder encoder = new GifEncoder();
				// Transparency is checked first so the encoder is only told about it when the
				// image actually has a fully transparent pixel.
				if (hasTransparentPixel(bitmap)) encoder.setTransparent(0);
				encoder.start(baos);
				encoder.addFrame(bitmap);
				encoder.finish();
			} else
				bitmap.compress(format, 100, baos);

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baos.toByteArray());
			fos.close();
		} catch (Exception e) {
			file = null;
		}
		return file;
	}

	/**
	 * Scans column by column and stops at the first hit.
	 */
	public static boolean hasTransparentPixel(Bitmap bitmap) {
		boolean ret = false;
		for (int i = 0, j, w = bitmap.getWidth(), h = bitmap.getHeight(); i < w; i++) {
			for (j = 0; j < h; j++) {
				// Color.TRANSPARENT is 0, so only pixels with every channel zero count; a pixel
				// with zero alpha but non-zero colour bits does not match.
				if (bitmap.getPixel(i, j) == Color.TRANSPARENT)
					return true;
			}
		}
		return ret;
	}

	public static Bitmap invertColors(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The XOR flips the three colour bytes and leaves alpha alone, so 0xFF102030
				// becomes 0xFFEFDFCF.
				pixels[y * width + x] ^= 0x00ffffff;
			}
		}
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, width, 0, 0, width, height);
		return out;
	}

	/**
	 * A colour matrix with saturation 0 maps every pixel to its luminance while the paint copies
	 * alpha unchanged.
	 */
	public static Bitmap toGrayscale(Bitmap bitmap) {
		Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(gray);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return gray;
	}

	/**
	 * decodeSampled already samples and scales to maxSize; the outer call scales the result to the
	 * same bounds.
	 */
	public static Bitmap loadScaledFile(File file, int maxSize) {
		return scaleToMaxSize(decodeSampled(file, maxSize), maxSize);
	}

	/**
	 * The longer side becomes maxSize and the shorter one keeps the ratio, floored and never below
	 * 1; smaller images are enlarged too. A 400x100 bitmap at 192 becomes 192x48, and a square one
	 * takes the else branch.
	 */
	public static Bitmap scaleToMaxSize(Bitmap bitmap, int maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int nw;
		int nh;
		if (width > height) {
			nh = Math.max(1, Math.abs(height * maxSize/ width));
			nw = maxSize;
		} else {
			nw = Math.max(1, Math.abs(width * maxSize / height));
			nh = maxSize;
		}
		return scaleBitmap(bitmap, nw, nh);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int nw, int nh) {
		return Bitmap.createScaledBitmap(bitmap, nw, nh, true);
	}

	/**
	 * Loads the image variant for a given screen density, capped at 512 px per side; on any error
	 * it falls back to the default variant decoded by resource id.
	 */
	public static Bitmap loadDensityBitmap(Resources res, int density, int id) {
		Bitmap bmp;
		try {
			TypedValue value = new TypedValue();
			// Resolving with true follows references to the actual file entry, whose path and
			// asset cookie are then used to open it directly.
			res.getValueForDensity(id, density, value, true);
			AssetFileDescriptor afd = res.getAssets().openNonAssetFd(value.assetCookie, value.string.toString());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmp = BitmapFactory.decodeResourceStream(res, value, afd.createInputStream(), null, options);
			afd.close();
			// A null decode result throws here and is caught, which also routes to the fallback
			// below.
			if (bmp.getWidth() > 512 || bmp.getHeight() > 512)
				bmp = scaleToMaxSize(bmp, 512);
		} catch (Exception e) {
			// This fallback is not capped at 512 px.
			bmp = BitmapFactory.decodeResource(res, id);
		}
		return bmp;
	}
	
	/**
	 * Setting document width and height makes the SVG render scaled to the requested bitmap size
	 * on a transparent background. Parse errors reach the caller.
	 */
	public static Bitmap renderSvg(String data, int width, int height) throws SVGParseException {
		SVG svg = SVG.getFromString(data);
		svg.setDocumentWidth(width);
		svg.setDocumentHeight(height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB(0, 0, 0, 0);
		svg.renderToCanvas(canvas);
		return bitmap;
	}
	
	/**
	 * A BitmapDrawable that has a bitmap is returned as is, not resized. Other drawables are drawn
	 * at their intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable == null)
			return null;
		else if ((drawable instanceof BitmapDrawable) && (((BitmapDrawable) drawable).getBitmap() != null))
			return ((BitmapDrawable) drawable).getBitmap();
		// Drawables without an intrinsic size, such as those reporting -1, are drawn into a 1x1
		// bitmap so createBitmap never gets a zero or negative size.
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		else 
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Unlike drawableToBitmap this has no null check, so drawable must be non-null. Bitmap
	 * drawables are rescaled to the exact size, which may distort them.
	 */
	public static Bitmap drawableToSizedBitmap(Drawable drawable, int width, int height) {
		if ((drawable instanceof BitmapDrawable) && (((BitmapDrawable) drawable).getBitmap() != null))
			return scaleBitmap(((BitmapDrawable) drawable).getBitmap(), width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Returns the drawable of the specified res, tinted with the color if it is not 0
	 */
	public static Drawable getTintedDrawable(Context context, int id, int color) {
		// On releases before Lollipop the drawable is wrapped by DrawableCompat and mutated before
		// tinting.
		Drawable drawable = ContextCompat.getDrawable(context, id);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			drawable = DrawableCompat.wrap(drawable).mutate();
		if (color != 0)
			DrawableCompat.setTint(drawable, color);
		return drawable;
	}


	/**
	 * Returns a bitmap of the tinted drawable from specified res and color
	 */
	public static Bitmap getTintedBitmap(Context context, int id, int color) {
		Drawable drawable = getTintedDrawable(context, id, color);
		return drawableToBitmap(drawable); 
	}

	/**
	 * Most frequent pixel colour after reducing every channel to 4 bits, so close shades count
	 * together. A null bitmap gives dark grey.
	 */
	public static int dominantColor(Bitmap bitmap) {
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int [] pixels = new int[width * height];
			// Copying to ARGB_4444 is what merges near colours; getPixels still returns 32-bit
			// values, so the result is a valid ARGB int.
			bitmap = bitmap.copy(Bitmap.Config.ARGB_4444, false);
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			HashMap<Integer, Integer> hash = new HashMap<>();
			Integer tmpCount;
			for (int i = 0; i < pixels.length; i++) {
				int tmpPix = pixels[i];
				tmpCount = hash.get(new Integer(tmpPix));
				if (tmpCount == null)
					tmpCount = new Integer(0);
				tmpCount = new Integer(tmpCount + 1);
				hash.put(new Integer(tmpPix), new Integer(tmpCount));
			}
			Iterator<Map.Entry<Integer,Integer>> iter = 
				hash.entrySet().iterator();
			int dominantColor = 0;
			int topCount = 0;
			while (iter.hasNext()) {
				Map.Entry<Integer,Integer> entry = iter.next();
				// Strict greater-than keeps the first colour reached in HashMap order when counts
				// tie, so ties have no fixed winner.
				if (entry.getValue() > topCount) {
					dominantColor = entry.getKey();
					topCount = entry.getValue();
				}
			}
			// A winner of 0, a fully transparent black image, is reported as white.
			return dominantColor != 0 ? dominantColor : Color.WHITE;
		}
		return Color.DKGRAY;
	}

	public static Bitmap toCircle(Bitmap bitmap) {
		return cropCircle(bitmap, false);
	}

	/**
	 * Pixels outside a circle inscribed in the top-left size by size square become transparent.
	 * Without cropToMinSize, size is the width, so a non-square input should be padded first, as
	 * padToSquare does.
	 */
	public static Bitmap cropCircle(Bitmap bitmap, boolean cropToMinSize) {
		int size = cropToMinSize ? Math.min(bitmap.getWidth(), bitmap.getHeight()) : bitmap.getWidth();
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, size, size);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(size/2, size/2, size/2, paint);
		// SRC_IN keeps the bitmap only where the circle already has alpha; the circle's grey
		// itself never shows, only its opaque coverage matters.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Crops only when the source is larger in both directions: 300x200 to 100x100 takes the block
	 * at 100,50. Otherwise the whole image is stretched to the size.
	 */
	public static Bitmap centerCrop(Bitmap bitmap, int width, int height) {
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		if (srcWidth > width && srcHeight > height) {
			int x = (srcWidth - width) / 2;
			int y = (srcHeight - height) / 2;
			return Bitmap.createBitmap(bitmap, x, y, width, height);
		}
		return scaleBitmap(bitmap, width, height);
	}

	public static Bitmap loadScaledPath(String path, int maxSize) {
		return decodeSampled(new File(path), maxSize);
	}


	/**
	 * Decodes in two passes, bounds only and then sampled pixels, so large images are never fully
	 * loaded, and finishes with scaleToMaxSize. A file that cannot be decoded makes the final call
	 * throw.
	 */
	public static Bitmap decodeSampled(File file, int maxSize) {
		String path;
		// Files that FileUtils marks as needing it are quantized into a temp file first and that
		// copy is decoded; on failure the original path is used.
		if (file.getName().toLowerCase().endsWith(".png") && FileUtils.needsPngQuant(file))
			try {
				File temp = File.createTempFile("APKTOOL_M", ".tmpquant");
				if (new LibPngQuant().pngQuantFile(file, temp))
					path = temp.getAbsolutePath();
				else {
					path = file.getAbsolutePath();
					temp.delete();
				}
			} catch (IOException e) {
				path = file.getAbsolutePath();
			}
		else
			path = file.getAbsolutePath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled, which
		// calculateInSampleSize needs.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, maxSize);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// The quantized temp file, if one was made, has been read by now.
		if (!path.equals(file.getAbsolutePath())) new File(path).delete();
		return scaleToMaxSize(bitmap, maxSize);
	}


	/**
	 * All bytes are buffered so they can be decoded twice, for bounds and then pixels. The stream
	 * is not closed here.
	 */
	public static Bitmap decodeScaledStream(InputStream stream, int maxSize) throws IOException {
		byte[] array = org.apache.commons.io.IOUtils.toByteArray(stream);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(array, 0, array.length, options);
		options.inSampleSize = calculateInSampleSize(options, maxSize);
		options.inJustDecodeBounds = false;
		return scaleToMaxSize(BitmapFactory.decodeByteArray(array, 0, array.length, options), maxSize);
	}

	/**
	 * Doubles the sample size while half of each side, divided by it, still reaches imageSize, so
	 * each decoded side usually stays at least imageSize. A 4000x3000 image at 512 gives 4,
	 * decoded as 1000x750, then scaled to 512x384.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int imageSize) {
		int sampleSize = 1;
		int width = options.outWidth;
		int height = options.outHeight;
		if (height > imageSize || width > imageSize) {
			int halfWidth = width / 2;
			int halfHeight = height / 2;
			while ((halfHeight / sampleSize) >= imageSize && (halfWidth / sampleSize) >= imageSize) 
				sampleSize *= 2;
			}
		return sampleSize;
	}

	/**
	 * Output grows by twice the outline width; a 100x100 source with width 4 gives 108x108 and the
	 * original sits at 4,4.
	 */
	public static Bitmap addOutline(Bitmap bitmap, int width, int color) {
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		int newWidth = srcWidth + width;
		int newHeight = srcHeight + width;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
		Rect secondRect = new Rect(width, width, srcWidth + width, srcHeight + width);
		Bitmap dstBitmap = Bitmap.createBitmap(newWidth + width, newHeight + width, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstBitmap);
		// Shifted copies along the top edge, left edge and diagonal, offsets 0 to 2*width, spread
		// the shape's alpha into a silhouette.
		for (int i = 0; i <= 2 * width; ++i) {
			canvas.drawBitmap(bitmap, srcRect, new Rect(i, 0, srcWidth + i, srcHeight), paint);
			canvas.drawBitmap(bitmap, srcRect, new Rect(0, i, srcWidth, srcHeight + i), paint);
			canvas.drawBitmap(bitmap, srcRect, new Rect(i, i, srcWidth + i, srcHeight + i), paint);
		}
		// SRC_IN recolours every covered pixel to the outline colour, keeping its alpha; the
		// untouched original is then drawn on top in the centre.
		canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
		canvas.drawBitmap(bitmap, srcRect, secondRect, paint);
		return dstBitmap;
	}

	/**
	 * The drawable fills the bottom-right quarter: a 100x100 bitmap gives bounds 50,50 to 100,100.
	 */
	public static Bitmap overlayDrawable(Bitmap bitmap, Drawable drawable) {
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap dstBitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstBitmap);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		drawable.setBounds(srcWidth / 2, srcHeight / 2, srcWidth, srcHeight);
		drawable.draw(canvas);
		return dstBitmap;
	}

	/**
	 * Returns the cached thumbnail for this file and key, or null on a miss or any error.
	 */
	public static Bitmap getCachedThumbnail(File file, String key) {
		try {
			// Size, modification time, path and key all enter the digest, so editing or moving the
			// file creates a new cache name instead of reusing a stale one.
			String cacheKey = Messages.digest(String.format("%d-%d-%s-%s", file.length(), file.lastModified(),
					file.getAbsolutePath(), key), "SHA-1");
			File cacheFile = new File(AppPrefs.THUMBNAIL_CACHE_DIR + File.separator + cacheKey);
			if (cacheFile.exists()) {
				// A directory sitting at the cache name is removed so the next cacheThumbnail can
				// write a file there.
				if (cacheFile.isFile())
					return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
				else
					cacheFile.delete();
			}
		}catch (Exception ignored) {}
		return null;
	}

	/**
	 * Save thumbnail image to cache
	 */
	public static void cacheThumbnail(Bitmap bitmap, File file, String key) {
		// Files already inside the cache directory are not cached again.
		if (!file.getAbsolutePath().startsWith(AppPrefs.THUMBNAIL_CACHE_DIR)) {
			// Must build the same string as getCachedThumbnail, otherwise saved thumbnails are
			// never found.
			String fileName = Messages.digest(String.format("%d-%d-%s-%s", file.length(), file.lastModified(),
					file.getAbsolutePath(), key), "SHA-1");
			File dir = new File(AppPrefs.THUMBNAIL_CACHE_DIR);
			if (!dir.isDirectory())
				dir.mkdirs();
			File thumb = new File(dir, fileName);
			if (thumb.exists())
				thumb.delete();
			compressPngQuant(bitmap, thumb);
		}
	}
	
	
	public static Drawable loadDrawable(Context context, File file) {
		try {
			// try-with-resources closes the stream even when parsing throws; every failure becomes
			// null.
			try (FileInputStream stream = new FileInputStream(file)) {
				return loadDrawableStream(context, stream);
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	public static Drawable loadDrawableStream(Context context, InputStream stream) {
		try {
			// No extra resources are passed, so references outside the framework package turn fill
			// and stroke black, drop tints and leave pathData references unchanged.
			return parseDrawable(context, org.apache.commons.io.IOUtils.toByteArray(stream), null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parse xml from bytes and load xml parser to resources loaded in context
	 * @param context context
	 * @param bytes xml file bytes
	 * @param resources resources loaded first
	 * @return drawable with loaded resources or null
	 */

	public static Drawable parseDrawable(Context context, byte[] bytes, Resources resources) {
		// Input that does not start with the binary XML header is rejected before any parsing.
		// Arrays shorter than four bytes are zero-padded by copyOfRange and compared, not thrown
		// on.
		if (bytes == null) return null;
		else if (!Arrays.equals(Arrays.copyOfRange(bytes, 0, 4), AppConstants.binaryXmlMagic)) return null;
		try {
			bytes = transformVectorXml(context, bytes, resources);
			if (bytes != null) {
				// The platform's XmlBlock class is reached by reflection to get a parser over the
				// rewritten binary XML.
				Class<?> xmlBlock = Class.forName("android.content.res.XmlBlock");
				Constructor<?> constructor = xmlBlock.getConstructor(Class.forName("[B"));
				Method method = xmlBlock.getDeclaredMethod("newParser");
				constructor.setAccessible(true);
				method.setAccessible(true);

				XmlPullParser parser = (XmlPullParser) method.invoke(constructor.newInstance((Object) bytes));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					return Drawable.createFromXml(context.getResources(), parser);
				else {
					AttributeSet attrSet = Xml.asAttributeSet(parser);
					// The compat path needs the parser positioned on the root start tag before
					// inflating.
					while (parser.next() != XmlPullParser.START_TAG) {}
					return androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.createFromXmlInner(context.getResources(), parser, attrSet, null);
				}
				
			}
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Make all resources link to used context and resources for parse it,
	 * returns null if the xml is not a vector
	 */
	public static byte[] transformVectorXml(Context context, byte[] bytes, Resources resources) throws IOException {
		// A one-element array lets the visitor report from inside reader.accept whether the root
		// element is a vector.
		boolean[] match = new boolean[]{false};
		pxb.android.axml.AxmlReader reader = new pxb.android.axml.AxmlReader(bytes);
		pxb.android.axml.AxmlWriter writer = new pxb.android.axml.AxmlWriter();
		// The writer receives every node and attribute after the visitors have rewritten them; its
		// output is used only when a vector root was seen.
		reader.accept(new VectorDetectVisitor(writer, match, context, resources));
		return match[0] ? writer.toByteArray() : null;
	}

	/**
	 * Rewrites fill, stroke, tint and path attributes at every depth so they no longer depend on
	 * resource ids the parsing context cannot resolve.
	 */
	private static class VectorColorVisitor extends pxb.android.axml.AxmlVisitor {

		private Context context;
		private Resources resources;

		public VectorColorVisitor(Context context, Resources resources, pxb.android.axml.NodeVisitor builder) {
			super(builder);
			this.context = context;
			this.resources = resources;
		}

		@Override
		public pxb.android.axml.NodeVisitor child(String ns, String name) {
			// Wrapping each child in a new instance carries the same rewriting down the whole
			// tree.
			return new VectorColorVisitor(context, resources, super.child(ns, name));
		}

		@Override
		public void attr(String ns, String name, int nsref, int type, Object value) {
			// Attributes not named here pass through unchanged.
			switch(name) {
				case "fillColor":
				case "strokeColor": {
					// Values that are not colour ints are rewritten: references are resolved to a
					// color and everything else becomes black, so the inflated vector never holds
					// an id it cannot look up. The type is set to match the resolved int.
					if (type < TypedValue.TYPE_FIRST_COLOR_INT || type > TypedValue.TYPE_LAST_COLOR_INT) {
						if (type == TypedValue.TYPE_REFERENCE) {
							try {
								// The top id byte is the package; 1 is the Android framework, so
								// 0x0106000c resolves through context while 0x7f060012 needs the
								// supplied resources.
								if (((((int) value) >> 24) & 0xFF) == 1) {
									value = context.getResources().getColor((int) value);
								} else {
									if (resources != null) {
										value = resources.getColor((int) value);
									} else
										value = Color.BLACK;
								}
							} catch (Exception e) {
								value = Color.BLACK;
							}
						} else
							value = Color.BLACK;
						type = TypedValue.TYPE_INT_COLOR_ARGB8;
					}
					break;
				}
				case "tint": {
					if (type < TypedValue.TYPE_FIRST_COLOR_INT || type > TypedValue.TYPE_LAST_COLOR_INT) {
						// Unlike fill and stroke, a tint that cannot be resolved is dropped:
						// returning before super.attr leaves the attribute out of the output.
						if (type != TypedValue.TYPE_REFERENCE)
							return;
						try {
							if (((((int) value) >> 24) & 0xFF) == 1) {
								type = TypedValue.TYPE_INT_COLOR_ARGB8;
								value = context.getResources().getColor((int) value);
							} else {
								if (resources != null) {
									type = TypedValue.TYPE_INT_COLOR_ARGB8;
									value = resources.getColor((int) value);
								} else
									return;
							}
						} catch (Exception e) {
							return;
						}
					}
					break;
				}
				case "pathData": {
					// A path string held in another package's resources is inlined as a plain
					// string. If the lookup fails, the attribute is dropped.
					if (type == TypedValue.TYPE_REFERENCE && resources != null) {
						// Only references are inlined; with null resources a referenced path
						// passes through unchanged.
						try {
							value = resources.getString((int) value);
							type = TypedValue.TYPE_STRING;
						} catch (Exception e) {
							return;
						}
					}
					break;
				}
			}
			super.attr(ns, name, nsref, type, value);
		}
	}

	/**
	 * Marks the document as a vector and makes the resources of its elements
	 * linked to used context and resources
	 */
	private static class VectorDetectVisitor extends pxb.android.axml.AxmlVisitor {

		/**
		 * Shared with transformVectorXml, which reads index 0 once the reader finishes.
		 */
		private final boolean[] match;
		private final Context context;
		private final Resources resources;

		VectorDetectVisitor(pxb.android.axml.NodeVisitor builder, boolean[] match, Context context, Resources resources) {
			super(builder);
			this.match = match;
			this.context = context;
			this.resources = resources;
		}

		@Override
		public pxb.android.axml.NodeVisitor child(String ns, String name) {
			// Only top-level elements reach this method, so match is set only when the root
			// element is named vector; deeper elements go through VectorColorVisitor, which never
			// sets it.
			if (name.equals("vector")) match[0] = true;
			return new VectorColorVisitor(context, resources, super.child(ns, name));
		}
	}
}
