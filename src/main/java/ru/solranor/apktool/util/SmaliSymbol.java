/*
 * Holds one symbol-list entry. Kind, line, name, type and owner are fixed at construction and only
 * read back through getters. The fromJava flag is the only mutable state and is set afterwards by
 * whoever builds the Java view.
 */
package ru.solranor.apktool.util;

import java.util.List;

/**
 * One entry of the symbol list: the class (kind 0), a field (1), a method (2) or a const-string
 * (3), with the 1-based line it stands on.
 */
public class SmaliSymbol {

    private final int kind;
    private final int line;
    private final String name;
    private final String type;
    private final String owner;
    /**
     * False by default, so every entry counts as smali until setFromJava(true) is called on it.
     */
    private boolean fromJava;

    /**
     * type is the field type or the method's "(params)ret". owner is "Lpkg/Cls;->" for members
     * and the instruction line for a const-string.
     */
    public SmaliSymbol(int kind, int line, String name, String type, String owner, String superOwner, List<String> interfaces, String classLine) {
        this.kind = kind;
        this.line = line;
        this.name = name;
        this.type = type;
        this.owner = owner;
    }

    public int getKind() {
        return kind;
    }

    public int getLine() {
        return line;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Set for members of the Java view, whose types are Java names and which have no owner.
     */
    public void setFromJava(boolean fromJava) {
        this.fromJava = fromJava;
    }

    public boolean isFromJava() {
        return fromJava;
    }
}
