package com.editor.core.common;

import com.g.a.b.c_2;
import com.g.a.b.j;
import com.g.a.b.k;
import com.g.a.b.s;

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
	protected boolean a;
	protected final k language;
	protected final ReportSink reportSink;

	public LexTask(k language, ReportSink reportSink) {
		this.language = language;
		this.reportSink = reportSink;
	}

	/**
	 * Adds the colour runs of text to out; each run ends at its offset, inclusive.
	 */
	protected void a(List<s<c_2.a_2>> out, String text) {
		if (text.length() > 0) {
			out.add(new s<c_2.a_2>(text.length() - 1, c_2.a_2.k));
		}
	}

	/**
	 * The colour runs of text. Runs on the editor's worker thread.
	 */
	public List<s<c_2.a_2>> tokenize(String text) {
		List<s<c_2.a_2>> runs = new ArrayList<>();
		a(runs, text);
		return runs;
	}

	/**
	 * Writes text reformatted to writer and returns where the caret lands in the new text.
	 */
	public int a(j writer, CharSequence text, int indent, int caret) {
		writer.a(text);
		return caret;
	}

	/** Whether a(j, ...) reformats. */
	public boolean d() {
		return false;
	}

	/**
	 * The smallest bracket pair, brackets included, that holds selStart..selEnd (end exclusive)
	 * and is larger than it; the whole text when there is none.
	 */
	public a_2 a(String text, int selStart, int selEnd) {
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
						return new a_2(i, close + 1);
					}
				}
			}
		}
		return new a_2(0, text.length());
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
		return language.a(out, typed);
	}

	/** Whether an error was found at offset. */
	public boolean hasFeature(int offset) {
		return false;
	}

	/** A range of text, end exclusive. */
	public static class a_2 {
		public final int start, end;

		public a_2(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
}
