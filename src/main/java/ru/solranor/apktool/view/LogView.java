/*
 * Appends text line by line to a monospace TextView inside a ScrollView. While scrollToEnd is on,
 * each append posts a scroll to the bottom, so the scroll runs after the new text has been laid
 * out.
 */
package ru.solranor.apktool.view;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * A scrollable monospace log, one line per addLine, shown as the content of a dialog.
 */
public class LogView extends ScrollView {

    private final TextView text;

    private boolean scrollToEnd = true;

    private AlertDialog dialog;

    public LogView(Context context) {
        super(context);
        // 16 dp in pixels: at density 2 this is 32, giving 32 px on the sides, 16 px at the top
        // and no bottom padding.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        text = new TextView(context);
        text.setTypeface(Typeface.MONOSPACE);
        text.setPadding(padding, padding / 2, padding, 0);
        addView(text);
    }

    public void setTextSelectable(boolean selectable) {
        text.setTextIsSelectable(selectable);
    }

    public void addLine(CharSequence line) {
        // The separator goes before every line but the first, so the text never ends with a
        // newline.
        if (text.length() > 0) {
            text.append("\n");
        }
        text.append(line);
        if (scrollToEnd) {
            post(new ScrollToEnd());
        }
    }

    public void addLines(List<String> lines) {
        for (String line : lines) {
            addLine(line);
        }
    }

    /**
     * Whether the view follows the last line; otherwise it stays at the top.
     */
    public void setScrollToEnd(boolean scrollToEnd) {
        this.scrollToEnd = scrollToEnd;
    }

    /**
     * The dialog that shows this log.
     */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    class ScrollToEnd implements Runnable {

        @Override
        public void run() {
            // Checked again when the post runs, so turning scrollToEnd off before a queued scroll
            // runs cancels the jump.
            if (scrollToEnd) {
                fullScroll(FOCUS_DOWN);
            }
        }

    }

}
