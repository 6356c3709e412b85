/*
 * Screen shown after login and on logout or shift hand-over, which prepares data before moving on.
 * Logout and hand-over upload pending data on an IO thread, then clear the task and open
 * LoginActivity. Any other start downloads shop data when connected and opens PosActivity after
 * the merge. Offline it opens PosActivity at once. Download and upload share downloadTask, which
 * onDestroy disposes. A failed download shows retry and skip buttons, and skip opens PosActivity
 * with the local data.
 */
package com.ixsalia.pos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsalia.login.view.LoginActivity;
import com.ixsalia.main.PosActivity;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.rhodolite.R;
import com.ixsalia.sync.client.SyncManager;
import com.ixsalia.sync.client.SyncSession;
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
 * 从云端下载店铺的数据并刷新账户状态, 完成后进入收银主界面 (PosActivity)。
 * 没有网络时直接使用本地数据; 下载失败时可以重试, 或使用本地数据继续。
 * <p>
 * 参数 SyncIntentExtraName: 2 设置需要同步 (下载后回到收银主界面);
 * {@link #EXTRA_LOGOUT} 退出登录 (也用于数据需要重新同步: 下次登录时重新下载)、{@link #EXTRA_SHIFT} 交接班:
 * 先上传本地待上传的数据, 再回到登录页。
 */
public class PosDownloaderAfterLogin extends ActivityRoot {

    public static final String EXTRA_SYNC_TYPE = "SyncIntentExtraName";
    /** 退出登录 */
    public static final int EXTRA_LOGOUT = 1;
    /** 交接班 */
    public static final int EXTRA_SHIFT = 3;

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

        // A missing extra reads as 0 and, like 2, falls through to the download path.
        int syncType = getIntent().getIntExtra(EXTRA_SYNC_TYPE, 0);
        if (syncType == EXTRA_LOGOUT || syncType == EXTRA_SHIFT) {
            handOver();
        } else if (NetworkUtil.isNetworkConnected(this)) {
            startDownload();
        } else {
            onDownloadFinished();
        }
    }

    /**
     * 退出登录、交接班: 上传本班的数据 (没有网络或上传失败时留待下次上传), 然后回到登录页
     */
    private void handOver() {
        progressBar.setVisibility(View.VISIBLE);
        failedButtons.setVisibility(View.GONE);
        tvMessage.setText(R.string.pos_downloader_uploading);
        // Upload errors are caught and logged inside the callable, so an upload failure still
        // leads to the login page.
        downloadTask = Observable.fromCallable(() -> {
            if (NetworkUtil.isNetworkConnected(this)) {
                try {
                    SyncSession.getInstance().uploadNow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(done -> {
                    Intent intent = new Intent(this, LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                    // Back cannot return to the logged-in screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                });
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
            // The callback also notifies listeners that data changed, and it runs only after a
            // successful merge.
            syncManager.setCallback(() -> {
                merged[0] = true;
                DataChangeNotifier.notifyChanged(getApplicationContext());
            });
            try {
                // close runs in finally even when download throws. The exception then skips
                // refreshAccountState and goes to the subscriber's error handler.
                syncManager.download(0L, System.currentTimeMillis());
            } finally {
                syncManager.close();
            }
            // Account state is refreshed only after a merge, still on the IO thread.
            if (merged[0]) {
                // 钱包、同步状态和升级信息
                ShopSyncHelper.refreshAccountState();
            }
            return merged[0];
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(merged -> {
                    // false without an exception means no merge callback arrived, which is shown
                    // as a no-data failure.
                    if (merged) {
                        onDownloadFinished();
                    } else {
                        showFailed(getString(R.string.pos_downloader_no_data));
                    }
                }, e -> {
                    e.printStackTrace();
                    // String.valueOf turns a null message into the text "null" instead of
                    // throwing.
                    showFailed(String.valueOf(e.getMessage()));
                });
    }

    private void showFailed(String reason) {
        progressBar.setVisibility(View.GONE);
        // The reason is placed into the failure string resource as its format argument.
        tvMessage.setText(getString(R.string.pos_downloader_failed, reason));
        failedButtons.setVisibility(View.VISIBLE);
    }

    /**
     * 数据准备完成, 进入收银主界面
     */
    private void onDownloadFinished() {
        progressBar.setVisibility(View.GONE);
        tvMessage.setText(R.string.pos_downloader_finished);
        // finish removes this screen, so PosActivity takes its place.
        startActivity(new Intent(this, PosActivity.class));
        finish();
    }
}
