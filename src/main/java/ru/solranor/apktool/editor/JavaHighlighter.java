/*
 * Lexes Java text into one (stop index, TokenType) pair per token, choosing the span with a switch
 * over raw JavaLexer token numbers. A local flag that lasts one pass recolours two types for a run
 * of tokens. Each pass drops the cached parse tree. buildTree parses a compilation unit with the
 * one reused parser over a new token stream on the lexer, and getTree returns that tree, or null
 * before it is built.
 */
package ru.solranor.apktool.editor;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.Pair;
import com.editor.core.grammar.JavaLexer;
import com.editor.core.grammar.JavaParser;

import java.util.List;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Maps Java token types to spans. One type-dependent flag changes how types 87 and 111 are
 * coloured.
 */
public class JavaHighlighter extends AbstractHighlighter<JavaLexer> {

	@Override
	protected JavaLexer createLexer() {
		return new JavaLexer((org.antlr.v4.runtime.CharStream) null);
	}

	public JavaHighlighter() {
		super(JavaLexer.VOCABULARY, null);
	}

	/**
	 * This is initialised after the super constructor has already called createLexer, which is why
	 * createLexer does not touch it.
	 */
	private final JavaParser parser = new JavaParser((TokenStream) null);
	/**
	 * Null after each highlighting pass until buildTree runs.
	 */
	private JavaParser.CompilationUnitContext tree = null;

	@Override
	protected void highlightTokens(List<Pair<TokenType>> tokens, JavaLexer lexer) {
		// Clearing here means a tree built from older text is never returned after new
		// highlighting.
		tree = null;

		Token token;
		int type;
		TokenType span;

		// The flag is reset at the start of every pass. Types 25 and 32 set it, and type 67 clears
		// it.
		boolean inImport = false;

		while (!stopped) {
			token = lexer.nextToken();
			type = token.getType();

			if (type == Token.EOF)
				break;

			switch (type) {
				// Type 0 is the only type mapped to ERROR.
				case 0:
					span = TokenType.ERROR;
					break;
				case 1:
				case 2:
				case 4:
				case 6:
				case 7:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 21:
				case 22:
				case 23:
				case 24:
				case 26:
				case 28:
				case 30:
				case 31:
				case 33:
				case 34:
				case 35:
				case 36:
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
				case 49:
				case 50:
					span = TokenType.KEYWORD;
					break;
				case 3:
				case 5:
				case 8:
				case 14:
				case 20:
				case 27:
				case 29:
				case 37:
				case 48:
					span = TokenType.TYPE;
					break;
				// For example, the tokens 25, 111, 87, 111, 67 come out as KEYWORD, NAME, NAME,
				// NAME, SEPARATOR. Without the leading 25, the tokens 111, 87, 111, 67 would come
				// out as NORMAL, OPERATOR, NORMAL, SEPARATOR.
				case 25:
				case 32:
					span = TokenType.KEYWORD;
					inImport = true;
					break;
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
					span = TokenType.LITERAL;
					break;
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 68:
				case 69:
					span = TokenType.SEPARATOR;
					break;
				case 67:
					span = TokenType.SEPARATOR;
					// Once the flag is cleared, types 87 and 111 go back to OPERATOR and NORMAL
					// until the next 25 or 32.
					inImport = false;
					break;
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
				case 103:
				case 104:
				case 105:
				case 106:
				case 107:
					span = TokenType.OPERATOR;
					break;
				case 87:
					// While the flag is set, types 87 and 111 get NAME instead of their usual
					// OPERATOR and NORMAL.
					span = inImport ? TokenType.NAME : TokenType.OPERATOR;
					break;
				case 109:
				case 110:
					span = TokenType.COMMENT;
					break;
				case 111:
					span = inImport ? TokenType.NAME : TokenType.NORMAL;
					break;
				// Type 108 and every type above 111 land here.
				default:
					span = TokenType.NORMAL;
					break;
			}

			// Exactly one entry is added per token, in lexer order, so a pass cut short by stopped
			// leaves only the tokens read so far.
			tokens.add(new Pair<TokenType>(token.getStopIndex(), span));
		}

	}

	@Override
	protected void buildTree(JavaLexer lexer) {
		// The new stream reads from the lexer's current position as the parser requests tokens.
		org.antlr.v4.runtime.CommonTokenStream facade = new org.antlr.v4.runtime.CommonTokenStream(lexer);
		parser.setTokenStream(facade);
		// The parser is reused; only its token stream changes between builds.
		tree = parser.compilationUnit();
	}

	@Override
	protected ParseTree getTree() {
		return tree;
	}

}
