package com.editor.core.common;

import com.editor.core.common.ColorScheme.TokenType;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.service.ReportSink;

/**
 * The language behind an editor: colours the text, and may reformat it, find the range that
 * encloses a selection and tell where errors are. This base knows no syntax: the whole text is
 * one plain run, formatting copies the text, and the enclosing range is found by bracket
 * matching.
 */
public class LexTask {
	private static final String OPEN = "([{", CLOSE = ")]}";

	/** Stop flag: tokenising loops end when it is set. */
	protected boolean stopped;
	protected final Language language;
	protected final ReportSink reportSink;

	public LexTask(Language language, ReportSink reportSink) {
		this.language = language;
		this.reportSink = reportSink;
	}

	/**
	 * Adds the colour runs of text to out; each run ends at its offset, inclusive.
	 */
	protected void highlight(List<Pair<TokenType>> out, String text) {
		if (text.length() > 0) {
			out.add(new Pair<TokenType>(text.length() - 1, TokenType.NORMAL));
		}
	}

	/**
	 * The colour runs of text. Runs on the editor's worker thread.
	 */
	public List<Pair<TokenType>> tokenize(String text) {
		List<Pair<TokenType>> runs = new ArrayList<>();
		highlight(runs, text);
		return runs;
	}

	/**
	 * Writes text reformatted to writer and returns where the caret lands in the new text.
	 */
	public int format(FormatWriter writer, CharSequence text, int indent, int caret) {
		writer.append(text);
		return caret;
	}

	/** Whether format reformats. */
	public boolean canFormat() {
		return false;
	}

	/**
	 * The smallest bracket pair, brackets included, that holds selStart..selEnd (end exclusive)
	 * and is larger than it; the whole text when there is none.
	 */
	public Range enclosingRange(String text, int selStart, int selEnd) {
		int[] depth = new int[OPEN.length()];
		for (int i = selStart - 1; i >= 0; i--) {
			char c = text.charAt(i);
			int kind = CLOSE.indexOf(c);
			if (kind >= 0) {
				depth[kind]++;
			} else if ((kind = OPEN.indexOf(c)) >= 0) {
				if (depth[kind] > 0) {
					depth[kind]--;
				} else {
					int close = findClose(text, i, kind);
					if (close >= selEnd) {
						return new Range(i, close + 1);
					}
				}
			}
		}
		return new Range(0, text.length());
	}

	private int findClose(String text, int open, int kind) {
		int depth = 0;
		for (int i = open + 1; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == OPEN.charAt(kind)) {
				depth++;
			} else if (c == CLOSE.charAt(kind) && depth-- == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds to out the completions of typed, the word before the caret, and returns the part of
	 * typed that a chosen one replaces.
	 */
	public CharSequence complete(ArrayList<String> out, CharSequence typed) {
		return language.complete(out, typed);
	}

	/** Whether an error was found at offset. */
	public boolean hasErrorAt(int offset) {
		return false;
	}

	/** A range of text, end exclusive. */
	public static class Range {
		public final int start, end;

		public Range(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
}
