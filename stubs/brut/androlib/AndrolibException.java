/*
 * Stand-in for apktool's AndrolibException, which no registry serves in a usable
 * form: the checked failure of the smali assembler and disassembler in Androlib.
 */
package brut.androlib;

/**
 * Only the message-and-cause constructor exists here, and the class extends Exception directly,
 * unlike apktool, whose AndrolibException extends BrutException and has more constructors.
 */
public class AndrolibException extends Exception {

    public AndrolibException(String message, Throwable cause) {
        super(message, cause);
    }

}
