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
		int bytesPerPixel = bitmap.hasAlpha() ? 4 : 3;
		// rows are padded to a multiple of 4 bytes
		int rowSize = (width * bytesPerPixel + 3) & ~3;
		int imageSize = rowSize * height;
		ByteBuffer buffer = ByteBuffer.allocate(54 + imageSize).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) 'B').put((byte) 'M').putInt(54 + imageSize).putInt(0).putInt(54);
		buffer.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) (bytesPerPixel * 8))
				.putInt(0).putInt(imageSize).putInt(2835).putInt(2835).putInt(0).putInt(0);
		int[] row = new int[width];
		// bottom row first
		for (int y = height - 1; y >= 0; y--) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int pixel : row) {
				buffer.put((byte) pixel).put((byte) (pixel >> 8)).put((byte) (pixel >> 16));
				if (bytesPerPixel == 4)
					buffer.put((byte) (pixel >>> 24));
			}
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
