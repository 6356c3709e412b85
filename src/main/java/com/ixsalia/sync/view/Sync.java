/*
 * Screen for manual cloud sync: it shows the pending count and the last upload and download times,
 * and runs one operation at a time with both buttons disabled meanwhile. Upload first lets
 * RealTimeSync retry queued orders, then runs SyncSession.uploadNow on an IO thread and reports
 * how many pending items went away. Download asks SyncManager for changes from the last successful
 * download time up to now, and moves that time forward only when the merge callback fired. Results
 * come back on the main thread and refresh the shown state. All subscriptions sit in one
 * CompositeDisposable that is disposed in onDestroy.
 */
package com.ixsalia.sync.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.chaininventory.UnsyncedOrderDao;
import com.ixsalia.main.RealTimeSync;
import com.ixsalia.rhodolite.R;
import com.ixsalia.sync.client.SyncManager;
import com.ixsalia.sync.client.SyncSession;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.DataChangeNotifier;
import com.ixsalia.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 云服务 (数据同步)
 * <p>
 * 显示本店待上传的数据条数和上次上传、下载的时间;
 * "上传数据" 先补传排队等待的订单 (RealTimeSync), 再把本地待上传的变更全部上传 (SyncSession), "下载数据" 下载并合并上次下载以来云端变更的数据
 * (SyncManager, 第一次下载全部数据), 完成后显示结果。
 */
public class Sync extends ActivityRoot {

    /**
     * Both times are stored in this private preferences file as epoch milliseconds; a missing
     * value reads as 0 and is shown as never.
     */
    private static final String PREFS = "sync_state";
    private static final String KEY_LAST_UPLOAD = "last_upload_time";
    private static final String KEY_LAST_DOWNLOAD = "last_download_time";

    private TextView tvPending;
    private TextView tvLastUpload;
    private TextView tvLastDownload;
    private TextView tvResult;
    private ProgressBar progressBar;
    private Button btnUpload;
    private Button btnDownload;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_sync);
        setTitleTextView(R.string.sync_title);

        tvPending = findViewById(R.id.tv_sync_pending);
        tvLastUpload = findViewById(R.id.tv_sync_last_upload);
        tvLastDownload = findViewById(R.id.tv_sync_last_download);
        tvResult = findViewById(R.id.tv_sync_result);
        progressBar = findViewById(R.id.pb_sync);
        btnUpload = findViewById(R.id.btn_sync_upload);
        btnDownload = findViewById(R.id.btn_sync_download);

        btnUpload.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            upload();
        });
        btnDownload.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            download();
        });
        showState();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    private void upload() {
        if (!checkNetwork()) {
            return;
        }
        setBusy(true, R.string.sync_uploading);
        // pending is counted before anything is sent, so the result is a difference: with 30
        // pending before and 2 left after, 28 is shown.
        final int pending = countPending();
        // 先补传实时同步没有成功、排队等待的订单，再上传其他本地变更
        RealTimeSync.INSTANCE.checkPendingAsync(ordersUploaded -> disposables.add(Observable.fromCallable(() -> {
            // Changes are uploaded even when the queued orders were not. Only afterwards is the
            // order failure raised, so that run still ends in the failure branch.
            SyncSession.getInstance().uploadNow();
            if (!ordersUploaded) {
                throw new IllegalStateException(getString(R.string.sync_orders_not_uploaded, countPendingOrders()));
            }
            return pending - countPending();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    // The last upload time is saved only on success; the failure branch keeps the
                    // old time.
                    prefs().edit().putLong(KEY_LAST_UPLOAD, System.currentTimeMillis()).apply();
                    setBusy(false, 0);
                    tvResult.setText(getString(R.string.sync_upload_success, count));
                    showState();
                }, e -> {
                    setBusy(false, 0);
                    tvResult.setText(getString(R.string.sync_upload_failed, String.valueOf(e.getMessage())));
                    showState();
                })));
    }

    private void download() {
        if (!checkNetwork()) {
            return;
        }
        setBusy(true, R.string.sync_downloading);
        // start is 0 on the first download, and end is fixed before the request, so the next
        // download begins exactly where this range ended.
        final long start = prefs().getLong(KEY_LAST_DOWNLOAD, 0);
        final long end = System.currentTimeMillis();
        disposables.add(Observable.fromCallable(() -> {
            // 数据合并完成时 SyncManager 回调, 没有回调即下载失败
            final boolean[] merged = {false};
            SyncManager syncManager = new SyncManager(this);
            syncManager.setCallback(() -> merged[0] = true);
            try {
                syncManager.download(start, end);
            } finally {
                syncManager.close();
            }
            return merged[0];
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(merged -> {
                    setBusy(false, 0);
                    if (merged) {
                        // Because the new start is saved only when merged, a failed download is
                        // retried next time from the same start.
                        prefs().edit().putLong(KEY_LAST_DOWNLOAD, end).apply();
                        DataChangeNotifier.notifyChanged(getApplicationContext());
                        tvResult.setText(R.string.sync_download_success);
                    } else {
                        tvResult.setText(R.string.sync_download_failed);
                    }
                    showState();
                }, e -> {
                    setBusy(false, 0);
                    tvResult.setText(R.string.sync_download_failed);
                    showState();
                }));
    }

    private boolean checkNetwork() {
        if (NetworkUtil.isNetworkConnected(this)) {
            return true;
        }
        tvResult.setText(R.string.sync_no_network);
        return false;
    }

    /**
     * messageRes is read only when busy, and callers pass 0 when clearing. Disabling both buttons
     * stops a second operation from starting on this screen while one runs.
     */
    private void setBusy(boolean busy, int messageRes) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnUpload.setEnabled(!busy);
        btnDownload.setEnabled(!busy);
        if (busy) {
            tvResult.setText(messageRes);
        }
    }

    private void showState() {
        tvPending.setText(getString(R.string.sync_pending_count, countPending()));
        tvLastUpload.setText(getString(R.string.sync_last_upload, formatTime(prefs().getLong(KEY_LAST_UPLOAD, 0))));
        tvLastDownload.setText(getString(R.string.sync_last_download, formatTime(prefs().getLong(KEY_LAST_DOWNLOAD, 0))));
    }

    /**
     * 本店待上传的变更条数和排队等待上传的订单数
     */
    private int countPending() {
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                "select count(*) from T_SYNC_RECORD where nShopID=? and nIsUpdated=0",
                new String[]{RootApplication.getDbHelper().getShopId()})) {
            // If moveToFirst fails the change count is 0; queued orders are added so the figure
            // covers both kinds of pending work.
            return (cursor.moveToFirst() ? cursor.getInt(0) : 0) + countPendingOrders();
        }
    }

    private int countPendingOrders() {
        UnsyncedOrderDao dao = new UnsyncedOrderDao(this);
        try {
            return dao.countPending();
        } finally {
            dao.close();
        }
    }

    private String formatTime(long time) {
        // Values of 0 or less show the never text; other values use the device's default locale
        // and time zone.
        return time <= 0 ? getString(R.string.sync_never)
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
