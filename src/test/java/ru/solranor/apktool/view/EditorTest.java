/*
 * Tests Editor without a screen. The helper builds an editor over a fresh DocumentProvider whose
 * text starts with no undo history and the edited flag off. The tests then drive undo and redo,
 * the search, count and replace methods, and the highlighting pass that turns a LexTask's token
 * runs into ForegroundColorSpans.
 */
package ru.solranor.apktool.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.style.ForegroundColorSpan;

import org.robolectric.RuntimeEnvironment;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.DocumentProvider;
import com.editor.core.common.LexTask;
import com.editor.core.common.Pair;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/**
	 * setText comes before clearHistory and setEdited(false), so the initial text is not an
	 * undoable step and does not count as an edit.
	 */
	private Editor editor(String text) {
		Editor editor = new Editor(RuntimeEnvironment.getApplication());
		DocumentProvider doc = new DocumentProvider();
		editor.setDocumentProvider(doc);
		editor.setLoading(false);
		doc.setText(text);
		editor.clearHistory();
		editor.setEdited(false);
		return editor;
	}

	@Test
	public void undoRedoAndEditedFlag() {
		Editor e = editor("abc");
		e.moveCaret(3);
		e.insert("d");
		e.insert("e");
		assertTrue(e.isEdited());
		assertEquals("abcde", e.getText().toString());
		// One undo removes both "d" and "e", so back-to-back inserts are undone as one step.
		e.undo();
		assertEquals("abc", e.getText().toString());
		assertTrue(e.canRedo());
		e.redo();
		assertEquals("abcde", e.getText().toString());
		// While not editable, insert changes nothing.
		e.setEditable(false);
		e.insert("x");
		assertEquals("abcde", e.getText().toString());
	}

	@Test
	public void searchCountsAndReplaces() {
		Editor e = editor("Foo foo food\nfoo");
		// Text length is 16. Ignoring case and word bounds matches Foo at 0, foo at 4, the foo in
		// food at 8 and foo at 13, which is 4. Whole words drop food, giving 3, and matching case
		// as well drops Foo, giving 2.
		assertEquals(4, e.countMatches("foo", false, false));
		assertEquals(3, e.countMatches("foo", false, true));
		assertEquals(2, e.countMatches("foo", true, true));
		assertEquals(3, e.indexOfMatch("foo", 0, false, true));
		// 17 is past the end of the 16-character text, so no match is found.
		assertEquals(-1, e.indexOfMatch("foo", 17, false, true));
		// fo+d only matches as a regular expression, and the found text becomes the selection.
		assertTrue(e.findNext("fo+d", 0, false, false, true, false));
		assertEquals("food", e.getSelection().toString());
		// The nearest lowercase whole-word foo before offset 7 starts at 4.
		assertTrue(e.findPrevious("foo", 7, true, true, false, false));
		assertEquals(4, e.getSelectionStart());
		// Starting at offset 5 skips the foo at 4, and food is not a whole word, so only the last
		// line's foo becomes x.
		Pair<Integer> r = e.replaceAll("foo", "x", 5, false, true, false);
		assertEquals("Foo foo food\nx", e.getText().toString());
		assertEquals(1, r.first);
		assertEquals(Integer.valueOf(3), r.second);
		e.goToLine(2);
		assertEquals(1, e.getLineNumber());
	}

	@Test
	public void respanColoursRuns() throws Exception {
		Editor e = editor("ab cd");
		// The NORMAL run yields no span, so the test expects exactly one span, for the KEYWORD
		// run.
		e.setLexTask(new LexTask(null, null) {
			@Override
			protected void highlight(List<Pair<TokenType>> out, String text) {
				out.add(new Pair<TokenType>(1, TokenType.KEYWORD));
				out.add(new Pair<TokenType>(4, TokenType.NORMAL));
			}
		});
		// The spans arrive asynchronously. The loop sleeps and drains the main looper up to 50
		// times, about a second in all, until a span appears.
		for (int i = 0; i < 50 && e.getText().getSpans(0, 5, ForegroundColorSpan.class).length == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ForegroundColorSpan[] spans = e.getText().getSpans(0, 5, ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(2, e.getText().getSpanEnd(spans[0]));
		assertEquals(TokenType.KEYWORD.color, spans[0].getForegroundColor());
	}
}
