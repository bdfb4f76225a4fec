/*
 * Tracks which activity is in the foreground and shows it in a high-priority notification, using
 * an accessibility service that listens only for window state changes. onStartCommand reads intent
 * actions to start, stop, copy or reset. onAccessibilityEvent turns each event into a component
 * name, records it in the notifier's history and refreshes the notification. The inner
 * ActivityNotifier owns that history, the notification builder and the last shown text, and puts
 * the history into the notification's tap intent. The close and copy buttons send intents back to
 * this service's onStartCommand, which closes the loop.
 */
package ru.solranor.apktool.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import ru.solranor.apktool.util.Messages;
import ru.solranor.apktoolX.R;

public class ActivityDetectingService extends AccessibilityService {

	private ActivityNotifier notifier;

	/**
	 * Posted notification id; it also seeds the request codes of the three PendingIntents (777 to
	 * open the list, 778 to close, 779 to copy).
	 */
	private final int notificationId = 777;

	/**
	 * Cap on the stored history; addActivity keeps the list at or below this size.
	 */
	private final int maxActivities = 100;

	@Override
	public void onInterrupt() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notifier = new ActivityNotifier(this);
		notifier.createChannel(getString(R.string.accessibility_service_name), getString(R.string.accessibility_service_description));
	}

	/**
	 * Starts true, so any accessibility event before a non-STOP action makes the service cancel
	 * its notification and stop itself.
	 */
	private boolean stopped = true;

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopped = true;
		if (notifier != null) notifier.cancelNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent reaches this point when the system restarts the sticky service; that
		// restart is treated as a stop request.
		if (intent == null) { 
			stopped = true;
			if (notifier != null) notifier.cancelNotification();
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		} else {
			String action = intent.getAction();
			// A missing action is handled like STOP: the flag is set, the notification is removed
			// and the service ends.
			if (action == null || action.equals("ru.solranor.apktool.AccessibilityService.STOP")) {
				stopped = true;
				if (notifier != null) notifier.cancelNotification();
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			} else {
				// Any other non-null action, even one that is not recognised, re-enables event
				// handling.
				stopped = false;
				if (action.equals("ru.solranor.apktool.AccessibilityService.START")) {
					if (notifier == null) {
						notifier = new ActivityNotifier(this);
						notifier.createChannel(getString(R.string.accessibility_service_name), getString(R.string.accessibility_service_description));
					}
				} else if (action.equals("ru.solranor.apktool.AccessibilityService.COPY")) {
					// Sends CLOSE_SYSTEM_DIALOGS so the notification shade collapses after the
					// copy button is tapped.
					sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
					// Copies the last shown component string, but only when text exists and
					// differs from "...".
					if (notifier != null && notifier.getCurrentText() != null && !notifier.getCurrentText().equals("...")) Messages.copyToClipboard(this, notifier.getCurrentText());
				} else if (action.equals("ru.solranor.apktool.AccessibilityService.RESET")) {
					// Only the history is cleared; the notification keeps its current text until
					// the next event.
					if (notifier != null) notifier.clearActivities();
				}
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, and that
		// restart arrives with a null intent.
		return START_STICKY;
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		// Replaces the service's configuration at runtime so that only window state changes are
		// delivered, with generic feedback.
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		// FLAG_INCLUDE_NOT_IMPORTANT_VIEWS exists only from API 16, so older devices keep the
		// default flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
		setServiceInfo(info);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (stopped) { 
			if (notifier != null) notifier.cancelNotification();
			stopSelf();
			return;
		}
		// Events without a package or class name are skipped, because a ComponentName cannot be
		// built from them.
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null && event.getClassName() != null) {
			ComponentName componentName = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
			// The notifier is rebuilt lazily here in case events arrive before onCreate's instance
			// exists.
			if (notifier == null) {
				notifier = new ActivityNotifier(this);
				notifier.createChannel(getString(R.string.accessibility_service_name), getString(R.string.accessibility_service_description));
			}
			// Every window class is recorded, including ones that are not activities, such as
			// dialogs.
			notifier.addActivity(componentName.flattenToString());
			// Only names the PackageManager resolves as activities replace the shown text. For
			// anything else the previous text is shown again, and that text is null before the
			// first resolved activity.
			if (resolveActivityInfo(componentName) != null) notifier.updateNotification(getString(R.string.accessibility_service_name), componentName.flattenToShortString());
			else notifier.updateNotification(getString(R.string.accessibility_service_name), notifier.getCurrentText());
		}
	}

	/**
	 * Returns null instead of throwing when the component is not a declared activity, so callers
	 * can test for null.
	 */
	private ActivityInfo resolveActivityInfo(ComponentName activityName) {
		ActivityInfo activityInfo;
		try {
			activityInfo = getPackageManager().getActivityInfo(activityName, 0);
		} catch(PackageManager.NameNotFoundException e) {
			activityInfo = null;
		}
		return activityInfo;
	}

	/**
	 * Inner class so it can read the outer maxActivities and notificationId and call getString.
	 */
	private class ActivityNotifier {

		private final Context context;

		private String channelId = "current_activity";

		private NotificationManager notificationManager;

		private ArrayList<String> activityHistory;

		public ActivityNotifier(Context context) {
			this.context = context;
			notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			activityHistory = new ArrayList<String>();
		}

		public void addActivity(String activityName) {
			// Consecutive duplicates are dropped: with history [A, B], adding B leaves it
			// unchanged, while adding A gives [A, B, A].
			if (activityHistory.isEmpty() || !activityHistory.get(activityHistory.size() - 1).equals(activityName)) {
				// With 100 entries [e0..e99], adding x copies e1..e99 and then x, so the size
				// stays 100 and the oldest entry goes.
				if (activityHistory.size() >= maxActivities) {
					// History is full: drop the oldest entry before appending
					ArrayList<String> newHistory = new ArrayList<String>();
					for (int i = 1; i < activityHistory.size(); i++) {
						newHistory.add(activityHistory.get(i));
					}
					newHistory.add(activityName);
					activityHistory.clear();
					activityHistory.addAll(newHistory);
				} else {
					activityHistory.add(activityName);
				}
			}
		}

		public void clearActivities() {
			activityHistory.clear();
		}

		public void createChannel(CharSequence name, CharSequence description) {
			// Notification channels exist only from Android O; on older versions the builder's own
			// settings apply.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// High importance lets the activity name pop up, while the lights, vibration and
				// sound are switched off below.
				NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
				channel.setDescription(description.toString());
				channel.enableLights(false);
				channel.enableVibration(false);
				channel.setSound(null, null);
				notificationManager.createNotificationChannel(channel);
			}
		}

		private NotificationCompat.Builder builder;

		private String currentText;

		/**
		 * Builds the notification from scratch and keeps the builder, so updateNotification can
		 * reuse it afterwards.
		 */
		public Notification showNotification(String title, String text) {
			currentText = text;
			builder = new NotificationCompat.Builder(context, channelId);
			builder.setContentTitle(title);
			builder.setSilent(true);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentText(text);
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.ic_notification);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

			Intent activityListIntent;
			Context listContext = context;
			try {
				activityListIntent = new Intent(listContext, Class.forName("ru.solranor.apktool.ActivityList"));
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			// The current history is attached as a string list extra for the list screen opened on
			// tap.
			activityListIntent.putStringArrayListExtra("activity_list", activityHistory);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
			// tap always delivers the latest history.
			PendingIntent openIntent = PendingIntent.getActivity(context, notificationId, activityListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(openIntent);

			Intent closeIntent;
			Context closeContext = context;
			try {
				closeIntent = new Intent(closeContext, Class.forName("ru.solranor.apktool.service.ActivityDetectingService"));
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			// The STOP action sent back to onStartCommand stops the service and removes this
			// notification.
			closeIntent.setAction("ru.solranor.apktool.AccessibilityService.STOP");
			PendingIntent closePendingIntent = PendingIntent.getService(context, notificationId + 1, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(R.drawable.ic_close, getString(R.string.close_cur), closePendingIntent);

			Intent copyIntent;
			Context copyContext = context;
			try {
				copyIntent = new Intent(copyContext, Class.forName("ru.solranor.apktool.service.ActivityDetectingService"));
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			copyIntent.setAction("ru.solranor.apktool.AccessibilityService.COPY");
			PendingIntent copyPendingIntent = PendingIntent.getService(context, notificationId + 2, copyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(R.drawable.ic_copy, getString(R.string.copy), copyPendingIntent);

			Notification notification = builder.build();
			notificationManager.notify(notificationId, notification);
			return notification;
		}

		public void cancelNotification() {
			notificationManager.cancel(notificationId);
		}

		public String getCurrentText() {
			return currentText;
		}

		/**
		 * Reuses the stored builder and changes only the title, the text and the content intent.
		 * The content intent must be rebuilt because the history may have changed since the last
		 * post. Falls back to a full showNotification when nothing has been built yet.
		 */
		public Notification updateNotification(String title, String text) {
			if (builder != null) {
				currentText = text;
				builder.setContentTitle(title);
				builder.setContentText(text);
				Intent activityListIntent;
				Context listContext = context;
				try {
					activityListIntent = new Intent(listContext, Class.forName("ru.solranor.apktool.ActivityList"));
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				activityListIntent.putStringArrayListExtra("activity_list", activityHistory);
				PendingIntent openIntent = PendingIntent.getActivity(context, notificationId, activityListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(openIntent);
				Notification notification = builder.build();
				notificationManager.notify(notificationId, notification);
				return notification;
			} else {
				return showNotification(title, text);
			}
		}

	}

}
