package com.zenvetro.reeve.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the process in the foreground while shell sessions are open. Each start carries the
 * session count in the "sessions" extra and updates the notification; stopService ends it.
 */
public final class ShellKeepAliveService extends Service {
    private static final String CHANNEL_ID = "shell_keep_alive";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int sessions = intent != null ? intent.getIntExtra("sessions", 0) : 0;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "终端会话保活", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Reeve")
                .setContentText("正在保持 " + sessions + " 个终端会话")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
