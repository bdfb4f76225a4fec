/*
 * Stand-in for apktool's AndrolibException (obfuscated b.a.b), which no registry serves in a usable
 * form: the checked failure of the smali assembler and disassembler in b.a.a_2.
 */
package b.a;

public class b_2 extends Exception {

    public b_2(String message, Throwable cause) {
        super(message, cause);
    }

}
