package com.g.a.b;

import java.util.ArrayList;

/**
 * The keywords of a language, offered as completions.
 */
public class k {
	private String[] keywords = new String[0];

	public void a(String[] keywords) {
		this.keywords = keywords;
	}

	/**
	 * Adds to out every keyword that starts with the typed word and is longer than it, and
	 * returns the typed word, which a chosen completion replaces.
	 */
	public CharSequence a(ArrayList<String> out, CharSequence typed) {
		String word = typed.toString();
		for (String keyword : keywords) {
			if (keyword.startsWith(word) && keyword.length() > word.length()) {
				out.add(keyword);
			}
		}
		return word;
	}
}
