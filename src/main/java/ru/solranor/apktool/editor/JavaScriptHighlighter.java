/*
 * Lexes JavaScript text into one (stop index, TokenType) pair per token, choosing the span by raw
 * JavaScriptLexer token number. Each highlighting pass clears the cached parse tree. buildTree
 * parses a program with the single reused parser over a new token stream on the lexer, and getTree
 * returns that tree, or null until buildTree has run since the last pass.
 */
package ru.solranor.apktool.editor;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.Pair;
import com.editor.core.grammar.JavaScriptLexer;
import com.editor.core.grammar.JavaScriptParser;

import java.util.List;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Maps JavaScript lexer token types to span kinds and builds a parse tree on demand for bracket
 * lookup.
 */
public class JavaScriptHighlighter extends AbstractHighlighter<JavaScriptLexer> {

	/**
	 * Created once and reused; only its token stream is replaced on each build.
	 */
	private final JavaScriptParser parser = new JavaScriptParser((TokenStream) null);
	private JavaScriptParser.ProgramContext tree;

	public JavaScriptHighlighter() {
		super(JavaScriptLexer.VOCABULARY, null);
	}

	@Override
	protected JavaScriptLexer createLexer() {
		// The lexer has no input here; a CharStream must be given to it before tokens are read.
		return new JavaScriptLexer((org.antlr.v4.runtime.CharStream) null);
	}

	@Override
	protected void highlightTokens(List<Pair<TokenType>> tokens, JavaScriptLexer lexer) {
		// A null tree makes the next bracket lookup rebuild it from the current text.
		tree = null;

		Token token;
		int type;
		TokenType span;

		// The loop ends on EOF or when the inherited stopped flag is set, and in the latter case
		// tokens holds only the entries added so far.
		while (!stopped) {
			token = lexer.nextToken();
			type = token.getType();

			if (type == Token.EOF)
				break;

			// Types 1, 2, 108 and 109 share span COMMENT. Type 110 alone gets ERROR, and anything
			// unlisted gets NORMAL.
			switch (type) {
				// The cases are raw JavaScriptLexer numbers and must stay in step with that
				// lexer's numbering.
				case 1:
				case 2:
				case 108:
				case 109:
					span = TokenType.COMMENT;
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					span = TokenType.SEPARATOR;
					break;
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
					span = TokenType.OPERATOR;
					break;
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
				case 104:
				case 105:
					span = TokenType.LITERAL;
					break;
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
				case 72:
				case 73:
				case 74:
				case 75:
				case 76:
				case 77:
				case 78:
				case 79:
				case 80:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
				case 86:
				case 87:
				case 88:
				case 89:
				case 90:
				case 91:
				case 92:
				case 93:
				case 94:
				case 95:
				case 96:
				case 97:
				case 98:
				case 99:
				case 100:
				case 101:
				case 102:
					span = TokenType.KEYWORD;
					break;
				case 110:
					span = TokenType.ERROR;
					break;
				// For example, types 3, 103, 106 and 107, and any type above 110, fall through to
				// NORMAL.
				default:
					span = TokenType.NORMAL;
					break;
			}

			// The stop index is the inclusive offset of the token's last character, and one entry
			// is added per token, in lexer order.
			tokens.add(new Pair<TokenType>(token.getStopIndex(), span));
		}

	}

	@Override
	protected void buildTree(JavaScriptLexer lexer) {
		// The stream pulls tokens from the lexer's current position as the parser asks for them.
		org.antlr.v4.runtime.CommonTokenStream facade = new org.antlr.v4.runtime.CommonTokenStream(lexer);
		parser.setTokenStream(facade);
		// The tree is kept until the next highlightTokens pass clears it.
		tree = parser.program();
	}

	@Override
	protected ParseTree getTree() {
		return tree;
	}

}
