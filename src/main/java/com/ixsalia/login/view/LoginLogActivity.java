/*
 * Shows the recorded login steps as a live list with a summary of start time, overall status and
 * elapsed time. It lets the user upload a snapshot of those steps. observeLogs subscribes in
 * onCreate, and each emission both refreshes the views and replaces latestLogs. sendLoginLog
 * copies latestLogs, writes the copy to a file, uploads it to OSS and deletes the file. Both
 * subscriptions are held in one CompositeDisposable that is cleared in onDestroy.
 */
package com.ixsalia.login.view;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.R;
import com.ixsalia.db.loginlog.LoginLogEntry;
import com.ixsalia.db.loginlog.LoginLogRepository;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.DeviceUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 最近登录日志页面。
 */
public class LoginLogActivity extends ActivityRoot {
    public static final String EXTRA_ACCOUNT = "login_log_account";

    /**
     * Bucket path handed to the uploader; the object name inside it comes from buildOssObjectKey.
     */
    private static final String LOGIN_LOG_OSS_BUCKET = "91laiqian-error-log/login-log";
    /**
     * Result codes returned by the upload callable and mapped to toasts in showSendResult; any
     * other value shows the failure toast.
     */
    private static final int SEND_RESULT_SUCCESS = 0;
    private static final int SEND_RESULT_DELETE_FAILED = 2;

    /**
     * Clearing this in onDestroy stops both the log stream and any running upload from calling
     * back into views that are gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds the rows from the most recent emission, and is empty when the last emission was null,
     * empty or an error; sendLoginLog reads it.
     */
    private final List<LoginLogEntry> latestLogs = new ArrayList<>();
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private RecyclerView recyclerView;
    private LoginLogAdapter adapter;
    private LinearLayout emptyView;
    private TextView startTimeView;
    private TextView statusView;
    private TextView elapsedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(com.ixsalia.rhodolite.R.layout.activity_login_log);
        setTitleTextView(com.ixsalia.rhodolite.R.string.login_log_title);
        // The right-hand title button starts the upload of the currently shown rows.
        setTitleTextViewRight(getText(com.ixsalia.rhodolite.R.string.login_log_send), true, view -> {
            TrackViewHelper.trackViewOnClick(view);
            sendLoginLog();
        });
        initViews();
        observeLogs();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void initViews() {
        recyclerView = findViewById(com.ixsalia.rhodolite.R.id.rv_login_log);
        emptyView = findViewById(com.ixsalia.rhodolite.R.id.layout_login_log_empty);
        startTimeView = findViewById(com.ixsalia.rhodolite.R.id.tv_login_log_start_time);
        statusView = findViewById(com.ixsalia.rhodolite.R.id.tv_login_log_status);
        elapsedView = findViewById(com.ixsalia.rhodolite.R.id.tv_login_log_total_elapsed);
        adapter = new LoginLogAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void observeLogs() {
        // The repository is read on the io scheduler and results arrive on the main thread; a
        // stream error is shown as the empty state.
        disposables.add(LoginLogRepository.observeLogs().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showLogs, throwable -> showLogs(new ArrayList<>())));
    }

