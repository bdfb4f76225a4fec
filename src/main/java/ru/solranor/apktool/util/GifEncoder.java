/*
 * Turns one bitmap into palette indices and writes them out as a complete GIF stream. Calls must
 * come in the order start, addFrame, finish: start keeps the stream, addFrame writes the header,
 * colour table, descriptor and image data, and finish adds the trailer and flushes. writeLzw and
 * writeCode share bits, bitCount and data as one bit buffer, which writeLzw resets on each call.
 */
package ru.solranor.apktool.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes one bitmap as a single-frame GIF89a. Up to 256 colours (255 with transparency) are kept
 * exactly; more are reduced to a 6x7x6 colour cube. With a transparent colour set, pixels of that
 * colour, and fully transparent pixels when it is itself transparent, get palette index 0.
 */
public class GifEncoder {

	private OutputStream out;
	private Integer transparent;
	private ByteArrayOutputStream data;
	private int bits, bitCount;

	public void setTransparent(int color) {
		transparent = color;
	}

	public void start(OutputStream out) {
		this.out = out;
	}

	public void addFrame(Bitmap bitmap) throws IOException {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int first = transparent != null ? 1 : 0;
		Map<Integer, Integer> colors = new LinkedHashMap<>();
		for (int pixel : pixels) {
			// Keys are RGB without alpha, and values are palette indices in first-seen order after
			// the reserved index. One colour past the limit is still let in, and that extra entry
			// is what signals overflow below.
			if (!isTransparent(pixel) && !colors.containsKey(pixel & 0xFFFFFF) && colors.size() <= 256 - first)
				colors.put(pixel & 0xFFFFFF, first + colors.size());
		}
		boolean cube = colors.size() > 256 - first;
		int count = first + (cube ? 6 * 7 * 6 : colors.size());
		int depth = 1;
		// Finds the smallest depth with 2^depth >= count: 3 colours plus index 0 give 4 and depth
		// 2, while the 252-entry cube plus index 0 gives 253 and depth 8.
		while ((1 << depth) < count)
			depth++;
		byte[] palette = new byte[3 << depth];
		if (cube) {
			// Red is i/42 in 0..5, green i/6%7 in 0..6 and blue i%6 in 0..5, each spread over
			// 0..255. Entry 229 is therefore 255, 127, 51.
			for (int i = 0; i < 6 * 7 * 6; i++)
				putColor(palette, first + i, (i / 42 * 255 / 5) << 16 | (i / 6 % 7 * 255 / 6) << 8 | (i % 6 * 255 / 5));
		} else {
			for (Map.Entry<Integer, Integer> entry : colors.entrySet())
				putColor(palette, entry.getValue(), entry.getKey());
		}
		byte[] indices = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// In cube mode each channel is scaled to its step count: 0xFF8040 gives 5, 3 and 1, so
			// the index is first + 5*42 + 3*6 + 1 = first + 229, the entry built above.
			if (isTransparent(p))
				indices[i] = 0;
			else if (cube)
				indices[i] = (byte) (first + ((p >> 16 & 0xFF) * 6 / 256) * 42 + ((p >> 8 & 0xFF) * 7 / 256) * 6 + (p & 0xFF) * 6 / 256);
			else
				indices[i] = (byte) (int) colors.get(p & 0xFFFFFF);
		}
		// After the size comes a packed byte that announces a global table with depth bits per
		// index, which is 0xF7 for depth 8.
		out.write("GIF89a".getBytes("US-ASCII"));
		writeShort(width);
		writeShort(height);
		// global colour table of 2^depth entries
		out.write(0x80 | (depth - 1) << 4 | (depth - 1));
		out.write(0);
		out.write(0);
		out.write(palette);
		// Marks palette index 0 as transparent, the index every transparent pixel received above.
		if (transparent != null)
			out.write(new byte[]{0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0});
		out.write(0x2C);
		writeShort(0);
		writeShort(0);
		writeShort(width);
		writeShort(height);
		out.write(0);
		// GIF needs a minimum LZW code size of at least 2, so a two-colour palette still codes
		// with 2.
		writeLzw(indices, Math.max(2, depth));
	}

	public void finish() throws IOException {
		out.write(0x3B);
		out.flush();
	}

	private boolean isTransparent(int pixel) {
		return transparent != null && (pixel == transparent || (transparent >>> 24) == 0 && (pixel >>> 24) == 0);
	}

	private static void putColor(byte[] palette, int index, int rgb) {
		palette[index * 3] = (byte) (rgb >> 16);
		palette[index * 3 + 1] = (byte) (rgb >> 8);
		palette[index * 3 + 2] = (byte) rgb;
	}

	private void writeShort(int value) throws IOException {
		out.write(value & 0xFF);
		out.write(value >> 8 & 0xFF);
	}

	/** Variable-length LZW codes, least significant bit first, in sub-blocks of up to 255 bytes. */
	private void writeLzw(byte[] indices, int minCodeSize) throws IOException {
		data = new ByteArrayOutputStream();
		bits = 0;
		bitCount = 0;
		int clear = 1 << minCodeSize, end = clear + 1;
		int next = end + 1, codeSize = minCodeSize + 1;
		HashMap<Integer, Integer> table = new HashMap<>();
		writeCode(clear, codeSize);
		int prefix = indices[0] & 0xFF;
		for (int i = 1; i <= indices.length; i++) {
			// A string's key is its code shifted up 8 bits plus the next index. Codes stay below
			// 4096, so keys stay positive, and the -1 used past the end never matches, which
			// forces out the last prefix.
			int key = i < indices.length ? prefix << 8 | (indices[i] & 0xFF) : -1;
			Integer code = table.get(key);
			if (code != null) {
				prefix = code;
				continue;
			}
			writeCode(prefix, codeSize);
			// the decoder widens its codes once the next free code no longer fits
			if (next >= 1 << codeSize && codeSize < 12)
				codeSize++;
			if (i == indices.length)
				break;
			// Once all 4096 codes are taken, a clear code is sent at the current width, and the
			// table and width start over.
			if (next < 4096) {
				table.put(key, next++);
			} else {
				writeCode(clear, codeSize);
				table.clear();
				next = end + 1;
				codeSize = minCodeSize + 1;
			}
			prefix = indices[i] & 0xFF;
		}
		writeCode(end, codeSize);
		if (bitCount > 0)
			data.write(bits);
		byte[] bytes = data.toByteArray();
		out.write(minCodeSize);
		// For example, 600 bytes go out as sub-blocks of 255, 255 and 90, ended by a zero-length
		// block.
		for (int pos = 0; pos < bytes.length; pos += 255) {
			int len = Math.min(255, bytes.length - pos);
			out.write(len);
			out.write(bytes, pos, len);
		}
		out.write(0);
	}

	private void writeCode(int code, int size) {
		// Bits fill from the least significant end and whole bytes leave at once, so at most 7
		// bits wait between calls.
		bits |= code << bitCount;
		bitCount += size;
		while (bitCount >= 8) {
			data.write(bits & 0xFF);
			bits >>>= 8;
			bitCount -= 8;
		}
	}
}
