/*
 * Reads and writes whole text files in a given charset, and reads lines from streams or files; the
 * file variants that take no charset use UTF-8. The readText, writeText and writeString methods
 * only forward to read and write. readPublicXml reads public.xml through readLines(File) and scans
 * one line at a time, so each entry is expected on a single line.
 */
package ru.solranor.apktool.util.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktool.util.ResourceEntry;

/**
 * Plain text reading and writing, and the parsing of apktool's res/values/public.xml.
 */
public class FileIO {

	/**
	 * \b keeps these from matching at the end of a longer attribute name, e.g. NAME finds nothing
	 * in xname="a", but it does match after a prefix such as android:name=".
	 */
	private static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]*)\"");
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern ID = Pattern.compile("\\bid=\"([^\"]*)\"");

	public static String read(File file, String charset) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[8192];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = reader.read(buffer)) > 0) {
				sb.append(buffer, 0, n);
			}
			return sb.toString();
		} finally {
			// Closing the file stream is enough here; the readers hold no other resources.
			in.close();
		}
	}

	public static String readText(File file, String charset) throws IOException {
		return read(file, charset);
	}

	public static void write(File file, String text, String charset) throws IOException {
		// FileOutputStream truncates an existing file, so text replaces the whole content; closing
		// the writer flushes it.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), charset);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	public static void writeText(File file, String text, String charset) throws IOException {
		write(file, text, charset);
	}

	/**
	 * UTF-8 text of the file, "" when it can't be read.
	 */
	public static String readString(File file) {
		try {
			return read(file, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	public static void writeString(File file, String text) throws IOException {
		write(file, text, "UTF-8");
	}

	public static List<String> readLines(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		List<String> lines = new ArrayList<>();
		String line;
		// readLine drops \n, \r\n or \r, so line endings are not kept. The stream is left open for
		// the caller to close.
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		return lines;
	}

	/**
	 * The lines of the file, an empty list when it can't be read.
	 */
	public static List<String> readLines(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				return readLines(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A missing file and a failure part way through both give an empty list, not the lines
			// read so far.
			return new ArrayList<>();
		}
	}

	/**
	 * The first n lines joined with "\n", "" when the file can't be read.
	 */
	public static String readLines(File file, int n) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				String line;
				// n of 0 or less gives ""; a file shorter than n gives all of its lines.
				for (int i = 0; i < n && (line = reader.readLine()) != null; i++) {
					if (i > 0) {
						sb.append('\n');
					}
					sb.append(line);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {}
		return sb.toString();
	}

	/**
	 * One entry per &lt;public type="..." name="..." id="0x..."/&gt; line; lines lacking one of
	 * the three are skipped. Each entry's hash is its id.
	 */
	public static List<ResourceEntry> readPublicXml(File file) {
		List<ResourceEntry> entries = new ArrayList<>();
		for (String line : readLines(file)) {
			// A cheap test before the three regexes run.
			if (!line.contains("<public ")) {
				continue;
			}
			Matcher type = TYPE.matcher(line);
			Matcher name = NAME.matcher(line);
			Matcher id = ID.matcher(line);
			// Each matcher takes its first occurrence anywhere on the line, whatever the attribute
			// order.
			if (type.find() && name.find() && id.find()) {
				int hash;
				try {
					// substring(2) drops the "0x". Parsing as long accepts values above
					// 0x7FFFFFFF, and the cast wraps them, e.g. 0x80000000 becomes -2147483648.
					hash = (int) Long.parseLong(id.group(1).substring(2), 16);
				} catch (Exception e) {
					// An id that is not hex, or is shorter than two characters, falls back to its
					// string hash.
					hash = id.group(1).hashCode();
				}
				entries.add(new ResourceEntry(hash, type.group(1), name.group(1), id.group(1)));
			}
		}
		return entries;
	}

}
