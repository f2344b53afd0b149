/*
 * Builds and posts a notification whose custom layout shows a track title and a single play/pause
 * button. The two builders differ only in the button icon, the boolean placed in EXTRA_PLAY_STATE
 * and the flag on the tap intent. Both post under NOTIFICATION_ID, so each call replaces whatever
 * the other posted. The button sends an ACTION_PLAY_PAUSE broadcast limited to this app's package,
 * and tapping the body opens MainActivity. On Android O and later the channel is created just
 * before posting, because from that version a notification is only shown on an existing channel.
 */
package com.valnera.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.valnera.app.bombay.BuildConfig;
import com.valnera.app.bombay.MainActivity;
import com.valnera.app.bombay.R;

public class NotificationHelper {

    /**
     * 暂停/播放按钮点击事件， 发送广播的Action
     */
    public static final String ACTION_PLAY_PAUSE = "com.valnera.notification.action.PLAY_PAUSE";

    /**
     * Boolean extra on the button broadcast: true when sent from the playing layout (pause icon),
     * false when sent from the paused layout (play icon).
     */
    public static final String EXTRA_PLAY_STATE = "com.valnera.notification.extra.PLAY_STATE";

    /**
     * Shared by both builders so the playing and paused notifications occupy one slot and replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 412;

    private Context mContext;


    public NotificationHelper(Context context) {
        mContext = context;
    }

    private void showPlayNotification(String title) {
        // The same RemoteViews serves as both collapsed and expanded content below, so both sizes
        // show an identical layout.
        RemoteViews remoteView = new RemoteViews(BuildConfig.APPLICATION_ID, R.layout.notification_remote);
        remoteView.setTextViewText(R.id.tv_music_name, title);
        // While playing, the button shows the pause icon and its broadcast carries true.
        remoteView.setImageViewResource(R.id.iv_music_play_pause, R.drawable.music_pause);

        Intent playPauseIntent = new Intent(ACTION_PLAY_PAUSE);
        playPauseIntent.putExtra(EXTRA_PLAY_STATE, true);
        playPauseIntent.setPackage(BuildConfig.APPLICATION_ID);
        // Request code 1 with the same action yields the same PendingIntent in both builders, and
        // FLAG_UPDATE_CURRENT replaces its extras, so the button reports the state of the most
        // recently posted notification.
        PendingIntent pauseIntent = PendingIntent.getBroadcast(mContext, 1, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteView.setOnClickPendingIntent(R.id.iv_music_play_pause, pauseIntent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "channelId");
        Intent intent = new Intent(mContext, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notification once its body is tapped.
        builder.setAutoCancel(true);

        builder.setCustomBigContentView(remoteView);
        builder.setCustomContentView(remoteView);
        builder.setSmallIcon(R.mipmap.ic_launcher);

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channelId", BuildConfig.APPLICATION_ID, NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists does not reset its importance, so
            // repeating this on every post only refreshes the name.
            manager.createNotificationChannel(channel);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }


    private void showPausedNotification(String title) {
        RemoteViews remoteView = new RemoteViews(BuildConfig.APPLICATION_ID, R.layout.notification_remote);
        remoteView.setTextViewText(R.id.tv_music_name, title);
        // The paused layout shows the play icon and its broadcast carries false.
        remoteView.setImageViewResource(R.id.iv_music_play_pause, R.drawable.music_play);

        Intent playPauseIntent = new Intent(ACTION_PLAY_PAUSE);
        playPauseIntent.putExtra(EXTRA_PLAY_STATE, false);
        playPauseIntent.setPackage(BuildConfig.APPLICATION_ID);
        PendingIntent pauseIntent = PendingIntent.getBroadcast(mContext, 1, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteView.setOnClickPendingIntent(R.id.iv_music_play_pause, pauseIntent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "channelId");
        Intent intent = new Intent(mContext, MainActivity.class);
        // Unlike the playing builder, this cancels any existing activity PendingIntent with
        // request code 0 and creates a new one, so the intent held by the previous notification
        // stops working.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        builder.setCustomBigContentView(remoteView);
        builder.setCustomContentView(remoteView);
        builder.setSmallIcon(R.mipmap.ic_launcher);

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channelId", BuildConfig.APPLICATION_ID, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

}
