/*
 * Stand-in for apktool's ApkOptions (obfuscated b.a.d), which no registry serves in a usable form:
 * the options handed to b.a.a_2; t is the default set, the only one the app uses.
 */
package b.a;

public class d_2 {

    public static final d_2 t = new d_2();

}
