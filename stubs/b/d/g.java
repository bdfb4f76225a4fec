/*
 * Stand-in for apktool's OS helper (obfuscated b.d.g), which no registry serves: a(File) deletes a
 * folder with everything in it. Hands on to commons-io and throws nothing.
 */
package b.d;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class g {

    public static void a(File dir) {
        FileUtils.deleteQuietly(dir);
    }

}
