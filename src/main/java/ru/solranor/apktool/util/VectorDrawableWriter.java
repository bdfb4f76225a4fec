/*
 * Converts a Bitmap into vector drawable XML or SVG text. trace walks the pixels once and builds
 * directed boundary edges in flat arrays indexed by grid vertex. It then follows those edges into
 * closed loops and produces one path string per colour. vector and writeSvg wrap those strings in
 * their markup, and write saves the text as UTF-8. trace runs again on every write call and keeps
 * nothing between calls, so the formats can be written in any order; only backgroundColor, which
 * the adaptive icon uses, is set beforehand.
 */
package ru.solranor.apktool.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Traces a bitmap into one filled path per colour: the outlines of each colour's pixel areas,
 * clockwise around the areas and so counter-clockwise around their holes, which the default
 * non-zero fill rule draws exactly. Fully transparent pixels are left out. Writes the paths as a
 * vector drawable, an SVG or the foreground of an adaptive icon.
 */
public class VectorDrawableWriter {

	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	private static final String ANDROID_NS = "xmlns:android=\"http://schemas.android.com/apk/res/android\"";

	private final Bitmap bitmap;
	/**
	 * Zero unless set, which writes a fully transparent "#00000000" background.
	 */
	private int backgroundColor;

	public VectorDrawableWriter(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void writeXml(File file) throws IOException {
		// The viewport is the bitmap size in pixels, so each pixel is one unit and the drawable is
		// as many dp wide as the bitmap has pixels.
		write(file, HEADER + vector("", bitmap.getWidth() + "dp", bitmap.getHeight() + "dp"));
	}

	public void writeVector(File file) throws IOException {
		writeXml(file);
	}

	/** Background of the set colour, foreground the traced bitmap at the adaptive layer size. */
	public void writeAdaptiveIcon(File file) throws IOException {
		// The nested vector is drawn at 108dp whatever the bitmap size; its viewport still spans
		// the bitmap, so the image is scaled to fill the layer.
		write(file, HEADER + "<adaptive-icon " + ANDROID_NS + ">\n"
			  + "    <background>\n"
			  + "        <color android:color=\"" + argb(backgroundColor) + "\"/>\n"
			  + "    </background>\n"
			  + "    <foreground>\n"
			  + vector("        ", "108dp", "108dp")
			  + "    </foreground>\n"
			  + "</adaptive-icon>\n");
	}

	public void writeSvg(File file) throws IOException {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		StringBuilder sb = new StringBuilder(HEADER);
		sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(w).append("\" height=\"").append(h)
			.append("\" viewBox=\"0 0 ").append(w).append(' ').append(h).append("\">\n");
		for (Map.Entry<Integer, String> layer : trace().entrySet()) {
			int color = layer.getKey();
			// SVG takes the colour as #RRGGBB and the alpha separately: alpha 0x80 becomes
			// fill-opacity 0.5019608, and an opaque colour writes no opacity.
			sb.append("    <path fill=\"").append(String.format("#%06X", color & 0xFFFFFF)).append('"');
			if ((color >>> 24) != 0xFF)
				sb.append(" fill-opacity=\"").append((color >>> 24) / 255f).append('"');
			sb.append(" d=\"").append(layer.getValue()).append("\"/>\n");
		}
		write(file, sb.append("</svg>\n").toString());
	}

	private String vector(String indent, String width, String height) {
		StringBuilder sb = new StringBuilder();
		sb.append(indent).append("<vector");
		// Only a root vector declares the android namespace; inside the adaptive icon the
		// enclosing element already declares it.
		if (indent.isEmpty())
			sb.append(' ').append(ANDROID_NS);
		sb.append("\n").append(indent).append("    android:width=\"").append(width).append("\"\n")
			.append(indent).append("    android:height=\"").append(height).append("\"\n")
			.append(indent).append("    android:viewportWidth=\"").append(bitmap.getWidth()).append("\"\n")
			.append(indent).append("    android:viewportHeight=\"").append(bitmap.getHeight()).append("\">\n");
		for (Map.Entry<Integer, String> layer : trace().entrySet()) {
			sb.append(indent).append("    <path android:fillColor=\"").append(argb(layer.getKey()))
				.append("\" android:pathData=\"").append(layer.getValue()).append("\"/>\n");
		}
		return sb.append(indent).append("</vector>\n").toString();
	}

	/**
	 * Path data per colour, in order of first appearance. Every side of a pixel that borders
	 * another colour is a directed edge of that pixel's colour; the edges of one colour are joined
	 * into closed loops, and only the corners of each loop are written.
	 */
	private Map<Integer, String> trace() {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// vertex (x, y) is y * (w + 1) + x; each has at most four outgoing edges
		int stride = w + 1;
		// A vertex touches four pixels and gets at most one outgoing edge from each, so four slots
		// per vertex are enough. ends holds each edge's target vertex, colors its colour, and
		// count the slots used per vertex.
		int[] ends = new int[stride * (h + 1) * 4];
		int[] colors = new int[ends.length];
		int[] count = new int[stride * (h + 1)];
		Map<Integer, StringBuilder> layers = new LinkedHashMap<>();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = pixels[y * w + x];
				// Pixels with alpha 0 create neither a layer nor edges. An opaque pixel next to
				// one still gets an edge on that side, since their values differ.
				if ((c >>> 24) == 0)
					continue;
				if (!layers.containsKey(c))
					layers.put(c, new StringBuilder());
				int v = y * stride + x;
				// With y pointing down, each pixel's sides run top left-to-right, right downward,
				// bottom right-to-left and left upward. A side is added only at the image border
				// or where the neighbour's colour differs, so sides shared by equal pixels never
				// become edges.
				if (y == 0 || pixels[(y - 1) * w + x] != c)
					addEdge(ends, colors, count, v, v + 1, c);
				if (x == w - 1 || pixels[y * w + x + 1] != c)
					addEdge(ends, colors, count, v + 1, v + 1 + stride, c);
				if (y == h - 1 || pixels[(y + 1) * w + x] != c)
					addEdge(ends, colors, count, v + 1 + stride, v + stride, c);
				if (x == 0 || pixels[y * w + x - 1] != c)
					addEdge(ends, colors, count, v + stride, v, c);
			}
		}
		// Every vertex has as many incoming as outgoing edges of each colour, so a walk from any
		// edge returns to its start. The while loop repeats until all edges leaving start are
		// used, which can be several loops of different colours.
		for (int start = 0; start < count.length; start++) {
			while (count[start] > 0) {
				// The colour of the first remaining slot picks the loop; takeEdge keeps the
				// remaining edges packed at the front of the slots.
				int c = colors[start * 4];
				StringBuilder path = layers.get(c);
				path.append('M').append(start % stride).append(',').append(start / stride);
				int v = start, direction = 0;
				do {
					int next = takeEdge(ends, colors, count, v, c);
					// d is +1 for right, -1 for left, +stride for down and -stride for up. For a
					// one-pixel image (stride 2), the edges 0→1→3→2→0 give "M0,0H1V1H0Z".
					int d = next - v;
					// A corner is written only when the direction changes, so edges in a straight
					// line merge into one run. The first edge has no previous direction, and the
					// run back into start is closed by Z.
					if (direction != 0 && d != direction)
						corner(path, v, direction, stride);
					direction = d;
					v = next;
				} while (v != start);
				path.append('Z');
			}
		}
		Map<Integer, String> result = new LinkedHashMap<>();
		for (Map.Entry<Integer, StringBuilder> layer : layers.entrySet())
			result.put(layer.getKey(), layer.getValue().toString());
		return result;
	}

	private static void addEdge(int[] ends, int[] colors, int[] count, int from, int to, int color) {
		// count[from] is increased after use, so a vertex's first edge goes into slot from*4.
		int slot = from * 4 + count[from]++;
		ends[slot] = to;
		colors[slot] = color;
	}

	/** Removes and returns the end of an outgoing edge of the colour. */
	private static int takeEdge(int[] ends, int[] colors, int[] count, int from, int color) {
		for (int i = from * 4; i < from * 4 + count[from]; i++) {
			if (colors[i] == color) {
				int end = ends[i];
				// Moves the last used slot into the freed one and shrinks the count, keeping the
				// slots packed without shifting.
				int last = from * 4 + --count[from];
				ends[i] = ends[last];
				colors[i] = colors[last];
				return end;
			}
		}
		// Reached only when no edge of that colour leaves from, so the loop cannot close.
		throw new IllegalStateException("open outline");
	}

	/** Ends a straight run at vertex v: horizontal runs with H, vertical ones with V. */
	private static void corner(StringBuilder path, int v, int direction, int stride) {
		// A run of ±1 moves along x, so H takes the vertex's column; a run of ±stride moves along
		// y, so V takes its row.
		if (Math.abs(direction) == 1)
			path.append('H').append(v % stride);
		else
			path.append('V').append(v / stride);
	}

	private static String argb(int color) {
		return String.format("#%08X", color);
	}

	private static void write(File file, String text) throws IOException {
		// try-with-resources closes the stream also when writing throws; the file is overwritten,
		// not appended to.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			writer.write(text);
		}
	}
}
