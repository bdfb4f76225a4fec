/*
 * Turns byte counts into readable sizes with two decimals, in decimal units (kB, MB…) or binary
 * units (KiB, MiB…). If formatting throws, it falls back to a whole-number form.
 */
package ru.solranor.apktool.util;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class SizeFormatter {
	
	public static String formatSize(long bytes, boolean si) {
		try {
			return si ? formatDecimal(bytes) : formatBinary(bytes);
		} catch(Exception ex) {
			return formatUnits(bytes, si);
		}
	}
	
	public static String formatDecimal(long bytes) {
		// Values between -999 and 999 print unchanged in bytes.
		if (-1000 < bytes && bytes < 1000) {
			return bytes + " B";
		}
		CharacterIterator ci = new StringCharacterIterator("kMGTPE");
		// Divides while the value would round to 1000.0 or more. At 999950 bytes this gives 1.00
		// MB, while 999949 bytes stays 999.95 kB.
		while (bytes <= -999950 || bytes >= 999950) {
			bytes /= 1000;
			ci.next();
		}
		return String.format("%.2f %cB", bytes / 1000.0, ci.current());
	}
	
	public static String formatBinary(long bytes) {
		// Math.abs cannot negate Long.MIN_VALUE, so MAX_VALUE is used as its magnitude.
		long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
		if (absB < 1024) {
			return bytes + " B";
		}
		long value = absB;
		CharacterIterator ci = new StringCharacterIterator("KMGTPE");
		// Each pass shifts the value down 10 bits and moves up one unit while the magnitude
		// exceeds the threshold shifted right by i. Since i takes the values 40, 30, 20, 10 and 0,
		// there are at most five passes, ending at E.
		for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
			value >>= 10;
			ci.next();
		}
		// The sign is restored after the shifting is done on the magnitude.
		value *= Long.signum(bytes);
		return String.format("%.2f %ciB", value / 1024.0, ci.current());
	}
	
	/**
	 * Uses truncating integer division: 1536 gives '1 KiB' in binary and 1500 gives '1 KB' with
	 * si. Negative sizes print unchanged in bytes, and anything at tera scale or above stays in T.
	 */
	public static String formatUnits(long size, boolean si) {
		String end = "i";
		long unit = 1024;
		if (si) {
			unit = 1000;
			end = "";
		}
		long k = unit, m = unit * unit, g = unit * unit * unit, t = unit * unit * unit * unit;
		if (size >= 0 && size < k) {
			return size + " B";
		} else if (size >= k && size < m) {
			return  (size / k) + " K" + end + "B";
		} else if (size >= m && size < g) {
			return (size / m) + " M" + end + "B";
		} else if (size >= g && size < t) {
			return (size / g) + " G" + end + "B";
		} else if (size >= t) {
			return (size / t) + " T" + end + "B";
		}
		return size + " B";
	}
	
}
