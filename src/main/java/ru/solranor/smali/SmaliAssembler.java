/*
 * Turns the text of one smali file into a dexlib2 ClassDef in two passes. First a flex lexer and
 * an ANTLR parser build a syntax tree, then a tree walker with a fresh DexBuilder turns that tree
 * into the class. The same Opcodes API level goes to the lexer, parser and walker, so every pass
 * accepts the same instructions. Messages are gathered in one list instead of printed, and each
 * pass is checked for errors before the next one runs, so the walker never sees a tree the parser
 * rejected.
 */
package ru.solranor.smali;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.writer.builder.DexBuilder;
import org.jf.smali.smaliFlexLexer;
import org.jf.smali.smaliParser;
import org.jf.smali.smaliTreeWalker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Assembles one .smali file into a class definition, which a dex pool can then take in.
 */
public class SmaliAssembler {

    /**
     * Throws with the file name and the first parser message when the file has syntax errors.
     */
    public static ClassDef assemble(File smaliFile, Opcodes opcodes) throws Exception {
        // Both anonymous overrides below fill this list, and a thrown exception quotes only its
        // first entry.
        final List<String> errors = new ArrayList<String>();
        Reader reader = new InputStreamReader(new FileInputStream(smaliFile), "UTF-8");
        try {
            smaliFlexLexer lexer = new smaliFlexLexer(reader, opcodes.api);
            lexer.setSourceFile(smaliFile);
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            smaliParser parser = new smaliParser(tokens) {
                @Override
                public void emitErrorMessage(String msg) {
                    errors.add(msg);
                }
            };
            parser.setApiLevel(opcodes.api);
            CommonTree tree = parser.smali_file().getTree();
            // Lexer errors have no message hook here, so a failure found only by the lexer can
            // leave the list empty, and the message then falls back to "syntax error".
            if (lexer.getNumberOfSyntaxErrors() > 0 || parser.getNumberOfSyntaxErrors() > 0) {
                throw new Exception(smaliFile.getName() + ": " + (errors.isEmpty() ? "syntax error" : errors.get(0)));
            }
            CommonTreeNodeStream nodes = new CommonTreeNodeStream(tree);
            // Gives the walker the parser's token stream, from which the tree's nodes came.
            nodes.setTokenStream(tokens);
            smaliTreeWalker walker = new smaliTreeWalker(nodes) {
                @Override
                public void emitErrorMessage(String msg) {
                    errors.add(msg);
                }
            };
            walker.setApiLevel(opcodes.api);
            // Each call builds against its own new DexBuilder, so the returned ClassDef is not yet
            // in any caller's pool.
            walker.setDexBuilder(new DexBuilder(opcodes));
            ClassDef classDef = walker.smali_file();
            if (walker.getNumberOfSyntaxErrors() > 0) {
                throw new Exception(smaliFile.getName() + ": " + (errors.isEmpty() ? "syntax error" : errors.get(0)));
            }
            return classDef;
        } finally {
            // Runs on syntax-error exceptions too, so the file is never left open.
            reader.close();
        }
    }

}
