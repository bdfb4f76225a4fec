/*
 * Takes an APK opened or shared from another app, copies it into the app's cache directory and
 * passes the copy's path and name to the activity for the ru.solranor.apktool.OPEN_APK action. It
 * shows no screen of its own and finishes after the attempt, whether the copy succeeded or not.
 */
package ru.solranor.apktool;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktoolX.R;

public class OpenApk extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent sourceIntent = getIntent();
        String externalAction = sourceIntent.getAction();
        Uri documentUri;
        // Clip data, as sent with ACTION_SEND, takes precedence over the data URI; only its first
        // item is read.
        if (sourceIntent.getClipData() != null) {
            documentUri = sourceIntent.getClipData().getItemAt(0).getUri();
        } else if (sourceIntent.getData() != null) {
            documentUri = sourceIntent.getData();
        } else {
            documentUri = null;
        }
        // Only view and send intents that carry a URI are handled; anything else is reported and
        // the activity closes.
        if (externalAction == null || documentUri == null 
		|| (!externalAction.equals(Intent.ACTION_VIEW) && !externalAction.equals(Intent.ACTION_SEND))) {
            Messages.showMessage(this, getString(R.string.errorf, getString(R.string.no_data)));
            finish();
            return;
        }
        try {
			String fileDisplayName = FileUtils.getFileName(this, documentUri);
			File tempDir = new File(getCacheDir(), "open_apk");
			tempDir.mkdirs();
			File outputFile;
			// Without a display name a uniquely named temp file is used; otherwise the name is
			// made to end in .apk and then sanitized, so "app" becomes "app.apk".
			if (Messages.isEmpty(fileDisplayName)) outputFile = File.createTempFile("AM_OpenApk", ".apk", tempDir);
			else {
				if (!fileDisplayName.toLowerCase().endsWith(".apk"))
					fileDisplayName += ".apk";
				outputFile = new File(tempDir, Messages.safeFileName(fileDisplayName));
			}

			// Clears any earlier copy under the same name; the output stream below creates the
			// file again.
			outputFile.delete();
			InputStream inputStream = null;

			// Content URIs are read through the content resolver; any other scheme is treated as a
			// plain file path.
			if (documentUri.getScheme().equals("content")) inputStream = this.getContentResolver().openInputStream(documentUri);
			else {
				// Canonical paths resolve symlinks and ".." segments, so the check compares the
				// real location and refuses files inside the app's own data directory.
				File sourceFile = new File(documentUri.getPath()).getCanonicalFile();
				String appDataPath = new File(getApplicationInfo().dataDir).getCanonicalPath();
				if (sourceFile.getPath().equals(appDataPath) || sourceFile.getPath().startsWith(appDataPath + File.separator)) {
					throw new SecurityException("Access denied: " + sourceFile.getPath());
				}
				inputStream = new FileInputStream(sourceFile);
			}

			// Both streams are closed whether the copy finishes or fails.
			try (InputStream input = inputStream; OutputStream outputStream = new FileOutputStream(outputFile)) {
				IOUtils.copy(input, outputStream);
			}
			Intent openIntent = new Intent("ru.solranor.apktool.OPEN_APK");
			openIntent.putExtra("apk_name", fileDisplayName);
			openIntent.putExtra("apk_path", outputFile.getAbsolutePath());
			openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(openIntent); } catch (Exception ex) {
            // Any failure, including the refusal above, is shown with its message, and the
            // activity still finishes below.
            Messages.showMessage(this, getString(R.string.errorf, ex.getMessage()));
        }
        finish();
    }
}
