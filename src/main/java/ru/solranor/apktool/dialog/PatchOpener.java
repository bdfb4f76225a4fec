/*
 * Lets the user pick a zip patch, shows the patch.txt inside it under a header of project, patch
 * and optional APK paths, and hands the chosen patch to an external app by intent. showFilePicker
 * opens a zip-filtered browser. Picking a file stores its path in patchPath and calls
 * showPatchDialog, which reads patch.txt into a selectable log view. From that dialog the positive
 * button cancels it and starts the external activity, and the neutral button cancels it and
 * reopens the picker. The inner listener classes reach the shared context, paths and lastBackPress
 * through their outer references.
 */
package ru.solranor.apktool.dialog;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import ru.solranor.apktool.util.AppPrefs;
import ru.solranor.apktool.util.FileBrowser;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.xml.FileIO;
import ru.solranor.apktool.view.LogView;
import ru.solranor.apktoolX.R;

public class PatchOpener {

    private Context context; 
    private String projectPath;
    private String apkPath;
    /**
     * Time in milliseconds of the last Back press that showed the press-again hint. It starts at
     * 0, so the first press is always more than 2000 ms later and only shows the hint.
     */
    private long lastBackPress;
    /**
     * Null until PickerRunnable stores a picked file. showPatchDialog needs it set, because new
     * File(null) throws, so the dialog is reached through showFilePicker.
     */
    private String patchPath;

    /**
     * apkPath may be null; then the APK header line and the apkPath intent extra are left out.
     */
    public PatchOpener(Context context, String projectPath, String apkPath) {
        lastBackPress = 0;
        this.context = context;
        this.projectPath = projectPath;
        this.apkPath = apkPath;
    }

    /**
     * Reads patch.txt from the zip at patchPath and shows it in a dialog that neither an outside
     * touch nor a single Back press can close.
     */
    public void showPatchDialog() {
        File patch = new File(patchPath);
        InputStream patchData = null;
        List<String> patchLines = null;
        // Any failure opening the zip or reading patch.txt leaves patchLines null. That is reported
        // below as a selection error.
        try (ZipFile zf = new ZipFile(patchPath)) {
            // A zip without patch.txt gives a null entry, which getInputStream rejects inside the
            // try, so a missing file also ends in the select-error message.
            ZipEntry ze = zf.getEntry("patch.txt");
            patchData = new BufferedInputStream(zf.getInputStream(ze));
            patchLines = FileIO.readLines(patchData);
        } catch (Exception e) {
        } finally {
            // patchData is still null if opening failed before the stream existed, hence the check
            // before closing.
            if (patchData != null) {
                try {
                    patchData.close();
                } catch (IOException e) {
                }
            }
        }
        // An empty patch.txt is reported the same way as an unreadable one.
        if (patchLines == null || patchLines.isEmpty()) {
            Messages.show(context, R.string.patcher_select_error);
            return;
        }
        LogView view = new LogView(context);
        view.setTextSelectable(true);
        // Header lines come first: project, patch file, the APK only when one was given, then a
        // blank line before the patch text.
        view.addLine(context.getString(R.string.patcher_project, projectPath));
        view.addLine(context.getString(R.string.patcher_patchf, patchPath));
        if (apkPath != null) {
            view.addLine(context.getString(R.string.patcher_apk, apkPath));
        }
        view.addLine("");
        view.addLines(patchLines);
        view.setScrollToEnd(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setTitle(patch.getName());
        // The positive and neutral buttons get their handlers in PatchDialogShowListener.onShow,
        // after the dialog exists. A listener set on the button view replaces the default
        // close-on-click.
        builder.setPositiveButton(R.string.patcher_patch, null);
        // With cancelable off, the dialog closes only through its buttons or the double-Back check
        // in BackKeyListener.
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.mselect, null);
        builder.setNegativeButton(R.string.cancel, new CancelClickListener());
        AlertDialog dialog = builder.create();
        view.setDialog(dialog);
        dialog.setOnKeyListener(new BackKeyListener());
        dialog.setOnShowListener(new PatchDialogShowListener(dialog));
        dialog.show();
    }

