package com.ixsalia.pos.industry.setting;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.sync.client.SyncManager;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;

/**
 * 常规数据（商品、分类、会员等店铺资料）：从云端下载本店的数据并合并到本地数据库。
 * 联网模式下导出商品前先下载一次；下载结果交给 {@link Callback}。
 */
public class OrdinaryDataDialog extends BaseDialog {
    /** 下载失败：没有下载到数据 */
    public static final int ERROR_DOWNLOAD = 1;
    /** 下载失败：数据没有合并到本地 */
    public static final int ERROR_MERGE = 2;

    public interface Callback {
        void onSuccess();

        void onFailure(int error);
    }

    private final Callback callback;
    private final TextView messageView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean downloading;

    public OrdinaryDataDialog(Activity activity) {
        this(activity, null);
    }

    public OrdinaryDataDialog(Activity activity, Callback callback) {
        super(activity, R.layout.dialog_ordinary_data);
        this.callback = callback;
        messageView = contentView.findViewById(R.id.ordinary_data_message);
        contentView.findViewById(R.id.ordinary_data_download).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            startDownload();
        });
    }

    /**
     * 在后台下载并合并，结束后在界面线程报告结果并关闭对话框；正在下载时不重复开始
     */
    public void startDownload() {
        if (downloading) {
            return;
        }
        downloading = true;
        messageView.setText(R.string.ordinary_data_downloading);
        new Thread(() -> {
            SyncManager manager = new SyncManager(getContext());
            int error = 0;
            if (!manager.downloadBackup(true)) {
                error = ERROR_DOWNLOAD;
            } else if (!manager.mergeData(null)) {
                error = ERROR_MERGE;
            }
            final int result = error;
            handler.post(() -> finish(result));
        }, "ordinary-data").start();
    }

    private void finish(int error) {
        downloading = false;
        messageView.setText(error == 0 ? R.string.ordinary_data_success : R.string.pos_download_basic_info_data_failure);
        if (callback != null) {
            if (error == 0) {
                callback.onSuccess();
            } else {
                callback.onFailure(error);
            }
        }
        if (error == 0 && isShowing()) {
            dismiss();
        }
    }
}
