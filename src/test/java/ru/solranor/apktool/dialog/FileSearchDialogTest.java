/*
 * Drives FileSearchDialog through its real widgets over a small project of three files: run fills
 * the find and replace fields, ticks check boxes and presses a button, and results reads the
 * result dialog's title and list. The AsyncTask executor runs background work inline, so after a
 * click only the main looper needs idling. The expected counts follow from the three fixture
 * files, and later searches see the edits of earlier replaces.
 */
package ru.solranor.apktool.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ru.solranor.apktool.util.search.TextSearch;
import ru.solranor.apktoolX.R;

@RunWith(RobolectricTestRunner.class)
public class FileSearchDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private AppCompatActivity activity;

	@Before
	public void setUp() throws Exception {
		// Background work runs inside execute, so idling the main looper after a click finishes a
		// search.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		dir = tmp.newFolder("project");
		write("a.xml", "<a>Foo</a>\n<b>foobar foo</b>\n");
		write("smali/b.smali", "foo foo\nbar foo\nbar\n");
		write("c.txt", "nothing\n");
	}

	private void write(String path, String text) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
	}

	// Fills the dialog and presses Find (BUTTON_POSITIVE) or Replace (BUTTON_NEUTRAL)
	private void run(String find, String replace, int button, int... checked) {
		FileSearchDialog.show(activity, dir);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.searchEditText1)).setText(find);
		((EditText) dialog.findViewById(R.id.searchEditText2)).setText(replace);
		for (int id : checked) {
			((CheckBox) dialog.findViewById(id)).setChecked(true);
		}
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Asserts the title first, then returns the first ListView found depth-first in the dialog.
	 */
	private ListView results(String title) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		return listView(dialog.getWindow().getDecorView());
	}

	private static ListView listView(View view) {
		if (view instanceof ListView) return (ListView) view;
		// For a view that is not a group the loop never runs, so any leaf other than a ListView
		// returns null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = listView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void findsWithEachModeAndReplacesWithCounts() throws Exception {
		run("foo", "", DialogInterface.BUTTON_POSITIVE);
		// Eight rows: one per file plus one per match; row 0 is a.xml and rows 1 to 3 are its
		// matches.
		ListView list = results("6 matches in 2 files");
		assertEquals(8, list.getCount());
		TextSearch.MatchInfo second = (TextSearch.MatchInfo) ((Object[]) list.getAdapter().getItem(2))[1];
		assertEquals(2, second.line);
		assertEquals("<b>foobar foo</b>", second.lineText);
		// A file row folds its matches.
		list.performItemClick(null, 0, 0);
		// Clicking row 0 hides a.xml's three match rows, leaving 8 - 3 = 5.
		assertEquals(5, list.getCount());

		// Box 1 makes case count, so only a.xml's Foo is found.
		run("Foo", "", DialogInterface.BUTTON_POSITIVE, R.id.searchCheckBox1);
		results("1 matches in 1 files");
		// Box 3 drops foobar, which is not a whole word: 6 - 1 = 5.
		run("foo", "", DialogInterface.BUTTON_POSITIVE, R.id.searchCheckBox3);
		results("5 matches in 2 files");
		// Box 2 reads the query as a pattern; fo+b only hits the foob in foobar.
		run("fo+b", "", DialogInterface.BUTTON_POSITIVE, R.id.searchCheckBox2);
		results("1 matches in 1 files");

		// Across lines a match starts where its first piece ends the line.
		run("foo\nbar", "", DialogInterface.BUTTON_POSITIVE);
		list = results("2 matches in 1 files");
		assertEquals(4, ((TextSearch.MatchInfo) ((Object[]) list.getAdapter().getItem(1))[1]).start);
		assertEquals(12, ((TextSearch.MatchInfo) ((Object[]) list.getAdapter().getItem(2))[1]).start);
		// A line that breaks a partial match may start the next one
		write("d.txt", "ab\nab\ncd\n");
		run("ab\ncd", "", DialogInterface.BUTTON_POSITIVE);
		list = results("1 matches in 1 files");
		// The first ab is followed by ab, not cd, so the match starts at the second ab, at offset
		// 3.
		assertEquals(3, ((TextSearch.MatchInfo) ((Object[]) list.getAdapter().getItem(1))[1]).start);
		run("ab\ncd", "x", DialogInterface.BUTTON_NEUTRAL);
		// Only the second ab line and the cd line are replaced, together with the newline between
		// them.
		assertEquals("ab\nx\n", read("d.txt"));
		// Removed so that the later counts cover only the three fixture files.
		new File(dir, "d.txt").delete();

		run("foo", "baz", DialogInterface.BUTTON_NEUTRAL);
		// All six case-insensitive hits are replaced, Foo included.
		assertEquals("Replaced 6 in 2 files", ShadowToast.getTextOfLatestToast());
		assertEquals("<a>baz</a>\n<b>bazbar baz</b>\n", read("a.xml"));
		assertEquals("baz baz\nbar baz\nbar\n", read("smali/b.smali"));
		// With case, pattern and whole word on, bazbar is skipped: a.xml keeps 2 hits and b.smali
		// has 3, so 5, and $1r turns each baz into bar.
		run("(ba)z", "$1r", DialogInterface.BUTTON_NEUTRAL, R.id.searchCheckBox1, R.id.searchCheckBox2, R.id.searchCheckBox3);
		assertEquals("Replaced 5 in 2 files", ShadowToast.getTextOfLatestToast());
		assertEquals("<a>bar</a>\n<b>bazbar bar</b>\n", read("a.xml"));
		// c.txt had no hit and is left as it was.
		assertEquals("nothing\n", read("c.txt"));
	}

}
