package ru.solranor.apktool.editor;

import com.a.a.t;
import com.a.a.u;
import com.a.a.v;
import com.g.a.b.c_2.a_2;
import com.g.a.b.s;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.a.a.a.ac;
import org.a.a.a.af;

import ru.solranor.apktool.service.ReportSink;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.ResourceEntry;
import ru.solranor.apktool.util.xml.FileIO;

/**
 * Highlighter and completion source for XML files. When a ReportSink is given, lexers and the
 * parser report errors to it, parsing is async, and hasFeature asks it for error positions.
 */
public class XmlAutoComplete extends AbstractHighlighter<t> {

    private ReportSink service;
    protected final u xmlParser;
    private final t treeBuilder;
    protected u.d_2 currentResult;

    public XmlAutoComplete(ReportSink service) {
        super(new XmlAutoComplete.ResourceCompletionSource(service), service);
        this.service = service;
        xmlParser = new u((af)null);
        treeBuilder = new t((org.a.a.a.f_2)null);
        if (service != null) {
            xmlParser.cD();
            xmlParser.a(service);
        }
        currentResult = (u.d_2)null;
    }

    @Override
    protected org.a.a.a.d.d_2 getTree() {
        return currentResult;
    }

    @Override
    protected t createTreeBuilder() {
        t lexer = new t((org.a.a.a.f_2)null);
        if (service != null) {
            lexer.cD();
            lexer.a(service);
        }
        return lexer;
    }

    @Override
    protected void collectTokens(List<s<a_2>> out, t lexer) {
        // Cleared first so getTree never hands out a tree built from the previous text while
        // tokens are rebuilt.
        currentResult = (u.d_2)null;
        int prevType = 0;
        // Stops at the end token (-1) or on cancellation; a cancelled pass leaves out holding only
        // the tokens read so far.
        while (!cancelled) {
            ac token = lexer.f();
            int type = token.a();
            if (type == -1) {
                break;
            }
            a_2 color;
            switch (type) {
                case 1:
                    color = a_2.i;
                    break;
                // Tokens after type 8, up to and including the next type 11, are consumed without
                // output. The type-8 token then takes the type-3 colour.
                case 8:
                    skipUntilToken(lexer, 11);
                    // falls through
                case 3:
                    color = a_2.o;
                    break;
                case 7:
                case 10:
                case 12:
                case 13:
                    color = a_2.n_2;
                    break;
                case 14:
                    color = a_2.m;
                    break;
                case 15:
                    color = a_2.l;
                    break;
                // prevType is the previous emitted token, so after a type-8 run it is 8, never one
                // of the skipped tokens.
                case 16:
                    color = (prevType == 7 ||
                                    prevType == 13)
                            ? a_2.j : a_2.p;
                    break;
                default:
                    color = a_2.k;
                    break;
            }
            out.add(new s<a_2>(token.g(), color));
            prevType = type;
        }
    }

    /**
     * Requires a non-null service. Errors are cleared before each parse, so the sink only shows
     * those from the current text.
     */
    @Override
    protected void parseTree(t lexer) {
        service.clearErrors();
        org.a.a.a.l is = new org.a.a.a.l(lexer);
        xmlParser.a(is);
        // StackOverflowError is an Error, not an Exception, so it has to be listed to be caught.
        // Either failure leaves currentResult null.
        try {
            currentResult = xmlParser.e();
        } catch (StackOverflowError | Exception e) {
            currentResult = (u.d_2)null;
        }
    }

