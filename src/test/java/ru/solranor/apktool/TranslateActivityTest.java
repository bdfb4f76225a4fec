/*
 * Exercises TranslateActivity on a throwaway project folder. setUp writes a default strings file
 * and a values-ru one, then starts the activity with the folder as "projectPath". Each test picks
 * a menu item, which fills translateListView1 with StringEntry rows. It edits rows through the
 * same dialog a tap opens, then saves and compares whole file contents. AsyncTask work runs on the
 * calling thread, so each menu action has finished once the looper is idle.
 */
package ru.solranor.apktool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ru.solranor.apktool.util.translate.StringEntry;
import ru.solranor.apktoolX.R;

@RunWith(RobolectricTestRunner.class)
public class TranslateActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Three strings. c has no counterpart in values-ru, and b keeps an escaped ampersand that must
	 * survive both reading and saving.
	 */
	private static final String VALUES = "<resources>\n    <string name=\"a\">Apple</string>\n    <string name=\"b\">Bread &amp; butter</string>\n    <string name=\"c\">Cat</string>\n</resources>\n";

	private File project;
	private TranslateActivity activity;

	@Before
	public void setUp() throws Exception {
		// Runs AsyncTask work inline, so searching, loading and saving finish within the menu
		// click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		project = tmp.newFolder("app");
		write("res/values/strings.xml", VALUES);
		// values-ru lists b before a and has no c. The save test checks that this order and file
		// are kept.
		write("res/values-ru/strings.xml", "<resources>\n    <string name=\"b\">Хлеб</string>\n    <string name=\"a\">Яблоко</string>\n</resources>\n");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TranslateActivity.class).putExtra("projectPath", project.getPath());
		activity = Robolectric.buildActivity(TranslateActivity.class, intent).setup().get();
	}

	private void write(String path, String text) throws Exception {
		File file = new File(project, path);
		// Creates missing parent folders, so any nested resource path can be written in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(project, path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Clicks the options item, idles, then returns the list view, which is the same view in every
	 * mode.
	 */
	private ListView menu(int item) {
		shadowOf(activity).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(R.id.translateListView1);
	}

	private StringEntry entry(ListView list, int position) {
		return (StringEntry) list.getAdapter().getItem(position);
	}

	// Edits a row's translation the way the user does: tap, type, OK
	private void translate(ListView list, int position, String text) {
		// Clicking with a null view is enough for the item click handler to open its edit dialog.
		list.performItemClick(null, position, position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(dialog.getWindow().getDecorView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search for the first EditText under the view, or null.
	 */
	static EditText editText(View view) {
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void hardCodedTextsAreFoundAndTranslatedInTheirLine() throws Exception {
		// The manifest's android:label value is a hard-coded text the search also lists.
		write("AndroidManifest.xml", "<manifest>\n    <application\n        android:label=\"My App\">\n    </application>\n</manifest>\n");
		// Only android:text="Hello" is literal. The "@string/b" and "?attr/t" values are
		// references and yield no rows.
		String layout = "<LinearLayout>\n    <TextView\n        android:text=\"Hello\" />\n    <Button\n        android:hint=\"@string/b\"\n        app:title=\"?attr/t\" />\n</LinearLayout>\n";
		write("res/layout/main.xml", layout);
		ListView list = menu(R.id.search);
		assertEquals(2, list.getCount());
		// The order of the two rows is not fixed, so the Hello row is located by its value.
		int hello = entry(list, 0).getValue().equals("Hello") ? 0 : 1;
		// A row's name is the attribute exactly as it appears in its line.
		assertEquals("android:text=\"Hello\"", entry(list, hello).getName());
		assertEquals("My App", entry(list, 1 - hello).getValue());
		translate(list, hello, "Привет");

		// A line changed since the search is not overwritten.
		write("res/layout/main.xml", layout.replace("Hello", "Hi"));
		menu(R.id.save);
		assertEquals(activity.getString(R.string.errorf, "main.xml:3 changed"), ShadowToast.getTextOfLatestToast());
		assertEquals(layout.replace("Hello", "Hi"), read("res/layout/main.xml"));

		// With the original text back, the save replaces Hello in place and reports all files
		// saved.
		write("res/layout/main.xml", layout);
		menu(R.id.save);
		assertEquals(activity.getString(R.string.all_files_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(layout.replace("Hello", "Привет"), read("res/layout/main.xml"));
		// The manifest row was not translated, so that file keeps its exact content.
		assertEquals("<manifest>\n    <application\n        android:label=\"My App\">\n    </application>\n</manifest>\n", read("AndroidManifest.xml"));
	}

	@Test
	public void stringsOfTwoFoldersArePairedAndSavedIntoTheTranslation() throws Exception {
		ListView list = menu(R.id.translate);
		// Only a and b are listed. They are the names present in both folders, and c has no
		// translation.
		assertEquals(2, list.getCount());
		assertEquals("a", entry(list, 0).getName());
		assertEquals("Яблоко", entry(list, 0).getTranslation());
		// The value keeps the XML escape as written in the file.
		assertEquals("Bread &amp; butter", entry(list, 1).getValue());
		translate(list, 1, "Хлеб &amp; масло");
		menu(R.id.save);
		// The translation file keeps its own order and escaping. Only b's text changes.
		assertEquals("<resources>\n    <string name=\"b\">Хлеб &amp; масло</string>\n    <string name=\"a\">Яблоко</string>\n</resources>\n", read("res/values-ru/strings.xml"));
		assertEquals(VALUES, read("res/values/strings.xml"));
	}

}
