/*
 * Compares the signing certificates and MD5 hashes of two files in the background and shows a
 * colored verdict. compareFiles writes both paths into the report, sets identical, and returns
 * whether the signatures match. showResult then runs on the UI thread, appends the verdict and
 * colors it. The report and identical fields carry state from the background step to the result
 * step.
 */
package ru.solranor.apktool.async;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.HashSet;

import ru.solranor.apktool.fragment.files.FileActionListener;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.SignatureUtils;
import ru.solranor.apktoolX.R;

public class SignatureCompareTask extends AsyncTask {

    private AlertDialog dialog;

    private Context context;

    /**
     * Built in two stages: the paths are added in compareFiles and the verdict in showResult.
     */
    private String report = "";
    
    private boolean identical = false;

    private FileActionListener listener;

    public SignatureCompareTask(Context context, FileActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View progressView = inflater.inflate(R.layout.search_progress, null);
        TextView progressText = progressView.findViewById(R.id.searchprogressTextView1);
        progressText.setText(R.string.mplease_wait);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(progressView).setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected Object doInBackground(Object[] args) {
        // Requires at least two files; only the first two are compared.
        return compareFiles((File[]) args);
    }

    protected Boolean compareFiles(File[] files) {
        Boolean result;
        try {
            final HashSet<Integer> sig0 = SignatureUtils.getSignatures(context, files[0]);
            final HashSet<Integer> sig1 = SignatureUtils.getSignatures(context, files[1]);
            report += "1) " + files[0].getAbsolutePath() + "\n";
            report += "2) " + files[1].getAbsolutePath() + "\n\n";
            final String md51 = FileUtils.computeHash(files[0].getAbsolutePath(), "MD5");
            final String md52 = FileUtils.computeHash(files[1].getAbsolutePath(), "MD5");
            // A null hash from either file counts as not identical.
            if (md51 != null && md52 != null) {
                identical = md51.equals(md52);
            } else {
                identical = false;
            }
            // Signatures match when both sets are non-empty and the first holds every entry of the
            // second. For example, {a,b} against {a} matches, but {a} against {a,b} does not, so
            // the order of the two files matters.
            final boolean res = !sig0.isEmpty() && !sig1.isEmpty() && sig0.containsAll(sig1);
            result = new Boolean(res);
        } catch (Error e) {
            result = new Boolean(false);
        } catch (Exception e) {
            result = new Boolean(false);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object success) {
        showResult((Boolean) success);
    }

    protected void showResult(Boolean success) {
        if ((dialog != null) && dialog.isShowing()) {
            dialog.cancel();
        }
        int color;
        int id;
        if (success.booleanValue()) {
            color = ColorUtils.getColor(context, R.color.dark_green);
            id = R.string.matches;
        } else {
            color = ColorUtils.getColor(context, R.color.dark_red);
            id = R.string.not_match;
        }
        report += context.getString(R.string.sign_match) + ": " + context.getString(id);
        if (identical) {
            report += "\n\n" + context.getString(R.string.files_identical);
        }
        SpannableString ss = new SpannableString(report);
        // The color starts two characters after the last colon, skipping ": ", and runs to the
        // end. An appended identical-files note therefore takes the same color, unless that text
        // has a colon of its own.
        ss.setSpan(new ForegroundColorSpan(color), report.lastIndexOf(':') + 2, report.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        new AlertDialog.Builder(context)
            .setMessage(ss)
            .setPositiveButton(R.string.close_cur, null)
            .create()
            .show();
    }

}