    private void showLogs(List<LoginLogEntry> rows) {
        // Null and empty lists both count as having no logs.
        boolean hasLogs = rows != null && !rows.isEmpty();
        latestLogs.clear();
        if (hasLogs) {
            latestLogs.addAll(rows);
        }
        emptyView.setVisibility(hasLogs ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(hasLogs ? View.VISIBLE : View.GONE);
        if (!hasLogs) {
            startTimeView.setText(com.ixsalia.rhodolite.R.string.login_log_summary_empty);
            statusView.setText(com.ixsalia.rhodolite.R.string.login_log_status_none);
            elapsedView.setText(com.ixsalia.rhodolite.R.string.login_log_elapsed_none);
            adapter.setNewData(new ArrayList<>());
            return;
        }
        // Measured before the new data is bound: a list already at its bottom follows new rows,
        // while a list the user scrolled up keeps its position.
        boolean shouldScrollToBottom = !recyclerView.canScrollVertically(1);
        adapter.setNewData(new ArrayList<>(rows));
        // The first row supplies the start time, and the last row decides the status and the
        // elapsed value.
        LoginLogEntry firstLog = rows.get(0);
        LoginLogEntry lastLog = rows.get(rows.size() - 1);
        startTimeView.setText(getString(com.ixsalia.rhodolite.R.string.login_log_summary_start_time,
                dateTimeFormat.format(new Date(firstLog.getTimestamp()))));
        statusView.setText(getStatusText(rows, lastLog));
        statusView.setTextColor(getStatusColor(rows, lastLog));
        elapsedView.setText(getString(com.ixsalia.rhodolite.R.string.login_log_summary_elapsed, lastLog.getElapsed()));
        if (shouldScrollToBottom) {
            recyclerView.scrollToPosition(rows.size() - 1);
        }
    }

    private void sendLoginLog() {
        // With nothing loaded, the title button's progress is reset and a no-data toast is shown
        // instead of uploading.
        if (latestLogs.isEmpty()) {
            resetSaveButtonProgress();
            ToastUtil.INSTANCE.showToast(com.ixsalia.rhodolite.R.string.login_log_send_no_data);
            return;
        }
        String account = resolveCurrentAccount();
        // A copy is taken so a later emission that clears latestLogs cannot change the rows being
        // written.
        List<LoginLogEntry> rows = new ArrayList<>(latestLogs);
        File cacheDir = getFilesDir();
        // The file write and upload run on the io scheduler, and the result code is handled on the
        // main thread.
        disposables.add(Single.fromCallable(() -> {
            File logFile = com.ixsalia.cloudservice.loginlog.LoginLogFileHelper.writeLogFile(getApplicationContext(), cacheDir, account, rows);
            try {
                com.ixsalia.oss.OssUploader.INSTANCE.upload(LOGIN_LOG_OSS_BUCKET, buildOssObjectKey(account), logFile);
            } catch (Exception e) {
                logFile.delete();
                throw e;
            }
            // After a successful upload the file is removed; if it still exists and delete fails,
            // the result is success with a delete warning.
            if (logFile.exists() && !logFile.delete()) {
                return SEND_RESULT_DELETE_FAILED;
            }
            return SEND_RESULT_SUCCESS;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showSendResult, throwable -> {
                    resetSaveButtonProgress();
                    ToastUtil.INSTANCE.showToast(com.ixsalia.rhodolite.R.string.login_log_send_failed);
                }));
    }

    private String resolveCurrentAccount() {
        // An account passed in the intent takes precedence over the stored login account.
        if (getIntent().hasExtra(EXTRA_ACCOUNT)) {
            return getIntent().getStringExtra(EXTRA_ACCOUNT);
        }
        return RootApplication.getDbHelper().getLoginAccount();
    }

    private String buildOssObjectKey(String account) {
        // The time part follows yyyyMMdd_HHmm_ss, giving a key shaped like
        // login_log_<account>_<device>_<shop>_<time>.log; the account and shop parts are passed
        // through sanitizeForFileName.
        String time = new SimpleDateFormat("yyyyMMdd_HHmm_ss", Locale.getDefault()).format(new Date());
        String deviceId = String.valueOf(DeviceUtils.getDeviceId(getApplicationContext()));
        String shopId = RootApplication.getDbHelper().getShopId();
        return "login_log_" + com.ixsalia.cloudservice.loginlog.LoginLogFileHelper.sanitizeForFileName(account) + "_"
                + deviceId + "_"
                + com.ixsalia.cloudservice.loginlog.LoginLogFileHelper.sanitizeForFileName(shopId) + "_"
                + time + ".log";
    }

    private void showSendResult(int result) {
        // Progress is reset first so the button recovers whatever the result code is.
        resetSaveButtonProgress();
        if (result == SEND_RESULT_SUCCESS) {
            ToastUtil.INSTANCE.showToast(com.ixsalia.rhodolite.R.string.login_log_send_success);
        } else if (result == SEND_RESULT_DELETE_FAILED) {
            ToastUtil.INSTANCE.showToast(com.ixsalia.rhodolite.R.string.login_log_send_success_delete_failed);
        } else {
            ToastUtil.INSTANCE.showToast(com.ixsalia.rhodolite.R.string.login_log_send_failed);
        }
    }

    private String getStatusText(List<LoginLogEntry> rows, LoginLogEntry lastLog) {
        // Precedence: a last row of LOGIN_SUCCESS with status 1 means success, then a last-row
        // status of 3 means failed, then any SLOW_LOGIN_WARNING row means slow, and otherwise the
        // login counts as running. For example, a slow warning followed by a failed last row shows
        // failed.
        if ("LOGIN_SUCCESS".equals(lastLog.getEvent()) && lastLog.getStatus() == 1) {
            return getString(com.ixsalia.rhodolite.R.string.login_log_status_success);
        }
        if (lastLog.getStatus() == 3) {
            return getString(com.ixsalia.rhodolite.R.string.login_log_status_failed);
        }
        for (LoginLogEntry row : rows) {
            if ("SLOW_LOGIN_WARNING".equals(row.getEvent())) {
                return getString(com.ixsalia.rhodolite.R.string.login_log_status_slow);
            }
        }
        return getString(com.ixsalia.rhodolite.R.string.login_log_status_running);
    }

    private int getStatusColor(List<LoginLogEntry> rows, LoginLogEntry lastLog) {
        // Uses the same precedence as getStatusText, so the summary text and its color always
        // describe the same case.
        if ("LOGIN_SUCCESS".equals(lastLog.getEvent()) && lastLog.getStatus() == 1) {
            return getResources().getColor(R.color.green_color_10500);
        }
        if (lastLog.getStatus() == 3) {
            return getResources().getColor(R.color.red_color_10500);
        }
        for (LoginLogEntry row : rows) {
            if ("SLOW_LOGIN_WARNING".equals(row.getEvent())) {
                return getResources().getColor(R.color.caveat_text_color_clothes);
            }
        }
        return getResources().getColor(R.color.main_text_color);
    }
}
