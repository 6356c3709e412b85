/*
 * Downloads one time range of transaction data by form POST and merges the returned tables into
 * the local database on the caller's thread. Each stage is reported through the progress object as
 * START, DOWNLOADING, MERGING and END. The listener is told only after a merge succeeds, before
 * the final END update.
 */
package com.ixsalia.sync.download;

import android.content.Context;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.sync.BackupData;
import com.ixsalia.db.sync.SyncCallback;
import com.ixsalia.db.sync.SyncProgessMessage;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 下载一段时间内的交易数据 (订单头、商品流水及其扩展、收款流水) 并写入本地数据库
 * <p>
 * 表单 POST {@link ApiUrls#getTransactionDownloadUrl()}: 公共参数和 username (账号)、start_time、end_time
 * (毫秒, 含开始不含结束), 返回 {"shop_id", "tables": {表名: [行]}}; 进度记在 {@link #getProgress()}, 写入成功后回调监听。
 */
public class TransactionDownloader {

    private final Context context;
    private final SyncProgessMessage progress;
    private SyncCallback listener;

    public TransactionDownloader(Context context) {
        // Only the application context is kept here; the progress object receives the context
        // exactly as passed.
        this.context = context.getApplicationContext();
        progress = new SyncProgessMessage(context);
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    public SyncProgessMessage getProgress() {
        return progress;
    }

    /**
     * 在当前线程下载并写入, 结束时进度为 STATUS_END
     */
    public void download(String name, long start, long end) {
        progress.update(SyncProgessMessage.STATUS_START, 0, 0, "");
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("username", name);
            params.put("start_time", start);
            params.put("end_time", end);
            progress.update(SyncProgessMessage.STATUS_DOWNLOADING, 0, 0, context.getString(R.string.transaction_data_downloading));
            NetworkRequester requester = new NetworkRequester();
            NetworkResponse3 response = requester.request(requester.buildParams(params), ApiUrls.getTransactionDownloadUrl(), 1);
            if (!response.isSuccess()) {
                // A rejected request ends with result 0 and the server's code and message, and
                // nothing is merged.
                progress.update(SyncProgessMessage.STATUS_END, 0, response.getCode(), response.getMessage());
                return;
            }
            progress.update(SyncProgessMessage.STATUS_MERGING, 0, 0, context.getString(R.string.transaction_data_merging));
            int rows = BackupData.merge(IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection(), new JSONObject(response.getBody()));
            if (listener != null) {
                listener.onSyncFinished();
            }
            // Result 1 is set only on this path; rows is the count returned by the merge and is
            // shown in the finished message.
            progress.update(SyncProgessMessage.STATUS_END, 1, 0, context.getString(R.string.transaction_data_done, rows));
        } catch (Exception e) {
            // Any exception, whether from the request, JSON parsing or the merge, ends with code
            // -1. String.valueOf turns a null message into "null".
            progress.update(SyncProgessMessage.STATUS_END, 0, -1, String.valueOf(e.getMessage()));
        }
    }

    /**
     * After close, a download still running on another thread finishes without calling back.
     */
    public void close() {
        listener = null;
    }
}
