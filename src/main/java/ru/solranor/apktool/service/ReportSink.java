/*
 * Records each reported error of one file as an inclusive {start, stop} character range plus a
 * running count, and keeps every sink in one static map keyed by file. ANTLR calls syntaxError
 * through the listener interface. The editor then asks hasErrorAt for an offset and getErrorCount
 * for a badge, and calls clearErrors before a new pass. Every method that reads or writes the list
 * locks the sink, while the shared map has its own lock.
 */
package ru.solranor.apktool.service;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Pair;

/**
 * Collects the errors found in one file, by its lexer and parser or by a checker, so the editor
 * can mark them. Each new sink is registered under its file (see Registry).
 */
public class ReportSink extends BaseErrorListener {
	private final File file;
	/**
	 * Each entry is {start, stop} in character offsets, with stop never below start.
	 */
	private final List<int[]> errors = new ArrayList<>();
	private int errorCount = 0;

	public ReportSink(File file) {
		this.file = file;
		// Constructing a sink registers it, and a later sink for an equal File replaces the
		// earlier one in the map.
		synchronized (Registry.sinks) {
			Registry.sinks.put(file, this);
		}
	}

	public File getFile() {
		return file;
	}

	public synchronized void clearErrors() {
		errors.clear();
		errorCount = 0;
	}

	/**
	 * Both ends count: a range {10, 12} matches offsets 10, 11 and 12.
	 */
	public synchronized boolean hasErrorAt(int offset) {
		for (int[] range : errors) {
			if (offset >= range[0] && offset <= range[1]) {
				return true;
			}
		}
		return false;
	}

	public synchronized int getErrorCount() {
		return errorCount;
	}

	/**
	 * offending may be a Token, a rule context, a (start, stop) pair or anything else; without a
	 * position of its own the lexer's current token is used, and failing that the error is only
	 * counted.
	 */
	@Override
	public synchronized void syntaxError(Recognizer<?, ?> recognizer, Object offending, int line, int charPosition, String msg, RecognitionException e) {
		// -1 marks "no position found", so the error is counted but gets no range.
		int start = -1, stop = -1;
		if (offending instanceof Token) {
			start = ((Token) offending).getStartIndex();
			stop = ((Token) offending).getStopIndex();
		} else if (offending instanceof ParserRuleContext) {
			ParserRuleContext context = (ParserRuleContext) offending;
			start = context.getStart().getStartIndex();
			// A context whose stop token is not set yet marks just its first character.
			stop = (context.getStop() == null ? start : context.getStop().getStopIndex());
		} else if (offending instanceof Pair && ((Pair<?, ?>) offending).a instanceof Integer) {
			start = (Integer) ((Pair<?, ?>) offending).a;
			stop = (Integer) ((Pair<?, ?>) offending).b;
		} else if (recognizer instanceof Lexer) {
			start = ((Lexer) recognizer)._tokenStartCharIndex;
			// At the start of a token the lexer's char index can still equal the token start, so
			// index minus one would fall below start; for example start 10 and index 10 give 9,
			// which max lifts to 10.
			stop = Math.max(start, ((Lexer) recognizer).getCharIndex() - 1);
		}
		if (start >= 0) {
			errors.add(new int[] {start, Math.max(start, stop)});
		}
		// Counted even without a range, so getErrorCount can exceed the number of marked ranges.
		errorCount++;
	}

	/**
	 * The sinks by file: find returns the one made for a file, or null.
	 */
	public static class Registry {
		/**
		 * Static, so every Registry instance, such as AppPrefs.fileHandlers, reads the same map.
		 */
		private static final Map<File, ReportSink> sinks = new HashMap<>();

		public ReportSink find(File file) {
			synchronized (sinks) {
				return sinks.get(file);
			}
		}
	}
}
