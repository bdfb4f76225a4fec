package ru.solranor.apktool.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.style.ForegroundColorSpan;

import org.robolectric.RuntimeEnvironment;

import com.editor.core.common.DocumentProvider;
import com.editor.core.common.LexTask;
import com.g.a.b.c_2;
import com.g.a.b.s;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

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
		e.undo();
		assertEquals("abc", e.getText().toString());
		assertTrue(e.canRedo());
		e.redo();
		assertEquals("abcde", e.getText().toString());
		e.setEditable(false);
		e.insert("x");
		assertEquals("abcde", e.getText().toString());
	}

	@Test
	public void searchCountsAndReplaces() {
		Editor e = editor("Foo foo food\nfoo");
		assertEquals(4, e.countMatches("foo", false, false));
		assertEquals(3, e.countMatches("foo", false, true));
		assertEquals(2, e.countMatches("foo", true, true));
		assertEquals(3, e.indexOfMatch("foo", 0, false, true));
		assertEquals(-1, e.indexOfMatch("foo", 17, false, true));
		assertTrue(e.findNext("fo+d", 0, false, false, true, false));
		assertEquals("food", e.getSelection().toString());
		assertTrue(e.findPrevious("foo", 7, true, true, false, false));
		assertEquals(4, e.getSelectionStart());
		s<Integer> r = e.replaceAll("foo", "x", 5, false, true, false);
		assertEquals("Foo foo food\nx", e.getText().toString());
		assertEquals(1, r.a);
		assertEquals(Integer.valueOf(3), r.b);
		e.goToLine(2);
		assertEquals(1, e.getLineNumber());
	}

	@Test
	public void respanColoursRuns() throws Exception {
		Editor e = editor("ab cd");
		e.setLexTask(new LexTask(null, null) {
			@Override
			protected void a(List<s<c_2.a_2>> out, String text) {
				out.add(new s<c_2.a_2>(1, c_2.a_2.j));
				out.add(new s<c_2.a_2>(4, c_2.a_2.k));
			}
		});
		for (int i = 0; i < 50 && e.getText().getSpans(0, 5, ForegroundColorSpan.class).length == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ForegroundColorSpan[] spans = e.getText().getSpans(0, 5, ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(2, e.getText().getSpanEnd(spans[0]));
		assertEquals(c_2.a_2.j.color, spans[0].getForegroundColor());
	}
}
