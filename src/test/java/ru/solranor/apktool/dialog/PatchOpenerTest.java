/*
 * Walks PatchOpener through its picker: a zip holding only patch.txt is made in the activity's
 * files folder and picked in the FileBrowser dialog, and the next dialog's log must then show the
 * project path and the patch text. Pressing that dialog's positive button must start the patcher
 * with the patch path as an extra. content reads whichever dialog is current, so it returns the
 * browser first and the log view after the pick.
 */
package ru.solranor.apktool.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.solranor.apktool.util.FileBrowser;
import ru.solranor.apktool.util.FileProviderRoots;
import ru.solranor.apktool.view.LogView;

/** Picking a patch zip, reading its patch.txt and handing it to the patcher app. */
@RunWith(RobolectricTestRunner.class)
public class PatchOpenerTest {

    /** The view a dialog shows in place of a message. */
    private View content() {
        // The first child of the custom panel is the view placed in the dialog.
        return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    @Test
    public void pickedPatchIsShownAndHandedToThePatcher() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FileProviderRoots.forget();
        File project = new File(activity.getFilesDir(), "project");
        project.mkdirs();
        File patch = new File(activity.getFilesDir(), "fix.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(patch));
        out.putNextEntry(new ZipEntry("patch.txt"));
        out.write("[MIN_ENGINE_VER]\n1\n".getBytes("UTF-8"));
        out.close();

        new PatchOpener(activity, project.getAbsolutePath(), null).showFilePicker();
        FileBrowser browser = (FileBrowser) content();
        // Opens the files folder directly, so the zip's row is in the list.
        browser.openDirectory(activity.getFilesDir());
        for (int i = 0; i < browser.getCount(); i++) {
            // Rows are compared by file name, and clicking the fix.zip row picks it.
            if (browser.getItemAtPosition(i).equals("fix.zip")) {
                browser.performItemClick(null, i, i);
            }
        }
        // Idled so the picked file is read and the log dialog follows the browser.
        shadowOf(Looper.getMainLooper()).idle();
        String log = ((TextView) ((LogView) content()).getChildAt(0)).getText().toString();
        assertTrue(log, log.contains(project.getAbsolutePath()));
        // The log ends with patch.txt's text, without its trailing newline.
        assertTrue(log, log.endsWith("\n[MIN_ENGINE_VER]\n1"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The next started intent must target the patcher package with its patch type and carry
        // the zip's absolute path as patchPath.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.example.aepatcher", intent.getPackage());
        assertEquals("application/com.example.aepatcher-patch", intent.getType());
        assertEquals(patch.getAbsolutePath(), intent.getStringExtra("patchPath"));
    }

}
