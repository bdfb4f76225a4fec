/*
 * Parses an SVG file once, at construction, and keeps its text and size. A file whose name doesn't
 * end in .svg, ignoring case, leaves every field unset, so isSvg is false and the size is 0x0.
 * Read and parse errors reach the caller.
 */
package ru.solranor.apktool.util;

import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The text and size of an SVG image file, for the icon dialog. The size is the document's width
 * and height, else its view box, else 512x512. Any other file is no SVG.
 */
public class ImageInfo {

	private String svg;
	private int width, height;

	public ImageInfo(File file) throws IOException, SVGParseException {
		if (!file.getName().toLowerCase().endsWith(".svg"))
			return;
		try (InputStream is = new FileInputStream(file)) {
			svg = IOUtils.toString(is, "UTF-8");
		}
		SVG document = SVG.getFromString(svg);
		RectF box = document.getDocumentViewBox();
		// A missing width or height falls back to the view box, then to 512, and the result is
		// rounded.
		width = Math.round(document.getDocumentWidth() > 0 ? document.getDocumentWidth() : box != null ? box.width() : 512);
		height = Math.round(document.getDocumentHeight() > 0 ? document.getDocumentHeight() : box != null ? box.height() : 512);
	}

	public boolean isSvg() {
		return svg != null;
	}

	public String getSvg() {
		return svg;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
