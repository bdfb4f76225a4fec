/*
 * Colors smali tokens and, while lexing, records the source text and the first class descriptor
 * after .class for the Java view. With a sink, onStart parses a copy of the text on the background
 * executor, stores the tree, and sends parser errors and InstructionChecker findings to the sink;
 * hasErrorAt then answers from that sink. Without a sink, buildTree parses the highlighting
 * lexer's own tokens with errors dropped and keeps no tree on failure.
 */
package ru.solranor.apktool.editor;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.Pair;
import com.editor.core.grammar.SmaliLexer;
import com.editor.core.grammar.SmaliParser;

import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

import ru.solranor.apktool.service.InstructionChecker;
import ru.solranor.apktool.service.ReportSink;

/**
 * Highlighter for smali. With a ReportSink each text is also parsed in the background, and the
 * syntax errors and the findings of InstructionChecker go to the sink.
 */
public class SmaliLexTask extends AbstractHighlighter<SmaliLexer> {

	private final ReportSink sink;
	/**
	 * Volatile because onStart assigns tree on the background executor, so readers on other
	 * threads see the latest value.
	 */
	private volatile SmaliParser.Smali_fileContext tree;
	private volatile String source;
	private volatile String className;

	public SmaliLexTask(ReportSink sink) {
		super(SmaliLexer.VOCABULARY, sink);
		this.sink = sink;
	}

	@Override
	protected SmaliLexer createLexer() {
		return new SmaliLexer((CharStream) null);
	}

	/**
	 * Also keeps the text and the descriptor after the first .class for the Java view.
	 */
	@Override
	protected void highlightTokens(List<Pair<TokenType>> out, SmaliLexer lexer) {
		// Cleared first so getTree does not return the tree of an earlier text while the new one
		// is being parsed.
		tree = null;
		source = lexer.getInputStream().toString();
		String name = null;
		boolean classSeen = false;
		// When stopped is set, the loop ends early: out holds only the tokens read so far, and
		// className reflects only that part of the text.
		while (!stopped) {
			Token token = lexer.nextToken();
			int type = token.getType();
			if (type == Token.EOF) {
				break;
			}
			// Only the first descriptor after the first .class is kept. For ".class public
			// Lcom/a/B;" followed by ".super Ljava/lang/Object;", name stays "Lcom/a/B;" because
			// name is no longer null.
			if (type == SmaliLexer.CLASS_DIRECTIVE) {
				classSeen = true;
			} else if (type == SmaliLexer.CLASS_DESCRIPTOR && classSeen && name == null) {
				name = token.getText();
			}
			// Each pair marks the token's last character index with its color.
			out.add(new Pair<TokenType>(token.getStopIndex(), colorOf(type)));
		}
		className = name;
	}

	private static TokenType colorOf(int type) {
		switch (type) {
			case SmaliLexer.LINE_COMMENT:
				return TokenType.COMMENT;
			case SmaliLexer.ACCESS_SPEC:
			case SmaliLexer.ANNOTATION_VISIBILITY:
			case SmaliLexer.VERIFICATION_ERROR_TYPE:
			case SmaliLexer.METHOD_HANDLE_TYPE_FIELD:
			case SmaliLexer.METHOD_HANDLE_TYPE_METHOD:
				return TokenType.KEYWORD;
			case SmaliLexer.PRIMITIVE_TYPE:
			case SmaliLexer.VOID_TYPE:
			case SmaliLexer.CLASS_DESCRIPTOR:
			case SmaliLexer.ARRAY_DESCRIPTOR:
			case SmaliLexer.PARAM_LIST:
				return TokenType.TYPE;
			case SmaliLexer.LONG_LITERAL:
			case SmaliLexer.SHORT_LITERAL:
			case SmaliLexer.BYTE_LITERAL:
			case SmaliLexer.INTEGER_LITERAL:
			case SmaliLexer.FLOAT_LITERAL:
			case SmaliLexer.DOUBLE_LITERAL:
			case SmaliLexer.BOOL_LITERAL:
			case SmaliLexer.NULL_LITERAL:
			case SmaliLexer.CHAR_LITERAL:
			case SmaliLexer.STRING_LITERAL:
			case SmaliLexer.INLINE_INDEX:
			case SmaliLexer.VTABLE_INDEX:
			case SmaliLexer.FIELD_OFFSET:
				return TokenType.LITERAL;
			case SmaliLexer.REGISTER:
				return TokenType.OPERATOR;
			case SmaliLexer.DOTDOT:
			case SmaliLexer.ARROW:
			case SmaliLexer.EQUAL:
			case SmaliLexer.COLON:
			case SmaliLexer.COMMA:
			case SmaliLexer.AT:
			case SmaliLexer.OPEN_BRACE:
			case SmaliLexer.CLOSE_BRACE:
			case SmaliLexer.OPEN_PAREN:
			case SmaliLexer.CLOSE_PAREN:
				return TokenType.SEPARATOR;
			case SmaliLexer.ERROR_CHAR:
				return TokenType.ERROR;
			case SmaliLexer.SIMPLE_NAME:
			case SmaliLexer.MEMBER_NAME:
			case SmaliLexer.WS:
				return TokenType.NORMAL;
			default:
				// Directives start with a dot; the rest are instructions
				return SmaliLexer.VOCABULARY.getSymbolicName(type).endsWith("_DIRECTIVE") ? TokenType.NAME : TokenType.KEYWORD;
		}
	}

	@Override
	protected void buildTree(SmaliLexer lexer) {
		SmaliParser parser = new SmaliParser(new CommonTokenStream(lexer));
		// Errors are not reported on this path; only the sink path reports them.
		parser.removeErrorListeners();
		// StackOverflowError is caught too, since deeply nested input can overflow the recursive
		// parser. Either failure leaves no tree.
		try {
			tree = parser.smali_file();
		} catch (StackOverflowError | Exception e) {
			tree = null;
		}
	}

	@Override
	protected ParseTree getTree() {
		return tree;
	}

	@Override
	protected boolean isAsync() {
		// Background parsing is on only when a sink was given.
		return sink != null;
	}

	/**
	 * Runs on the background executor. The text is copied first, since the highlighting lexer
	 * still reads the same input.
	 */
	@Override
	protected void onStart(ANTLRInputStream input) {
		SmaliLexer lexer = new SmaliLexer(CharStreams.fromString(input.toString()));
		// Lexer errors are not reported; the sink hears only from the parser and the checker.
		lexer.removeErrorListeners();
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		SmaliParser parser = new SmaliParser(tokens);
		parser.removeErrorListeners();
		// Old errors are cleared before this run's listener is added, so the sink holds only the
		// findings for this text.
		sink.clearErrors();
		parser.addErrorListener(sink);
		SmaliParser.Smali_fileContext result = parser.smali_file();
		tree = result;
		// Runs after tree is set, over the finished tree and the same token stream the parser
		// consumed, and adds its findings to the sink.
		InstructionChecker.getInstance().check(sink, result, tokens, true, true);
	}

	@Override
	public boolean hasErrorAt(int offset) {
		// Without a sink no errors are known, so this is always false.
		return sink != null && sink.hasErrorAt(offset);
	}

	/**
	 * The text last highlighted.
	 */
	public String getSource() {
		return source;
	}

	/**
	 * The class descriptor of that text, such as "Lcom/a/B;", or null when it has no .class.
	 */
	public String getClassName() {
		return className;
	}
}
