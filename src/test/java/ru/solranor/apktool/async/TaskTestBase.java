/*
 * Base for task tests: it builds a real AppCompatActivity for each test, gives tasks a listener
 * that records refreshes and selections, and runs each task to completion before dialogs are read.
 * run blocks on the task's result and then idles the main looper, so dialogs shown from
 * onPostExecute exist before dialogText walks the last dialog's views.
 */
package ru.solranor.apktool.async;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.solranor.apktool.fragment.files.FileActionListener;

/** Runs tasks on an activity and records what they hand back to the file list. */
public abstract class TaskTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built fresh before each test by setUpActivity.
     */
    protected AppCompatActivity activity;

    /**
     * Returned by getProjectDir; it stays null unless a subclass sets it.
     */
    protected File projectDir;

    /**
     * Counts calls to refresh.
     */
    protected int refreshed;

    /**
     * Both select and selectFiles append here, so either route shows up.
     */
    protected final List<String> selected = new ArrayList<String>();

    protected final FileActionListener listener = new FileActionListener() {
        public void refresh() { refreshed++; }
        public void openDirectory(File dir) { }
        public void select(List<String> paths) { selected.addAll(paths); }
        public void selectFiles(List<String> paths) { selected.addAll(paths); }
        public File getProjectDir() { return projectDir; }
    };

    @Before
    public void setUpActivity() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Runs the task to its end and returns its result. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Object run(AsyncTask task, File... files) throws Exception {
        task.execute((Object[]) files);
        // get blocks until doInBackground returns; onPostExecute is still waiting on the main
        // looper, which idle then drains.
        Object result = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** All texts of the dialog shown last, one per line. */
    protected String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        // Starts from the decor view, so the title, the message and any texts in a custom view are
        // all collected.
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private void collect(View view, StringBuilder text) {
        // Depth-first in child order; a TextView is read only while visible, and its text is
        // followed by a newline.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    protected File write(File file, String text) throws IOException {
        // Creates missing parent folders first, so nested paths work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** A zip of the given entry names, each holding its own name. */
    protected File zip(File file, String... names) throws IOException {
        // Each entry's content is its own name in UTF-8, so entries can be checked against their
        // names.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String name : names) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes("UTF-8"));
        }
        out.close();
        return file;
    }

}
