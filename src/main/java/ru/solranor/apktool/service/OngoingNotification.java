/*
 * Wraps one notification channel and one notification posted under a configurable id. The owner
 * calls the setters first, then createChannel, which reads the silent and error flags and the
 * channel id, and then buildNotification, which reads those flags and the service mode.
 * updateNotification changes only the title and message when a builder already exists and
 * otherwise does a full build. The object is never shared; each caller creates its own.
 */
package ru.solranor.apktool.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.solranor.apktoolX.R;

public class OngoingNotification {

	private Context context;

	private NotificationManager notificationManager;

	private NotificationCompat.Builder builder;

	private boolean silent;

	private String channelId;

	private int notificationId;

	private Uri sound;

	private Class<?> targetActivity;

	private boolean error;

	private boolean serviceMode;

	public OngoingNotification(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		silent = true;
		// Defaults to channel "Z", id 111 and MainActivity as the tap target until the setters
		// change them.
		channelId = "Z";
		notificationId = 111;
		try {
			targetActivity = Class.forName("ru.solranor.apktool.MainActivity");
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		error = false;
		serviceMode = false;
	}

	public void setTargetActivity(Class<?> targetActivity) {
		this.targetActivity = targetActivity;
	}

	public void setNotificationId(int id) {
		notificationId = id;
	}

	public void setChannelId(String id) {
		channelId = id;
	}

	public void setError(boolean isError) {
		error = isError;
	}

	public void setSilent(boolean isSilent) {
		this.silent = isSilent;
	}

	public void setServiceMode(boolean isServiceMode) {
		this.serviceMode = isServiceMode;
	}

	public void createChannel(CharSequence name, CharSequence description) {
		try {
			String uriPrefix =  new StringBuffer().append(new StringBuffer().append("android.resource://").append(context.getPackageName()).toString()).append("/").toString();
			sound = Uri.parse(new StringBuffer().append(uriPrefix).append((error ? R.raw.error : R.raw.done)).toString());
		} catch (Exception e) {
			// If building the URI throws, the system's default notification sound is used instead.
			sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

		// On Android O and above, the sound and vibration come from the channel. A channel's sound
		// cannot be changed after it is created, so the first createChannel call for an id sets
		// them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(description.toString());
			if (!silent) {
				channel.enableLights(true);
				channel.enableVibration(true);
				channel.setLightColor(error ? Color.RED : Color.BLUE);
				if (sound != null) {
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
					channel.setSound(sound, audioAttributes);
				}
			} else {
				channel.enableLights(false);
				channel.enableVibration(false);
				channel.setSound(null, null);
			}
			notificationManager.createNotificationChannel(channel);
		}
	}

	public Notification buildNotification(String title, String message) {
		builder = new NotificationCompat.Builder(context, channelId);
		builder.setContentTitle(title);
		builder.setSilent(silent);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentText(message);
		// In service mode the notification is ongoing and does not cancel on tap, which suits a
		// foreground service; otherwise it is a dismissible event.
		builder.setAutoCancel(!serviceMode);
		builder.setOngoing(serviceMode);
		if (serviceMode) builder.setCategory("service");
		else builder.setCategory("event");
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

		Intent intent = new Intent(context, targetActivity);
		// The notification id goes to the target activity as "from_ongoing", so the activity can
		// tell which notification opened it.
		intent.putExtra("from_ongoing", notificationId);
		// The notification id is also the request code, so each id gets its own PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		// These legacy Notification fields take effect on versions before O, where channels do not
		// exist.
		if (!silent) {
			notification.ledARGB = error ? Color.RED : Color.BLUE;
			notification.ledOffMS = 0;
			notification.ledOnMS = 1;
			if (sound != null) {
				notification.sound = sound;
				// When a custom sound is set, only vibration comes from the defaults, so the
				// custom sound is not overridden by the default sound.
				notification.defaults = Notification.DEFAULT_VIBRATE;
			} else notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		}
		// FLAG_SHOW_LIGHTS is what lets the ledARGB values set above take effect on those older
		// versions.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(notificationId, notification);
		return notification;
	}

	public void cancelNotification() {
		notificationManager.cancel(notificationId);
	}

	public void cancelNotificationById(int id) {
		notificationManager.cancel(id);
	}

	/**
	 * With an existing builder, the channel, intent and flags from the last build stay unchanged.
	 */
	public Notification updateNotification(String title, String message) {
		Notification notification;
		if (builder != null) {
			builder.setContentTitle(title);
			builder.setContentText(message);
			notification = builder.build();
			notificationManager.notify(notificationId, notification);
		} else {
			notification = buildNotification(title, message);
		}
		return notification;
	}

}
