package com.g.a.b;

/**
 * Text writer for reformatting. Every line starts with the current indent, which a(int) raises
 * and b(int) lowers; the indent is written with the line's first character, so blank lines
 * stay empty.
 */
public class j {
	private final StringBuilder text = new StringBuilder();
	private int indent = 0;
	private boolean lineStart = false;

	public void a(CharSequence part) {
		for (int i = 0; i < part.length(); i++) {
			b(part.charAt(i));
		}
	}

	public void b(char c) {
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

	public void a(int n) {
		indent += n;
	}

	public void b(int n) {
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
