/*
 * Handles Firebase Cloud Messaging for the support app. A new registration token is stored in
 * ZendeskUtil.TOKEN_FIREBASE, where ChatService reads it to register for chat push. Each incoming
 * message is shown as a notification on the CHAT channel, and tapping it opens MainActivity.
 */
package com.dorrotec.sim3g.suportdats.service;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorrotec.sim3g.suportdats.R;
import com.dorrotec.sim3g.suportdats.activity.MainActivity;
import com.dorrotec.sim3g.suportdats.util.ZendeskUtil;

public class FireBaseService  extends FirebaseMessagingService {

    /**
     * Serves as both the PendingIntent request code and the notification id, so each new message
     * replaces the previous notification instead of stacking beside it.
     */
    private static int NOTIFY_TAG = 4444;

    public FireBaseService() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        ZendeskUtil.TOKEN_FIREBASE = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

        resultIntent.putExtra("notificacao", true);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE gives the explicit mutability that Android 12 and later require for every
        // PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(),
                NOTIFY_TAG, resultIntent, PendingIntent.FLAG_IMMUTABLE);

        // A data-only message has no notification payload: the app name alone is the title.
        RemoteMessage.Notification notificacao = remoteMessage.getNotification();
        // For a message titled Hi, the content title becomes the app name followed by " - Hi".
        String titulo = notificacao != null ? " - " + notificacao.getTitle() : "";
        String texto = notificacao != null ? notificacao.getBody() : null;

        // The vibrate pattern waits 1000 ms and then vibrates for 2000 ms; auto-cancel removes the
        // notification when it is tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,
                "CHAT").setSmallIcon(R.drawable.ic_support_ws)
                .setContentTitle(getString(R.string.app_name) + titulo)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(texto))
                .setContentText(texto)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 2000})
                .setContentIntent(resultPendingIntent);

        // Creating the channel again on each message is allowed: an existing channel keeps its
        // importance and only its name is updated.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // From API 26 a notification on a channel that was never created is not shown.
        notificationManager.createNotificationChannel(new NotificationChannelCompat.Builder("CHAT",
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(getString(R.string.channel_name)).build());
        notificationManager.notify(NOTIFY_TAG, mBuilder.build());
    }
}
