/*
 * Posts one notification, under a fixed id on a low-importance channel, that acts as a progress
 * bar and then a result message. Every post makes a builder and passes it through
 * buildNotification, which adds icon, channel and the stored content intent and keeps that
 * builder. This lets setIntent re-post the last content with the intent attached.
 * cancelNotification removes the notification and forgets the builder, but the stored intent stays
 * for later posts.
 */
package com.selnovio.otdrmeasengine.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;

public class ProgressBarNotificationHelper {

    private final Context context;
    private final NotificationManagerCompat notificationManager;
    /**
     * Every post uses this id, so each one replaces the previous notification.
     */
    private int NOTIFICATION_ID = 101;
    private static final String CHANNEL_ID = "otdr_measurement";
    private static int PROGRESS_BAR_MAX = 100;
    private PendingIntent intent;
    private NotificationCompat.Builder lastBuilder;

    public ProgressBarNotificationHelper(Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(context);
        // Since Android 8 a notification without a channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, context.getString(R.string.otdr_measurement), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void startNotification(CharSequence title, CharSequence text) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder
                .setContentTitle(title)
                .setContentText(text);
        Notification notification = buildNotification(notificationBuilder);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void startNotification(CharSequence title) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder
                .setContentTitle(title)
                .setProgress(PROGRESS_BAR_MAX, 0, false);
        Notification notification = buildNotification(notificationBuilder);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void cancelNotification() {
        lastBuilder = null;
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void updateProgress(float progress, boolean isMeasurement) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle(context.getString(R.string.otdr_measurement));
        // Preparation updates add a "please wait" line; measurement updates show the title and bar
        // only.
        if (!isMeasurement) {
            notificationBuilder.setContentText(context.getString(R.string.otdr_init_please_wait));
        }
        // Progress is a fraction scaled to 0..100 and truncated. Example: 0.423 gives 42.35 and a
        // bar at 42; 1.0 gives 100.05 and a full bar at 100.
        notificationBuilder.setProgress(PROGRESS_BAR_MAX, (int) (PROGRESS_BAR_MAX * progress + 0.05), false);
        Notification notification = buildNotification(notificationBuilder);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * No progress bar is set, so the bar disappears and only the message remains as the title.
     */
    public void endProgress(CharSequence message) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle(message);
        Notification notification = buildNotification(notificationBuilder);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void setIntent(PendingIntent intent) {
        // The intent is kept and added to every later post until replaced.
        this.intent = intent;
        // The last posted content is re-posted with the intent; without one, a fresh builder holds
        // only the icon and the intent.
        NotificationCompat.Builder notificationBuilder =
                lastBuilder != null ? lastBuilder : new NotificationCompat.Builder(context);
        Notification notification = buildNotification(notificationBuilder);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private Notification buildNotification(NotificationCompat.Builder notificationBuilder) {
        // Stored before icon and channel are added; setIntent reuses this same builder.
        lastBuilder = notificationBuilder;
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher).setChannelId(CHANNEL_ID);
        if (intent != null) {
            notificationBuilder.setContentIntent(intent);
        }
        return notificationBuilder.build();
    }
}
