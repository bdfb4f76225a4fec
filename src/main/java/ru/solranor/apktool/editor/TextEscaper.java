/*
 * Decides how a whitespace run between markup reaches the FormatWriter: kept whole, or cut down to
 * its newlines.
 */
package ru.solranor.apktool.editor;

import com.editor.core.common.FormatWriter;

/**
 * Writes the whitespace between XML markup for the reformatter.
 */
public class TextEscaper {

	/**
	 * A run that breaks lines keeps only its line breaks, so the writer indents each new line
	 * afresh; a run within one line is written as it is.
	 */
	public static void appendEscaped(FormatWriter writer, String text) {
		if (text.indexOf('\n') < 0) {
			writer.append(text);
			return;
		}
		// For example, "\n    \n  " writes "\n\n" and its spaces are dropped.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n')
				writer.append("\n");
		}
	}

}