    @Override
    protected boolean isAsync() {
        return service != null;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    protected void onStart(org.a.a.a.c_2 is) {
        treeBuilder.a(is);
        parseTree(treeBuilder);
    }

    @Override
    public boolean hasFeature(int feature) {
        ReportSink srv = service;
        // With no sink no errors are known, so every position answers false.
        return srv == null ? false : srv.hasErrorAt(feature);
    }

    /**
     * The matching token is consumed too, so the caller resumes after it.
     */
    protected void skipUntilToken(t lexer, int tokenId) {
        int type;
        // Stops at end of input too, so an unterminated construct cannot loop forever
        do {
            type = lexer.f().a();
        } while (type != tokenId && type != -1);
    }

    /**
     * Parses again and writes the formatted tree. Returns the indent of the last written token, or
     * 0 if parsing overflows the stack; other exceptions reach the caller.
     */
    @Override
    protected int writeRange(com.g.a.b.j writer, t lexer,
            int startIndent, int indentStep) {
        org.a.a.a.l is = new org.a.a.a.l(lexer);
        xmlParser.a(is);
        XmlTreeWriter treeWriter = new XmlTreeWriter(writer, startIndent, indentStep);
        int lastLevel = 0;
        try {
            xmlParser.e().a(treeWriter);
        } catch (StackOverflowError e) {
            return lastLevel;
        }
        lastLevel = treeWriter.lastPosition;
        return lastLevel;
    }

    private static class ResourceCompletionSource extends com.g.a.b.k {

        private List<ResourceEntry> entries = new ArrayList<>();

        ResourceCompletionSource(ReportSink srv) {
            String[] entry;
            if (!AppPrefs.xmlCompletion) {
                entry = new String[]{};
            } else if (srv != null) {
                try {
                    File xml = srv.getFile();
                    File resDir;
                    // The manifest sits next to res; any other file is taken to be two levels
                    // below it, e.g. project/res/layout/main.xml gives project/res.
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
                        // Needs apktool.json or apktool.yml beside res, plus
                        // res/values/public.xml. Only then are resource entries loaded and the
                        // "android:" prefix registered.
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
                    // Any failure here, including a file with no grandparent directory, only turns
                    // completion off.
                    entry = new String[]{};
                }
            } else {
                entry = new String[]{};
            }
            a(entry);
        }

        @Override
        public CharSequence a(ArrayList<String> complete,
                CharSequence context) {
            CharSequence ret;
            if (!AppPrefs.xmlCompletion) {
                ret = super.a(complete, context);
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
                        // Only non-private static int fields of android.R.attr become candidates.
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
                        // Candidates look like "@string/app_name" and are matched by prefix
                        // against the whole typed text.
                        String name = "@" + entry.getType() + "/" + entry.getName();
                        if (name.startsWith(key)) {
                            complete.add(name);
                        }
                    }
                    ret = key;
                } else {
                    ret = super.a(complete, context);
                }
            }
            return ret;
        }
    }

    /**
     * Visitor that writes the parsed tree through the given writer at depth firstDepth, stepping
     * by step.
     */
    private class XmlTreeWriter extends v {

        private final XmlAutoComplete outer = XmlAutoComplete.this;
        private com.g.a.b.j writer;
        private boolean multiAttribute;
        private int depth;
        private int indentSize;

        int lastPosition;

        public XmlTreeWriter(com.g.a.b.j wr, int firstDepth, int step) {
            multiAttribute = false;
            writer = wr;
            depth = firstDepth;
            indentSize = step;
            lastPosition = firstDepth;
        }

        @Override
        public Void b(u.e_2 elem) {
            writer.b('<');
            writer.a(depth);
            elem.a(0).a(this);
            List<u.a_2> attrs = elem.c();
            // Two or more attributes are each put on a new line; a single attribute stays on the
            // tag line after a space.
            multiAttribute = attrs.size() > 1;
            for (u.a_2 attr : attrs) {
                attr.a(this);
            }
            u.c_2 cont = elem.b();
            // No content means an empty element, so it is written self-closing.
            if (cont == null) {
                writer.a(
                    (CharSequence) "/>");
                writer.b(depth);
            } else {
                writer.b('>');
                cont.a(this);
                writer.b(depth);
                writer.a((CharSequence) "</");
                b(elem.a(1));
                writer.b('>');
            }
            return (Void) null;
        }

        @Override
        public Void b(u.a_2 attr) {
            writer.b(multiAttribute ? '\n' : ' ');
            attr.b().a(this);
            writer.b('=');
            attr.c().a(this);
            return (Void) null;
        }

        @Override
        public Void b(org.a.a.a.d.i node) {
            if (node == null) {
                return (Void) null;
            }
            ac token = node.a();
            String text = token.b();
            switch (token.a()) {
                // Type 6 text is escaped, type 11 gets a leading space, and everything else is
                // written as-is.
                case 6:
                    TextEscaper.appendEscaped(writer, text);
                    break;
                case 11:
                    writer.b(' ');
                    // falls through
                default:
                    writer.a((CharSequence) text);
                    break;
            }
            int startOfToken = token.f();
            int endOfToken = token.g();
            // Updated after every token, so when the walk ends it holds the indent of the last
            // one.
            lastPosition = computeIndent(writer.length(), startOfToken,
                    endOfToken, indentSize, lastPosition);
            return (Void)null;
        }

        /**
         * The a overloads forward to b, so visits land in the typed handlers above.
         */
        @Override
        public Object a(u.a_2 attr) {
            return b(attr);
        }

        @Override
        public Object a(u.e_2 elem) {
            return b(elem);
        }

        @Override
        public Object a(org.a.a.a.d.i node) {
            return b(node);
        }

    }

}
