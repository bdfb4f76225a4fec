/*
 * SmaliTask assembles a folder or .smali files into classes.dex in the input's folder. Given a
 * .dex, it disassembles into a smali folder beside it. Each test writes FOO, a class whose static
 * method returns 0x2a, assembles it, and feeds the result back into SmaliTask or into DexToJarTask
 * to check the reverse direction. DexToJarTask names its output by appending to the input name, so
 * the jar is classes.dex.jar and its re-dexed copy classes.dex.jar.dex. The work runs through
 * TaskTestBase's run, and failures are read back with dialogText.
 */
package ru.solranor.apktool.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.solranor.apktool.util.StringUtils;

/** Smali assembling, disassembling and merging; dex2jar and jar2dex. */
@RunWith(RobolectricTestRunner.class)
public class DexToolsTest extends TaskTestBase {

    private static final String FOO = ".class public LFoo;\n.super Ljava/lang/Object;\n\n"
        + ".method public static answer()I\n    .registers 1\n    const/16 v0, 0x2a\n    return v0\n.end method\n";

    @Test
    public void smaliAssemblesAndDisassemblesAgain() throws Exception {
        write(new File(tmp.getRoot(), "smali/Foo.smali"), FOO);
        // An api level of -1 is accepted. The output lands in the smali folder's parent as
        // classes.dex.
        assertEquals(true, run(new SmaliTask(activity, -1, listener), new File(tmp.getRoot(), "smali")));
        File dex = new File(tmp.getRoot(), "classes.dex");
        // The dex is copied into its own folder, so disassembly writes its smali folder there,
        // apart from the source.
        File copy = new File(tmp.newFolder("out"), "classes.dex");
        Files.copy(dex.toPath(), copy.toPath());
        assertEquals(true, run(new SmaliTask(activity, -1, listener), copy));
        File smali = new File(copy.getParentFile(), "smali");
        String text = new String(Files.readAllBytes(new File(smali, "Foo.smali").toPath()), "UTF-8");
        assertTrue(text, text.contains("const/16 v0, 0x2a"));
        // A version 035 dex is read at the lowest level, whose name marks the folder.
        assertTrue(new File(smali, "." + StringUtils.apiNames[0].replaceAll("\\s", "")).exists());
    }

    @Test
    public void mergeAssemblesEveryFileIntoOneDexAndBadSmaliFails() throws Exception {
        File a = write(new File(tmp.getRoot(), "A.smali"), FOO.replace("Foo", "A"));
        File b = write(new File(tmp.getRoot(), "B.smali"), FOO.replace("Foo", "B"));
        // With merge on and api 21, both files are assembled into a single classes.dex in their
        // shared folder, which holds exactly two classes.
        SmaliTask task = new SmaliTask(activity, 21, listener);
        task.setMergeDex(true);
        assertEquals(true, run(task, a, b));
        int classes = 0;
        for (ClassDef classDef : DexFileFactory.loadDexFile(new File(tmp.getRoot(), "classes.dex"), Opcodes.forApi(21)).getClasses()) {
            classes++;
        }
        assertEquals(2, classes);

        // const/99 is not a valid instruction, so assembly fails. The dialog names the file and no
        // classes.dex is left behind.
        File bad = write(new File(tmp.newFolder("bad"), "Bad.smali"), FOO.replace("const/16", "const/99"));
        task = new SmaliTask(activity, 21, listener);
        task.setMergeDex(true);
        assertEquals(false, run(task, bad));
        assertTrue(dialogText().contains("Bad.smali"));
        assertFalse(new File(bad.getParentFile(), "classes.dex").exists());
    }

    @Test
    public void dexToJarAndBackWithNotifications() throws Exception {
        write(new File(tmp.getRoot(), "smali/Foo.smali"), FOO);
        // The result is not checked here because the first test covers assembly.
        run(new SmaliTask(activity, 21, listener), new File(tmp.getRoot(), "smali"));
        File dex = new File(tmp.getRoot(), "classes.dex");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications and service starts are cleared, so the ones read afterwards come
        // from the conversion.
        notifications.cancelAll();
        shadowOf(activity.getApplication()).clearStartedServices();
        assertEquals(true, run(new DexToJarTask(activity, listener, false), dex));
        File jar = new File(tmp.getRoot(), "classes.dex.jar");
        ZipFile zip = new ZipFile(jar);
        assertTrue(zip.getEntry("Foo.class") != null);
        zip.close();

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // The task starts OngoingService with its title while it runs.
        assertEquals("ru.solranor.apktool.OngoingService.ACTION_START", started.getAction());
        assertEquals("Dex to jar", started.getStringExtra("title"));
        // After finishing, a notification titled "Dex to jar" reads "Complete".
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Dex to jar", shadowOf(done).getContentTitle());
        assertEquals("Complete", shadowOf(done).getContentText());

        // The true flag reverses the direction, turning the jar back into a dex.
        assertEquals(true, run(new DexToJarTask(activity, listener, true), jar));
        boolean found = false;
        for (ClassDef classDef : DexFileFactory.loadDexFile(new File(tmp.getRoot(), "classes.dex.jar.dex"), Opcodes.forApi(21)).getClasses()) {
            found |= classDef.getType().equals("LFoo;");
        }
        assertTrue(found);
    }

}
