/*
 * Compares two files by type, then walks both lowered names together, taking digit runs as numbers
 * and other characters one by one, and falls back to the exact name to break ties.
 */
package ru.solranor.apktool.util;

import android.content.Context;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the entries of one folder: folders first, then names ignoring case, with runs of digits
 * compared by value ("img2" before "img10").
 */
public class FileNameComparator implements Comparator<File> {

	public FileNameComparator(Context context, File dir) {
	}

	@Override
	public int compare(File a, File b) {
		if (a.isDirectory() != b.isDirectory()) {
			return a.isDirectory() ? -1 : 1;
		}
		String x = a.getName().toLowerCase(), y = b.getName().toLowerCase();
		int i = 0, j = 0;
		while (i < x.length() && j < y.length()) {
			char c = x.charAt(i), d = y.charAt(j);
			if (Character.isDigit(c) && Character.isDigit(d)) {
				int si = i, sj = j;
				while (i < x.length() && Character.isDigit(x.charAt(i))) i++;
				while (j < y.length() && Character.isDigit(y.charAt(j))) j++;
				// Leading zeros are dropped but one digit is kept: "007" becomes "7" and "0" stays
				// "0".
				String n = x.substring(si, i).replaceFirst("^0+(?=.)", ""), m = y.substring(sj, j).replaceFirst("^0+(?=.)", "");
				// A longer number is larger; equal lengths compare digit by digit, so "2" against
				// "10" gives 1 - 2, negative.
				int result = n.length() != m.length() ? n.length() - m.length() : n.compareTo(m);
				if (result != 0) {
					return result;
				}
			} else {
				if (c != d) {
					return c - d;
				}
				i++;
				j++;
			}
		}
		// When one name is a prefix of the other, the shorter remainder comes first: "img" before
		// "img2".
		int result = (x.length() - i) - (y.length() - j);
		// Names that differ only in case get a fixed order, so the comparison never reports two
		// distinct names as equal.
		return result != 0 ? result : a.getName().compareTo(b.getName());
	}

}
