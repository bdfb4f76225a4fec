/*
 * Stand-in for apktool's OS helper, which no registry serves: rmdir(File) deletes a
 * folder with everything in it. Hands on to commons-io and throws nothing.
 */
package brut.util;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class OS {

    public static void rmdir(File dir) {
        FileUtils.deleteQuietly(dir);
    }

}
