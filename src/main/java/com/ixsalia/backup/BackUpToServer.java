/*
 * Runs a one-shot backup upload. onCreate shows a cancelable progress dialog and starts a worker
 * thread. That thread prepares backup files in the app data directory, writes them to the upload
 * URL, then posts "1" or "0" to a main-thread Handler. The Handler shows one of two toasts,
 * dismisses the dialog and finishes the activity, so the screen closes by itself once the upload
 * returns.
 */
package com.ixsalia.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.util.BackupSyncHelper;
import com.ixsalia.db.util.BackupWriter;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.AppLog;
import com.ixsalia.util.EditTextHelper;
import com.ixsalia.util.common.ToastUtil;

public class BackUpToServer extends Activity {
	private ProgressDialog progressDialog = null;
	/**
	 * Created with the activity on the main thread, so the no-argument Handler binds to the main
	 * looper and handleMessage can safely touch the dialog and show toasts.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			AppLog.logInfo("_Sync", " BackUp result is " + result);
			if (result.equals("1")) {
				ToastUtil.instance.showToast(BackUpToServer.this,R.string.auto_upload_success_info);
			} else {
				ToastUtil.instance.showToast(BackUpToServer.this,R.string.auto_upload_success_info_1);
			}
			if (null != progressDialog) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.ixsalia.db.R.layout.pos_downloader_after_login);
		init();
		progressDialog = ProgressDialog.show(this,
				getString(R.string.pb_title),
				getString(R.string.pos_pb_uploading));
		// Cancelling only closes the dialog; the worker thread keeps running and its message still
		// finishes the activity.
		progressDialog.setCancelable(true);
		new Thread() {
			@Override
			public void run() {
				AppLog.logDebug("BackUpToServer Thread.currentThread()" + Thread.currentThread());
				// Stays -1 unless the stored shop id is non-empty and parses as a long.
				long shop_id = -1;
				IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(BackUpToServer.this);
				String shopId = ixsaliaPreferenceManager.getShopId();
				if (!shopId.equals("") && !shopId.equals(null)) {
					shop_id = Long.parseLong(shopId);
				}
				// With a stored shop id of 123 the uploaded file is the data directory plus
				// "/123.backup.lq", prepared beside "123.backup".
				String backup_path = getApplicationInfo().dataDir + "/";
				String backupDbName = shopId + ".backup";
				String backupDbLqName = backupDbName + ".lq";
				BackupFileHelper.prepareBackupFiles(BackUpToServer.this, backupDbName, backupDbLqName, backup_path);

				new BackupSyncHelper(BackUpToServer.this);
				boolean result = BackupWriter.writeBackup(backup_path
								+ backupDbLqName, ApiUrls.instance
								.getUploadUrl(), shopId, EditTextHelper
								.formatValue(shop_id));
				Message message = new Message();
				message.obj = result ? "1" : "0";
				handler.sendMessage(message);
			}
		}.start();
	}

	private void init() {

	}
}
