package com.editor.core.common;

/**
 * Text writer for reformatting. Every line starts with the current indent, which indent(int) raises
 * and unindent(int) lowers; the indent is written with the line's first character, so blank lines
 * stay empty.
 */
public class FormatWriter {
	private final StringBuilder text = new StringBuilder();
	private int indent = 0;
	private boolean lineStart = false;

	public void append(CharSequence part) {
		for (int i = 0; i < part.length(); i++) {
			append(part.charAt(i));
		}
	}

	public void append(char c) {
		if (lineStart && c != '\n') {
			for (int i = 0; i < indent; i++) {
				text.append(' ');
			}
			lineStart = false;
		}
		text.append(c);
		if (c == '\n') {
			lineStart = true;
		}
	}

	public void indent(int n) {
		indent += n;
	}

	public void unindent(int n) {
		indent = Math.max(0, indent - n);
	}

	public int length() {
		return text.length();
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
