package ru.solranor.apktool.editor;

import com.g.a.b.j;
import com.g.a.b.s;

import java.util.List;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;

/**
 * Highlights JSON and also re-writes it with line breaks and padding through writeRange.
 */
public class JsonHighlighter extends AbstractHighlighter<com.a.a.JSONLexer> {
	
	private final com.a.a.JSONParser builder = new com.a.a.JSONParser((TokenStream) null);
	private com.a.a.JSONParser.JsonContext tree;

	public JsonHighlighter() {
		super(new JsonLanguage(), null);
		tree = null;
	}

	@Override
	protected com.a.a.JSONLexer createLexer() {
		return new com.a.a.JSONLexer((org.antlr.v4.runtime.CharStream) null);
	}

	@Override
	protected void highlightTokens(List<s<com.g.a.b.c_2.a_2>> tokens, com.a.a.JSONLexer lexer) {
		tree = null;

		Token token;
		int type;
		com.g.a.b.c_2.a_2 span;

		// Both flags are reset on every pass. Types 5 and 9 set comment, type 7 sets value, and
		// types 6, 8 and 10 clear both.
		boolean comment = false;
		boolean value = false;

		while (!a) {
			token = lexer.nextToken();
			type = token.getType();

			if (type == -1)
				break;

			switch (type) {
				case 1:
				case 2:
				case 3:
				case 11:
					span = com.g.a.b.c_2.a_2.l;
					break;
				case 4:
					// Type 4 gets j only while comment is set and value is not. Otherwise it gets
					// l.
					span = comment && !value ? com.g.a.b.c_2.a_2.j : com.g.a.b.c_2.a_2.l;
					break;
				case 5:
				case 9:
					span = com.g.a.b.c_2.a_2.n_2;
					comment = true;
					break;
				case 6:
				case 8:
				case 10:
					span = com.g.a.b.c_2.a_2.n_2;
					value = false;
					comment = false;
					break;
				case 7:
					span = com.g.a.b.c_2.a_2.n_2;
					value = true;
					break;
				
				default:
					span = com.g.a.b.c_2.a_2.k;
			}

			tokens.add(new s<com.g.a.b.c_2.a_2>(token.getStopIndex(), span));
		}

	}

	@Override
	protected void buildTree(com.a.a.JSONLexer lexer) {
		org.antlr.v4.runtime.CommonTokenStream facade = new org.antlr.v4.runtime.CommonTokenStream(lexer);
		builder.setTokenStream(facade);
		tree = builder.json();
	}

	@Override
	public boolean d() {
		return true;
	}

	/**
	 * This writes each token to writer with its own layout. Types 5 and 7 call a(pad0) before the
	 * opening text, and types 6 and 8 call b(pad0) before the closing text. Type 12 writes
	 * nothing, and other tokens are copied verbatim.
	 */
	protected int writeTokens(j writer, com.a.a.JSONLexer parser, int pad0, int level) {
		org.antlr.v4.runtime.CommonToken token;
		int type, position, oldPos = -1;
		int indent = -1;
		while (true) {
			token = (org.antlr.v4.runtime.CommonToken) parser.nextToken();
			type = token.getType();
			if (type == -1)
				break;

			switch (type) {
				case 5:
					writer.a(pad0);
					writer.a((CharSequence) "{\n");
					break;
				case 6:
					writer.b(pad0);
					// A closing brace is preceded by a newline, but a closing bracket is not.
					writer.a((CharSequence) "\n}");
					break;
				case 7:
					writer.a(pad0);
					writer.a((CharSequence) "[\n");
					break;
				case 8:
					writer.b(pad0);
					writer.a((CharSequence) "]");
					break;
				case 9:
					writer.a((CharSequence) ",\n");
					break;
				case 10:
					writer.a((CharSequence) " : ");
					break;
				case 12:
					break;

				default:
					writer.a((CharSequence) token.getText());
					break;
			}

			position = token.getStopIndex();
			// The indent is recomputed after every token from the current output length. It stays
			// -1 if the input has no tokens.
			indent = computeIndent(writer.length(), oldPos, position, level, indent);
			oldPos = position;
		}

		return indent;
	}

	@Override
	protected org.antlr.v4.runtime.tree.ParseTree getTree() {
		return tree;
	}

	@Override
	protected int writeRange(j writer, com.a.a.JSONLexer parser, int pad0, int level) {
		return writeTokens(writer, parser, pad0, level);
	}

}
