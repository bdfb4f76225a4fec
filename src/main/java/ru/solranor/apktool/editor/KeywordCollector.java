/*
 * Turns an ANTLR lexer vocabulary into completion keywords by keeping only the quoted literal
 * names that look like words.
 */
package ru.solranor.apktool.editor;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.Vocabulary;

/**
 * Completion keywords of a language, read from its lexer's vocabulary.
 */
public class KeywordCollector {

	/**
	 * The literal tokens that are words, such as 'while' or '@media', without their quotes.
	 */
	public static String[] collect(Vocabulary vocabulary) {
		List<String> words = new ArrayList<>();
		for (int type = 1; type <= vocabulary.getMaxTokenType(); type++) {
			String literal = vocabulary.getLiteralName(type);
			// Token types start at 1. The pattern keeps 'while' or '@media' but drops '{' or '->',
			// and the substring strips the two quotes.
			if (literal != null && literal.matches("'@?[A-Za-z_][\\w-]*'"))
				words.add(literal.substring(1, literal.length() - 1));
		}
		return words.toArray(new String[0]);
	}

}
