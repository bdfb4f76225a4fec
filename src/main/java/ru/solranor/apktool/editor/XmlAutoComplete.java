/*
 * Colors XML tokens, parses the text into a tree, rewrites it formatted, and offers completions
 * for android: attribute names and @type/name resource references. highlightTokens pulls tokens
 * from a lexer and records each token's stop index with a color. buildTree parses with one shared
 * parser, and onStart runs that on a lexer kept apart from those createLexer returns. writeRange
 * parses again and walks the tree with XmlTreeWriter, which writes the output and tracks the
 * caret. Completion keywords and resource entries are fixed when the completion source is built.
 */
package ru.solranor.apktool.editor;

import com.editor.core.common.ColorScheme.TokenType;
import com.editor.core.common.FormatWriter;
import com.editor.core.common.Language;
import com.editor.core.common.Pair;
import com.editor.core.grammar.XMLLexer;
import com.editor.core.grammar.XMLParser;
import com.editor.core.grammar.XMLParserBaseVisitor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.TerminalNode;

import ru.solranor.apktool.service.ReportSink;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.ResourceEntry;
import ru.solranor.apktool.util.xml.FileIO;

/**
 * Highlighter and completion source for XML files. When a ReportSink is given, lexers and the
 * parser report errors to it, parsing is async, and hasErrorAt asks it for error positions.
 */
public class XmlAutoComplete extends AbstractHighlighter<XMLLexer> {

    /**
     * A null sink also turns off resource completion, because ResourceCompletionSource then sets
     * no keywords.
     */
    private ReportSink sink;
    /**
     * One parser is shared by buildTree and writeRange through setTokenStream. It is built with no
     * stream, so it must get one before each parse.
     */
    protected final XMLParser xmlParser;
    /**
     * Lexer used only by onStart, separate from the lexers that createLexer returns.
     */
    private final XMLLexer backgroundLexer;
    /**
     * highlightTokens clears this and buildTree sets it, so getTree returns null after a highlight
     * pass until the next successful parse.
     */
    protected XMLParser.DocumentContext tree;

    public XmlAutoComplete(ReportSink sink) {
        super(new XmlAutoComplete.ResourceCompletionSource(sink), sink);
        this.sink = sink;
        xmlParser = new XMLParser((TokenStream)null);
        backgroundLexer = new XMLLexer((org.antlr.v4.runtime.CharStream)null);
        if (sink != null) {
            // Removing the default listeners first means errors reach only the sink.
            xmlParser.removeErrorListeners();
            xmlParser.addErrorListener(sink);
            backgroundLexer.removeErrorListeners();
            backgroundLexer.addErrorListener(sink);
        }
        tree = null;
    }

    @Override
    protected org.antlr.v4.runtime.tree.ParseTree getTree() {
        return tree;
    }

    @Override
    protected XMLLexer createLexer() {
        XMLLexer lexer = new XMLLexer((org.antlr.v4.runtime.CharStream)null);
        if (sink != null) {
            lexer.removeErrorListeners();
            lexer.addErrorListener(sink);
        }
        return lexer;
    }

    @Override
    protected void highlightTokens(List<Pair<TokenType>> out, XMLLexer lexer) {
        tree = null;
        // Type of the previous token, used to pick the color of a type-16 token.
        int prevType = 0;
        // The inherited stopped flag ends the pass early; without it the loop runs to EOF.
        while (!stopped) {
            Token token = lexer.nextToken();
            int type = token.getType();
            if (type == Token.EOF) {
                break;
            }
            TokenType color;
            switch (type) {
                case 1:
                    color = TokenType.COMMENT;
                    break;
                case 8:
                    // A type-8 token skips ahead past the next type-11 token or to end of input,
                    // so the skipped tokens get no entries of their own. The type-8 token is then
                    // colored as NAME through the fallthrough.
                    skipUntilToken(lexer, 11);
                    // falls through
                case 3:
                    color = TokenType.NAME;
                    break;
                case 7:
                case 10:
                case 12:
                case 13:
                    color = TokenType.SEPARATOR;
                    break;
                case 14:
                    color = TokenType.OPERATOR;
                    break;
                case 15:
                    color = TokenType.LITERAL;
                    break;
                case 16:
                    // Type 16 becomes KEYWORD directly after type 7 or 13 and TYPE otherwise. For
                    // example, 7 then 16 gives KEYWORD, while 14 then 16 gives TYPE.
                    color = (prevType == 7 ||
                                    prevType == 13)
                            ? TokenType.KEYWORD : TokenType.TYPE;
                    break;
                default:
                    color = TokenType.NORMAL;
                    break;
            }
            // Entries are added in token order, each holding that token's inclusive stop index and
            // its color.
            out.add(new Pair<TokenType>(token.getStopIndex(), color));
            prevType = type;
        }
    }

