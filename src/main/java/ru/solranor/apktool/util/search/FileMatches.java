/*
 * Collects the matches found in one file under one whole-word setting, plus a public expanded flag
 * that starts true. Matches are kept in the order added and read back by position; reset empties
 * them and stores a new whole-word value so the same object can be refilled.
 */
package ru.solranor.apktool.util.search;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileMatches {
	private java.io.File file;
	private List<TextSearch.MatchInfo> matches = new ArrayList<>();
	private boolean wholeWord;
	public boolean expanded = true;

	public FileMatches(File file, boolean wholeWord) {
		this.file = file;
		this.wholeWord = wholeWord;
	}

	public void addMatch(TextSearch.MatchInfo match) {
		matches.add(match);
	}

	public int getMatchCount() {
		return matches.size();
	}
	
	public TextSearch.MatchInfo getMatch(int position) {
		return matches.get(position);
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	public File getFile() {
		return file;
	}

	public boolean isWholeWord() {
		return wholeWord;
	}
	
	public void reset(boolean wholeWord) {
		matches.clear();
		this.wholeWord = wholeWord;
	}

	@Override
	public String toString() {
		return file.getAbsolutePath();
	}

	/**
	 * Uses only the file and the whole-word flag, so the hash stays the same as matches are added
	 * or cleared.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {file, wholeWord});
	}
}
