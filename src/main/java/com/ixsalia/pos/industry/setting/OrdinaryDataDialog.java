/*
 * Shows a dialog that downloads the shop's backup from the server on a background thread and
 * merges it into the local database, without the transaction tables. startDownload runs from the
 * start button or from a caller. It marks the dialog busy, runs download() on an IO thread and
 * returns to the main thread to show the row count or the error text. Subclasses reuse the layout,
 * the busy state and the message view, and replace either download() or startDownload itself.
 * download() writes errorCode, and the failure handler reads it to pass to Callback.onFailure.
 */
package com.ixsalia.pos.industry.setting;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.db.sync.BackupData;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.DataChangeNotifier;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONObject;

import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 下载常规数据: 从服务器下载本店的商品、分类、会员、设置等数据 (交易数据除外) 写入本机
 * <p>
 * 点"开始下载"或调用 startDownload 开始; 成功后显示写入的条数, 有回调时通知回调并关闭对话框。
 * 下载商品图片 (ProductPicDataDialog)、交易数据 (TransactionDataDialog) 用同样的对话框。
 */
public class OrdinaryDataDialog extends BaseDialog {

    /** 交易数据的表, 常规数据不含这些表 */
    private static final String[] TRANSACTION_TABLES = {
            "T_PRODUCTDOC", "T_PRODUCTDOC_EXT1", "T_PRODUCTDOC_HEADER", "T_ACCOUNTDOC", "T_BPARTNER_CHARGEDOC"
    };

    /**
     * Used only when a callback was passed in. onSuccess comes after the result text is shown and
     * is followed by dismiss. onFailure receives errorCode.
     */
    public interface Callback {
        void onSuccess();

        void onFailure(int error);
    }

    private final Callback callback;
    protected final TextView messageView;
    protected final ProgressBar progressBar;
    protected final Button startButton;
    /** 下载失败的原因: 服务器的错误码, 其他错误为 -1 */
    protected int errorCode;

    public OrdinaryDataDialog(Context context) {
        this(context, null);
    }

    public OrdinaryDataDialog(Context context, Callback callback) {
        this(context, callback, R.string.ordinary_data_title, R.string.data_hint_ordinary);
    }

    /**
     * Title and message are string resource ids, so each subclass picks its own texts while
     * sharing the same layout and buttons.
     */
    protected OrdinaryDataDialog(Context context, Callback callback, @StringRes int title, @StringRes int message) {
        super(context, R.layout.dialog_data_download);
        this.callback = callback;
        initWindow();
        ((TextView) findViewById(R.id.tv_data_title)).setText(title);
        messageView = findViewById(R.id.tv_data_message);
        messageView.setText(message);
        progressBar = findViewById(R.id.pb_data);
        startButton = findViewById(R.id.btn_data_start);
        startButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            startDownload();
        });
        findViewById(R.id.btn_data_cancel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dismiss();
        });
    }

    /**
     * Anything download() throws reaches the second handler, including the IllegalStateException
     * for a server failure. The text shown is the exception message inside data_download_failed.
     */
    public void startDownload() {
        setBusy(true);
        messageView.setText(R.string.transaction_data_downloading);
        Observable.fromCallable(this::download)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    setBusy(false);
                    messageView.setText(result);
                    // Runs on every success, with or without a callback, so other screens reload
                    // the merged data. Without a callback the dialog stays open showing the row
                    // count.
                    DataChangeNotifier.notifyChanged(getContext());
                    if (callback != null) {
                        callback.onSuccess();
                        dismiss();
                    }
                }, e -> {
                    setBusy(false);
                    messageView.setText(getContext().getString(R.string.data_download_failed, e.getMessage()));
                    if (callback != null) {
                        callback.onFailure(errorCode);
                    }
                });
    }

    /**
     * Disabling the start button while busy keeps a second download from starting on top of the
     * first.
     */
    protected void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        startButton.setEnabled(!busy);
    }

    /**
     * 在后台线程下载并写入本机, 返回显示的结果
     */
    protected String download() throws Exception {
        // Starts at -1 so that a failure which is not a server answer, such as an exception thrown
        // by request, reports -1.
        errorCode = -1;
        NetworkRequester requester = new NetworkRequester();
        NetworkResponse3 response = requester.request(requester.encodeParams(new HashMap<>()), ApiUrls.getDownloadUrl(), 1);
        if (!response.isSuccess()) {
            errorCode = response.getCode();
            throw new IllegalStateException(response.getMessage());
        }
        // Reset after the server check, so a later JSON or merge failure reports -1 rather than
        // the server's code.
        errorCode = -1;
        JSONObject backup = new JSONObject(response.getBody());
        JSONObject tables = backup.optJSONObject("tables");
        // Removing these keys from the parsed object means BackupData.merge receives the backup
        // without those five tables. When the backup has no tables object, nothing is removed.
        for (String table : TRANSACTION_TABLES) {
            if (tables != null) {
                tables.remove(table);
            }
        }
        int rows = BackupData.merge(IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection(), backup);
        return getContext().getString(R.string.ordinary_data_done, rows);
    }
}