    /**
     * Errors are cleared before each parse, so a sink only shows those from the current text.
     */
    @Override
    protected void buildTree(XMLLexer lexer) {
        if (sink != null) {
            sink.clearErrors();
        }
        // A new token stream wraps the given lexer on each call, so the parser reads only the
        // current input.
        org.antlr.v4.runtime.CommonTokenStream is = new org.antlr.v4.runtime.CommonTokenStream(lexer);
        xmlParser.setTokenStream(is);
        // StackOverflowError is an Error, not an Exception, so it has to be listed to be caught.
        // Either failure leaves tree null.
        try {
            tree = xmlParser.document();
        } catch (StackOverflowError | Exception e) {
            tree = null;
        }
    }

    @Override
    protected boolean isAsync() {
        // Async parsing is used only when there is a sink to report to.
        return sink != null;
    }

    @Override
    public boolean canFormat() {
        return true;
    }

    @Override
    protected void onStart(org.antlr.v4.runtime.ANTLRInputStream is) {
        // Parses the given input with backgroundLexer, whose errors also go to the sink when one
        // is set.
        backgroundLexer.setInputStream(is);
        buildTree(backgroundLexer);
    }

    @Override
    public boolean hasErrorAt(int offset) {
        return sink == null ? false : sink.hasErrorAt(offset);
    }

    /**
     * The matching token is consumed too, so the next nextToken call returns the token after it.
     */
    protected void skipUntilToken(XMLLexer lexer, int tokenId) {
        int type;
        // Stops at end of input too, so an unterminated construct cannot loop forever
        do {
            type = lexer.nextToken().getType();
        } while (type != tokenId && type != Token.EOF);
    }

    /**
     * Parses again and writes the formatted tree. Returns where the caret lands in the written
     * text, or 0 if parsing overflows the stack; other exceptions reach the caller.
     */
    @Override
    protected int writeRange(FormatWriter writer, XMLLexer lexer,
            int indentStep, int caret) {
        org.antlr.v4.runtime.CommonTokenStream is = new org.antlr.v4.runtime.CommonTokenStream(lexer);
        xmlParser.setTokenStream(is);
        // caret is given in source offsets; the visitor maps it to an offset in the written
        // output.
        XmlTreeWriter treeWriter = new XmlTreeWriter(writer, indentStep, caret);
        int lastLevel = 0;
        try {
            xmlParser.document().accept(treeWriter);
        } catch (StackOverflowError e) {
            return lastLevel;
        }
        // lastPosition starts at indentStep, so if no terminal is visited this returns indentStep,
        // not 0.
        lastLevel = treeWriter.lastPosition;
        return lastLevel;
    }

    /**
     * Chooses completion keywords once, in the constructor: ["android:"] plus entries from
     * public.xml inside a decoded project, otherwise none.
     */
    private static class ResourceCompletionSource extends Language {

        private List<ResourceEntry> entries = new ArrayList<>();

        ResourceCompletionSource(ReportSink srv) {
            String[] entry;
            // With completion turned off in preferences, no keywords are set and no resource
            // entries are loaded.
            if (!AppPrefs.xmlCompletion) {
                entry = new String[]{};
            } else if (srv != null) {
                try {
                    File xml = srv.getFile();
                    File resDir;
                    // For AndroidManifest.xml the res folder is its sibling; for any other file it
                    // is the grandparent, as with project/res/layout/main.xml giving project/res.
                    if (xml.getName().equals("AndroidManifest.xml")) {
                        resDir = new File(xml.getParentFile(), "res");
                    } else {
                        resDir = xml.getParentFile().getParentFile();
                    }
                    // Resource completion only inside a decoded apktool project
                    if (resDir != null && resDir.isDirectory() &&
                            resDir.getName().equals("res")) {
                        File json = new File(resDir.getParentFile(), "apktool.json");
                        File yml = new File(resDir.getParentFile(), "apktool.yml");
                        File publicXml = new File(resDir, "/values/public.xml");
                        // Either apktool.json or apktool.yml next to res is enough, but
                        // res/values/public.xml must also exist.
                        if ((json.isFile() || yml.isFile()) && publicXml.isFile()) {
                            entries.addAll(FileIO.readPublicXml(publicXml));
                            entry = new String[] {"android:"};
                        } else {
                            entry = new String[]{};
                        }
                    } else {
                        entry = new String[]{};
                    }
                } catch (Exception e) {
                    entry = new String[]{};
                }
            } else {
                entry = new String[]{};
            }
            setKeywords(entry);
        }

