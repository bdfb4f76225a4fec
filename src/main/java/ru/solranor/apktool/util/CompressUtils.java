/*
 * Opens one ZipOutputStream over the target and walks each given file depth-first, adding folder
 * entries and file data with names relative to the files' own folder. Stored entries need a first
 * pass that reads the file for its CRC before a second pass copies it. Any IOException deletes the
 * output and surfaces as UncheckedIOException.
 */
package ru.solranor.apktool.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Packs files and folders into one zip archive.
 */
public class CompressUtils {

    /**
     * Writes the files, folders with all they hold, into the archive outputName (a path, or a name
     * in the folder of the first file). Entry names start at that folder. method is the archive
     * format, of which zip (0) is the only one. Compressed entries are deflated at level (0 to 9),
     * the others stored. An existing outputName or a read or write failure throws, and no partial
     * archive is left.
     */
    public static void compress(File[] files, String outputName, int method, boolean compressed, int level) {
        File output = new File(outputName);
        if (!output.isAbsolute()) {
            // A relative name is placed beside the first file, for example "out.zip" next to
            // "/sdcard/app/res".
            output = new File(files[0].getParentFile(), outputName);
        }
        if (output.exists()) {
            throw new IllegalStateException(output.getAbsolutePath() + " already exists");
        }
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output));
            try {
                // This sets the default method for entries that do not set their own.
                zip.setMethod(compressed ? ZipEntry.DEFLATED : ZipEntry.STORED);
                zip.setLevel(level);
                for (File file : files) {
                    add(zip, file, file.getName(), !compressed);
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            // Deleting here removes the partly written archive; the stream is already closed by
            // the finally above.
            output.delete();
            throw new UncheckedIOException(e);
        }
    }

    private static void add(ZipOutputStream zip, File file, String name, boolean stored) throws IOException {
        if (file.isDirectory()) {
            // A trailing slash is what marks a folder entry in zip.
            ZipEntry entry = new ZipEntry(name + "/");
            if (stored) {
                // Even an empty stored entry needs its size and CRC set before putNextEntry.
                entry.setSize(0);
                entry.setCrc(0);
            }
            zip.putNextEntry(entry);
            zip.closeEntry();
            File[] children = file.listFiles();
            // An unreadable folder fails the whole archive rather than being skipped.
            if (children == null) {
                throw new IOException("Cannot read " + file.getAbsolutePath());
            }
            for (File child : children) {
                // Names nest with "/", for example "res" then "res/values" then
                // "res/values/strings.xml".
                add(zip, child, name + "/" + child.getName(), stored);
            }
            return;
        }
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(file.lastModified());
        if (stored) {
            // A stored entry needs its size and CRC before the data.
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[8192];
            InputStream in = new FileInputStream(file);
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    crc.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Size taken from the file; it must match the bytes copied below, or the stream throws
            // when the entry is closed.
            entry.setSize(file.length());
            entry.setCrc(crc.getValue());
        }
        zip.putNextEntry(entry);
        InputStream in = new FileInputStream(file);
        try {
            IOUtils.copy(in, zip);
        } finally {
            in.close();
        }
        zip.closeEntry();
    }

}
