/*
 * Downloads an OTA package to update.zip in the device download directory through OtaDownloader,
 * showing progress in a notification with id 1 and retrying after failures. onStart records the
 * directory, file name and version, and the handler turns downloader messages into notification
 * updates. On FINISHED the version is stored in the database. If the updater package named in the
 * code is installed, a VIEW intent for the OTA update URI is started, followed by that package's
 * launch intent. The service listens to the same CloseDownloadService action as the APK service,
 * so one broadcast affects both when both are running.
 */
package com.ixsalia.network.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.infrastructure.R;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.util.AppLog;
import com.ixsalia.util.DeviceUtils;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.system.ServiceHelper;
import com.ixsalia.util.common.ToastUtil;

import java.io.File;

public class DownloadOtaService extends Service {

	private boolean closeRequested = false;
	private NotificationManager manager;
	private OtaCloseReceiver closeReceiver;

	/**
	 * Static so that onStart(null, 0) from scheduleRetry reuses them. sVersion is an instance
	 * field and stays set on the same instance.
	 */
	static String otaDirectory, otaFileName;
	String sVersion;
	private Notification notification;
	String downloadDir = DeviceUtils.getDownloadDir();
	String fileName = "update.zip";
	/**
	 * This is the same path that scheduleRetry rebuilds and deletes before restarting.
	 */
	String downloadPath = downloadDir + fileName;
	int threadCount = 1;
	int progress = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		
        if (Build.VERSION.SDK_INT >= 26) {
            ServiceHelper.startForeground(this, "DownloadOtaService");
        }
		
		closeReceiver = new OtaCloseReceiver();
		IntentFilter filters = new IntentFilter();
		filters.addAction("android.intent.action.CloseDownloadService");
		registerReceiver(closeReceiver, filters);

		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.pos_logo;
		notification.tickerText = getString(R.string.pos_ixsalia_start_download);
		notification.contentView = new RemoteViews(getPackageName(), R.layout.content_view);
		// Posted at once under id 1, the id every cancel and notify in this class uses.
		manager.notify(1, notification);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(closeReceiver);
		super.onDestroy();

	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			AppLog.print("收到oss发来的message");
			String requestType = msg.obj.toString();
			if (requestType.equals("download")) {
				if (msg.arg2 != 0) {
					// Integer percentage: arg1 = 3 and arg2 = 8 give 300 / 8 = 37.
					Double percent = new Double(msg.arg1 * 100 / msg.arg2);
					progress = percent.intValue();
				}
				switch (msg.what) {
				case FileDownloadTask.FINISHED:
					Log.d("DownloadOtaService", "sVersion=" + sVersion);
					// sVersion must hold a decimal integer string; otherwise parseInt throws
					// NumberFormatException on the handler thread.
					RootApplication.getDbHelper().createVersionInfo(Integer.parseInt(sVersion));
					{
						PackageManager packageManager = DownloadOtaService.this.getPackageManager();
						Intent launchIntent = new Intent();
						launchIntent = packageManager.getLaunchIntentForPackage("com.softwinner.update");
						// Both activities start only when the package resolves to a launch intent;
						// otherwise finishing just records the version and stops.
						if (launchIntent != null) {
							Intent intent = new Intent("android.intent.action.VIEW");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse(ServerConfig.ApiUrls.getOtaUpdateUri()));
							startActivity(intent);
							startActivity(launchIntent);
						}
					}
					OtaDownloader.reset();
					stopSelf();
					break;
				case FileDownloadTask.FAILED:
					if (!closeRequested) {
						if (!NetworkUtil.isNetworkAvailable(getBaseContext())) {
							ToastUtil.instance.showToast(getBaseContext(),getString(R.string.pos_upgrade_network_err));
						} else {
							ToastUtil.instance.showToast(getBaseContext(),getString(R.string.pos_download_fails));
						}
					}
					manager.cancel(1);
					OtaDownloader.reset();
					// 重新下载
					scheduleRetry();
					AppLog.log("error", "尝试重新下载中");
					break;
				// Same as FAILED, except that no toast is shown.
				case FileDownloadTask.MERGE_ERROR:
					manager.cancel(1);
					OtaDownloader.reset();
					// 重新下载
					scheduleRetry();
					AppLog.log("error", "合并出错，尝试重新下载中");
					break;
				case FileDownloadTask.PROGRESS:
					// Unlike the APK service, no progress broadcast is sent; only the notification
					// changes.
					if (!closeRequested) {
						notification.contentView.setTextViewText(R.id.content_view_text1, getString(R.string.version_title_comprehensive)+": " + progress + "%");
						notification.contentView.setProgressBar(R.id.content_view_progress, 100, progress, false);
						if (progress == 100) {
							// Set at 100 on text2, while text1 still shows the percentage.
							notification.contentView.setTextViewText(R.id.content_view_text2, "下载成功");
						}
						manager.notify(1, notification);
						AppLog.log("progress", "当前进度:" + progress + "%");
					} else {
						manager.cancel(1);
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
		AppLog.log("start", "onStart开启");
		if (intent != null) {
			otaFileName = intent.getStringExtra("sFileName");
			otaDirectory = ServerConfig.ApiUrls.getDownloadHost() + "/"
					+ intent.getStringExtra("sFileDir");
			sVersion = intent.getStringExtra("sVersion");
			AppLog.print(otaDirectory);
			AppLog.print(otaFileName);
			// Each real start rereads the flag, so a start without the extra clears an earlier
			// close request.
			closeRequested = intent.getBooleanExtra("bCloseService", false);
		}
		if (otaDirectory == null || otaFileName == null) {
			File file = new File(downloadPath);
			if (file.exists()) {
				file.delete();
			}
			manager.cancel(1);
			stopSelf();
		} else {
			OtaDownloader.download(handler, otaDirectory, otaFileName, downloadPath, threadCount, getBaseContext());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Skipped after a close request. Otherwise, after 5000 ms on the handler's thread, it deletes
	 * update.zip, reposts notification id 1 and restarts through onStart(null, 0) with the stored
	 * static values.
	 */
	private void scheduleRetry() {
		if (closeRequested) return;

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final String fileTempPath = DeviceUtils.getDownloadDir()+"update.zip";
				File file=new File(fileTempPath);
				if (file.exists()){
					file.delete();
				}
				manager.notify(1, notification);
				onStart(null, 0);
			}
		}, 5000);
	}

	private class OtaCloseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.log("close","接受到了Activity发送过来的广播");
			// A missing extra reads as false. The running download continues; only notification
			// updates and retries stop.
			closeRequested = intent.getBooleanExtra("bCloseService", false);
			if (closeRequested) {
				manager.cancel(1);
			}
		}

	}
}