        /**
         * Adds matches to complete and returns the typed part the matches replace; the base
         * Language handles the plain case.
         */
        @Override
        public CharSequence complete(ArrayList<String> complete,
                CharSequence context) {
            CharSequence ret;
            if (!AppPrefs.xmlCompletion) {
                ret = super.complete(complete, context);
            } else {
                String key = context.toString();
                if (key.startsWith("android:")) {
                    // Framework attribute names are read from android.R.attr
                    String value = key.substring(8);
                    Class clazz;
                    try {
                        clazz = Class.forName("android.R$attr");
                    }
                    catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                    Field[] fields = clazz.getDeclaredFields();
                    for (int i = 0; i < fields.length; i++) {
                        Field field = fields[i];
                        if (Modifier.isStatic(field.getModifiers())
                                && !Modifier.isPrivate(field.getModifiers())
                                && field.getType().equals(Integer.TYPE)) {
                            String name = field.getName();
                            if (name.startsWith(value)) {
                                complete.add(name);
                            }
                        }
                    }
                    ret = value;
                } else if (context.charAt(0) == '@'
                        && entries != null && !entries.isEmpty()) {
                    for (ResourceEntry entry : entries) {
                        // Candidates are built as @type/name, such as @string/app_name, and
                        // compared with the whole typed text, including the @.
                        String name = "@" + entry.getType() + "/" + entry.getName();
                        if (name.startsWith(key)) {
                            complete.add(name);
                        }
                    }
                    ret = key;
                } else {
                    ret = super.complete(complete, context);
                }
            }
            return ret;
        }
    }

    /**
     * Visitor that writes the parsed tree through the given writer, indenting each level by
     * indentStep, and follows where caret lands in the written text.
     */
    private class XmlTreeWriter extends XMLParserBaseVisitor<Void> {

        private final XmlAutoComplete outer = XmlAutoComplete.this;
        private FormatWriter writer;
        /**
         * Set from each element's attribute count: two or more attributes go one per line, and a
         * single one stays on the tag's line after a space.
         */
        private boolean multiAttribute;
        private int indentStep;
        private int caret;

        /**
         * Caret position in the written text as returned by mapCaret after each terminal; it
         * starts at indentStep.
         */
        int lastPosition;

        public XmlTreeWriter(FormatWriter wr, int indentStep, int caret) {
            multiAttribute = false;
            writer = wr;
            this.indentStep = indentStep;
            this.caret = caret;
            lastPosition = indentStep;
        }

        @Override
        public Void visitElement(XMLParser.ElementContext elem) {
            writer.append('<');
            // indent follows the '<', and unindent comes before the closing tag or "/>",
            // bracketing the element's name, attributes and content.
            writer.indent(indentStep);
            elem.Name(0).accept(this);
            List<XMLParser.AttributeContext> attrs = elem.attribute();
            multiAttribute = attrs.size() > 1;
            for (XMLParser.AttributeContext attr : attrs) {
                attr.accept(this);
            }
            XMLParser.ContentContext cont = elem.content();
            // An element with no content is written in the short form ending in "/>".
            if (cont == null) {
                writer.append("/>");
                writer.unindent(indentStep);
            } else {
                writer.append('>');
                cont.accept(this);
                writer.unindent(indentStep);
                writer.append("</");
                // Called directly rather than through accept, so a null second name falls into the
                // null check and writes nothing.
                visitTerminal(elem.Name(1));
                writer.append('>');
            }
            return null;
        }

        @Override
        public Void visitAttribute(XMLParser.AttributeContext attr) {
            // Example: one attribute gives <a x="1"/>, while two put a line break before each
            // attribute.
            writer.append(multiAttribute ? '\n' : ' ');
            attr.Name().accept(this);
            writer.append('=');
            attr.STRING().accept(this);
            return null;
        }

        @Override
        public Void visitTerminal(TerminalNode node) {
            if (node == null) {
                return null;
            }
            Token token = node.getSymbol();
            String text = token.getText();
            switch (token.getType()) {
                // Type-6 text goes through TextEscaper, type-11 text gets a space before it, and
                // every other token is copied as it is.
                case 6:
                    TextEscaper.appendEscaped(writer, text);
                    break;
                case 11:
                    writer.append(' ');
                    // falls through
                default:
                    writer.append(text);
                    break;
            }
            int startOfToken = token.getStartIndex();
            int endOfToken = token.getStopIndex();
            // mapCaret gets the written length after this token, the token's source range, the
            // caret, and the previous result to carry forward.
            lastPosition = mapCaret(writer.length(), startOfToken,
                    endOfToken, caret, lastPosition);
            return null;
        }

    }

}
