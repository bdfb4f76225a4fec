/*
 * Tests SmaliLexTask by giving it smali text and checking which errors come out, at which
 * positions, and how many. Each case makes a new task wired to a ReportSink subclass. The subclass
 * records every syntax error message in a list and then passes the error on to the sink's own
 * handling. That way the message text, getErrorCount and hasErrorAt can all be asserted. One case
 * first opens a project through MainActivity, so classes from its smali folder and their
 * supertypes resolve. Another case calls highlight directly and reads back the class name and
 * source the task kept.
 */
package ru.solranor.apktool.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.service.ReportSink;
import ru.solranor.apktool.util.AppPrefs;

/** The background parse of a smali tab and the instruction check that follows it. */
@RunWith(RobolectricTestRunner.class)
public class SmaliLexTaskTest {

	/**
	 * A class header placed in front of most inputs, so the methods that follow belong to the
	 * class LCalc; with Object as its super.
	 */
	static final String HEAD = ".class public LCalc;\n.super Ljava/lang/Object;\n";

	/**
	 * Holds messages in the order the task reports them. JUnit builds a new test instance for each
	 * test, so the list starts empty every time.
	 */
	final List<String> messages = new ArrayList<>();
	/**
	 * The sink is built for Calc.smali and shared by every check call in one test, so errors from
	 * repeated calls add up.
	 */
	final ReportSink sink = new ReportSink(new File("Calc.smali")) {
		@Override
		public synchronized void syntaxError(Recognizer<?, ?> r, Object offending, int line, int pos, String msg, RecognitionException e) {
			messages.add(msg);
			// Passing the error on to super keeps getErrorCount and hasErrorAt in step with the
			// recorded list.
			super.syntaxError(r, offending, line, pos, msg, e);
		}
	};

	/**
	 * Makes a new task for each call and starts it directly on an ANTLR stream of the text, with
	 * no executor involved.
	 */
	private void check(String text) {
		SmaliLexTask task = new SmaliLexTask(sink);
		// as the background executor runs it after each highlighting pass
		task.onStart(new ANTLRInputStream(text));
	}

	@Test
	public void cleanMethodReportsNothing() {
		check(HEAD + ".method public static twice(I)Ljava/lang/Integer;\n"
			+ "    .locals 2\n"
			+ "    const/16 v0, '\\u0041'\n"
			+ "    add-int v1, p0, p0\n"
			+ "    invoke-static {v1}, Ljava/lang/Integer;->valueOf(I)Ljava/lang/Integer;\n"
			+ "    move-result-object v0\n"
			+ "    return-object v0\n"
			+ ".end method\n");
		// Comparing with an empty list, rather than testing isEmpty, makes a failure print every
		// unexpected message.
		assertEquals(new ArrayList<String>(), messages);
		assertEquals(0, sink.getErrorCount());
	}

	@Test
	public void wrongRegistersLiteralsAndReferencesReportedWhereTheyStand() {
		String text = HEAD + ".method public static bad(I)V\n"
			+ "    .locals 1\n"
			+ "    const/4 v0, 0x8\n"
			+ "    move v0, v3\n"
			+ "    const/high16 v0, 0x10001\n"
			+ "    invoke-static {p0}, Ljava/lang/Integer;->nope(I)V\n"
			+ "    new-instance v0, Lno/Such;\n"
			+ "    return-void\n"
			+ ".end method\n"
			+ ".method public none()V\n"
			+ "    return-void\n"
			+ ".end method\n";
		check(text);
		// Six errors are expected: 0x8, v3, 0x10001, nope, Lno/Such; and the missing .locals in
		// none(). The message list is the failure text, so a wrong count shows what was reported.
		assertEquals(messages.toString(), 6, sink.getErrorCount());
		assertTrue(messages.contains("0x8 is not a 4-bit literal (-8..7)"));
		// hasErrorAt takes a character offset into the whole text. indexOf finds the first
		// occurrence, which here is the operand of const/4.
		assertTrue(sink.hasErrorAt(text.indexOf("0x8")));
		// .locals 1 and one parameter: v0 is the only local, p0 is v1
		assertTrue(messages.contains("Register v3 is past the last register v1"));
		assertTrue(sink.hasErrorAt(text.indexOf("v3")));
		// A const/high16 literal keeps only the high 16 bits, so 0x10001 is refused for its low
		// bit.
		assertTrue(messages.contains("0x10001: the low 16 bits must be 0"));
		assertTrue(messages.contains("Method nope(I)V not found in Ljava/lang/Integer;"));
		assertTrue(sink.hasErrorAt(text.indexOf("nope")));
		assertTrue(messages.contains("Class Lno/Such; not found"));
		// This error comes from none(), which has neither directive.
		assertTrue(messages.contains("Missing .registers or .locals"));
		// The error is placed on the bad operand, not on the start of its instruction.
		assertFalse(sink.hasErrorAt(text.indexOf("const/4")));
	}

	@Test
	public void classesOfTheOpenProjectAndTheirSupertypesResolve() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The license preference and storage permissions are set before MainActivity is built.
		AppPrefs.putInt(app, "license_version", 1);
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		File project = new File(app.getFilesDir(), "project");
		// Lays out a project folder: an apktool.yml marker plus smali/com/a/Base.smali, which
		// extends Activity and declares field x:I.
		new File(project, "smali/com/a").mkdirs();
		new File(project, "apktool.yml").createNewFile();
		Files.write(new File(project, "smali/com/a/Base.smali").toPath(),
			".class public Lcom/a/Base;\n.super Landroid/app/Activity;\n.field protected x:I\n".getBytes("UTF-8"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Opening the folder in the first files pane is what makes Lcom/a/Base; resolve in the
		// check below.
		controller.get().getFilesFragment().getPagerAdapter().getPane(0).openDirectory(project);
		// x is declared in Base and finish() is found through its Activity supertype, so only the
		// lookup of y should fail.
		check(".class public LCalc;\n.super Lcom/a/Base;\n.method public f()V\n    .locals 1\n"
			+ "    iget v0, p0, Lcom/a/Base;->x:I\n"
			+ "    invoke-virtual {p0}, Lcom/a/Base;->finish()V\n"
			+ "    iget v0, p0, Lcom/a/Base;->y:I\n"
			+ "    return-void\n.end method\n");
		assertEquals(Arrays.asList("Field y:I not found in Lcom/a/Base;"), messages);
		controller.pause().stop().destroy();
	}

	@Test
	public void syntaxErrorsReachTheSinkAndTheClassIsKept() {
		String text = HEAD + ".method public static f()V\n    .locals 0\n    return-void v0 v0\n.end method\n";
		// A null sink is passed because this task only highlights and nothing is reported here.
		SmaliLexTask task = new SmaliLexTask(null);
		List<Pair<TokenType>> runs = new ArrayList<>();
		// highlight fills the runs and leaves the parsed class name and the whole source on the
		// task.
		task.highlight(runs, text);
		assertEquals("LCalc;", task.getClassName());
		assertEquals(text, task.getSource());
		// The extra operands after return-void are a syntax error, and it is reported at their
		// offset.
		check(text);
		assertTrue(sink.hasErrorAt(text.indexOf("v0 v0")));
	}
}
