/*
 * Helpers for Android services. getService passes a request through to getSystemService.
 * startForeground promotes a service to the foreground with a low-importance notification whose
 * channel id, channel name and title are all the given name.
 */
package com.ixsalia.util.system;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

/**
 * 系统服务与前台服务
 */
public class ServiceHelper {

    /**
     * 取系统服务 (Context.getSystemService)
     */
    public static Object getService(Context context, String name) {
        return context.getSystemService(name);
    }

    /**
     * 把服务转为前台服务, 通知渠道和通知标题都用 name
     */
    public static void startForeground(Service service, String name) {
        Notification notification;
        // Android 8.0 and later need a notification channel. Older versions use the builder
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only if it does not exist yet. A null manager skips creation,
            // but the notification still names the channel.
            if (manager != null && manager.getNotificationChannel(name) == null) {
                manager.createNotificationChannel(new NotificationChannel(name, name, NotificationManager.IMPORTANCE_LOW));
            }
            notification = new Notification.Builder(service, name)
                    .setContentTitle(name)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build();
        } else {
            notification = new Notification.Builder(service)
                    .setContentTitle(name)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build();
        }
        // 通知 id 不能为 0
        int id = name.hashCode() == 0 ? 1 : name.hashCode();
        // The same name always gives the same id, so calling this again with the same name
        // replaces that one notification.
        service.startForeground(id, notification);
    }
}
