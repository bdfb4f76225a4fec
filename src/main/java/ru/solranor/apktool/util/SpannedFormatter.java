/*
 * Expands String.format-style placeholders in a CharSequence while keeping spans. Each placeholder
 * match is replaced in place inside a SpannableStringBuilder. A Spanned argument for %s is
 * inserted as it is, so its styling survives. Other arguments are formatted with String.format in
 * the given locale.
 */
package ru.solranor.apktool.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpannedFormatter {
	
	/**
	 * Group 1 is an explicit 'n$' index or '<' for the previous argument. Group 2 holds flags,
	 * width and precision. Group 3 is the conversion: one letter or %, or t/T followed by a date
	 * letter.
	 */
	public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("%([0-9]+\\$|<?)([^a-zA-z%]*)([[a-zA-Z%]&&[^tT]]|[tT][a-zA-Z])");
	
	public static SpannedString format(CharSequence format, final Object... args) {
		return formatWithLocale(Locale.getDefault(), format, args);
	}
	
	public static SpannedString formatWithLocale(Locale locale, CharSequence format, final Object... args) {
		SpannableStringBuilder builder = new SpannableStringBuilder(format);
		int previousPosition = 0;
		// Index of the last argument used by an implicit placeholder; it starts at -1 so the first
		// plain %s takes args[0].
		int currentPosition = -1;
		while (previousPosition < builder.length()) {
			// The matcher is rebuilt on each pass because replace changes the builder's text.
			Matcher matcher = PLACEHOLDER_PATTERN.matcher(builder);
			if (!matcher.find(previousPosition)) {
				break;
			}
			int start = matcher.start();
			int end = matcher.end();
			String positionString = matcher.group(1);
			String flags = matcher.group(2);
			String conversion = matcher.group(3);
			CharSequence insertion;
			if (conversion.equals("%")) {
				insertion = "%";
			} else if (conversion.equals("n")) {
				insertion = "\n";
			} else {
				int position;
				if (positionString.equals("")) {
					position = ++currentPosition;
				} else if (positionString.equals("<")) {
					position = currentPosition;
				} else {
					// '2$' is one-based: the trailing $ is stripped and 1 is subtracted, giving
					// args[1]. currentPosition is left unchanged.
					position = Integer.parseInt(positionString.substring(0, positionString.length() - 1)) - 1;
				}
				// An index past the end of args throws ArrayIndexOutOfBoundsException, which is
				// not caught here.
				Object argument = args[position];
				if (conversion.equals("s") && argument instanceof Spanned) {
					insertion = (Spanned) argument;
				} else {
					insertion = String.format(locale, "%" + flags + conversion, argument);
				}
			}
			builder.replace(start, end, insertion);
			// Scanning resumes after the inserted text, so '%' signs inside an argument are not
			// expanded. For example, %d with 42 at index 5 resumes at index 7.
			previousPosition = start + insertion.length();
		}
		return new SpannedString(builder);
	}
}
