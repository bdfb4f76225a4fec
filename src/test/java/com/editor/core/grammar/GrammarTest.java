/*
 * Checks the generated ANTLR lexers and parsers for Java, C++, JavaScript, CSS, JSON and XML. One
 * test runs each lexer over a sample and compares the token type numbers with fixed strings, so a
 * grammar change that renumbers tokens or moves them between channels fails here. Another test
 * parses small inputs from each start rule and counts the syntax errors. The last one walks an XML
 * parse tree through its generated context accessors.
 */
package com.editor.core.grammar;

import static org.junit.Assert.assertEquals;

import java.util.function.Function;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.Test;

/** The token numbers the highlighters switch on, the hidden channel, and the parsers' start rules. */
public class GrammarTest {

	/** Token types of text, those off the default channel in brackets. */
	private static String types(Lexer lexer, String text) {
		// The lexers are built with a null input, so a stream must be set before nextToken. The
		// same call also lets one lexer instance be reused.
		lexer.setInputStream(CharStreams.fromString(text));
		StringBuilder out = new StringBuilder();
		for (Token t = lexer.nextToken(); t.getType() != Token.EOF; t = lexer.nextToken()) {
			String type = String.valueOf(t.getType());
			// Tokens off the default channel are bracketed, so moving a token to another channel
			// changes the string even when its type stays the same.
			out.append(' ').append(t.getChannel() == Token.DEFAULT_CHANNEL ? type : "(" + type + ")");
		}
		// Drops the leading space; empty input gives an empty string.
		return out.toString().trim();
	}

	@Test
	public void lexersGiveTheHighlightersNumbers() {
		// The expected strings list token types in lexing order, so adding, removing or reordering
		// tokens in a grammar shifts these numbers and the highlighters that switch on them.
		assertEquals("25 (108) 111 69 87 67 (109) 3 (108) 111 70 55 67 (108) 48 106 53 59 57 (108) 60 63 64 (110)",
				types(new JavaLexer(null), "import a.*;/**/boolean x=1.5f; void@07\"s\"true null{}//c"));
		assertEquals("(2) (140) (1) (140) 7 (139) 125 94 133 121 86 126 132 128 (139) 135 (141) (142) (140) 74 (139) 30 115",
				types(new CPP14Lexer(null), "#include <a>\n#define A \\\n 1\nbool b=\"s\";*1'c'0x1F 2_km/**///c\nvoid false,"));
		assertEquals("(1) 68 (106) 103 12 3 10 103 12 103 24 103 (108) (110) 104 105 61 (106) 54 (106) 55",
				types(new JavaScriptLexer(null), "/**/var r=/a[/]b/g;x=a/b<!--h-->#'s'`t`break null true"));
		assertEquals("(1) 10 (2) 61 37 61 35 61 (2) 7 33 54 20 22 14 36 13 38 42 47 62 29 27 60 59",
				types(new css3Lexer(null), "/**/@MEDIA screen{a:b #fff;calc(1px+10%)!important}=]rgb('s':not(var(--v"));
		assertEquals("5 4 10 (12) 7 1 9 2 9 3 9 11 8 6",
				types(new JSONLexer(null), "{\"a\": [true,false,null,-1.5e3]}"));
		assertEquals("8 (17) 16 14 15 11 6 3 7 16 (17) 16 14 15 10 1 18 9 4 5 2 7 13 16 10 7 16 12",
				types(new XMLLexer(null), "<?xml v=\"1\"?>\n<!DOCTYPE a [<!ENTITY e 'x'>]><a b='1'><!--c--><?pi x?>t&amp;&#10;<![CDATA[<]]></a><b/>"));
	}

	private static <P extends Parser> int errors(Function<CommonTokenStream, P> parser, Lexer lexer,
			String text, Function<P, ParseTree> start) {
		lexer.setInputStream(CharStreams.fromString(text));
		P p = parser.apply(new CommonTokenStream(lexer));
		// Keeps parse errors off the console; the parser still counts them.
		p.removeErrorListeners();
		// The tree is thrown away; only the error count after the chosen start rule matters.
		start.apply(p);
		return p.getNumberOfSyntaxErrors();
	}

	@Test
	public void parsersNestBrackets() {
		assertEquals(0, errors(JavaParser::new, new JavaLexer(null), "class A { int[] f(int a) { return a; } }", JavaParser::compilationUnit));
		assertEquals(0, errors(CPP14Parser::new, new CPP14Lexer(null), "#include <a>\nint main() { int a[2]; }", CPP14Parser::translationunit));
		assertEquals(0, errors(JavaScriptParser::new, new JavaScriptLexer(null), "function f(a) { return [a]; }", JavaScriptParser::program));
		assertEquals(0, errors(css3Parser::new, new css3Lexer(null), "a[href] { color: rgb(1, 2, 3) }", css3Parser::stylesheet));
		assertEquals(0, errors(JSONParser::new, new JSONLexer(null), "{\"a\": [1, {}], \"b\": null}", JSONParser::json));
		// These two malformed inputs must each give exactly one error, so recovery that reports
		// extra errors fails the test.
		assertEquals(1, errors(JavaParser::new, new JavaLexer(null), "class A { void f( }", JavaParser::compilationUnit));
		assertEquals(1, errors(JSONParser::new, new JSONLexer(null), "{\"a\" 1}", JSONParser::json));
	}

	@Test
	public void xmlContexts() {
		XMLLexer lexer = new XMLLexer(CharStreams.fromString("<?xml version=\"1.0\"?>\n<a x=\"1\" y='2'>t<b/></a>\n"));
		XMLParser.DocumentContext doc = new XMLParser(new CommonTokenStream(lexer)).document();
		XMLParser.ElementContext a = doc.element();
		// An element's open and close tag names are Name(0) and Name(1), both "a" here.
		assertEquals("a a", a.Name(0).getText() + " " + a.Name(1).getText());
		assertEquals("y '2'", a.attribute(1).Name().getText() + " " + a.attribute(1).STRING().getText());
		XMLParser.ContentContext content = a.content();
		assertEquals("t", content.chardata(0).getText());
		// The element for b is self-closing, so it has no content child and content() is null.
		assertEquals(null, content.element(0).content());
		// A close tag that does not match its open tag counts as one syntax error.
		assertEquals(1, errors(XMLParser::new, new XMLLexer(null), "<a><b></a>", XMLParser::document));
	}
}
