/*
 * Turns bitmap images into vector XML or SVG files on a background thread while a modal progress
 * dialog is shown. onPreExecute builds the dialog, doInBackground runs convertFiles over the whole
 * array, and onPostExecute closes the dialog, refreshes the listener and reports. Per-file
 * failures are gathered in the shared errors list, both by the conversion loop and by
 * resolveOutputFile, and shown together at the end. A failing file does not stop the rest. The
 * setters must be called before execute, because the background loop reads these flags.
 */
package ru.solranor.apktool.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nicdahlquist.pngquant.LibPngQuant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.ColorVectorConverter;
import ru.solranor.apktool.util.DialogBuilder;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.ImageUtils;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.StringUtils;
import ru.solranor.apktool.util.VectorDrawableWriter;
import ru.solranor.apktoolX.R;

public class ConvertToVectorTask extends AsyncTask {

    /**
     * Button action for the error dialog. It copies the joined error text to the clipboard.
     */
    class ClipboardCopyRunnable implements Runnable {

        private final String text;

        ClipboardCopyRunnable(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            Messages.copyToClipboard(context, text);
        }

    }

    /**
     * Button action for the completion dialog; it opens the directory held in AppPrefs.outputDir.
     */
    class OpenOutputDirRunnable implements Runnable {

        @Override
        public void run() {
            callback.openDirectory(new File(AppPrefs.outputDir));
        }

    }

    private AlertDialog dialog;

    /**
     * When true the bitmap goes to VectorDrawableWriter, which writes SVG or XML by svgOutput;
     * otherwise ColorVectorConverter writes to the same output file.
     */
    private boolean useTracer;

    /**
     * Reassigned for each file that resolveOutputFile sends to the configured output directory, so
     * the last such file decides it. When true and there are no errors, showResult offers to open
     * that directory.
     */
    private boolean outputDirChanged;

    private boolean svgOutput;

    /**
     * Kept so updateProgress can change the dialog text; null until onPreExecute has run.
     */
    private TextView progressText;

    private FileActionListener callback;

    /**
     * Filled on the background thread, then read in showResult on the UI thread after the loop has
     * ended.
     */
    private List<String> errors;

    private Context context;

    public ConvertToVectorTask(Context context, FileActionListener callback) {
        this.context = context;
        this.callback = callback;
        errors = new ArrayList<>();
        outputDirChanged = false;
        useTracer = false;
        svgOutput = false;
    }

    public void setSvgOutput(boolean svgOutput) {
        this.svgOutput = svgOutput;
    }

    public void setUseTracer(boolean useTracer) {
        this.useTracer = useTracer;
    }

