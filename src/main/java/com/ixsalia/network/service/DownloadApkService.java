/*
 * Runs an APK download as a started service, hands the work to ApkDownloader, and turns the
 * messages it sends back to the handler into notification updates and DOWNLOAD_RECEIVER
 * broadcasts. onStart stores the remote directory and file name in static fields and starts the
 * download. The handler reacts to PROGRESS, FINISHED, FAILED and MERGE_ERROR, and failures
 * schedule a delayed restart through onStart with a null intent that reuses those fields. A
 * CloseDownloadService broadcast sets closeRequested, which hides the notification, suppresses
 * broadcasts and toasts and stops further retries. On API 26 and above notification id 1 is used
 * on a channel; below that, a legacy Notification is posted with id 0.
 */
package com.ixsalia.network.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.infrastructure.R;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.util.DeviceUtils;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.log.AppLogger;

import java.io.File;

public class DownloadApkService extends Service {

    /**
     * Set from the start intent or the close broadcast. While it is true, progress and finish
     * broadcasts and failure toasts are skipped, and scheduleRetry does nothing.
     */
    private boolean closeRequested = false;
    private NotificationManager manager;
    private DownloadCloseReceiver closeReceiver;
    /**
     * Static so the values outlive a single onStart call: the retry path calls onStart with a null
     * intent and relies on the values stored by the last real start.
     */
    static String apkDirectory, apkFileName;
    private Notification notification;
    /**
     * Local target file; it is deleted before each retry and when onStart has no directory or file
     * name.
     */
    String downloadPath = DeviceUtils.getApkDownloadPath();
    int threadCount = 1;
    /**
     * Last computed percentage, 0 to 100. It is kept between messages, so a message whose arg2 is
     * 0 reuses the previous value.
     */
    int progress = 0;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManagerCompat;

