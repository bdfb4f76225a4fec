/*
 * Builds the whole BMP in one little-endian buffer (file header, info header, bottom-up pixel
 * rows), then writes it in one call, returning false on a write failure.
 */
package ru.solranor.apktool.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a bitmap as an uncompressed BMP: 32-bit BGRA when it has alpha, 24-bit BGR otherwise.
 */
public class BmpWriter {

	public boolean save(Bitmap bitmap, String path) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		boolean alpha = bitmap.hasAlpha();
		int bytesPerPixel = alpha ? 4 : 3;
		// with alpha a V4 header whose bit fields name the alpha channel, else the plain one
		int headerSize = alpha ? 108 : 40;
		// The 14-byte file header plus the info header, so pixels start at 54 without alpha or 122
		// with it.
		int offset = 14 + headerSize;
		// rows are padded to a multiple of 4 bytes
		int rowSize = (width * bytesPerPixel + 3) & ~3;
		int imageSize = rowSize * height;
		ByteBuffer buffer = ByteBuffer.allocate(offset + imageSize).order(ByteOrder.LITTLE_ENDIAN);
		// Total file size, four reserved zero bytes, then the offset of the pixel data.
		buffer.put((byte) 'B').put((byte) 'M').putInt(offset + imageSize).putInt(0).putInt(offset);
		buffer.putInt(headerSize).putInt(width).putInt(height).putShort((short) 1).putShort((short) (bytesPerPixel * 8))
				.putInt(alpha ? 3 : 0).putInt(imageSize).putInt(2835).putInt(2835).putInt(0).putInt(0);
		if (alpha) {
			// masks of red, green, blue and alpha, then sRGB; the endpoints and gammas stay 0
			buffer.putInt(0xFF0000).putInt(0xFF00).putInt(0xFF).putInt(0xFF000000).putInt(0x73524742);
			// The buffer starts zeroed, so skipping ahead leaves the rest of the V4 header at 0.
			buffer.position(offset);
		}
		int[] row = new int[width];
		// bottom row first
		for (int y = height - 1; y >= 0; y--) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int pixel : row) {
				// Android pixels are ARGB ints, so the low byte is blue; this yields the B, G, R
				// order that BMP stores.
				buffer.put((byte) pixel).put((byte) (pixel >> 8)).put((byte) (pixel >> 16));
				if (bytesPerPixel == 4)
					buffer.put((byte) (pixel >>> 24));
			}
			// Skips the padding bytes, which stay zero from allocation.
			buffer.position(buffer.position() + rowSize - width * bytesPerPixel);
		}
		try (FileOutputStream fos = new FileOutputStream(path)) {
			fos.write(buffer.array());
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
