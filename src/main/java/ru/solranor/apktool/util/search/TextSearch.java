/*
 * Searches and rewrites text files, and locates the smali file that declares a class. Each replace
 * method reads a whole file through FileIO, substitutes literal, case-insensitive or regex
 * matches, writes the result back in the same encoding and returns the count, or 0 on any failure.
 * findFrom and findMultiLine locate the next match from a character offset and pass it to
 * fillMatchInfo, which adds a line number and a preview snippet to a MatchInfo. indexOfFirstMatch
 * scans the same way but returns only an offset. The line-based scans take the separator to be \n
 * for UTF-8, otherwise the first one readLineSeparator finds in the file.
 */
package ru.solranor.apktool.util.search;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.xml.FileIO;

public class TextSearch {

	/**
	 * Replaces every literal occurrence of find and returns how many were made, or 0 if reading,
	 * writing or anything else throws. Case-insensitive requests are handed to replaceIgnoreCase.
	 * The file is rewritten even when nothing matched.
	 */
	public static int replaceText(File file, String find, String replace, boolean ignoreCase, String encoding) {
		int count = 0;
		if (ignoreCase) {
			count = replaceIgnoreCase(file, find, replace, encoding);
		} else {
			try {
				StringBuilder content = new StringBuilder(FileIO.readText(file, encoding));
				int index = 0, offset = 0;
				// Searching resumes after the inserted text, so it is never matched again: in aaa,
				// replacing a with ba gives baaa, then babaa, then bababa, for a count of 3.
				while ((index = content.indexOf(find, offset)) != -1) {
					content.replace(index, index + find.length(), replace);
					offset = index + replace.length(); 
					count++;
				}
				FileIO.writeText(file, content.toString(), encoding);
			} catch (Exception | Error e) {
				count = 0;
			}
		}
		return count;
	}

	/**
	 * Searches a lowercased copy and applies each replacement at the same range in both buffers,
	 * so positions stay aligned as long as lowercasing leaves the length unchanged. The search
	 * resumes after the inserted text, so it is not rescanned.
	 */
	public static int replaceIgnoreCase(File file, String find, String replace, String encoding) {
		int count = 0;
		try {
			StringBuilder content = new StringBuilder(FileIO.readText(file, encoding));
			StringBuilder temp = new StringBuilder(content.toString().toLowerCase());
			int index = 0, offset = 0;
			String findLowerCase = find.toLowerCase();
			while ((index = temp.indexOf(findLowerCase, offset)) != -1) {
				content.replace(index, index + findLowerCase.length(), replace);
				temp.replace(index, index + findLowerCase.length(), replace);        
				offset = index + replace.length(); 
				count++;
			}
			temp.setLength(0);
			temp.trimToSize();
			FileIO.writeText(file, content.toString(), encoding);
		} catch (Exception | Error e) {
			count = 0;
		}
		return count;
	}

	/**
	 * Replaces each match through Matcher.appendReplacement, so $n group references and backslash
	 * escapes in replace are interpreted. MULTILINE lets ^ and $ match at every line. The file is
	 * written only when at least one match was found, and a bad pattern yields 0.
	 */
	public static int replaceRegex(File file, String find, String replace, boolean ignoreCase, String encoding) {
		int count = 0;
		try {
			String content = FileIO.readText(file, encoding);
			Matcher matcher = Pattern.compile(find, ignoreCase ? Pattern.MULTILINE | Pattern.CASE_INSENSITIVE : Pattern.MULTILINE).matcher(content);
			StringBuffer buffer = new StringBuffer();
			while (matcher.find()) {
				matcher.appendReplacement(buffer, replace);
				count++;
			}
			if (count > 0) {
				matcher.appendTail(buffer);
				FileIO.writeText(file, buffer.toString(), encoding);
			}
		} catch (Exception | Error e) {
			count = 0;
		}
		return count;
	}

	/**
	 * Finds the first regex match at or after character offset start in the whole file, then has
	 * fillMatchInfo derive the line number and snippet from the full content. A miss, an
	 * out-of-range start or any failure gives start, end, column and length of -1 and a null
	 * lineText.
	 */
	public static MatchInfo findFrom(File file, String find, boolean ignoreCase, String encoding, int start) {
	    MatchInfo info = new MatchInfo();
		try {
			String content = FileIO.readText(file, encoding);
			Matcher matcher = Pattern.compile(find, ignoreCase ? Pattern.MULTILINE | Pattern.CASE_INSENSITIVE : Pattern.MULTILINE).matcher(content);
			if (matcher.find(start)) {
				info.start = matcher.start();
				info.end = matcher.end();
				// fillMatchInfo overwrites this column with the match's place inside the final
				// snippet.
				info.column = matcher.start() - Math.max(0, matcher.start() - 30);
			    info.length = matcher.group(0).length();
				fillMatchInfo(info, content, 0, encoding.equals("UTF-8"));
				return info;
			}
		} catch (Exception | Error e) {}
		info.start = info.end = info.column = info.length = -1;
		info.lineText = null;
		return info;
	}

