/*
 * Drives the editor as a user would, from a real MainActivity under Robolectric. Files are written
 * under the app's files folder, opened into tabs of the EditorFragment, and then worked through
 * menu clicks, dialog buttons, the quick symbol panel and popups. File loading and parsing finish
 * in the background. Because of that, settle alternates short real sleeps with advancing the main
 * looper until a condition holds. The tab adapter is a single shared instance, and one AppPrefs
 * field is static, so both are reset after every test.
 */
package ru.solranor.apktool.fragment.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.MainActivityTest;
import ru.solranor.apktool.fragment.EditorFragment;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileBrowser;
import ru.solranor.apktool.view.Editor;
import ru.solranor.apktoolX.R;

/**
 * The editor's jobs as the app runs them: files opened from the files screen into tabs of the
 * EditorFragment, its menu and bars acting through EditorPagerAdapter and FileEditor.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
	/**
	 * A single shared instance whose tabs outlive the activity, so clear has to empty it and turn
	 * editing back on.
	 */
	private final EditorPagerAdapter tabs = EditorPagerAdapter.INSTANCE;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private EditorFragment fragment;
	private File dir;

	@Before
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		AppPrefs.putInt(app, "license_version", 1);
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		fragment = (EditorFragment) activity.getSupportFragmentManager().findFragmentByTag("editor");
		dir = app.getFilesDir();
	}

	@After
	public void clear() {
		// Tears the activity down first, then resets the shared adapter and the static auto-save
		// delay so the next test starts clean.
		controller.pause().stop().destroy();
		tabs.clearTabs();
		tabs.setEditable(true);
		AppPrefs.autoSaveDelay = 0;
	}

	/**
	 * Overwrites any existing file of that name, which the reload test uses to change a file
	 * behind the editor's back.
	 */
	private File file(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the main looper, delayed tasks included, until done holds. */
	private void settle(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Takes the editor of the tab that becomes current and waits until its text equals the given
	 * content.
	 */
	private Editor open(File file, String text) throws Exception {
		fragment.openFile(file);
		Editor editor = tabs.getEditor(fragment.getEditorPager().getCurrentItem());
		settle(() -> editor.getText().toString().equals(text));
		return editor;
	}

	private void menu(int id) {
		// The looper is run after the click so work the menu handler posted has finished before
		// the caller asserts.
		shadowOf(activity).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T view(int id) {
		return fragment.getView().findViewById(id);
	}

	/**
	 * Clicks the quick panel's child at this index. As the tests show, index 1 inserts "/".
	 */
	private void symbol(int index) {
		((ViewGroup) view(R.id.quickPanel)).getChildAt(index).performClick();
	}

	@Test
	public void opensSwitchesAndRestoresTabs() throws Exception {
		// The tab and font preferences take effect after pause and resume.
		AppPrefs.putBoolean(activity, "editor_rem_tabs", true);
		AppPrefs.putInt(activity, "nfont_size", 20);
		controller.pause().resume();
		File a = file("a.txt", "alpha"), b = file("b.txt", "beta\nline");
		Editor first = open(a, "alpha");
		// The 20 sp preference must equal the text size in pixels at the test display density.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics()),
			first.getTextSize(), 0.01);
		// The tests show what these arguments do: the tab opens read-only and its caret ends at 6.
		// Its text, "beta\nline", is 9 characters.
		fragment.openFileWithMode(b, false, 6);
		settle(() -> tabs.getEditor(1).getText().length() == 9);
		assertTrue(activity.isEditorShown());
		assertEquals("b.txt", tabs.getPageTitle(1));
		// Opening a file that already has a tab switches to that tab instead of adding one.
		fragment.openFile(a);
		assertEquals(0, fragment.getEditorPager().getCurrentItem());
		assertEquals(2, tabs.getCount());
		// The next start reopens both, the second read-only with its caret.
		tabs.clearTabs();
		// With the tabs cleared, attaching the pager again rebuilds them from the remembered list.
		fragment.onPagerAttached();
		assertEquals(2, tabs.getCount());
		assertTrue(tabs.isTabReadOnly(1));
		settle(() -> tabs.getEditor(1).getCaretPosition() == 6);
	}

	@Test
	public void savesAutoSavesAndReportsAFailedSave() throws Exception {
		File a = file("a.txt", "alpha");
		Editor editor = open(a, "alpha");
		editor.moveCaret(5);
		// The caret is at 5, the end of "alpha", so the symbol is appended and the tab title gains
		// a star.
		symbol(1);
		assertEquals("alpha/", editor.getText().toString());
		assertEquals("a.txt*", tabs.getPageTitle(0).toString());
		menu(R.id.save);
		assertEquals("alpha/", read(a));
		assertEquals("a.txt", tabs.getPageTitle(0).toString());
		// Auto-save is enabled here and picked up by the pause and resume. After "?" the file must
		// reach 7 bytes ("alpha/?") without any menu save.
		AppPrefs.putInt(activity, "auto_save", 1);
		controller.pause().resume();
		editor.insert("?");
		Thread.sleep(1000);
		settle(() -> a.length() == 7);
		// A save that cannot write keeps the changes and says so.
		editor.insert("!");
		// A folder put where the file was makes the save fail. The tab must stay marked modified.
		assertTrue(a.delete() && a.mkdir());
		menu(R.id.save);
		assertEquals("Could not save a.txt", ShadowToast.getTextOfLatestToast());
		assertTrue(tabs.isTabModified(0));
	}

	@Test
	public void savesAsAFileChosenWithTheBrowser() throws Exception {
		File sub = new File(dir, "sub");
		assertTrue(sub.mkdir());
		Files.write(new File(sub, "old.txt").toPath(), new byte[0]);
		open(file("a.txt", "alpha"), "alpha");
		menu(R.id.save_as);
		AlertDialog saveAs = dialog();
		EditText name = saveAs.findViewById(R.id.saveasEditText1), folder = saveAs.findViewById(R.id.saveasEditText2);
		assertEquals("a.txt", name.getText().toString());
		assertEquals(dir.getAbsolutePath(), folder.getText().toString());
		// The image button opens a file browser. Tapping "sub/" goes into that folder, and tapping
		// "old.txt" closes the browser and copies its name and folder into the fields.
		saveAs.findViewById(R.id.saveasImageButton1).performClick();
		AlertDialog browse = dialog();
		FileBrowser browser = find(browse.getWindow().getDecorView(), FileBrowser.class);
		click(browser, "sub/");
		click(browser, "old.txt");
		assertFalse(browse.isShowing());
		assertEquals("old.txt", name.getText().toString());
		assertEquals(sub.getAbsolutePath(), folder.getText().toString());
		name.setText("c.txt");
		((CheckBox) saveAs.findViewById(R.id.saveasCheckBox1)).setChecked(true);
		// After confirming, the copy is written under sub and a second tab titled c.txt exists.
		saveAs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("alpha", read(new File(sub, "c.txt")));
		assertEquals("c.txt", tabs.getPageTitle(1));
	}

	private void click(FileBrowser browser, String entry) {
		// Clicks every position whose item equals the entry. The looper runs only once, after the
		// loop.
		for (int i = 0; i < browser.getCount(); i++) {
			if (entry.equals(browser.getItemAtPosition(i))) {
				browser.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first view of the type, or null when the tree has none.
	 */
	private <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void closingAndLeavingAskToSaveChanges() throws Exception {
		File a = file("a.txt", "alpha"), b = file("b.txt", "beta");
		Editor ea = open(a, "alpha"), eb = open(b, "beta");
		fragment.getEditorPager().setCurrentItem(0);
		// The caret stands at 0 after opening, so the text becomes "1alpha".
		ea.insert("1");
		menu(R.id.close_cur);
		// The neutral answer cancels the close and keeps both tabs. The positive answer below
		// saves, then closes.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(2, tabs.getCount());
		menu(R.id.close_cur);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1alpha", read(a));
		assertEquals(1, tabs.getCount());
		eb.insert("2");
		boolean[] left = {false};
		// Confirming exit saves the remaining modified tab before the callback runs.
		fragment.confirmExit(() -> left[0] = true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(left[0]);
		assertEquals("2beta", read(b));
		eb.insert("3");
		menu(R.id.close_all);
		// The negative answer closes all tabs and discards the "3", so b keeps its saved "2beta".
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, tabs.getCount());
		assertEquals("2beta", read(b));
	}

	@Test
	public void reloadsFilesChangedOutsideAndDropsDeletedOnes() throws Exception {
		File a = file("a.txt", "alpha"), b = file("b.txt", "beta");
		Editor ea = open(a, "alpha");
		open(b, "beta");
		file("a.txt", "changed");
		assertTrue(b.delete());
		// On resume, the tab of the deleted b is dropped at once, and the change to a is offered
		// in a dialog. Accepting the dialog reloads "changed".
		controller.pause().resume();
		assertEquals(1, tabs.getCount());
		settle(() -> dialog() != null && dialog().isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		settle(() -> ea.getText().toString().equals("changed"));
	}

	@Test
	public void findsCountsReplacesAndGoesToALine() throws Exception {
		Editor editor = open(file("a.txt", "foo bar\nFoo foobar"), "foo bar\nFoo foobar");
		menu(R.id.find);
		assertEquals(View.VISIBLE, view(R.id.editorpagerLinearLayout1).getVisibility());
		assertFalse(MainActivityTest.shownMenu(activity).contains("Search in files"));
		((EditText) view(R.id.editorpagerEditText1)).setText("foo");
		TextView label = view(R.id.editorpagerFinlabel);
		// The count of 3 covers "foo" at 0, "Foo" at 8 and the "foo" inside foobar at 12, so case
		// is ignored. Whole words leaves 0 and 8.
		assertEquals("Find (3)", label.getText().toString());
		((CheckBox) view(R.id.whole_words)).setChecked(true);
		assertEquals("Find (2)", label.getText().toString());
		// Two presses of next select the match at 8, and the previous button goes back to 0.
		view(R.id.editorpagerButton2).performClick();
		view(R.id.editorpagerButton2).performClick();
		assertEquals(8, editor.getSelectionStart());
		view(R.id.editorpagerButton1).performClick();
		assertEquals(0, editor.getSelectionStart());
		((EditText) view(R.id.editorpagerEditText1)).setText("");
		view(R.id.editorpagerImageView1).performClick();
		// Row 0 of the history popup puts the last search, "foo", back into the field.
		pick(0, R.id.historyitemTextView1);
		assertEquals("foo", ((EditText) view(R.id.editorpagerEditText1)).getText().toString());
		menu(R.id.replace);
		((EditText) view(R.id.editorpagerEditText2)).setText("baz");
		((CheckBox) view(R.id.search_loop)).setChecked(true);
		// With loop set, this button replaces both whole-word matches. The toast comes from a
		// post, so the looper is run before it is read.
		view(R.id.editorpagerButton4).performClick();
		assertEquals("baz bar\nbaz foobar", editor.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Done: 2 of 2", ShadowToast.getTextOfLatestToast());
		menu(R.id.go_to_line);
		find(dialog().getWindow().getDecorView(), EditText.class).setText("2");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(8, editor.getCaretPosition());
	}

	private void pick(int row, int part) {
		// The latest popup window's content is the list. Row views are built with no view to
		// reuse, and a part of the row is clicked, which fires that part's own listener.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		list.getAdapter().getView(row, null, list).findViewById(part).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsOpenTabsToSwitchToOrClose() throws Exception {
		open(file("a.txt", "alpha"), "alpha");
		open(file("b.txt", "beta"), "beta");
		TextView count = view(R.id.recent_files);
		// The recent_files view shows the tab count. In a row, the first text switches to that tab
		// and the second closes it.
		assertEquals("2", count.getText().toString());
		count.performClick();
		pick(0, R.id.historyitemTextView1);
		assertEquals(0, fragment.getEditorPager().getCurrentItem());
		count.performClick();
		pick(1, R.id.historyitemTextView2);
		assertEquals(1, tabs.getCount());
		assertEquals("1", count.getText().toString());
	}

	@Test
	public void smaliTabsOfferSymbolsHelpAndJava() throws Exception {
		String smali = ".class public La/B;\n.super Ljava/lang/Object;\n\n.method public run()V\n    .registers 1\n    return-void\n.end method\n";
		Editor editor = open(file("B.smali", smali), smali);
		menu(R.id.methods);
		// The symbol list has more than one entry and the help list more than ten.
		assertTrue(find(dialog().getWindow().getDecorView(), ListView.class).getAdapter().getCount() > 1);
		menu(R.id.smali_help);
		assertTrue(find(dialog().getWindow().getDecorView(), ListView.class).getAdapter().getCount() > 10);
		// The first translate shows the Java form, containing "class B". The second restores the
		// smali text unchanged.
		menu(R.id.translate_smali);
		settle(() -> editor.getText().toString().contains("class B"));
		menu(R.id.translate_smali);
		assertEquals(smali, editor.getText().toString());
	}

	@Test
	public void undoesRedoesAndLocksEditing() throws Exception {
		Editor editor = open(file("a.txt", "ab"), "ab");
		editor.moveCaret(2);
		symbol(1);
		// The text becomes "ab/c". One undo removes both the symbol and this direct insert, and
		// one redo restores both.
		editor.getText().insert(3, "c");
		menu(R.id.undo);
		assertEquals("ab", editor.getText().toString());
		menu(R.id.redo);
		assertEquals("ab/c", editor.getText().toString());
		RoboMenuItem editMode = new RoboMenuItem(R.id.edit_mode);
		// Selecting the item while it reports checked turns editing off: the next symbol is
		// ignored and the tab is not editable. The @After in this class turns editing back on.
		editMode.setChecked(true);
		activity.onMenuItemSelected(0, editMode);
		symbol(1);
		assertEquals("ab/c", editor.getText().toString());
		assertFalse(tabs.isTabEditable(0));
		// A tab opened with Edit mode off refuses typing too, until Edit mode is checked again.
		Editor second = open(file("b.txt", "b"), "b");
		second.moveCaret(1);
		second.onKeyDown(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		assertEquals("b", second.getText().toString());
		// Selecting the item again while it reports unchecked lets key presses through.
		editMode.setChecked(false);
		activity.onMenuItemSelected(0, editMode);
		second.onKeyDown(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		assertEquals("bx", second.getText().toString());
	}

	@Test
	public void readsAndWritesInTheChosenCharset() throws Exception {
		File a = new File(dir, "a.txt");
		// The four characters are written as four ISO-8859-1 bytes. The first wait is only for
		// four characters, whatever the first decoding made of the last byte.
		Files.write(a.toPath(), "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1));
		fragment.openFile(a);
		Editor editor = tabs.getEditor(0);
		settle(() -> editor.getText().length() == 4);
		menu(R.id.encoding);
		// The sixth entry of the encoding list is chosen. After a reload the text reads "café",
		// and a save writes the new text back in the same single-byte form.
		dialog().getListView().performItemClick(null, 5, 5);
		menu(R.id.reload);
		settle(() -> editor.getText().toString().equals("caf\u00e9"));
		editor.moveCaret(4);
		editor.insert("!");
		menu(R.id.save);
		assertEquals("caf\u00e9!", new String(Files.readAllBytes(a.toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void expandsTheSelectionToTheEnclosingElement() throws Exception {
		boolean[] parsed = {false};
		// The listener is set before opening so the test can wait for the XML parse that expand
		// needs.
		fragment.setSelectionListener(() -> parsed[0] = true);
		String xml = "<a>\n<b c=\"1\">text</b>\n</a>";
		Editor editor = open(file("a.xml", xml), xml);
		settle(() -> parsed[0]);
		// The caret stands inside "text". The first expand selects that text, and the second
		// selects the whole b element.
		editor.moveCaret(xml.indexOf("ext"));
		menu(R.id.expand);
		assertEquals("text", editor.getSelection().toString());
		menu(R.id.expand);
		assertEquals("<b c=\"1\">text</b>", editor.getSelection().toString());
	}

	@Test
	public void completesXmlAttributeNamesWhileTyping() throws Exception {
		Editor editor = open(file("a.xml", "<a />"), "<a />");
		// Offset 3 falls between the space and "/". Typing one character at a time lets the
		// completion popup follow the word.
		editor.moveCaret(3);
		for (char c : "android:layout_w".toCharArray()) {
			editor.insert(String.valueOf(c));
		}
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).equals("layout_width")) {
				list.performItemClick(null, i, i);
			}
		}
		// Picking layout_width turns the typed "layout_w" into the full name.
		assertEquals("<a android:layout_width/>", editor.getText().toString());
	}

	@Test
	public void choosesTheSyntax() throws Exception {
		Editor editor = open(file("a.json", "{\"a\": 1}"), "{\"a\": 1}");
		// The spans are the highlighting the JSON tab receives once it is parsed.
		settle(() -> editor.getText().getSpans(0, 8, ForegroundColorSpan.class).length > 0);
		menu(R.id.format);
		assertEquals("{\n    \"a\" : 1\n}", editor.getText().toString());
		menu(R.id.syntax);
		// The syntax list starts on entry 3 for this file. Entry 1 turns highlighting on and entry
		// 0 turns it off, and the spans then leave the whole 15-character formatted text.
		assertEquals(3, dialog().getListView().getCheckedItemPosition());
		dialog().getListView().performItemClick(null, 1, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(tabs.isHighlighted(0));
		menu(R.id.syntax);
		dialog().getListView().performItemClick(null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(tabs.isHighlighted(0));
		settle(() -> editor.getText().getSpans(0, 16, ForegroundColorSpan.class).length == 0);
	}
}
