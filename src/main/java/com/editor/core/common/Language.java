package com.editor.core.common;

import java.util.ArrayList;

/**
 * The keywords of a language, offered as completions.
 */
public class Language {
	private String[] keywords = new String[0];

	public void setKeywords(String[] keywords) {
		this.keywords = keywords;
	}

	/**
	 * Adds to out every keyword that starts with the typed word and is longer than it, and
	 * returns the typed word, which a chosen completion replaces.
	 */
	public CharSequence complete(ArrayList<String> out, CharSequence typed) {
		String word = typed.toString();
		for (String keyword : keywords) {
			if (keyword.startsWith(word) && keyword.length() > word.length()) {
				out.add(keyword);
			}
		}
		return word;
	}
}
