/*
 * Drives ANTLR lexing for editor highlighting, formatting and enclosing-range lookup, while
 * subclasses supply the lexer, the token colouring and an optional parse tree. The one lexer built
 * at construction is shared by every synchronized entry point, and each of them gives it fresh
 * input before use. When isAsync returns true, highlight hands the rewound input to a shared
 * background thread, which calls onStart and then refreshes the editor tabs. enclosingRange builds
 * the tree lazily through buildTree when getTree gives null, then searches it, and falls back to
 * the superclass answer.
 */
package ru.solranor.apktool.editor;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.FormatWriter;
import com.editor.core.common.Language;
import com.editor.core.common.LexTask;
import com.editor.core.common.Pair;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.Vocabulary;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

import ru.solranor.apktool.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktool.service.ReportSink;

public abstract class AbstractHighlighter<L extends Lexer> extends LexTask {

	/**
	 * Static, so background tasks from every highlighter instance run one at a time in submission
	 * order.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final L lexer;

	protected AbstractHighlighter(Language sa, ReportSink reporter) {
		super(sa, reporter);
		// This runs before the subclass's own field initializers, so createLexer must not use
		// subclass fields such as parser.
		lexer = createLexer();
	}

	protected AbstractHighlighter(Vocabulary source, ReportSink reporter) {
		this(new SourceAdapter(source), reporter);
	}

	protected boolean isAsync() {
		return false;
	}

	protected abstract L createLexer();

	protected abstract void highlightTokens(List<Pair<TokenType>> tokens, L lexer);
	protected void onStart(ANTLRInputStream input) {
	}
	protected void onFinish() {
	}

	protected abstract void buildTree(L lexer);

	protected ParseTree getTree() {
		return null;
	}

	/**
	 * Synchronized together with format and enclosingRange because all three reset and consume the
	 * same lexer.
	 */
	@Override
	protected final synchronized void highlight(List<Pair<TokenType>> highlights, String text) {
		ANTLRInputStream input = new ANTLRInputStream(text);
		lexer.setInputStream(input);
		highlightTokens(highlights, lexer);
		if (isAsync()) {
			// the rest of the work runs on the background executor
			input.reset();
			onFinish();
			executor.execute(new ParseTask(input));
		}
	}

	@Override
	public synchronized int format(FormatWriter writer, CharSequence source, int indentStep, int caret) {
		lexer.setInputStream(new ANTLRInputStream(source.toString()));
		return writeRange(writer, lexer, indentStep, caret);
	}

	/**
	 * By default this writes nothing and returns caret unchanged.
	 */
	protected int writeRange(FormatWriter writer, L lexer, int indentStep, int caret) {
		return caret;
	}

	@Override
	public synchronized LexTask.Range enclosingRange(String text, int index, int mode) {
		ParseTree tree = getTree();
		if (tree == null) {
			// Rewinds the lexer over the text last set by highlight or format, not over the text
			// argument, before buildTree parses it.
			lexer.reset();
			buildTree(lexer);
			tree = getTree();
		}
		LexTask.Range bracket = null;
		if (tree != null) {
			// The pair index and mode - 1 is treated as an inclusive span; for example, index 4
			// and mode 7 give the span 4..6.
			bracket = findNode(tree, index, mode - 1);
		}
		if (bracket == null)
			bracket = super.enclosingRange(text, index, mode);
		return bracket;
	}

	/**
	 * Checks a terminal node against its single token. A rule node that contains the span is
	 * searched child by child, and the first hit is returned; with no hit, the rule's own bounds
	 * are used. If the rule exactly equals the span, null is returned.
	 */
	private LexTask.Range findNode(ParseTree tree, int position, int length) {
		LexTask.Range result = null;
		if (tree instanceof TerminalNode) {
			Token c = ((TerminalNode) tree).getSymbol();
			result = makeSpan(position, length, c.getStartIndex(), c.getStopIndex());
		} else {
			ParserRuleContext p = (ParserRuleContext) tree;
			int start = p.start.getStartIndex();
			int end = p.stop.getStopIndex();

			if (position >= start && length <= end) {
				if (position != start || length != end) {
					int j = p.getChildCount();
					ParseTree child;

					for (int i = 0; i < j; i++) {
						child = p.getChild(i);
						result = findNode(child, position, length);
						if (result != null)
							break;
					}

					if (result == null)
						result = makeSpan(position, length, start, end);
				}
			}
		}

		return result;
	}

	/**
	 * Returns the half-open Range(c, d + 1) when [a, b] lies inside [c, d] without equalling it;
	 * for example, a=4, b=6, c=2, d=9 gives Range(2, 10).
	 */
	private LexTask.Range makeSpan(int a, int b, int c, int d) {
		if (a >= c && b <= d) {
			if (a == c && b == d)
				return null;
			return new LexTask.Range(c, d + 1);
		}
		return null;
	}

	/**
	 * If pos < level, the result is padding. If oldPos <= level <= pos, it is the larger of the
	 * two shifted positions less 1. Otherwise factor comes back unchanged. For example,
	 * padding=20, oldPos=10, pos=15, level=12 gives max(17,15)-1 = 16.
	 */
	public static int mapCaret(int padding, int oldPos, int pos, int level, int factor) {
		int indent = factor;

		if (pos < level)
			indent = padding;
		else if (level >= oldPos && level <= pos) {
			int a = padding - pos + level;
			int b = padding - pos + oldPos;
			indent = a >= b ? a : b;
			--indent;
		}

		return indent;
	}

	class ParseTask implements Runnable {

		private final ANTLRInputStream input;

		@Override
		public void run() {
			// Anything thrown by onStart is swallowed here, so the tab refresh below still
			// happens.
			try {
				AbstractHighlighter.this.onStart(input);
			} catch (Error|Exception ex) {
			}
			EditorPagerAdapter.INSTANCE.notifyTabsChanged();
		}

		ParseTask(ANTLRInputStream input) {
			this.input = input;
		}

	}

	public static class SourceAdapter extends Language {

		SourceAdapter(Vocabulary source) {
			// Keywords are collected from the lexer vocabulary, so the fallback bracket logic in
			// Language sees the grammar's own literal names.
			setKeywords(KeywordCollector.collect(source));
		}

	}

}
