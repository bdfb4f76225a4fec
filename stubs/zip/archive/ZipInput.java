/*
 * Stand-in for the zip library behind zip.archive (not served by any registry): reads an archive's
 * entries through java.util.zip.ZipFile; every I/O failure comes as a ZipException.
 */
package zip.archive;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipInput implements Closeable {

    private final ZipFile zip;

    public ZipInput(File file) throws ZipException {
        try {
            zip = new ZipFile(file);
        } catch (IOException e) {
            throw zipException(e);
        }
    }

    public Enumeration<ZipEntryInfo> entries() {
        final Enumeration<? extends ZipEntry> entries = zip.entries();
        return new Enumeration<ZipEntryInfo>() {
            @Override
            public boolean hasMoreElements() {
                return entries.hasMoreElements();
            }

            @Override
            public ZipEntryInfo nextElement() {
                return new ZipEntryInfo(entries.nextElement());
            }
        };
    }

    public InputStream getInputStream(ZipEntryInfo entry) throws ZipException {
        try {
            return zip.getInputStream(entry);
        } catch (IOException e) {
            throw zipException(e);
        }
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }

    private static ZipException zipException(IOException e) {
        if (e instanceof ZipException) {
            return (ZipException) e;
        }
        ZipException zipException = new ZipException(e.getMessage());
        zipException.initCause(e);
        return zipException;
    }

}
