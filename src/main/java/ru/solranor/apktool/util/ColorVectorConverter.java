/*
 * Counts each distinct non-transparent colour once with its pixel count, moves the starting
 * palette by three rounds of averaging, and maps every pixel to its nearest palette colour. The
 * recoloured bitmap then goes to VectorDrawableWriter, with the output format chosen by extension.
 * Fully transparent pixels are never counted or recoloured.
 */
package ru.solranor.apktool.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reduces a bitmap to a palette of "numberofcolors" colours (k-means refined from the given
 * starting palette) and traces the result into an SVG (.svg) or a vector drawable (any other
 * extension).
 */
public class ColorVectorConverter {

	private static final int CYCLES = 3;

	public static void convert(Bitmap bitmap, HashMap<String, Float> options, int[] palette, File out) throws IOException {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		Float number = options.get("numberofcolors");
		// The palette size caps the count: a 27-colour palette with numberofcolors 16 uses its
		// first 16 entries.
		int n = Math.min(palette.length, number != null ? number.intValue() : palette.length);
		int[] colors = new int[n];
		System.arraycopy(palette, 0, colors, 0, n);
		Map<Integer, Integer> counts = new HashMap<>();
		// Working on distinct colours with counts keeps each round proportional to the number of
		// colours, not pixels.
		for (int pixel : pixels)
			if ((pixel >>> 24) != 0)
				counts.merge(pixel, 1, Integer::sum);
		for (int cycle = 0; cycle < CYCLES; cycle++) {
			long[][] sums = new long[n][5];
			for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
				// sum[0..3] weight the bytes from low to high (blue, green, red, alpha) by pixel
				// count; sum[4] is the pixel count.
				long[] sum = sums[nearest(colors, entry.getKey())];
				for (int c = 0; c < 4; c++)
					sum[c] += (long) (entry.getKey() >>> (c * 8) & 0xFF) * entry.getValue();
				sum[4] += entry.getValue();
			}
			// each colour moves to the mean of its pixels; unused colours stay
			for (int i = 0; i < n; i++) {
				if (sums[i][4] == 0)
					continue;
				colors[i] = 0;
				for (int c = 0; c < 4; c++)
					colors[i] |= (int) (sums[i][c] / sums[i][4]) << (c * 8);
			}
		}
		// Caches the nearest colour per original colour, so repeated colours are matched only
		// once.
		Map<Integer, Integer> mapped = new HashMap<>();
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] >>> 24) == 0)
				continue;
			Integer color = mapped.get(pixels[i]);
			if (color == null) {
				color = colors[nearest(colors, pixels[i])];
				mapped.put(pixels[i], color);
			}
			pixels[i] = color;
		}
		VectorDrawableWriter writer = new VectorDrawableWriter(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
		if (out.getName().toLowerCase().endsWith(".svg"))
			writer.writeSvg(out);
		else
			writer.writeXml(out);
	}

	/**
	 * An opaque starting palette: an RGB cube with as many levels per channel as fit, the rest
	 * shades of grey.
	 */
	public static int[] getPalette(int count) {
		// For example count 30 gives 3 levels, so 27 cube colours, then 3 greys at 0, 127 and 255.
		int levels = (int) Math.cbrt(count);
		int[] palette = new int[count];
		int i = 0;
		if (levels > 1) {
			for (int r = 0; r < levels; r++)
				for (int g = 0; g < levels; g++)
					for (int b = 0; b < levels; b++)
						palette[i++] = 0xFF000000 | (r * 255 / (levels - 1)) << 16 | (g * 255 / (levels - 1)) << 8 | b * 255 / (levels - 1);
		}
		for (int k = 0, greys = count - i; k < greys; k++) {
			// A single grey is mid grey 128; with count below 8 there is no cube and all entries
			// are greys.
			int v = greys > 1 ? k * 255 / (greys - 1) : 128;
			palette[i++] = 0xFF000000 | v << 16 | v << 8 | v;
		}
		return palette;
	}

	private static int nearest(int[] colors, int color) {
		int best = 0;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < colors.length; i++) {
			long distance = 0;
			// Squared distance over all four channels, alpha included; on a tie the lower index
			// wins.
			for (int c = 0; c < 32; c += 8) {
				int d = (colors[i] >>> c & 0xFF) - (color >>> c & 0xFF);
				distance += d * d;
			}
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return best;
	}
}
