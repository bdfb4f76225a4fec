/*
 * Runs the file tasks through TaskTestBase on files in the temporary folder. Results are read from
 * disk, from the dialog text, or from TaskTestBase's refreshed counter and selected list. The
 * properties tests set projectDir so FileInfoTask can look a file up in that project's public.xml.
 * The summary and protection checks match plain substrings of the dialog text.
 */
package ru.solranor.apktool.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file tasks of the actions menu: compress, properties, selection summary, delete. */
@RunWith(RobolectricTestRunner.class)
public class FileTasksTest extends TaskTestBase {

    @Test
    public void compressPacksSelectionAndDeletesSources() throws Exception {
        File a = write(new File(tmp.getRoot(), "a.txt"), "alpha");
        File dir = new File(tmp.getRoot(), "d");
        write(new File(dir, "b.txt"), "beta");
        // Compression level 0 stores every entry uncompressed, which is ZipEntry method 0.
        CompressTask task = new CompressTask(activity, "out.zip", 0, listener);
        task.setDeleteSource(true);
        assertEquals(true, run(task, a, dir));
        List<String> names = new ArrayList<String>();
        ZipFile zip = new ZipFile(new File(tmp.getRoot(), "out.zip"));
        for (ZipEntry entry : Collections.list(zip.entries())) {
            names.add(entry.getName() + ":" + entry.getMethod());
        }
        zip.close();
        Collections.sort(names);
        // Entry names are relative to the common parent, and folder d gets its own "d/" entry.
        // Sorting makes the order fixed, e.g. "a.txt:0" before "d/:0".
        assertEquals("[a.txt:0, d/:0, d/b.txt:0]", names.toString());
        assertFalse(a.exists() || dir.exists());
        // The listener is refreshed exactly once for the whole run.
        assertEquals(1, refreshed);
    }

    @Test
    public void compressRefusesAnExistingArchive() throws Exception {
        File a = write(new File(tmp.getRoot(), "a.txt"), "alpha");
        File existing = write(new File(tmp.getRoot(), "out.zip"), "old");
        // An absolute path is accepted as the archive name. Because it exists, the task stops
        // before doing anything: the source stays and the 3-byte archive is unchanged despite
        // delete-source.
        CompressTask task = new CompressTask(activity, existing.getAbsolutePath(), 0, listener);
        task.setCompressed(true);
        task.setCompressionLevel(9);
        task.setDeleteSource(true);
        assertEquals(false, run(task, a));
        assertTrue(dialogText().contains("already exists"));
        assertTrue(a.exists());
        assertEquals(3, existing.length());
    }

    @Test
    public void propertiesShowPublicIdInsideProject() throws Exception {
        projectDir = tmp.newFolder("P");
        write(new File(projectDir, "res/values/public.xml"),
            "<resources>\n<public type=\"drawable\" name=\"ic_x\" id=\"0x7f020000\" />\n</resources>\n");
        // The file sits under a qualified folder, drawable-hdpi, yet still matches the drawable
        // entry named ic_x.
        File icon = write(new File(projectDir, "res/drawable-hdpi/ic_x.png"), "png");
        run(new FileInfoTask(activity, listener), icon);
        String text = dialogText();
        assertTrue(text, text.contains("Public id: 0x7f020000"));
        assertTrue(text, text.contains("Permissions: -rw-"));
        // The size is 3 bytes, the length of "png".
        assertTrue(text, text.contains("Size: 3"));
    }

    @Test
    public void propertiesOutsideProjectHaveNoPublicId() throws Exception {
        projectDir = tmp.newFolder("P");
        write(new File(projectDir, "res/values/public.xml"),
            "<resources>\n<public type=\"drawable\" name=\"ic_x\" id=\"0x7f020000\" />\n</resources>\n");
        // The same type and name outside projectDir give no public id line.
        File icon = write(new File(tmp.getRoot(), "other/res/drawable/ic_x.png"), "png");
        run(new FileInfoTask(activity, listener), icon);
        assertFalse(dialogText().contains("Public id"));
    }

    @Test
    public void propertiesOfAnApkNameItsProtector() throws Exception {
        // zip writes an archive with the named entries. That native library name makes the dialog
        // name its protector.
        File packed = zip(tmp.newFile("packed.apk"), "AndroidManifest.xml", "lib/arm64-v8a/libjiagu.so");
        run(new FileInfoTask(activity, listener), packed);
        assertTrue(dialogText().contains("Protection: Jiagu"));
        // With no known library among the entries, the protection line reads "No".
        File plain = zip(tmp.newFile("plain.apk"), "AndroidManifest.xml", "classes.dex", "lib/arm64-v8a/libmain.so");
        run(new FileInfoTask(activity, listener), plain);
        assertTrue(dialogText().contains("Protection: No"));
    }

    @Test
    public void selectionSummaryCountsFoldersFilesAndSize() throws Exception {
        File dirA = tmp.newFolder("dirA");
        write(new File(dirA, "sub/one.txt"), "12");
        write(new File(dirA, "two.txt"), "345");
        File f = write(new File(tmp.getRoot(), "f.txt"), "6789");
        // Both inputs share a parent, which becomes the shown path. Folders counts dirA and sub,
        // giving 2. Files counts one.txt, two.txt and f.txt, giving 3. Size sums 2+3+4=9 bytes.
        run(new FolderInfoTask(activity), dirA, f);
        String text = dialogText();
        assertTrue(text, text.contains("Path: " + tmp.getRoot().getAbsolutePath()));
        assertTrue(text, text.contains("Folders: 2"));
        assertTrue(text, text.contains("Files: 3"));
        assertTrue(text, text.contains("Size: 9"));
    }

    @Test
    public void deleteRemovesSelectionEvenPastAFileThatCannotBeDeleted() throws Exception {
        File dir = tmp.newFolder("d");
        write(new File(dir, "sub/b.txt"), "beta");
        File a = write(new File(tmp.getRoot(), "a.txt"), "alpha");
        // gone.txt never exists, yet deletion carries on past it and the run still returns true.
        File gone = new File(tmp.getRoot(), "gone.txt");
        assertEquals(true, run(new DeleteTask(activity, listener), gone, dir, a));
        assertFalse(dir.exists() || a.exists());
        assertEquals(1, refreshed);
        // The selection is emptied after deleting, and the listener refreshes once.
        assertTrue(selected.isEmpty());
    }

}
