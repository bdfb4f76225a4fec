/*
 * Stand-in for apktool's ApkOptions, which no registry serves in a usable form:
 * the options handed to Androlib; DEFAULT is the default set, the only one the app uses.
 */
package brut.androlib;

public class ApkOptions {

    public static final ApkOptions DEFAULT = new ApkOptions();

}