    @Override
    protected void onPreExecute() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View progressView = inflater.inflate(R.layout.search_progress, null);
        progressText = progressView.findViewById(R.id.searchprogressTextView1);
        progressText.setText(R.string.mplease_wait);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).
                    setView(progressView).setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return convertFiles((File[]) args);
    }

    protected Boolean convertFiles(File[] files) {
        // Counts files that produced no output; the task reports success only when this stays
        // zero.
        int bad = 0;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            try {
                String fileName = file.getName();
                String path;
                // PNG images are quantized into a temporary file first when possible
                if (fileName.toLowerCase().endsWith(".png") && FileUtils.isImageFile(file)) {
                    try {
                        // If pngquant fails, the temp file is deleted and the original path is
                        // used instead.
                        File outImage = File.createTempFile("APKTOOL_M", ".tmpquant");
                        if (new LibPngQuant().pngQuantFile(file, outImage))
                            path = outImage.getAbsolutePath();
                        else {
                            path = file.getAbsolutePath();
                            outImage.delete();
                        }
                    } catch (IOException e) {
                        path = file.getAbsolutePath();
                    }
                } else
                    path = file.getAbsolutePath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight
                // without loading pixels, so the size check is cheap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                final int width = options.outWidth;
                final int height = options.outHeight;
                Bitmap bitmap;
                // An image wider or taller than 512 is loaded from the original file through
                // ImageUtils with 512 as the limit, not from the quantized copy. The progress
                // message shows the size of the bitmap that comes back.
                if ((width > 512) || (height > 512)) {
                    bitmap = ImageUtils.loadScaledPath(file.getAbsolutePath(), 512);
                    publishProgress(new String[]{context.getString(R.string.reduceimg, bitmap.getWidth(), bitmap.getHeight())});
                } else
                    bitmap = BitmapFactory.decodeFile(path);
                // The quantized temp file, if one was made, has been read by now.
                if (!path.equals(file.getAbsolutePath())) new File(path).delete();
                final String[] nameParts = FileUtils.splitName(file.getName());
                // The base name is the first part from FileUtils.splitName with _vector appended;
                // resolveOutputFile adds .svg or .xml.
                File out = resolveOutputFile(file, nameParts[0] + "_vector");
                // resolveOutputFile has already recorded why there is no output file.
                if (out == null) {
                    bad++;
                    continue;
                }
                if (useTracer) {
                    VectorDrawableWriter writer = new VectorDrawableWriter(bitmap);
                    if (svgOutput) {
                        writer.writeSvg(out);
                    } else {
                        writer.writeXml(out);
                    }
                } else {
                    HashMap<String, Float> config = new HashMap<>();
                    // The color count is boxed as a Float because the config map holds Float
                    // values; the palette is built with the same count of 255.
                    config.put("numberofcolors", new Float(255));
                    ColorVectorConverter.convert(bitmap, config, ColorVectorConverter.getPalette(255), out);
                }
            } catch (Error e) {
                bad++;
                errors.add(e.getMessage());
            } catch (Exception e) {
                bad++;
                errors.add(e.getMessage());
            }
        }
        return new Boolean(bad == 0);
    }

    @Override
    protected void onPostExecute(Object success) {
        showResult((Boolean) success);
    }

    protected void showResult(final Boolean success) {
        // Cancels the dialog only if it was created and is still showing.
        if ((dialog != null) && dialog.isShowing()) {
            dialog.cancel();
        }
        callback.refresh();
        // Errors take precedence: when there are any, the completion dialog is not shown even if
        // outputDirChanged is set. With neither, no dialog appears.
        if (!errors.isEmpty()) {
            final String message = StringUtils.join(errors, "\n\n");
            new DialogBuilder(context)
                    .setTitle(R.string.error)
                    .setMessage(context.getString(R.string.errorf, message))
                    .setPositiveButton(R.string.copy, new ClipboardCopyRunnable(message))
                    .setNegativeButton(R.string.close_cur)
                    .show();
        } else if (outputDirChanged) {
            final String message = context.getString(R.string.complete_msg2, AppPrefs.outputDir);
            final OpenOutputDirRunnable runnable = new OpenOutputDirRunnable();
            new DialogBuilder(context)
                    .setTitle(R.string.complete)
                    .setMessage(message)
                    .setPositiveButton(R.string.go_to, runnable)
                    .setNegativeButton(R.string.close_cur)
                    .show();
        }
    }

    @Override
    protected void onProgressUpdate(Object[] args) {
        updateProgress((String[]) args);
    }

    /**
     * Only the first message is shown; publishProgress is called with a single string.
     */
    protected void updateProgress(String[] messages) {
        if (progressText != null) {
            progressText.setText(messages[0]);
        }
    }

    /**
     * Places the output beside the input for internal paths. External inputs, or any input when
     * all_to_out_dir is on, go to the configured output directory instead. Returns null after
     * adding a message to errors if that directory is unset, cannot be created or is not a
     * directory.
     */
    private File resolveOutputFile(File file, String outputName) {
        String outDir = file.getParent();
        if (!FileUtils.isInternalPath(context, file) || AppPrefs.getBoolean(context, "all_to_out_dir", false)) {
            outDir = AppPrefs.outputDir;
            if (null == outDir) {
                errors.add(context.getString(R.string.output_directory_not_set));
                return null;
            }
            File outDirFile = new File(outDir);
            // mkdirs runs only when the path is missing; a path that exists as a plain file passes
            // here and is rejected by the next check.
            if (!outDirFile.exists() && !outDirFile.mkdirs()) {
                errors.add(context.getString(R.string.output_directory_not_extsts, outDir));
                return null;
            }
            if (!outDirFile.isDirectory()) {
                errors.add(context.getString(R.string.not_directory, outDir));
                return null;
            }
            this.outputDirChanged = !outDir.equals(file.getParent());
        }
        // A null outputName falls back to the input's own name.
        final String outName = null == outputName ? file.getName() : outputName;
        final String ext = svgOutput ? ".svg" : ".xml";
        final String outputFileName = FileUtils.uniqueFileName(context, outDir, outName, ext, 0);
        return new File(outDir, outputFileName);
    }

}
