/*
 * load pulls each string of a values folder's strings.xml out with a regex, keeping the raw inner
 * XML as both value and translation. save groups changed entries by file, applies them one after
 * another to the file's text in memory and writes each changed file once. String resources are
 * found again by name; hard-coded texts are found by their recorded line, which must still read
 * exactly as recorded. The line check is what keeps a stale entry from writing into the wrong
 * line.
 */
package ru.solranor.apktool.util.translate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktool.util.xml.FileIO;

/**
 * Reads the string resources of a values folder and writes translations back: into strings.xml
 * for string resources, into the found line for hard-coded texts. Texts stay as written in the
 * XML, so markup and escapes pass through unchanged.
 */
public class EmbedProvider {

	public static final String STRINGS = "strings.xml";

	/**
	 * Group 1 is the name and group 2 the raw content. DOTALL lets content span lines, the lazy
	 * group stops at the first </string>, and [^>]* allows further attributes after name.
	 */
	private static final Pattern STRING = Pattern.compile("<string\\s+name=\"([^\"]+)\"[^>]*>(.*?)</string>", Pattern.DOTALL);

	/**
	 * The strings of dir/strings.xml in file order; empty when the file is missing or unreadable.
	 */
	public static List<StringEntry> load(String dir) {
		List<StringEntry> list = new ArrayList<>();
		File file = new File(dir, STRINGS);
		try {
			Matcher m = STRING.matcher(FileIO.read(file, "UTF-8"));
			while (m.find()) {
				// Value and translation start out equal, so an entry the user never touches is
				// left alone by save.
				StringEntry e = new StringEntry(m.group(1), m.group(2), m.group(2));
				e.setFile(file);
				list.add(e);
			}
		} catch (IOException e) {}
		return list;
	}

	/**
	 * Writes every entry whose text changed, one pass per file, and returns how many were written.
	 * A hard-coded text whose line no longer holds what was found stops the save with an error.
	 */
	public static int save(List<StringEntry> items) throws Exception {
		// Keeps files in the order their first entry appears; entries without a file or a
		// translation are skipped.
		Map<File, List<StringEntry>> byFile = new LinkedHashMap<>();
		for (StringEntry e : items) {
			if (e.getFile() == null || e.getTranslation() == null) continue;
			List<StringEntry> list = byFile.get(e.getFile());
			if (list == null) {
				list = new ArrayList<>();
				byFile.put(e.getFile(), list);
			}
			list.add(e);
		}
		int count = 0;
		for (Map.Entry<File, List<StringEntry>> group : byFile.entrySet()) {
			File file = group.getKey();
			// Each file is read once and its entries are applied in turn to this text, so later
			// entries see the earlier edits.
			String text = FileIO.read(file, "UTF-8");
			int changed = 0;
			for (StringEntry e : group.getValue()) {
				String result = e.isEmbedded() ? replaceLine(file, text, e) : replaceString(text, e);
				// Only entries that actually change the text are counted.
				if (!result.equals(text)) {
					text = result;
					changed++;
				}
			}
			// A file with no effective change is not rewritten.
			if (changed > 0) {
				FileIO.write(file, text, "UTF-8");
				count += changed;
			}
		}
		return count;
	}

	// Puts the translation into the attribute of the entry's line: prefix:attr="value"
	private static String replaceLine(File file, String text, StringEntry e) throws Exception {
		// An untouched hard-coded text leaves the text as it is.
		if (e.getTranslation().equals(e.getValue())) return text;
		// The -1 limit keeps trailing empty strings, so joining gives back the same line breaks, a
		// final newline included.
		String[] lines = text.split("\n", -1);
		int i = e.getLineIndex();
		String line = i >= 0 && i < lines.length ? lines[i] : null;
		// For a \r\n file the \r is left out of the comparison and added back to the new line.
		String cr = line != null && line.endsWith("\r") ? "\r" : "";
		// The exception leaves save before this file is written, while files from earlier groups
		// have already been saved.
		if (line == null || !line.substring(0, line.length() - cr.length()).equals(e.getSourceLine())) {
			throw new Exception(file.getName() + ":" + (i + 1) + " changed");
		}
		// The attribute prefix through the opening quote, e.g. android:hint=" out of a name
		// android:hint="Search".
		String key = e.getName().substring(0, e.getName().indexOf("=\"") + 2);
		// String.replace changes every occurrence of this attribute with the old value on the
		// line.
		String newLine = e.getSourceLine().replace(key + e.getValue() + "\"", key + e.getTranslation() + "\"");
		lines[i] = newLine + cr;
		// The entry is updated to match the file, so a second save finds the line again and, with
		// value equal to translation, skips it.
		e.setSourceLine(newLine);
		e.setValue(e.getTranslation());
		return StringUtils.join(lines, "\n");
	}

	private static String replaceString(String text, StringEntry e) {
		// The name is quoted, so dots or other regex characters in it match literally; only the
		// first string with that name is found.
		Matcher m = Pattern.compile("(<string\\s+name=\"" + Pattern.quote(e.getName()) + "\"[^>]*>)(.*?)</string>", Pattern.DOTALL).matcher(text);
		// A missing name or unchanged content returns the same text, so nothing is counted.
		if (!m.find() || m.group(2).equals(e.getTranslation())) return text;
		// Only the inner content is swapped; the tag and its attributes stay as they are.
		return text.substring(0, m.start(2)) + e.getTranslation() + text.substring(m.end(2));
	}

}
