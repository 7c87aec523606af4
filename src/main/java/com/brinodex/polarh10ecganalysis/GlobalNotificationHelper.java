/*
 * Builds and posts one app notification under a single id, in two styles: a warning style on a
 * high-importance channel with red light, sound and vibration, and a normal style on a
 * low-importance channel without them. The constructor creates both channels on API 26 and later,
 * then calls updateNotifications so both builders exist before any post. The shared field message
 * holds the text shown as the title; the builders and postWarningNotification leave it unchanged
 * when given an empty string. showNotification rebuilds a builder on every call, while
 * postWarningNotification reuses the stored builders and, after a warning, holds back normal posts
 * for 5000 ms. Both styles post under notificationId, so each post replaces the one before.
 */
package com.brinodex.polarh10ecganalysis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class GlobalNotificationHelper {

        /**
         * Kept for building intents and builders and for system service lookups in the methods
         * below.
         */
        private Context                       context;
        private NotificationManager           notificationManager;
        public Notification                   warningNotification       =  null;
        public Notification                   normalNotification       =  null;
        /**
         * Every post and the first cancel use this one id, so a warning and a normal post replace
         * each other rather than stacking.
         */
        public int                            notificationId            = 1;
        String                                message                   = "";

        /**
         * Wall-clock time in milliseconds of the last warning posted by postWarningNotification;
         * it starts at 0, so normal posts pass the hold before any warning.
         */
        long                                  lastWarningTime           = 0;

        /**
         * Replaced by updateNotifications and showNotification, but only edited and rebuilt by
         * postWarningNotification.
         */
        NotificationCompat.Builder            warningBuilder;

        NotificationCompat.Builder            normalBuilder;


    public GlobalNotificationHelper(Context baseContext)
        {
            context = baseContext;
            notificationManager =
                (NotificationManager) baseContext.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the channel only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                createHighPriorityChannel("jArtea_channel_1", "jArteaservice_H");
                createLowPriorityChannel("jArtea_channel_2", "jArteaservice_L");
            }
            message="";
            // Prebuilds both builders with empty text, so postWarningNotification has builders to
            // post from before any showNotification call.
            updateNotifications("","");
        }

        private NotificationCompat.Builder buildWarningBuilder(String _message,String title)
        {
            NotificationCompat.Builder warningBuilder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // This id must match the channel created in the constructor, or on API 26 and
                // later the notification is not shown.
                warningBuilder = new NotificationCompat.Builder(context, "jArtea_channel_1");
            }
            else
            {
                warningBuilder = new NotificationCompat.Builder(context);
                // Below API 26 there are no channels, so the priority set on the builder decides
                // how prominently it appears.
                warningBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            if (!(_message.equals("")))
            {
                message = _message;
            }
            Intent mainIntent = new Intent(context, ActivityMain.class);
            // Request code 0 and an equal Intent give the same PendingIntent on every call;
            // FLAG_UPDATE_CURRENT reuses it, and Android 12 and later require a mutability flag
            // such as FLAG_IMMUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The message goes in the title and the title argument in the body text. Lights, sound
            // and vibration set here take effect only below API 26; on newer devices the channel
            // settings decide.
            warningBuilder.setContentIntent(pendingIntent)
                    .setContentTitle(message)
                    .setContentText(title)
                    .setAutoCancel(true).setOngoing(true)
                    .setLights(Color.RED, 500, 500)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setVibrate( new long[]{100, 250, 100, 500})
                    .setSmallIcon(R.drawable.ic_stat_icon)
                    .setCategory("service")
                    .build();
            return warningBuilder;
        }

        private NotificationCompat.Builder buildNormalBuilder(String _message,String title)
        {
            NotificationCompat.Builder normalBuilder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                normalBuilder = new NotificationCompat.Builder(context, "jArtea_channel_2");
            }
            else
            {
                normalBuilder = new NotificationCompat.Builder(context);
                normalBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            if (!(_message.equals("")))
            {
                message = _message;
            }
            Intent mainIntent = new Intent(context, ActivityMain.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            normalBuilder.setContentIntent(pendingIntent)
                    .setContentTitle(message)
                    .setContentText(title)
                    .setAutoCancel(true).setOngoing(true)
                    .setLights(Color.TRANSPARENT,0,0)
                    .setSmallIcon(R.drawable.ic_stat_icon)
                    .setCategory("service")
                    .build();
            return normalBuilder;
        }

        /**
         * Creates a {@link NotificationChannel}. Needed because channels are a
         * feature of Android O.
         *
         * @param channelId The id passed to the NotificationCompat.Builder constructor
         * @param channelName The channel name that is visible in system settings
         */
        @RequiresApi(api = Build.VERSION_CODES.O)
        private Notification createLowPriorityChannel(String channelId, String channelName)
        {
            // IMPORTANCE_LOW shows the notification without sound. Once a channel id exists,
            // creating it again updates only its name and description, so changing importance,
            // lights or vibration here does not reach devices that already have the channel.
            NotificationChannel chan = new NotificationChannel(channelId,
                                                                channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            chan.enableLights(false);
            chan.enableVibration(false);
            chan.setLightColor(Color.RED);
            chan.setShowBadge(false);
            NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
            return null;
        }

        /**
         * Creates a {@link NotificationChannel}. Needed because channels are a
         * feature of Android O.
         *
         * @param channelId The id passed to the NotificationCompat.Builder constructor
         * @param channelName The channel name that is visible in system settings
         */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification createHighPriorityChannel(String channelId, String channelName)
        {
            // IMPORTANCE_HIGH lets the notification make sound and appear as a heads-up. The
            // vibration pattern alternates off and on times in milliseconds: 100 off, 250 on, 100
            // off, 500 on.
            NotificationChannel chan = new NotificationChannel(channelId,
                                            channelName, NotificationManager.IMPORTANCE_HIGH);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            chan.enableLights(true);
            chan.setVibrationPattern( new long[]{100, 250, 100, 500});
            chan.enableVibration(true);
            chan.setLightColor(Color.RED);
            chan.setShowBadge(true);
            NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
            return null;
        }

        /**
         * Rebuilds both stored builders and notifications without posting anything; always returns
         * true.
         */
        public boolean updateNotifications(String _message,String title)
        {
            Intent mainIntent = new Intent(context, ActivityMain.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            if (!(_message.equals("")))
            {
                message = _message;
            }
            // The warning builder gets _message and the normal builder gets message, but both show
            // the same text, because an empty argument falls back to message, which was just
            // updated.
            warningBuilder = buildWarningBuilder(_message,title);
            warningNotification = warningBuilder.build();
            normalBuilder = buildNormalBuilder(message,title);
            normalNotification = normalBuilder.build();
            return true;
        }

        /**
         * Unlike the other methods, this sets message even to an empty string, which clears the
         * title. Level "W" posts the warning style and any other string the normal style;
         * lastWarningTime is not set here, so the 5-second hold does not count warnings posted
         * this way.
         */
        public void showNotification(String _message,String title,@NonNull String level)
        {
            message = _message;
            if (level==null)
                return;
            if (level.equals("W"))
            {
                warningBuilder = buildWarningBuilder(_message,title);
                warningNotification = warningBuilder.build();
                if (warningBuilder != null) {
                    warningBuilder.setContentTitle(message);
                    warningBuilder.setContentText(title);
                    warningNotification = warningBuilder.build();
                    notificationManager.notify(notificationId, warningNotification);
                }
            }
            else
            {
                normalBuilder = buildNormalBuilder(_message,title);
                normalNotification = normalBuilder.build();
                if (normalBuilder != null) {
                    normalBuilder.setContentTitle(message);
                    normalBuilder.setContentText(title);
                    normalNotification = normalBuilder.build();
                    notificationManager.notify(notificationId, normalNotification);
                }
            }
        }

        // A normal notification is suppressed for 5 seconds after a warning was posted.
        public boolean postWarningNotification(String _message, String title, @NonNull String level)
        {
            // Returns false only when a normal post is held back; otherwise true, including when
            // the needed builder is null and nothing is posted.
            boolean ok = true;
            if (level==null)
                return ok;
            // Same rule as the builders: empty text keeps the previous message.
            if (!(_message.equals("")))
            {
                message = _message;
            }
            if (level.equals("W"))
            {
                if (warningBuilder != null) {
                    warningBuilder.setContentTitle(message);
                    warningBuilder.setContentText(title);
                    // The group stays set on this stored builder, so later warnings built from it
                    // keep it until updateNotifications or showNotification replaces the builder.
                    warningBuilder.setGroup("com.brinodex.polarh10ecganalysis.WarningNotification");
                    warningNotification = warningBuilder.build();
                    ok = true;
                    notificationManager.notify(notificationId, warningNotification);
                    lastWarningTime =   System.currentTimeMillis();
                }
            }
            else
            {
                long now = System.currentTimeMillis();
                // With a warning at 10000 ms, a normal request at 15000 ms gives 5000 <= 5000 and
                // is dropped, while one at 15001 ms is posted.
                if (now - lastWarningTime <= 5000 )
                {
                    ok = false;
                }
                else
                {
                    if (normalBuilder != null) {
                        normalBuilder.setContentTitle(message);
                        normalBuilder.setContentText(title);
                        normalNotification = normalBuilder.build();
                        notificationManager.notify(notificationId, normalNotification);
                        ok = true;
                    }
                }
            }
            return ok;
        }

        /**
         * cancel removes the notification under notificationId, then cancelAll removes every
         * notification this app has posted.
         */
        public void cancelNotifications()
        {
            if (notificationManager != null) {
                // Cancel the persistent notification.
                notificationManager.cancel(notificationId);
                NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                service.cancelAll();
            }
        }


    }