	// 1-based number of the line containing the given offset
	private static int lineNumberAt(String str, String separator, int end) {
        int count = 1, offset = 0, index = 0;
        while ((index = str.indexOf(separator, offset)) != -1) {
            offset = index + separator.length();
            if (offset > end) {
                return count;
            }
            count++;
        }
        return count;
    }

	/**
	 * Finds find at or after character offset start by reading the file line by line. A search
	 * without line breaks looks inside each line. A search with line breaks is split into pieces
	 * that must end one line, equal each middle line completely and begin the last line. Offsets
	 * add each line's length plus ls, so they are exact only when the file uses one separator
	 * throughout.
	 */
	public static MatchInfo findMultiLine(File file, String find, boolean ignoreCase, String encoding, int start) {
		BufferedReader reader = null;    
		FileInputStream fs = null;
		MatchInfo info = new MatchInfo();
		try {
			boolean utf8 = encoding.equals("UTF-8");
			String ls = utf8 ? "\n" : readLineSeparator(file);
			// The limit of -1 keeps trailing empty pieces, so a search ending in a line break has
			// an empty last piece, which matches at the start of any line.
			String[] lines = find.split("(\r\n|\r|\n)", -1);
			String line;
			int linenum = 0, lineoffset = 0, lineStart = -1, n = 0, column = 0;
			fs = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(fs, encoding));
            while ((line = reader.readLine()) != null) {
				linenum++;
				// Lines that end, separator included, before start are skipped and only advance
				// lineoffset.
				if (line.length() + lineoffset + ls.length() < start) {
					lineoffset += line.length() + ls.length();
					continue;
				}
				// start becomes relative to the first line that reaches it, and 0 for every later
				// line. With 10-character lines, \n and start 15, the first line covers 0 to 10
				// and is skipped; the second begins at 11, so start becomes 4 inside it.
				if (lineoffset >= start) {
					start = 0;
				} else {
					start -= lineoffset;
				}
				if (lines.length == 1) {
					column = indexOfText(line, find, ignoreCase, start);
					if (column >= 0) {
						info.line = linenum;
						// end and length use find.length(), taking the matched text to be as long
						// as the search string.
						info.start = lineoffset + column;
						info.end = lineoffset + column + find.length();
						info.length = find.length();
						fillMatchInfo(info, line, lineoffset, utf8);
						return info;
					}
				} else {
					// n counts the pieces matched so far; a middle piece must equal the whole
					// line, which is then appended to lineText for the snippet.
					if (n > 0 && n < lines.length - 1) {
						if (equalsText(line, lines[n], ignoreCase)) {
							info.lineText += new StringBuffer().append(line).append(ls).toString();
							n++;
						} else {
							// On a mismatch the sequence restarts from the first piece, which this
							// same line may end with.
							column = n = 0;
						}
					} else if (n > 0) {
						// The last piece only needs to begin the line; the match starts column
						// characters into its first line, and the joined lines become the snippet
						// text.
						if (startsWithText(line, lines[n], ignoreCase)) {
							info.start = lineStart + column;
							info.end = lineStart + column + find.length();
							info.length = find.length();
							fillMatchInfo(info, info.lineText + line, lineStart, utf8);
							return info;
						}
						// A failed last piece resets the state and falls through, so this same
						// line may start a new candidate.
						column = n = 0;
					}
					if (n == 0) {
						// The first piece ends the line, so the match starts that far before its end,
						// which must not lie before start.
						if (endsWithText(line, lines[n], ignoreCase) && line.length() - lines[n].length() >= start) {
							lineStart = lineoffset;
							column = line.length() - lines[n].length();
							info.lineText = new StringBuffer().append(line).append(ls).toString();
							n++;
							info.line = linenum;
						}
					}
				}
				lineoffset += line.length() + ls.length();
            }
		} catch (Exception | Error e) {
		} finally {
            try {
                if (fs != null) {
                    fs.close();
				}
				if (reader != null) {
                    reader.close();
				}
			} catch (java.io.IOException io) {
			}
		}
		// Reached on a miss, an unreadable file or an unsupported encoding.
		info.start = info.end = info.column = info.length = -1;
		info.lineText = null;
		return info;
	}

	// Returns the character offset of the first match, or -1
	public static int indexOfFirstMatch(File file, String find, boolean ignoreCase, String encoding) {
		BufferedReader reader = null;    
		FileInputStream fs = null;
		int matchStart = -1;
		try {
			// Matches lines with the same piece rules as findMultiLine, but always from the start
			// of the file, without a snippet, and stops at the first completed match.
			boolean utf8 = encoding.equals("UTF-8");
			String ls = utf8 ? "\n" : readLineSeparator(file);
			String[] lines = find.split("(\r\n|\r|\n)", -1);
			String line;
			int n = 0, column = 0, startOffset = 0, lineStart = 0;
			fs = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(fs, encoding));
            while ((line = reader.readLine()) != null) {
				if (lines.length == 1) {
					column = indexOfText(line, find, ignoreCase, 0);
					if (column >= 0) {
						matchStart = startOffset + column;
						break;
					}
				} else {
					if (n > 0 && n < lines.length - 1) {
						if (equalsText(line, lines[n], ignoreCase)) {
							n++;
						} else {
							column = n = 0;
						}
					} else if (n > 0) {
						if (startsWithText(line, lines[n], ignoreCase)) {
							matchStart = lineStart + column;
							break;
						}
						column = n = 0;
					}
					if (n == 0) {
						if (endsWithText(line, lines[n], ignoreCase)) {
							lineStart = startOffset;
							column = line.length() - lines[n].length();
							n++;
						}
					}
				}
				startOffset += line.length() + ls.length();
            }
		} catch (Exception | Error e) {
		} finally {
            try {
                if (fs != null) {
                    fs.close();
				}
				if (reader != null) {
                    reader.close();
				}
			} catch (java.io.IOException io) {
			}
		}
		return matchStart;
	}

	/**
	 * With ignoreCase the index is taken in the lowercased source, which equals the original
	 * position when lowercasing keeps the length.
	 */
	public static int indexOfText(String source, String match, boolean ignoreCase, int start) {
		return ignoreCase ? source.toLowerCase().indexOf(match.toLowerCase(), start) : source.indexOf(match, start);
	}

	public static boolean equalsText(String source, String match, boolean ignoreCase) {
		return ignoreCase ? source.equalsIgnoreCase(match) : source.equals(match);
	}

	public static boolean startsWithText(String source, String match, boolean ignoreCase) {
		return ignoreCase ? source.toLowerCase().startsWith(match.toLowerCase()) : source.startsWith(match);
	}

	public static boolean endsWithText(String source, String match, boolean ignoreCase) {
		return ignoreCase ? source.toLowerCase().endsWith(match.toLowerCase()) : source.endsWith(match);
	}

	/**
	 * Returns the first line break in the file: a CR or LF byte, plus the next byte when it is the
	 * other of the two, giving \r\n or \n\r, so \n\n gives just \n. Bytes are read one at a time
	 * and cast to char. A file without breaks yields \n, and read errors reach the caller.
	 */
	public static String readLineSeparator(File file) throws java.io.IOException {
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(file);
			StringBuilder buffer = new StringBuilder();
			char sep, c;
            while (fs.available() > 0) {
				c = (char)fs.read();
				if (c == '\n' || c == '\r') {
					buffer.append(sep = c);
					if (fs.available() > 0) {
						c = (char)fs.read();
						if (c != sep && (c == '\r' || c == '\n'))
							buffer.append(c);
					}
					return buffer.toString();
				}
            }
		} finally {
            if (fs != null) {
                fs.close();
            }
        }
		return "\n";
    }

	/**
	 * Applies the readLineSeparator rule to the characters of text.
	 */
	public static String detectLineSeparator(String text) {
		StringBuilder buffer = new StringBuilder();
		char sep, c;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if ((c = chars[i]) == '\n' || c == '\r') {
				buffer.append(sep = c);
				if (i < chars.length - 1) {
					c = chars[++i];
					if (c != sep && (c == '\r' || c == '\n')) {
						buffer.append(c);
					}
				}
				return buffer.toString();
			}
        }
		return "\n";    
	}

	// Builds the preview snippet around the match and adjusts column and length to it
	private static void fillMatchInfo(MatchInfo info, String text, int textStart, boolean utf8) {
		String ls = utf8 ? "\n" : detectLineSeparator(text);
		// Only findFrom leaves line unset, and it passes the whole file with textStart 0, so
		// info.start is already relative.
		if (info.line == -1)
		    info.line = lineNumberAt(text, ls, info.start);
		// The snippet starts at most 30 characters before the match and keeps at most 130
		// characters, not counting the ellipses.
		int contextWidth = 30, snippetWidth = 130;
		String prefix = "";
		int start = info.start - textStart;
		// Far from the start of text, the snippet begins at the first separator within the 30
		// characters before the match; if there is none, it begins exactly 30 characters back
		// behind a ... prefix. Near the start, it begins at the first separator if that lies
		// before the match, otherwise at 0.
		if (start > contextWidth) {
			start = text.indexOf(ls, start - contextWidth);
			if (start == -1 || start > (info.start - textStart)) {
				start = info.start - textStart - contextWidth;
				prefix += "...";
			}
		} else {
			start = text.indexOf(ls);
			if (start == -1 || start > (info.start - textStart))
				start = 0;
		}
		// column is the match's position inside lineText: a match 100 characters in, with no
		// separator in the window, starts the snippet at 70 behind ..., giving 100 + 3 - 70 = 33.
		info.column = info.start - textStart + prefix.length() - start;
		int pos = text.length() - start;
		// When more than 130 characters remain, the snippet keeps 130 and gets a trailing ...
		if (pos > snippetWidth) {
			info.lineText = new StringBuffer().append(prefix).append(text.substring(start, start + snippetWidth) + "...").toString();
		} else 
			info.lineText = new StringBuffer().append(prefix).append(text.substring(start, text.length())).toString();
		// The snippet is also cut at the first separator after the match, so the preview ends on
		// the match's last line.
		pos = info.length + info.column;
		if (pos < info.lineText.length()) {
			int n = info.lineText.indexOf(ls, pos);
			if (n != -1) {
				info.lineText = info.lineText.substring(0, n);
			}
		}
		// length is clipped so column plus length stays within the snippet, for instance when the
		// 130-character cut falls inside the match.
		if ((info.length + info.column) > info.lineText.length()) 
		    info.length = info.lineText.length() - info.column;
	}

	/**
	 * Accepts baseName.smali and numbered variants such as Foo.2.smali for a base of Foo; the base
	 * goes through Messages.escapeRegex before it is put into the pattern.
	 */
	private class SmaliNameFilter implements FilenameFilter {
		private final String baseName;

		SmaliNameFilter(String baseName) {
			this.baseName = baseName;
		}

		@Override 
		public boolean accept(File dir, String name) {
			return name.equals(new StringBuffer().append(baseName).append(".smali").toString()) || name.matches(new StringBuffer().append("^" + Messages.escapeRegex(baseName)).append("\\.\\d+\\.smali$").toString());    
		}
	}

	/**
	 * Accepts baseName itself, or baseName followed by a dot and digits, such as com and com.1.
	 */
	private class BaseNameFilter implements FilenameFilter {
		private final String baseName;

		BaseNameFilter(String baseName) {
			this.baseName = baseName;
		}

		@Override 
		public boolean accept(File dir, String name) {
			return name.equals(baseName) || name.matches(new StringBuffer().append("^" + Messages.escapeRegex(baseName)).append("\\.\\d+$").toString());    
		}
	}

	/**
	 * Resolves a slash-separated class path under root to its smali file. For com/foo/Bar it tries
	 * each directory named com or com.N, then foo or foo.N inside it, and finally Bar.smali or
	 * Bar.N.smali. It returns the first file whose text from FileIO.readLines(file, 1), trimmed,
	 * ends with L, fullName and a semicolon, the class descriptor a smali file declares. It
	 * returns null when no path leads to such a file.
	 */
	public static File findSmaliFile(File root, String name, String fullName) {
		int n = name.indexOf('/');
		if (n != -1) {
			String start = name.substring(0, n);
			// The filters are inner classes, so a TextSearch instance is made only to construct
			// them.
			File[] files = root.listFiles(new TextSearch().new BaseNameFilter(start));
			if (files == null || files.length == 0) {
				return null;
			}
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				File subFile = findSmaliFile(file, name.substring(n + 1), fullName);
				if (subFile != null) {
					return subFile;
				}
			}
		} else {
			File file = new File(root, name + ".smali");
			File[] files = null;
			// An exact Bar.smali that FileUtils.nameEquals accepts is the only candidate;
			// otherwise the numbered variants are listed as well.
			if (file.isFile() && FileUtils.nameEquals(file, name + ".smali")) {
				files = new File[] {file};
			} else {
				files = root.listFiles(new TextSearch().new SmaliNameFilter(name));
			}
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					file = files[i];
					if (file.isFile()) {
						if (FileIO.readLines(file, 1).trim().endsWith(new StringBuffer().append(new StringBuffer().append("L").append(fullName).toString()).append(";").toString()))
							return file;
					}
				}
			}
		}
		return null;
	}

    /**
     * Result of a search: start and end are character offsets in the file, line is 1-based with -1
     * meaning unset, lineText is the preview snippet, and column and length locate the match
     * inside that snippet.
     */
    public static class MatchInfo {
	    public int start;
	    public int end;
	    public int column;
	    public int length;
	    public int line = -1;
	    public String lineText;
	    public boolean flag = false;

        @Override
        public int hashCode() {
            return Arrays.hashCode(new Object[] {new Integer(start), new Integer(end), new Integer(column), new Integer(length), new Integer(line), lineText, new Boolean(flag)});
        }
    }
}
