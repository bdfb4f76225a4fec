/*
 * Turns C/C++ text into highlight spans by pulling tokens from the lexer and recording each
 * token's stop index with a TokenType chosen by its numeric type. Every highlighting pass clears
 * the cached parse tree. buildTree then points the single reused parser at a new token stream over
 * the lexer and parses a translation unit. getTree returns that tree, or null until buildTree has
 * run after the latest pass. The stopped flag read by the loop is inherited.
 */
package ru.solranor.apktool.editor;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.Pair;
import com.editor.core.grammar.CPP14Lexer;
import com.editor.core.grammar.CPP14Parser;

import java.util.List;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Maps C/C++ lexer token types to span kinds. Structure for bracket lookup comes from a
 * separately built parse tree.
 */
public class CppHighlighter extends AbstractHighlighter<CPP14Lexer> {

	/**
	 * One parser is kept and reused for every tree rebuild.
	 */
	private final CPP14Parser parser = new CPP14Parser((TokenStream) null);
	/**
	 * Null from the start of each highlightTokens pass until buildTree runs again.
	 */
	private CPP14Parser.TranslationunitContext tree;

	public CppHighlighter() {
		super(CPP14Lexer.VOCABULARY, null);
	}

	@Override
	protected CPP14Lexer createLexer() {
		// The lexer is built with no input of its own, so it has to be given a CharStream before
		// tokens are read.
		return new CPP14Lexer((org.antlr.v4.runtime.CharStream) null);
	}

	@Override
	protected void highlightTokens(List<Pair<TokenType>> tokens, CPP14Lexer lexer) {
		// Clearing the tree makes the next bracket lookup rebuild it against the new text.
		tree = null;

		Token token;
		int type;
		TokenType span;

		// The loop ends when the inherited stopped flag becomes true or the lexer returns EOF.
		while (!stopped) {
			// getStopIndex is the offset of the token's last character, inclusive, as ANTLR's
			// Token defines it.
			token = lexer.nextToken();
			type = token.getType();

			if (type == Token.EOF)
				break;

			// Every token type not listed here falls through to NORMAL.
			switch (type) {
				// The cases are raw CPP14Lexer token numbers. They must stay in step with that
				// lexer's numbering, or tokens get the wrong span.
				case 1:
				case 2:
					span = TokenType.NAME;
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 8:
				case 9:
				case 10:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 31:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 40:
				case 41:
				case 42:
				case 43:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
				case 72:
				case 73:
				case 75:
				case 77:
					span = TokenType.KEYWORD;
					break;
				case 7:
				case 11:
				case 12:
				case 13:
				case 23:
				case 32:
				case 38:
				case 39:
				case 53:
				case 76:
					span = TokenType.TYPE;
					break;
				case 30:
				case 44:
				case 65:
				case 126:
				case 127:
				case 128:
				case 129:
				case 130:
				case 131:
				case 132:
				case 133:
				case 134:
					span = TokenType.LITERAL;
					break;
				case 78:
				case 79:
				case 80:
				case 81:
				case 82:
				case 83:
				case 115:
				case 121:
				case 122:
					span = TokenType.SEPARATOR;
					break;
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
				case 103:
				case 104:
				case 105:
				case 106:
				case 107:
				case 108:
				case 109:
				case 110:
				case 111:
				case 112:
				case 113:
				case 114:
				case 116:
				case 117:
				case 118:
				case 119:
				case 120:
				case 123:
				case 124:
					span = TokenType.OPERATOR;
					break;
				case 141:
				case 142:
					span = TokenType.COMMENT;
					break;
				// For example, types 135 to 140, and any type above 142, end up here as NORMAL.
				default:
					span = TokenType.NORMAL;
					break;
			}

			// This adds exactly one entry per token, in lexer order.
			tokens.add(new Pair<TokenType>(token.getStopIndex(), span));
		}

	}

	@Override
	protected void buildTree(CPP14Lexer lexer) {
		// The stream pulls tokens from the lexer as the parser asks for them, starting from
		// wherever the lexer currently stands.
		org.antlr.v4.runtime.CommonTokenStream facade = new org.antlr.v4.runtime.CommonTokenStream(lexer);
		parser.setTokenStream(facade);
		// This tree stays until the next highlightTokens pass sets it back to null.
		tree = parser.translationunit();
	}

	@Override
	protected ParseTree getTree() {
		return tree;
	}

}
