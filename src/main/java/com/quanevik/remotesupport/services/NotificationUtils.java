/*
 * Creates the app's two notification channels and posts two kinds of notification: a low-priority
 * ongoing one that marks active screen sharing, and a high-priority dismissable message that opens
 * LandingActivity when tapped. Both public methods call createNotificationChannels first, because
 * on Android 8.0 and later a notification posted to a channel that does not exist is not shown.
 * Each kind uses a fixed notification ID, so a new message replaces the previous one rather than
 * stacking.
 */
package com.quanevik.remotesupport.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.quanevik.remotesupport.LandingActivity;
import com.quanevik.remotesupport.R;

/**
 * Utilities for building/displaying notifications.
 */
public class NotificationUtils {

    /**
     * These IDs tie each notification to the channel registered in createNotificationChannels, so
     * the two uses must stay identical.
     */
    private static final String NOTIFICATION_MESSAGES_CHANNEL_ID="com.quanevik.remotesupport.messages";
    private static final String NOTIFICATION_SCREENSHARING_CHANNEL_ID="com.quanevik.remotesupport.screensharing";

    /**
     * Fixed IDs passed to NotificationManager.notify; posting again with the same ID updates the
     * existing notification.
     */
    public static final int NOTIFICATION_SCREENSHARING_ID=1337;
    public static final int NOTIFICATION_MESSAGES_ID=1338;

    /**
     * Posts the screen-sharing notification and also returns it with its ID, so a caller can hand
     * the same pair to Service.startForeground.
     */
    public static Pair<Integer,Notification> getScreenSharingNotification(Context ctx){
        createNotificationChannels(ctx);
        Notification not=createNotification(ctx);
        final NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_SCREENSHARING_ID, not);
        return new Pair<Integer, Notification>(NOTIFICATION_SCREENSHARING_ID, not);
    }

    public static void showMessageNotification(Context ctx, String title, String message){
        createNotificationChannels(ctx);
        Intent notificationIntent = new Intent(ctx, LandingActivity.class);
        // NEW_TASK together with CLEAR_TASK makes a tap start LandingActivity in a fresh task,
        // discarding any activities already in it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
        NotificationCompat.Builder bld=new NotificationCompat.Builder(ctx, NOTIFICATION_MESSAGES_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(Notification.PRIORITY_MAX)
                .setShowWhen(true)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // Both branches set the same icon; only Lollipop and later also get the accent color.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            bld.setSmallIcon(R.drawable.ic_sh_android_notification);
            bld.setColor(ctx.getResources().getColor(R.color.notification_color));
        }else{
            bld.setSmallIcon(R.drawable.ic_sh_android_notification);
        }

        Notification not=bld.build();
        final NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_MESSAGES_ID, not);
    }

    private static void createNotificationChannels(Context ctx){
        // Channels exist only from Android 8.0, so older versions skip this and rely on the
        // builder priority. Running this before every post is harmless, since creating a channel
        // with an existing ID does not duplicate it.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            CharSequence name = ctx.getString(R.string.screensharingChannelName);
            String description = ctx.getString(R.string.screensharingChannelDescription);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_SCREENSHARING_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Private visibility hides the sharing notification's content on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            CharSequence name2 = ctx.getString(R.string.messagesChannelName);
            String description2 = ctx.getString(R.string.messagesChannelDescription);
            int importance2 = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel2 = new NotificationChannel(NOTIFICATION_MESSAGES_CHANNEL_ID, name2, importance2);
            channel2.setDescription(description2);
            // Messages, unlike the sharing notice, show their full text on the lock screen.
            channel2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel2);
        }
    }

    private static Notification createNotification(Context ctx) {
        NotificationCompat.Builder bld=new NotificationCompat.Builder(ctx, NOTIFICATION_SCREENSHARING_CHANNEL_ID);
        bld.setContentTitle(ctx.getString(R.string.app_name));
        bld.setContentText(ctx.getString(R.string.screenSharingNotificationDescription));
        // Ongoing keeps the notification from being swiped away while the screen is being shared.
        bld.setOngoing(true);
        bld.setCategory(NotificationCompat.CATEGORY_SERVICE);
        bld.setPriority(NotificationCompat.PRIORITY_LOW);
        bld.setShowWhen(true);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            bld.setSmallIcon(R.drawable.ic_sh_android_notification);
            bld.setColor(ctx.getResources().getColor(R.color.notification_color));
        }else{
            bld.setSmallIcon(R.drawable.ic_sh_android_notification);
        }

        return bld.build();
    }

}
