package com.ixsalia.pos;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.rhodolite.R;
import com.ixsalia.sync.client.SyncManager;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.DataChangeNotifier;
import com.ixsalia.util.NetworkUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 登录后下载店铺数据
 * 从云端下载店铺的数据并刷新账户状态, 完成后进入收银主界面。
 * 没有网络时直接使用本地数据; 下载失败时可以重试, 或使用本地数据继续。
 */
public class PosDownloaderAfterLogin extends ActivityRoot {

    private ProgressBar progressBar;
    private TextView tvMessage;
    private View failedButtons;
    private Disposable downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos_downloader_after_login);

        progressBar = findViewById(R.id.pb_download);
        tvMessage = findViewById(R.id.tv_download_message);
        failedButtons = findViewById(R.id.ll_download_failed);
        Button btnRetry = findViewById(R.id.btn_download_retry);
        Button btnSkip = findViewById(R.id.btn_download_skip);
        btnRetry.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            startDownload();
        });
        btnSkip.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            onDownloadFinished();
        });

        if (NetworkUtil.isNetworkConnected(this)) {
            startDownload();
        } else {
            onDownloadFinished();
        }
    }

    @Override
    protected void onDestroy() {
        if (downloadTask != null) {
            downloadTask.dispose();
        }
        super.onDestroy();
    }

    @Override
    public boolean beforeCloseActivity() {
        // 下载过程中不允许返回
        return failedButtons.getVisibility() != View.VISIBLE;
    }

    private void startDownload() {
        progressBar.setVisibility(View.VISIBLE);
        failedButtons.setVisibility(View.GONE);
        tvMessage.setText(R.string.pos_downloader_downloading);
        downloadTask = Observable.fromCallable(() -> {
            // 数据合并完成时 SyncManager 回调, 没有回调即下载失败
            final boolean[] merged = {false};
            SyncManager syncManager = new SyncManager(this);
            syncManager.setCallback(() -> {
                merged[0] = true;
                DataChangeNotifier.notifyChanged(getApplicationContext());
            });
            try {
                syncManager.download(0L, System.currentTimeMillis());
            } finally {
                syncManager.close();
            }
            if (merged[0]) {
                // 钱包、同步状态和升级信息
                ShopSyncHelper.refreshAccountState();
            }
            return merged[0];
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(merged -> {
                    if (merged) {
                        onDownloadFinished();
                    } else {
                        showFailed(getString(R.string.pos_downloader_no_data));
                    }
                }, e -> {
                    e.printStackTrace();
                    showFailed(String.valueOf(e.getMessage()));
                });
    }

    private void showFailed(String reason) {
        progressBar.setVisibility(View.GONE);
        tvMessage.setText(getString(R.string.pos_downloader_failed, reason));
        failedButtons.setVisibility(View.VISIBLE);
    }

    /**
     * 数据准备完成
     * 收银主界面(PosActivity)加入构建后, 在这里启动它再关闭本页
     */
    private void onDownloadFinished() {
        progressBar.setVisibility(View.GONE);
        tvMessage.setText(R.string.pos_downloader_finished);
        finish();
    }
}
