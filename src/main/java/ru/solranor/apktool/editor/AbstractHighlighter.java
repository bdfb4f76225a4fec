package ru.solranor.apktool.editor;

import com.g.a.b.j;
import com.g.a.b.k;
import com.g.a.b.s;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.a.a.a.ac;
import org.a.a.a.ag;
import org.a.a.a.c_2;
import org.a.a.a.r;
import org.a.a.a.v;
import org.a.a.a.d.d_2;

import ru.solranor.apktool.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktool.service.ReportSink;

/**
 * Every subclass shares one lexer, created once and reused for each call. The two entry points
 * that reset its input are synchronized so a second call cannot swap the text while tokens are
 * still being read.
 */
public abstract class AbstractHighlighter<L extends r> extends com.g.a.b.m {

	/**
	 * This executor is static and single-threaded, so background tasks from all highlighters run
	 * one at a time, in the order they were queued.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final L parser;

	protected AbstractHighlighter(k sa, ReportSink reporter) {
		super(sa, reporter);
		// This runs before the subclass's own field initializers, so createLexer must not use
		// subclass fields such as builder.
		parser = createLexer();
	}

	protected AbstractHighlighter(ag source, ReportSink reporter) {
		this(new SourceAdapter(source), reporter);
	}

	protected boolean isAsync() {
		return false;
	}

	protected abstract L createLexer();

	protected abstract void highlightTokens(List<s<com.g.a.b.c_2.a_2>> tokens, L parser);
	protected void onStart(c_2 input) {
	}
	protected void onFinish() {
	}

	protected abstract void buildTree(L parser);

	protected d_2 getTree() {
		return null;
	}

	@Override
	protected final synchronized void a(List<s<com.g.a.b.c_2.a_2>> highlights, String text) {
		c_2 input = new c_2(text);
		parser.a(input);
		L parser = this.parser;
		highlightTokens(highlights, parser);
		// onFinish runs on the calling thread before the task is queued. onStart later gets the
		// same input on the executor thread.
		if (isAsync()) {
			// the rest of the work runs on the background executor
			input.a();
			onFinish();
			executor.execute(new ParseTask(input));
		}
	}

	@Override
	public synchronized int a(j writer, CharSequence source, int pad0, int level) {
		// The lexer is re-fed the whole text, so any earlier highlighting state in it is
		// discarded.
		parser.a(new c_2(source.toString()));
		return writeRange(writer, parser, pad0, level);
	}

	/**
	 * By default this writes nothing and returns level unchanged.
	 */
	protected int writeRange(j writer, L parser, int pad0, int level) {
		return level;
	}

	@Override
	public com.g.a.b.m.a_2 a(String text, int index, int mode) {
		d_2 tree = getTree();
		if (tree == null) {
			parser.k();
			buildTree(parser);
			tree = getTree();
		}
		com.g.a.b.m.a_2 bracket = null;
		if (tree != null) {
			// The range passed is index..mode-1, inclusive at both ends.
			bracket = findNode(tree, index, mode - 1);
		}
		if (bracket == null)
			bracket = super.a(text, index, mode);
		return bracket;
	}

	/**
	 * This returns the span of the first node, searched depth-first, whose range contains
	 * position..length but does not equal it. A node whose range matches exactly yields null, and
	 * its children are not searched.
	 */
	private com.g.a.b.m.a_2 findNode(d_2 tree, int position, int length) {
		com.g.a.b.m.a_2 result = null;
		if (tree instanceof org.a.a.a.d.i) {
			ac c = ((org.a.a.a.d.i) tree).a();
			result = makeSpan(position, length, c.f(), c.g());
		} else {
			v p = (v) tree;
			int start = p.f.f();
			int end = p.g.g();

			if (position >= start && length <= end) {
				if (position != start || length != end) {
					int j = p.k();
					d_2 child;

					for (int i = 0; i < j; i++) {
						child = p.b(i);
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
	 * If a..b lies inside c..d and is not identical, this returns c..d+1, with an exclusive end.
	 * For example, (5,7) inside (3,10) gives (3,11).
	 */
	private com.g.a.b.m.a_2 makeSpan(int a, int b, int c, int d) {
		if (a >= c && b <= d) {
			if (a == c && b == d)
				return null;
			return new com.g.a.b.m.a_2(c, d + 1);
		}
		return null;
	}

	/**
	 * If pos < level, the result is padding+1. If oldPos <= level <= pos, it is the larger of the
	 * two shifted positions plus 1. Otherwise factor comes back unchanged. For example,
	 * padding=20, oldPos=10, pos=15, level=12 gives max(17,15)+1 = 18.
	 */
	public static int computeIndent(int padding, int oldPos, int pos, int level, int factor) {
		int indent = factor;

		if (pos < level)
			indent = padding + 1;
		else if (level >= oldPos && level <= pos) {
			int a = padding - pos + level;
			int b = padding - pos + oldPos;
			indent = a >= b ? a : b;
			++indent;
		}

		return indent;
	}

	class ParseTask implements Runnable {

		private final c_2 input;

		@Override
		public void run() {
			try {
				// Any Error or Exception from onStart is swallowed, so the tab refresh below
				// always runs.
				AbstractHighlighter.this.onStart(input);
			} catch (Error|Exception ex) {
			}
			EditorPagerAdapter.INSTANCE.notifyTabsChanged();
		}

		ParseTask(c_2 input) {
			this.input = input;
		}

	}

	public static class SourceAdapter extends k {

		SourceAdapter(ag source) {
			a(KeywordCollector.collect(source));
		}

	}

}