    /**
     * Starts an activity in the fixed external package, passing the project folder as data (as
     * returned by FileUtils.getUriForFile) and the paths and three app preferences as extras. The
     * read and write grants let the receiver use that URI, and NEW_TASK allows starting from a
     * context that is not an activity. Any failure, including no activity to receive the intent,
     * only shows a generic error.
     */
    private void openInPatcherApp() {
        try {
            Uri intentData = FileUtils.getUriForFile(context, new File(projectPath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage("com.example.aepatcher");
            intent.setDataAndType(intentData, "application/com.example.aepatcher-patch");
            intent.putExtra("appTheme", AppPrefs.theme);
            intent.putExtra("appLanguage", AppPrefs.language);
            intent.putExtra("keepScreenOn", AppPrefs.keepScreenOn);
            intent.putExtra("projectPath", projectPath);
            intent.putExtra("patchPath", patchPath);
            // Leaving the extra out keeps a null APK path away from the receiver, matching the
            // dialog header.
            if (apkPath != null) {
                intent.putExtra("apkPath", apkPath);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Messages.show(context, R.string.error);
        }
    }

    /**
     * Builds a zip-only file browser inside a dialog whose positive button, with no listener, just
     * closes it. The browser runs PickerRunnable when a file is chosen.
     */
    public void showFilePicker() {
        FileBrowser fb = new FileBrowser(context);
        Runnable runnable = new PickerRunnable(fb);
        fb.setPrefsKey("_patcher");
        fb.setCallback(runnable);
        fb.setFilter(new String[] {"zip"});
        fb.refresh();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(fb.getTitle());
        builder.setView(fb);
        builder.setPositiveButton(R.string.cancel, null);
        builder.setNeutralButton("/...", null);
        builder.setCancelable(false);
        // Back first walks up directories and closes the picker only when the browser cannot go
        // back.
        builder.setOnKeyListener(new PickerKeyListener(fb));
        AlertDialog dialog = builder.create();
        // The neutral button ("/...") is wired once shown: a tap lists storage roots, a long press
        // lists history paths.
        dialog.setOnShowListener(new PickerDialogShowListener(dialog, fb));
        fb.setDialog(dialog);
        dialog.show();
    }

    /**
     * Callback for a chosen file: stores its path as the patch, then opens the patch dialog for
     * it.
     */
    class PickerRunnable implements Runnable {

        private final PatchOpener outer = PatchOpener.this;
        private final FileBrowser browser;

        PickerRunnable(FileBrowser fb) {
            browser = fb;
        }

        @Override
        public void run() {
            // patchPath must be stored before showPatchDialog, which reads it straight away.
            outer.patchPath = browser.getPath();
            outer.showPatchDialog();
        }

    }

    /**
     * Handles only the release of an uncanceled Back, so one press is not handled twice. If the
     * browser goes up a level the key is consumed. If goBack returns false the picker is dismissed
     * and false is returned. Every other key returns false for default handling.
     */
    class PickerKeyListener implements DialogInterface.OnKeyListener {
        
        private final PatchOpener outer = PatchOpener.this;
        private final FileBrowser browser;

        PickerKeyListener(FileBrowser fb) {
            browser = fb;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
                    !event.isCanceled()) {
                if (!browser.goBack()) {
                    dialog.dismiss();
                } else {
                    return true;
                }
            } else {
                return false;
            }
            return false;
        }

    }

    /**
     * Attaches the neutral button's tap and long-press handlers once the picker dialog is shown,
     * when getButton can return the button.
     */
    class PickerDialogShowListener implements DialogInterface.OnShowListener {

        private final PatchOpener outer = PatchOpener.this;
        private final AlertDialog dialog;
        private final FileBrowser browser;

        PickerDialogShowListener(AlertDialog dialog, FileBrowser fb) {
            this.dialog = dialog;
            browser = fb;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            Button b = this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            b.setOnClickListener(new ContextMenuClickListener(browser));
            b.setOnLongClickListener(new LongPressClickListener(browser));
        }

        /**
         * Shows a popup of storage roots anchored on the button; if getStorageRoots returns null,
         * nothing is shown.
         */
        class ContextMenuClickListener implements View.OnClickListener {

            private final PickerDialogShowListener outer = PickerDialogShowListener.this;
            private final FileBrowser browser;

            ContextMenuClickListener(FileBrowser fb) {
                browser = fb;
            }

            @Override
            public void onClick(View view) {
                String[] items = FileUtils.getStorageRoots(outer.outer.context);
                if (items != null) {
                    PopupMenu menu = new PopupMenu(outer.outer.context, view);
                    // Item ids count up from 1100 by index; the item handler does not read them
                    // and uses only the title.
                    for (int i = 0; i < items.length; i++) {
                        menu.getMenu().add(0, 1100 + i, 0, items[i]).
                            setOnMenuItemClickListener(new MenuItemClickListener(browser));
                    }
                    menu.show();
                }
            }

            /**
             * Each title is a full root path, so it is opened directly as a directory. Returning
             * true marks the click as handled.
             */
            class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {

                private final ContextMenuClickListener outer = ContextMenuClickListener.this;
                private final FileBrowser browser;

                MenuItemClickListener(FileBrowser fb) {
                    browser = fb;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    File file = new File(item.getTitle().toString());
                    browser.openDirectory(file);
                    return true;
                }

            }

        }

        /**
         * Shows a popup of the browser's history paths. With an empty history it returns false, so
         * the long press is not consumed and no menu appears.
         */
        class LongPressClickListener implements View.OnLongClickListener {

            private final PickerDialogShowListener outer = PickerDialogShowListener.this;
            private final FileBrowser browser;

            LongPressClickListener(FileBrowser fb) {
                browser = fb;
            }

            @Override
            public boolean onLongClick(View view) {
                List<String> paths = browser.getHistory().getPaths();
                if (!paths.isEmpty()) {
                    PopupMenu menu = new PopupMenu(outer.outer.context, view);
                    for (String path : paths) {
                        // Every history item shares id 1300, so items differ only by their title.
                        menu.getMenu().add(0, 1300, 0, path).
                            setOnMenuItemClickListener(new LongPressItemClickListener(browser));
                    }
                    menu.show();
                    return true;
                }
                return false;
            }

            /**
             * Same action as MenuItemClickListener: the item title is the directory to open.
             */
            class LongPressItemClickListener implements MenuItem.OnMenuItemClickListener {

                private final LongPressClickListener outer = LongPressClickListener.this;
                private final FileBrowser browser;

                LongPressItemClickListener(FileBrowser fb) {
                    browser = fb;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    File file = new File(item.getTitle().toString());
                    browser.openDirectory(file);
                    return true;
                }

            }

        }

    }

    /**
     * Double-press guard for the patch dialog. A Back released more than 2000 ms after the stored
     * time only shows a hint and stores the new time. One within 2000 ms cancels the dialog.
     * Example: presses at 10000 and 11500 ms cancel it, while presses at 10000 and 12500 ms show
     * the hint twice.
     */
    class BackKeyListener implements DialogInterface.OnKeyListener {

        private final PatchOpener outer = PatchOpener.this;

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP &&
                    !event.isCanceled()) {
                long thisTime = System.currentTimeMillis();
                if (thisTime - outer.lastBackPress > 2000) {
                    Messages.show(outer.context, R.string.click_once_more2);
                    outer.lastBackPress = thisTime;
                } else {
                    // Returning true marks the second press as handled once the dialog is
                    // cancelled.
                    dialog.cancel();
                    return true;
                }
            } else {
                return false;
            }
            return false;
        }

    }

