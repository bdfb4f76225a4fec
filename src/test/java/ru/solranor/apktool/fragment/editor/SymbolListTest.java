/*
 * Checks the symbol list of a smali tab. A FileEditor is built for a written file and its editor
 * is shown as the activity's content, since the text is loaded through the view. Once loaded, the
 * symbol dialog lists the class, its field and its method and selects the entry holding the caret.
 * The neutral button switches the list to const-string values, and tapping one jumps to its line
 * and closes the dialog.
 */
package ru.solranor.apktool.fragment.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.solranor.apktool.util.SmaliSymbol;
import ru.solranor.apktool.view.CustomListView;
import ru.solranor.apktool.view.SymbolListAdapter;
import ru.solranor.apktoolX.R;

/** The symbol list of a smali tab (menu "methods"). */
@RunWith(RobolectricTestRunner.class)
public class SymbolListTest {

	static final String SMALI = ".class public LCalc;\n"
		+ ".super Ljava/lang/Object;\n"
		+ ".field private count:I\n"
		+ ".method public static twice(I)I\n"
		+ "    .locals 1\n"
		+ "    const-string v0, \"hello\"\n"
		+ "    add-int v0, p0, p0\n"
		+ "    return v0\n"
		+ ".end method\n";

	private List<String> names(SymbolListAdapter adapter) {
		// Every adapter item is read as a SmaliSymbol and only its name is kept.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((SmaliSymbol) adapter.getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void findsMethodsAndConstStringsAndJumpsToThem() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		File file = new File(activity.getFilesDir(), "Calc.smali");
		Files.write(file.toPath(), SMALI.getBytes(StandardCharsets.UTF_8));
		FileEditor tab = new FileEditor(activity.getContentResolver(), Uri.fromFile(file), activity, true, false, 0, () -> {});
		// the text arrives through the editor view, once it is on screen
		activity.setContentView(tab.getEditor());
		// Waits up to 100 rounds of a short real sleep plus simulated looper time for the text to
		// arrive.
		for (int i = 0; i < 100 && !tab.getEditor().getText().toString().equals(SMALI); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		tab.getEditor().moveCaret(SMALI.indexOf("add-int"));
		tab.showSymbolList(null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		CustomListView list = dialog.findViewById(R.id.smalihelpListView1);
		SymbolListAdapter adapter = (SymbolListAdapter) list.getAdapter();
		assertEquals(List.of("LCalc;", "count", "twice"), names(adapter));
		// the caret stands in twice
		assertEquals(2, adapter.getSelectedPosition());
		TextView detail = adapter.getView(2, null, new FrameLayout(activity)).findViewById(R.id.permentryTextView2);
		// The detail shows the line where twice starts, 4, and its signature.
		assertEquals("4: (I)I", detail.getText().toString());

		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(List.of("\"hello\""), names(adapter));
		adapter.getView(0, null, new FrameLayout(activity)).performClick();
		// The const-string sits on the sixth line, which getLineNumber reports as 5.
		assertEquals(5, tab.getEditor().getLineNumber());
		assertFalse(dialog.isShowing());
	}
}
