/*
 * Turns the token text of a quoted char literal into the single character it stands for, including
 * backslash escapes.
 */
package ru.solranor.util;

import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Reads smali literals.
 */
public class LiteralUtils {

	/**
	 * The character of a char literal as a one-character string: 'a' gives "a", '\n' a line feed,
	 * '\u0041' "A".
	 */
	public static String unescapeChar(TerminalNode literal) {
		String text = literal.getText();
		// Strips the two quotes. A body shorter than two characters, or one not starting with a
		// backslash, is the character itself.
		String body = text.substring(1, text.length() - 1);
		if (body.length() < 2 || body.charAt(0) != '\\') {
			return body;
		}
		char c = body.charAt(1);
		switch (c) {
			case 'b':
				return "\b";
			case 't':
				return "\t";
			case 'n':
				return "\n";
			case 'f':
				return "\f";
			case 'r':
				return "\r";
			case 'u':
				return String.valueOf((char) Integer.parseInt(body.substring(2), 16));
			default:
				// \' \" and \\ stand for the character itself
				return String.valueOf(c);
		}
	}
}
