/*
 * Exercises the editor's LexTask implementations on small inputs: token colours per language,
 * enclosing ranges from the parse tree, reformatting with a moved caret, XML completion from
 * project resources, and XML errors from a background parse. Helpers turn each result into a
 * string, so one assertEquals covers several tokens. Every helper that asks for a range or for
 * errors calls tokenize on the text first.
 */
package ru.solranor.apktool.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.FormatWriter;
import com.editor.core.common.LexTask;
import com.editor.core.common.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.solranor.apktool.service.ReportSink;
import ru.solranor.apktool.util.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class HighlighterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The colour of the first character of each part, in the runs that the task gives text. */
	private static String colours(LexTask task, String text, String... parts) {
		// Each run holds a start offset in first and a token type in second.
		List<Pair<TokenType>> runs = task.tokenize(text);
		StringBuilder out = new StringBuilder();
		for (String part : parts) {
			// Only the first occurrence counts, so some parts carry extra text: in the Java case
			// "* 3" reaches the multiplication, because "*" alone would find the one in a.b.*.
			int offset = text.indexOf(part);
			for (Pair<TokenType> run : runs) {
				// The first run starting at or after the part's offset is taken, so a part that
				// begins mid-run gets the next run's colour, and -1 from indexOf takes the first
				// run.
				if (run.first >= offset) {
					out.append(run.second).append(' ');
					break;
				}
			}
		}
		// trim drops the trailing space.
		return out.toString().trim();
	}

	@Test
	public void coloursEachLanguage() {
		assertEquals("SEPARATOR KEYWORD TYPE OPERATOR LITERAL COMMENT",
				colours(LexTaskFactory.forFileName("a.xml", null),
				"<a b=\"1\"><!--c--></a>", "<", "a", "b", "=", "\"1\"", "<!--"));
		assertEquals("SEPARATOR KEYWORD LITERAL KEYWORD LITERAL LITERAL SEPARATOR LITERAL",
				colours(LexTaskFactory.forFileName("a.json", null),
				"{\"k\": \"v\", \"n\": [1, \"s\"], \"t\": true}", "{", "\"k\"", "\"v\"", "\"n\"", "1", "\"s\"", ":", "true"));
		assertEquals("COMMENT KEYWORD NORMAL LITERAL NAME SEPARATOR LITERAL",
				colours(LexTaskFactory.forFileName("a.css", null),
				"/*c*/ @media x { a { color: #fff; width: calc(1px) } }", "/*", "@media", "color", "#fff", "calc(", "{", "1px"));
		assertEquals("KEYWORD NAME NAME SEPARATOR COMMENT TYPE NORMAL OPERATOR LITERAL",
				colours(LexTaskFactory.forFileName("A.java", null),
				"import a.b.*; /*c*/ int x = 2 * 3;", "import", "a.", "*", ";", "/*", "int", "x", "* 3", "2"));
		assertEquals("NAME TYPE NORMAL SEPARATOR KEYWORD LITERAL OPERATOR COMMENT",
				colours(LexTaskFactory.forFileName("a.c", null),
				"#include <a>\nint main() { return 'c' + 1; } // e", "#include", "int", "main", "(", "return", "'c'", "+", "//"));
		// In JS, /a/ after = is coloured as a literal, and the lone # is marked ERROR.
		assertEquals("KEYWORD NORMAL COMMENT LITERAL OPERATOR SEPARATOR ERROR",
				colours(LexTaskFactory.forFileName("a.js", null),
				"var r = /a/g; // c\nif (x) y = \"s\"; #", "var", "/a/", "//", "\"s\"", "=", "(", "#"));
	}

	/** The text of the range that encloses the selection of part. */
	private static String enclosing(LexTask task, String text, String part) {
		// tokenize runs first because enclosingRange answers from the tree built for this text.
		task.tokenize(text);
		int start = text.indexOf(part);
		LexTask.Range range = task.enclosingRange(text, start, start + part.length());
		return text.substring(range.start, range.end);
	}

	@Test
	public void enclosingRangeFromTheParseTree() {
		String java = "class A { void f() { int x; } }";
		LexTask task = new JavaHighlighter();
		// Selecting int widens to the method body; selecting exactly that body widens to the class
		// body.
		assertEquals("{ int x; }", enclosing(task, java, "int"));
		assertEquals("{ void f() { int x; } }", enclosing(task, java, "{ int x; }"));
		// an XML tab without a sink builds its tree on demand
		String xml = "<a><b c=\"1\"/></a>";
		// The selection inside the quotes widens to the whole attribute.
		assertEquals("c=\"1\"", enclosing(new XmlAutoComplete(null), xml, "\"1\""));
	}

	/** Reformats text with the caret before the first character of part; marks the new caret with |. */
	private static String reformat(LexTask task, String text, String part) {
		FormatWriter writer = new FormatWriter();
		// The returned value is the caret's offset in the reformatted output, which is indented
		// two spaces per level.
		int caret = task.format(writer, text, 2, text.indexOf(part));
		String out = writer.toString();
		// The bar is placed at that offset.
		return out.substring(0, caret) + "|" + out.substring(caret);
	}

	@Test
	public void reformatsJsonAndXmlKeepingTheCaret() {
		// The caret that sat before "b" ends up after the two-space indent on b's new line.
		assertEquals("{\n  \"a\" : [\n    1,\n    2],\n  |\"b\" : null\n}",
				reformat(new JsonHighlighter(), "{\"a\":[1,2],\"b\":null}", "\"b\""));
		// The declaration gains a space before ?>, b's attributes go on their own lines at four
		// spaces, and the double space is dropped; the caret stays before 2.
		assertEquals("<?xml version=\"1.0\" ?>\n<a>\n  <b\n    c=\"1\"\n    d=\"|2\"/>\n</a>",
				reformat(new XmlAutoComplete(null), "<?xml version=\"1.0\"?>\n<a>\n<b c=\"1\"  d=\"2\"/>\n</a>", "2\""));
	}

	private static List<String> complete(ReportSink sink, String typed) {
		ArrayList<String> out = new ArrayList<>();
		// The instance initializer runs after the XmlAutoComplete constructor, so language is
		// ready when complete is called on it.
		new XmlAutoComplete(sink) {
			{
				language.complete(out, typed);
			}
		};
		return out;
	}

	@Test
	public void completesAttributesAndProjectResources() throws Exception {
		// The project has an apktool.yml and a public.xml listing one string and one color.
		File project = folder.newFolder("project");
		new File(project, "res/values").mkdirs();
		new File(project, "res/layout").mkdirs();
		Files.write(new File(project, "apktool.yml").toPath(), "version: 2\n".getBytes());
		Files.write(new File(project, "res/values/public.xml").toPath(), ("<resources>\n"
				+ "    <public type=\"string\" name=\"app_name\" id=\"0x7f0b0001\" />\n"
				+ "    <public type=\"color\" name=\"accent\" id=\"0x7f020001\" />\n</resources>\n").getBytes());
		File layout = new File(project, "res/layout/main.xml");
		// xmlCompletion is a static switch in AppPrefs; while it is off, nothing is offered.
		AppPrefs.xmlCompletion = false;
		assertEquals(0, complete(new ReportSink(layout), "@str").size());

		AppPrefs.xmlCompletion = true;
		// Only the string entry matches @str; the color is left out.
		assertEquals(List.of("@string/app_name"), complete(new ReportSink(layout), "@str"));
		File loose = folder.newFile("loose.xml");
		// A file outside the project still gets attribute names but no resources.
		assertTrue(complete(new ReportSink(loose), "android:layout_wi").contains("layout_width"));
		assertEquals(0, complete(new ReportSink(loose), "@str").size());
	}

	@Test
	public void marksXmlErrorsAtTheirPosition() throws Exception {
		String text = "<a x=\"1\" y>&</a>";
		LexTask task = LexTaskFactory.forSyntax(2, new ReportSink(folder.newFile("e.xml")));
		task.tokenize(text);
		// the parse runs in the background
		for (int i = 0; i < 500 && !(task.hasErrorAt(text.indexOf('>')) && task.hasErrorAt(text.indexOf('&'))); i++)
			Thread.sleep(10);
		// The first > closes the tag whose y has no value, and & is a bare ampersand; x starts a
		// valid attribute.
		assertTrue(task.hasErrorAt(text.indexOf('>')));
		assertTrue(task.hasErrorAt(text.indexOf('&')));
		assertFalse(task.hasErrorAt(text.indexOf('x')));
	}
}
