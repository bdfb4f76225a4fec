/*
 * Maps a file name or a syntax number to a fresh highlighter, and maps a highlighter back to its
 * number. forFileName turns the extension into a number and hands it to forSyntax. The cases in
 * forSyntax must stay in step with the SYNTAXES order that indexOf searches.
 */
package ru.solranor.apktool.editor;

import com.editor.core.common.Language;
import com.editor.core.common.LexTask;

import java.util.Locale;

import ru.solranor.apktool.service.ReportSink;

/**
 * Picks the highlighter of an editor tab. Syntax numbers are positions in R.array.syntax_values;
 * every call makes a new instance, since a highlighter keeps the state of its own text.
 */
public class LexTaskFactory {

	/** The type behind each syntax number; 0 is plain text. */
	private static final Class<?>[] SYNTAXES = {LexTask.class, SmaliLexTask.class,
			XmlAutoComplete.class, JsonHighlighter.class, CssHighlighter.class,
			JavaHighlighter.class, CppHighlighter.class, JavaScriptHighlighter.class};

	public static LexTask createDefault() {
		return new LexTask(new Language(), null);
	}

	/**
	 * By the file name's extension; unknown extensions get plain text.
	 */
	public static LexTask forFileName(String displayName, ReportSink sink) {
		String name = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
		// Without a dot, lastIndexOf gives -1, so the whole name counts as the extension.
		// "Main.JAVA" lowercases to "java" and gets 5; "README" gets 0.
		String extension = name.substring(name.lastIndexOf('.') + 1);
		int syntax;
		switch (extension) {
			case "smali":
				syntax = 1;
				break;
			case "xml":
				syntax = 2;
				break;
			case "json":
				syntax = 3;
				break;
			case "css":
				syntax = 4;
				break;
			case "java":
				syntax = 5;
				break;
			case "c":
			case "cpp":
			case "h":
				syntax = 6;
				break;
			case "js":
				syntax = 7;
				break;
			default:
				syntax = 0;
		}
		return forSyntax(syntax, sink);
	}

	public static int indexOf(LexTask task) {
		// The loop stops above 0 because every highlighter is a LexTask and would match the first
		// entry. A task that matches none of the others falls through to 0.
		for (int i = SYNTAXES.length - 1; i > 0; i--) {
			if (SYNTAXES[i].isInstance(task))
				return i;
		}
		return 0;
	}

	/**
	 * The sink, which may be null, collects the errors of the highlighters that parse in the
	 * background (smali and XML).
	 */
	public static LexTask forSyntax(int syntax, ReportSink sink) {
		switch (syntax) {
			case 1:
				return new SmaliLexTask(sink);
			case 2:
				return new XmlAutoComplete(sink);
			case 3:
				return new JsonHighlighter();
			case 4:
				return new CssHighlighter();
			case 5:
				return new JavaHighlighter();
			case 6:
				return new CppHighlighter();
			case 7:
				return new JavaScriptHighlighter();
			default:
				// Unknown numbers, 0 included, give plain text with no sink.
				return createDefault();
		}
	}

}
