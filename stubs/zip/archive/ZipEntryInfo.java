/*
 * Stand-in for the zip library behind zip.archive (not served by any registry): one entry of a
 * ZipInput, a java.util.zip.ZipEntry under the library's name.
 */
package zip.archive;

import java.util.zip.ZipEntry;

public class ZipEntryInfo extends ZipEntry {

    public ZipEntryInfo(ZipEntry entry) {
        super(entry);
    }

}
