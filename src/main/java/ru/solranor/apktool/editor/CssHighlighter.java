/*
 * Highlights CSS by running css3Lexer and mapping each token type to a TokenType, adding one pair
 * per token keyed by the token's stop index. For enclosingRange, it parses the whole stylesheet on
 * demand with css3Parser and caches the root. Each highlight pass drops that cache, so the next
 * lookup reparses the current text.
 */
package ru.solranor.apktool.editor;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.Pair;
import com.editor.core.grammar.css3Lexer;
import com.editor.core.grammar.css3Parser;

import java.util.List;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

public class CssHighlighter extends AbstractHighlighter<css3Lexer> {

	/**
	 * This field initializer runs after the base constructor has already called createLexer; the
	 * parser gets its token stream only in buildTree.
	 */
	private final css3Parser parser = new css3Parser((TokenStream) null);
	private css3Parser.StylesheetContext tree;

	public CssHighlighter() {
		super(css3Lexer.VOCABULARY, null);
	}

	@Override
	protected css3Lexer createLexer() {
		// Built with no input; the base class sets a stream before every use.
		return new css3Lexer((org.antlr.v4.runtime.CharStream) null);
	}

	@Override
	protected void highlightTokens(List<Pair<TokenType>> tokens, css3Lexer lexer) {
		// Clearing the cached tree makes the next enclosingRange call rebuild it from this text.
		tree = null;

		Token token;
		int type;
		TokenType span;

		// When the inherited stopped flag is set, the loop ends early and leaves only the pairs
		// added so far.
		while (!stopped) {
			token = lexer.nextToken();
			type = token.getType();

			if (type == Token.EOF)
				break;

			// Any token type not listed here gets NORMAL.
			switch (type) {
				case 1:
					span = TokenType.COMMENT;
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 22:
				case 23:
				case 24:
				case 26:
				case 30:
				case 31:
				case 32:
				case 39:
				case 40:
					span = TokenType.OPERATOR;
					break;
				case 7:
				case 14:
				case 15:
				case 20:
				case 28:
				case 29:
					span = TokenType.LITERAL;
					break;
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 17:
				case 18:
				case 19:
				case 27:
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 55:
				case 56:
				case 57:
					span = TokenType.KEYWORD;
					break;
				case 25:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 41:
				case 43:
				case 47:
					span = TokenType.SEPARATOR;
					break;
				case 54:
				case 58:
				case 60:
				case 62:
					span = TokenType.NAME;
					break;
				default:
					span = TokenType.NORMAL;
			}

			// The stop index is inclusive, so a token covering offsets 0 to 4 adds the pair (4,
			// span).
			tokens.add(new Pair<TokenType>(token.getStopIndex(), span));
		}

	}

	@Override
	protected void buildTree(css3Lexer lexer) {
		org.antlr.v4.runtime.CommonTokenStream facade = new org.antlr.v4.runtime.CommonTokenStream(lexer);
		parser.setTokenStream(facade);
		tree = parser.stylesheet();
	}

	@Override
	protected ParseTree getTree() {
		return tree;
	}

}
