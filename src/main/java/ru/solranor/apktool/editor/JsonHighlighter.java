package ru.solranor.apktool.editor;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.FormatWriter;
import com.editor.core.common.Pair;
import com.editor.core.grammar.JSONLexer;
import com.editor.core.grammar.JSONParser;

import java.util.List;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;

/**
 * Highlights JSON and also re-writes it with line breaks and padding through writeRange.
 */
public class JsonHighlighter extends AbstractHighlighter<JSONLexer> {
	
	private final JSONParser parser = new JSONParser((TokenStream) null);
	private JSONParser.JsonContext tree;

	public JsonHighlighter() {
		super(new JsonLanguage(), null);
		tree = null;
	}

	@Override
	protected JSONLexer createLexer() {
		return new JSONLexer((org.antlr.v4.runtime.CharStream) null);
	}

	@Override
	protected void highlightTokens(List<Pair<TokenType>> tokens, JSONLexer lexer) {
		tree = null;

		Token token;
		int type;
		TokenType span;

		// Both flags are reset on every pass. Types 5 and 9 set keyExpected, type 7 sets inArray,
		// and types 6, 8 and 10 clear both.
		boolean keyExpected = false;
		boolean inArray = false;

		while (!stopped) {
			token = lexer.nextToken();
			type = token.getType();

			if (type == Token.EOF)
				break;

			switch (type) {
				case 1:
				case 2:
				case 3:
				case 11:
					span = TokenType.LITERAL;
					break;
				case 4:
					// Type 4 gets KEYWORD only while keyExpected is set and inArray is not.
					// Otherwise it gets LITERAL.
					span = keyExpected && !inArray ? TokenType.KEYWORD : TokenType.LITERAL;
					break;
				case 5:
				case 9:
					span = TokenType.SEPARATOR;
					keyExpected = true;
					break;
				case 6:
				case 8:
				case 10:
					span = TokenType.SEPARATOR;
					inArray = false;
					keyExpected = false;
					break;
				case 7:
					span = TokenType.SEPARATOR;
					inArray = true;
					break;
				
				default:
					span = TokenType.NORMAL;
			}

			tokens.add(new Pair<TokenType>(token.getStopIndex(), span));
		}

	}

	@Override
	protected void buildTree(JSONLexer lexer) {
		org.antlr.v4.runtime.CommonTokenStream facade = new org.antlr.v4.runtime.CommonTokenStream(lexer);
		parser.setTokenStream(facade);
		tree = parser.json();
	}

	@Override
	public boolean canFormat() {
		return true;
	}

	/**
	 * This writes each token to writer with its own layout. Types 5 and 7 call indent(indentStep)
	 * before the opening text, and types 6 and 8 call unindent(indentStep) before the closing text.
	 * Type 12 writes nothing, and other tokens are copied verbatim.
	 */
	protected int writeTokens(FormatWriter writer, JSONLexer lexer, int indentStep, int caret) {
		org.antlr.v4.runtime.CommonToken token;
		int type, position, oldPos = -1;
		int indent = -1;
		while (true) {
			token = (org.antlr.v4.runtime.CommonToken) lexer.nextToken();
			type = token.getType();
			if (type == Token.EOF)
				break;

			switch (type) {
				case 5:
					writer.indent(indentStep);
					writer.append("{\n");
					break;
				case 6:
					writer.unindent(indentStep);
					// A closing brace is preceded by a newline, but a closing bracket is not.
					writer.append("\n}");
					break;
				case 7:
					writer.indent(indentStep);
					writer.append("[\n");
					break;
				case 8:
					writer.unindent(indentStep);
					writer.append("]");
					break;
				case 9:
					writer.append(",\n");
					break;
				case 10:
					writer.append(" : ");
					break;
				case 12:
					break;

				default:
					writer.append(token.getText());
					break;
			}

			position = token.getStopIndex();
			// The indent is recomputed after every token from the current output length. It stays
			// -1 if the input has no tokens.
			indent = mapCaret(writer.length(), oldPos, position, caret, indent);
			oldPos = position;
		}

		return indent;
	}

	@Override
	protected org.antlr.v4.runtime.tree.ParseTree getTree() {
		return tree;
	}

	@Override
	protected int writeRange(FormatWriter writer, JSONLexer lexer, int indentStep, int caret) {
		return writeTokens(writer, lexer, indentStep, caret);
	}

}