    @Override
    public void onCreate() {
        super.onCreate();
        closeReceiver = new DownloadCloseReceiver();
        IntentFilter filters = new IntentFilter();
        filters.addAction("android.intent.action.CloseDownloadService");
        registerReceiver(closeReceiver, filters);
        // Notifications need a channel from API 26, so the builder path is used there and a legacy
        // Notification object below. Every other notification method branches on the same check
        // and must stay in step with this one.
        if (Build.VERSION.SDK_INT >= 26) {//26及以上使用notifications
            String id=LQKVersion.getChannelId();
            String name=getPackageName();
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel=new NotificationChannel(id,name,importance);
            notificationChannel.setDescription("Download APK");
            NotificationManager channelManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            channelManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), id)
                    //设置小图标
                    .setSmallIcon(R.drawable.pos_logo)
                    //通知首次出现在通知栏，带上升动画效果的
                    .setTicker(getString(R.string.pos_ixsalia_start_download))
                    .setSound(null)
                    .setCustomContentView(new RemoteViews(getPackageName(), R.layout.content_view))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            // Posts under id 1, the id that cancelNotification and refreshNotification use on this
            // path.
            notificationManagerCompat.notify(1,notificationBuilder.build());
        } else {
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notification = new Notification();
            notification.icon = R.drawable.pos_logo;
            notification.tickerText = getString(R.string.pos_ixsalia_start_download);
            notification.contentView = new RemoteViews(getPackageName(), R.layout.content_view);
            // Below API 26 the notification is posted under id 0.
            refreshNotification();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(closeReceiver);
        super.onDestroy();

    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            AppLogger.instance.print("收到oss发来的message");
            String requestType = msg.obj.toString();
            if (requestType.equals("download")) {
                if (msg.arg2 != 0) {
                    // Integer division happens before the Double is made, so arg1 = 512 and arg2 =
                    // 2048 give 512 * 100 / 2048 = 25.
                    Double percent = new Double(msg.arg1 * 100 / msg.arg2);
                    progress = percent.intValue();
                }
                Intent intent = new Intent();
                intent.setAction("android.intent.action.DOWNLOAD_RECEIVER");
                // A value of 100 is left out here so that only the FINISHED branch reports 100.
                if (progress < 100) {
                    intent.putExtra("progress", progress);
                }
                switch (msg.what) {
                    case FileDownloadTask.FINISHED:
                        // Replaces any progress value set above; the unzip flag and a true status
                        // are sent only with this message.
                        intent.putExtra("progress", 100);
                        cancelNotification();
                        intent.putExtra("unzip", true);
                        intent.putExtra("sDownloadStatus", true);
                        if (!closeRequested) {
                            sendBroadcast(intent);
                        }
                        // ApkDownloader.reset is called on every terminal outcome (finish, failure
                        // or merge error) before the service stops or retries.
                        ApkDownloader.reset();
                        stopSelf();
                        break;
                    case FileDownloadTask.FAILED:
                        if (!closeRequested) {
                            // Network availability only chooses which message the toast shows.
                            if (!NetworkUtil.isNetworkAvailable(getBaseContext())) {
                                Toast.makeText(getBaseContext(), getString(R.string.pos_upgrade_network_err), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getBaseContext(), getString(R.string.pos_download_fails), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Removes the notification now; the delayed retry posts it again before
                        // restarting.
                        cancelNotification();
                        ApkDownloader.reset();
                        // 重新下载
                        scheduleRetry();

                        intent.putExtra("sDownloadStatus", false);
                        AppLogger.instance.log("error", "尝试重新下载中");
                        break;
                    // Handled like FAILED, but no toast is shown.
                    case FileDownloadTask.MERGE_ERROR:
                        cancelNotification();
                        ApkDownloader.reset();
                        // 重新下载
                        scheduleRetry();

                        intent.putExtra("sDownloadStatus", false);
                        AppLogger.instance.log("error", "合并出错，尝试重新下载中");
                        break;
                    case FileDownloadTask.PROGRESS:
                        if (!closeRequested) {
                            // Text and bar are first written into the content view;
                            // refreshNotification then reposts the notification so the change
                            // becomes visible.
                            setStatusText(getString(R.string.version_title_comprehensive) + ": " + progress + "%");
                            updateProgressNotification();
                            // At 100 the broadcast is lowered to 99 and the text reports success,
                            // which leaves the value 100 to the FINISHED broadcast.
                            if (progress == 100) {
                                intent.putExtra("progress", 99);
                                setStatusText("下载成功");
                            }
                            refreshNotification();
                            AppLogger.instance.log("progress", "当前进度:"+progress+"%");
                            sendBroadcast(intent);
                        } else {
                            // After a close request, progress messages only keep the notification
                            // removed.
                            cancelNotification();
                        }
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void onStart(Intent intent, int startId) {
        AppLogger.instance.log("start","onStart开启");
        // A null intent comes from scheduleRetry, and the stored static values and current
        // closeRequested are then kept. Each real start rereads bCloseService, so a start without
        // it clears an earlier close request.
        if (intent != null) {
            apkFileName = intent.getStringExtra("sApkFileName");
            apkDirectory = ServerConfig.ApiUrls.getDownloadHost() + "/" + intent.getStringExtra("sApkDir");
            AppLogger.instance.print(apkDirectory);
            AppLogger.instance.print(apkFileName);
            closeRequested = intent.getBooleanExtra("bCloseService", false);
        }
        // With nothing to download, any leftover file is removed and the service stops itself.
        if (apkDirectory == null || apkFileName == null) {
            File file = new File(downloadPath);
            if (file.exists()) {
                file.delete();
            }
            cancelNotification();
            stopSelf();
        } else {
            // Progress and the result come back asynchronously as messages to handler; one thread
            // is requested.
            ApkDownloader.download(handler, apkDirectory, apkFileName, downloadPath, threadCount,getBaseContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;

    }

    /**
     * The ids must match those used when posting: 1 on API 26 and above, 0 below.
     */
    private void cancelNotification() {
        if (Build.VERSION.SDK_INT >= 26) {//26及以上使用notifications
            notificationManagerCompat.cancel(1);
        } else {
            manager.cancel(0);
        }
    }

    /**
     * The maximum is fixed at 100 to match progress as a percentage. On API 26 and above this
     * edits the builder's view, so the change shows only after the next refreshNotification builds
     * and posts it.
     */
    @SuppressLint("RestrictedApi")
    private void updateProgressNotification() {
        if (Build.VERSION.SDK_INT >= 26) {//26及以上使用notifications
            notificationBuilder.getContentView().setProgressBar(R.id.content_view_progress, 100, progress, false);
        } else {
            notification.contentView.setProgressBar(R.id.content_view_progress, 100, progress, false);
        }
    }

    /**
     * On API 26 and above the notification is rebuilt so that edits to the builder's content view
     * are included.
     */
    private void refreshNotification() {
        if (Build.VERSION.SDK_INT >= 26) {//26及以上使用notifications
            notificationManagerCompat.notify(1,notificationBuilder.build());
        } else {
            manager.notify(0, notification);
        }
    }

    /**
     * Returns at once after a close request, which ends the retry loop. Otherwise, after 5000 ms
     * on the handler's thread, it deletes the partial file at the APK download path, reposts the
     * cancelled notification and restarts through onStart(null, 0).
     */
    private void scheduleRetry() {
        if (closeRequested) return;

        handler.postDelayed(() -> {
            final String fileTempPath = DeviceUtils.getApkDownloadPath();
            File file = new File(fileTempPath);
            if (file.exists()) {
                file.delete();
            }
            refreshNotification();
            onStart(null, 0);
        }, 5000);
    }
    
    /**
     * Writes into the same content view as updateProgressNotification and likewise needs a later
     * refreshNotification to appear.
     */
    @SuppressLint("RestrictedApi")
    private void setStatusText(String string) {
        if (Build.VERSION.SDK_INT >= 26) {//26及以上使用notifications
            notificationBuilder.getContentView().setTextViewText(R.id.content_view_text1, string);
        } else {
            notification.contentView.setTextViewText(R.id.content_view_text1, string);
        }
    }
    
    private class DownloadCloseReceiver  extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.instance.log( "close","接受到了Activity发送过来的广播");
            // A missing extra reads as false, so this broadcast can also clear an earlier close
            // request. The running download is not stopped; only its notification, broadcasts,
            // toasts and retries are.
            closeRequested = intent.getBooleanExtra("bCloseService", false);
            if (closeRequested) {
                cancelNotification();
            }
        }
        
    }

}
