/*
 * Runs a second foreground service that works like OngoingService but answers only to its own
 * OngoingServiceBg action strings. It is a separate component, so it keeps its own notification
 * and lifecycle apart from OngoingService. ACTION_START reads title, optional message, tag and
 * ongoing_id, ACTION_UPDATE changes the text, and STOP_SERVICE or a missing action ends it.
 */
package ru.solranor.apktool.service;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import ru.solranor.apktoolX.R;

public class OngoingServiceBg extends Service {

	private OngoingNotification notification = null;

	private IBinder binder = new LocalBinder();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// Cancels the notification before leaving the foreground, so no stale notification remains
		// after the stop.
		if (action == null || action.equals("ru.solranor.apktool.OngoingServiceBg.STOP_SERVICE")) {
			if (notification != null) notification.cancelNotification();
			stopForeground(true);
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		if (action.equals("ru.solranor.apktool.OngoingServiceBg.ACTION_START")) {
			// Without a "message" extra, the default please-wait text is shown.
			if (intent.hasExtra("message")) startForegroundNotificationWithMessage(intent.getStringExtra("title"), intent.getStringExtra("message"), intent.getStringExtra("tag"), intent.getIntExtra("ongoing_id", 0));
			else startForegroundNotification(intent.getStringExtra("title"), intent.getStringExtra("tag"), intent.getIntExtra("ongoing_id", 0));
		} else if (action.equals("ru.solranor.apktool.OngoingServiceBg.ACTION_UPDATE")) updateNotification(intent.getStringExtra("title"), intent.getStringExtra("message"));
		// START_REDELIVER_INTENT makes the system deliver the last intent again after killing the
		// service, so ACTION_START rebuilds the notification.
		return Service.START_REDELIVER_INTENT;
	}

	public void startForegroundNotification(String title, String tag, int id) {
		startForegroundNotificationWithMessage(title, getString(R.string.mplease_wait), tag, id);
	}

	/**
	 * The id is both the notification id and the foreground id. When the "ongoing_id" extra is
	 * missing it defaults to 0, which startForeground rejects, so callers must supply a nonzero
	 * value.
	 */
	public void startForegroundNotificationWithMessage(String title, String message, String tag, int id) {
		notification = new OngoingNotification(this);
		notification.setSilent(true);
		notification.setServiceMode(true);
		notification.setNotificationId(id);
		notification.setChannelId(tag);
		// The title is used as both the channel name and its description.
		notification.createChannel(title, title);
		startForeground(id, notification.buildNotification(title, message));
	}

	public void updateNotification(String title, String message) {
		// Update requests that arrive before any start are ignored.
		if (notification != null) notification.updateNotification(title, message);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		super.unbindService(conn);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (notification != null) notification.cancelNotification();
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		if (notification != null) notification.cancelNotification();
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Returned by onBind for every binding; it holds a reference to this service instance.
	 */
	public class LocalBinder extends Binder {
		private final OngoingServiceBg service = OngoingServiceBg.this;
	}

}
