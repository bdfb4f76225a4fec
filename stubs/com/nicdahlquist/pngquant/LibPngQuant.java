/*
 * Stand-in for the pngquant JNI binding (com.nicdahlquist.pngquant), a native library that no
 * registry serves. Pure Java: it decodes the PNG, reduces it to at most 256 colours by median cut
 * over ARGB and writes an indexed PNG (PLTE + tRNS). Like pngquant's skip-if-larger, it writes no
 * result that would be larger than the source.
 */
package com.nicdahlquist.pngquant;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class LibPngQuant {

	private static final int MAX_COLORS = 256;

	/**
	 * Writes a palette PNG of in to out. Returns false, leaving no out, when in is not an image,
	 * writing fails or the result would be larger than in.
	 */
	public boolean pngQuantFile(File in, File out) {
		Bitmap bitmap = BitmapFactory.decodeFile(in.getAbsolutePath());
		if (bitmap == null)
			return false;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// every fully transparent pixel is one colour
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] >>> 24) == 0) pixels[i] = 0;
		// pixel count per colour, then (after quantize) palette index per colour
		Map<Integer, Integer> index = new HashMap<>();
		for (int p : pixels)
			index.merge(p, 1, Integer::sum);
		int[] palette = quantize(index);
		byte[] data = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				data[y * (w + 1) + x + 1] = (byte) (int) index.get(pixels[y * w + x]);
		try (FileOutputStream os = new FileOutputStream(out)) {
			writePng(os, w, h, palette, data);
		} catch (IOException e) {
			out.delete();
			return false;
		}
		if (out.length() > in.length()) {
			out.delete();
			return false;
		}
		return true;
	}

	/**
	 * Median cut: the box whose widest channel spread times its pixel count is largest is split at
	 * its weighted median until there are 256 boxes or none can be split. On return counts maps
	 * each colour to its box's palette index. Translucent entries come first, so tRNS stays short.
	 */
	private static int[] quantize(Map<Integer, Integer> counts) {
		int n = counts.size();
		int[] colors = new int[n];
		int[] weights = new int[n];
		int k = 0;
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			colors[k] = e.getKey();
			weights[k++] = e.getValue();
		}
		List<long[]> boxes = new ArrayList<>();
		boxes.add(measure(colors, weights, 0, n));
		while (boxes.size() < MAX_COLORS) {
			long[] box = boxes.get(0);
			for (long[] b : boxes)
				if (b[3] > box[3]) box = b;
			if (box[3] == 0)
				break;
			int lo = (int) box[0], hi = (int) box[1];
			sortByChannel(colors, weights, lo, hi, (int) box[2] * 8);
			long total = 0, half = 0;
			for (int i = lo; i < hi; i++)
				total += weights[i];
			int split = lo + 1;
			for (int i = lo; i < hi - 1; i++) {
				half += weights[i];
				split = i + 1;
				if (half * 2 >= total)
					break;
			}
			boxes.remove(box);
			boxes.add(measure(colors, weights, lo, split));
			boxes.add(measure(colors, weights, split, hi));
		}
		int[] palette = new int[boxes.size()];
		Integer[] order = new Integer[palette.length];
		for (int b = 0; b < palette.length; b++) {
			long[] box = boxes.get(b);
			long[] sum = new long[4];
			long pop = 0;
			for (int i = (int) box[0]; i < box[1]; i++) {
				for (int c = 0; c < 4; c++)
					sum[c] += (long) ((colors[i] >>> (c * 8)) & 0xFF) * weights[i];
				pop += weights[i];
			}
			for (int c = 0; c < 4; c++)
				palette[b] |= (int) ((sum[c] + pop / 2) / pop) << (c * 8);
			order[b] = b;
		}
		Arrays.sort(order, (x, y) -> Integer.compare(palette[x] >>> 24, palette[y] >>> 24));
		int[] sorted = new int[palette.length];
		for (int r = 0; r < order.length; r++) {
			long[] box = boxes.get(order[r]);
			sorted[r] = palette[order[r]];
			for (int i = (int) box[0]; i < box[1]; i++)
				counts.put(colors[i], r);
		}
		return sorted;
	}

	/** {from, to, widest channel, spread of that channel times pixel count} */
	private static long[] measure(int[] colors, int[] weights, int from, int to) {
		long[] box = new long[]{from, to, 0, 0};
		long pop = 0;
		for (int i = from; i < to; i++)
			pop += weights[i];
		for (int c = 0; c < 4; c++) {
			int min = 255, max = 0;
			for (int i = from; i < to; i++) {
				int v = (colors[i] >>> (c * 8)) & 0xFF;
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			if ((long) (max - min) * pop > box[3]) {
				box[2] = c;
				box[3] = (long) (max - min) * pop;
			}
		}
		return box;
	}

	private static void sortByChannel(int[] colors, int[] weights, int from, int to, int shift) {
		long[] keyed = new long[to - from];
		for (int i = from; i < to; i++)
			keyed[i - from] = ((long) ((colors[i] >>> shift) & 0xFF) << 32) | i;
		Arrays.sort(keyed);
		int[] c = new int[keyed.length], w = new int[keyed.length];
		for (int i = 0; i < keyed.length; i++) {
			int src = (int) keyed[i];
			c[i] = colors[src];
			w[i] = weights[src];
		}
		System.arraycopy(c, 0, colors, from, c.length);
		System.arraycopy(w, 0, weights, from, w.length);
	}

	/** rows holds each row's filter byte (0) followed by its palette indices */
	private static void writePng(FileOutputStream os, int w, int h, int[] palette, byte[] rows) throws IOException {
		os.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(header);
		ds.writeInt(w);
		ds.writeInt(h);
		ds.write(new byte[]{8, 3, 0, 0, 0});
		chunk(os, "IHDR", header.toByteArray());
		byte[] plte = new byte[palette.length * 3];
		int translucent = 0;
		for (int i = 0; i < palette.length; i++) {
			plte[i * 3] = (byte) (palette[i] >> 16);
			plte[i * 3 + 1] = (byte) (palette[i] >> 8);
			plte[i * 3 + 2] = (byte) palette[i];
			if ((palette[i] >>> 24) != 0xFF) translucent = i + 1;
		}
		chunk(os, "PLTE", plte);
		if (translucent > 0) {
			byte[] trns = new byte[translucent];
			for (int i = 0; i < translucent; i++)
				trns[i] = (byte) (palette[i] >>> 24);
			chunk(os, "tRNS", trns);
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DeflaterOutputStream dos = new DeflaterOutputStream(idat, new Deflater(Deflater.BEST_COMPRESSION))) {
			dos.write(rows);
		}
		chunk(os, "IDAT", idat.toByteArray());
		chunk(os, "IEND", new byte[0]);
	}

	private static void chunk(FileOutputStream os, String type, byte[] data) throws IOException {
		DataOutputStream ds = new DataOutputStream(os);
		byte[] name = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		ds.writeInt(data.length);
		ds.write(name);
		ds.write(data);
		ds.writeInt((int) crc.getValue());
	}
}
