package ru.solranor.apktool.async;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import base.log.ProgressLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.service.OngoingNotification;
import ru.solranor.apktool.service.OngoingService;
import ru.solranor.apktool.service.OngoingServiceBg;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.view.LogView;
import ru.solranor.apktoolX.R;

/**
 * Runs a file job in the background behind a progress dialog. Subclasses work file by file in
 * processFile or on the whole array in processFiles, record what they produce with addOutput and
 * log lines that are shown when the task ends. The task is also the log of anything it hands a
 * ProgressLogger to.
 */
public abstract class BaseTask extends AsyncTask<File, CharSequence, Boolean> implements ProgressLogger {

    /**
     * A service holds one foreground notification, so a task started while another one shows
     * its notification goes to the second service, OngoingServiceBg.
     */
    private static boolean mainServiceBusy;

    private Class<?> service;

    private static int lastNotificationId = 1000;

    private final Context context;

    private final FileActionListener listener;

    private final List<File> outputs = new ArrayList<File>();

    private final List<CharSequence> lines = new ArrayList<CharSequence>();

    private File[] inputs = new File[0];

    private boolean deleting = false;

    private AlertDialog progressDialog;

    private TextView progressText;

    private int notificationId;

    public BaseTask(Context context, FileActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected abstract int getTitleRes();

    /**
     * Works on one file; false marks the task as failed, and the other files still run.
     */
    protected boolean processFile(File file) {
        return true;
    }

    protected Boolean processFiles(File[] files) {
        boolean success = true;
        for (File file : files) {
            if (isCancelled()) {
                return false;
            }
            if (isAccepted(file) && !processFile(file)) {
                success = false;
            }
        }
        return success;
    }

    /**
     * The same hook as processFiles under the name IconCreator overrides; it is what the task runs.
     */
    protected Boolean createIcons(File[] files) {
        return processFiles(files);
    }

    /**
     * True when the input files stay where they are, so they are selected again when the task ends.
     */
    protected boolean isInPlace() {
        return true;
    }

    protected boolean isCancelable() {
        return false;
    }

    /**
     * Whether the default loop works on this file, and whether it is selected again afterwards.
     */
    protected boolean isAccepted(File file) {
        return true;
    }

    /**
     * A deleting task selects nothing when it ends.
     */
    public void setDeleting(boolean deleting) {
        this.deleting = deleting;
    }

    public Context getContext() {
        return context;
    }

    @Override
    protected void onPreExecute() {
        View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
        progressText = (TextView) view.findViewById(R.id.searchprogressTextView1);
        progressText.setText(R.string.mplease_wait);
        progressDialog = new AlertDialog.Builder(context)
            .setTitle(getTitleRes())
            .setView(view)
            .setCancelable(isCancelable())
            .create();
        progressDialog.setOnCancelListener(new CancelListener());
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(File... files) {
        inputs = files;
        try {
            return createIcons(files);
        } catch (Exception e) {
            showError(R.string.errorf, e.toString());
        } catch (Error e) {
            showError(R.string.errorf, e.toString());
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(CharSequence... text) {
        if (progressText != null) {
            progressText.setText(text[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        onTaskFinished(success);
    }

    @Override
    protected void onCancelled(Boolean success) {
        onTaskFinished(false);
    }

    /**
     * Closes the progress dialog, refreshes the file list, selects the outputs (and the inputs of
     * an in-place task) and shows the log when anything was logged.
     */
    protected void onTaskFinished(Boolean success) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (service != null) {
            // Ends the ongoing notification, whether or not a finish notification follows.
            context.startService(new Intent(context, service).setAction("ru.solranor.apktool." + service.getSimpleName() + ".STOP_SERVICE"));
            if (service == OngoingService.class) {
                mainServiceBusy = false;
            }
            service = null;
        }
        if (listener != null) {
            listener.refresh();
            if (!deleting) {
                List<String> paths = new ArrayList<String>();
                for (File file : outputs) {
                    paths.add(file.getAbsolutePath());
                }
                for (File file : inputs) {
                    if (isInPlace() && isAccepted(file) && file.exists()) {
                        paths.add(file.getAbsolutePath());
                    }
                }
                listener.selectFiles(paths);
            }
        }
        if (!lines.isEmpty()) {
            LogView logView = new LogView(context);
            logView.setTextSelectable(true);
            for (CharSequence line : lines) {
                logView.addLine(line);
            }
            AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(getTitleRes())
                .setView(logView)
                .setPositiveButton(R.string.ok, null)
                .create();
            logView.setDialog(dialog);
            dialog.show();
        }
    }

    /**
     * Shows a line in the progress dialog; callable from any thread.
     */
    protected void setProgress(int resId, Object... args) {
        String text = context.getString(resId, args);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onProgressUpdate(text);
        } else {
            publishProgress(text);
        }
    }

    /**
     * Shows the task in an ongoing notification of OngoingService (or OngoingServiceBg while that
     * one is in use) until showFinishNotification.
     */
    protected void startNotification(String title, String channelTag) {
        notificationId = lastNotificationId += 2;
        service = mainServiceBusy ? OngoingServiceBg.class : OngoingService.class;
        mainServiceBusy = true;
        Intent intent = new Intent(context, service)
            .setAction("ru.solranor.apktool." + service.getSimpleName() + ".ACTION_START")
            .putExtra("title", title)
            .putExtra("tag", channelTag)
            .putExtra("ongoing_id", notificationId);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Posts a notification that sounds, saying whether the task succeeded.
     */
    protected void showFinishNotification(Boolean success) {
        String title = context.getString(getTitleRes());
        OngoingNotification notification = new OngoingNotification(context);
        notification.setSilent(false);
        notification.setError(!success);
        notification.setChannelId(success ? "task_done" : "task_error");
        // Another id than the ongoing one, which the stopping service cancels afterwards.
        notification.setNotificationId(notificationId + 1);
        notification.createChannel(title, title);
        notification.buildNotification(title, context.getString(success ? R.string.complete : R.string.error));
    }

    public void addOutput(File file) {
        outputs.add(file);
    }

    public void onFileCreated(File file) {
        addOutput(file);
    }

    public void showError(int resId, Object... args) {
        addLine(context.getString(resId, args), R.color.dark_red);
    }

    public void addError(int resId, Object... args) {
        showError(resId, args);
    }

    public void reportError(int resId) {
        showError(resId);
    }

    public void reportErrorFormatted(int resId, Object[] args) {
        showError(resId, args);
    }

    public void logError(int resId, Object... args) {
        showError(resId, args);
    }

    public void addMessage(int resId, Object... args) {
        addLine(context.getString(resId, args), 0);
    }

    public void logInfo(int resId, Object... args) {
        addMessage(resId, args);
    }

    public void logWarning(int resId, Object... args) {
        addLine(context.getString(resId, args), R.color.accent_material);
    }

    @Override
    public void info(int resId, Object... args) {
        addMessage(resId, args);
    }

    @Override
    public void warn(int resId, Object... args) {
        logWarning(resId, args);
    }

    @Override
    public void log(Level level, String message, Throwable thrown) {
        String line = thrown == null ? message : message + thrown;
        if (level.intValue() >= Level.WARNING.intValue()) {
            showError(R.string.text, line);
        } else {
            addMessage(R.string.text, line);
        }
    }

    private void addLine(String text, int colorRes) {
        SpannableString line = new SpannableString(text);
        if (colorRes != 0) {
            line.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, colorRes)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        synchronized (lines) {
            lines.add(line);
        }
    }

    class CancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            cancel(true);
        }

    }

}
