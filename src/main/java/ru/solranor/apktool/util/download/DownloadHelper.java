/*
 * Queues an APK download through the system DownloadManager and opens the saved file once the
 * manager reports that the download is complete. startDownload registers the shared receiver on
 * the application context before it enqueues the request, so the completion broadcast reaches
 * DownloadReceiver. DownloadReceiver passes the download id to openDownloaded, which looks up the
 * row and opens the file only on success. An IllegalStateException raised while the request is
 * built or queued is shown to the user as the generic error string.
 */
package ru.solranor.apktool.util.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import ru.solranor.apktool.util.Messages;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktoolX.R;

public class DownloadHelper {
    
    /**
     * One shared receiver instance is registered on every call to startDownload, with the
     * application rather than the activity, so closing the activity does not leak it.
     */
    static BroadcastReceiver receiver = new DownloadReceiver();
    
    public static void startDownload(Activity activity, String url, String title, String userAgent, int version) {
    	try {
	        // A null or empty url does nothing at all: no receiver is registered and no request is
	        // queued.
	        if (url != null && !url.isEmpty()) {
	            Uri source = Uri.parse(url);
	            activity.getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	            DownloadManager.Request request = new DownloadManager.Request(source);
	            request.setMimeType("application/vnd.android.package-archive");
	            request.setTitle(title);
	            // The header is the caller's agent, then " #AppDownloader_", then the version; for
	            // example, agent "Mozilla/5.0" with version 12 gives "Mozilla/5.0
	            // #AppDownloader_12".
	            request.addRequestHeader("User-Agent", new StringBuffer().append(new StringBuffer().append(userAgent).append(" #AppDownloader_").toString()).append(version).toString());
	            request.setDescription(activity.getString(R.string.app_name));
	            request.allowScanningByMediaScanner();
	            // The notification stays visible after the download completes.
	            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	            // The title is also used as the file name under the public Downloads directory.
	            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);
	            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
	            manager.enqueue(request);
	       	}
       	} catch (IllegalStateException e) {
       		// By this point the receiver may already be registered, even though no request was
       		// queued.
       		Messages.showError(activity, activity.getString(R.string.error));
       	}
    }
    
    /**
     * Queries the manager for the one row with this id and reads its status and local URI; only a
     * successful download with a non-null URI is turned into a File path and opened.
     */
    private static void openDownloaded(Context context, long downloadId) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = manager.query(query);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String localUri  = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (status == DownloadManager.STATUS_SUCCESSFUL && localUri != null) {
				FileUtils.openFile(context, new File(Uri.parse(localUri).getPath()));
            }
        }
        // The cursor is closed whether or not a row matched the id.
        cursor.close();
    }
    
    static class DownloadReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // The id falls back to 0 when the broadcast carries no id extra.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloaded(context, downloadId);
            }
        }
        
    }
    
}