    /**
     * Negative button of the patch dialog; it closes the dialog with no further action.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {

        private final PatchOpener outer = PatchOpener.this;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }

    }

    /**
     * Wires the patch dialog's neutral and positive buttons when it is shown. It uses the stored
     * AlertDialog, not the onShow parameter, because getButton belongs to AlertDialog.
     */
    class PatchDialogShowListener implements DialogInterface.OnShowListener {

        private final PatchOpener outer = PatchOpener.this;
        private final AlertDialog dialog;

        PatchDialogShowListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).
                setOnClickListener(new FilePickerButtonListener(this.dialog));
            this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                setOnClickListener(new OpenInAppButtonListener(this.dialog));
        }

        /**
         * Closes the patch dialog before launching. If the launch fails, only an error message
         * shows and the dialog stays closed.
         */
        class OpenInAppButtonListener implements View.OnClickListener {

            private final PatchDialogShowListener outer = PatchDialogShowListener.this;
            private final AlertDialog dialog;

            OpenInAppButtonListener(AlertDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onClick(View view) {
                dialog.cancel();
                outer.outer.openInPatcherApp();
            }

        }

        /**
         * Closes the patch dialog and opens a new picker. Picking again replaces patchPath and
         * opens a new patch dialog.
         */
        class FilePickerButtonListener implements View.OnClickListener {

            private final PatchDialogShowListener outer = PatchDialogShowListener.this;
            private final AlertDialog dialog;

            FilePickerButtonListener(AlertDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onClick(View view) {
                dialog.cancel();
                outer.outer.showFilePicker();
            }

        }

    }

}
