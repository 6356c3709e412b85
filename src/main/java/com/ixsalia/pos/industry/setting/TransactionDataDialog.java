/*
 * Adds two date fields to the shared download dialog and replaces startDownload with its own flow.
 * The dates are parsed into millisecond bounds and handed, with the login account, to a
 * DownloadTransactionTask. That task's listener drives the busy state and the message view. The
 * constructor passes no callback.
 */
package com.ixsalia.pos.industry.setting;

import android.content.Context;
import android.widget.EditText;

import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.repair.DownloadTransactionTask;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.DataChangeNotifier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下载交易数据: 把开始日期到结束日期 (含) 之间本店的订单从服务器下载到本机 (DownloadTransactionTask)
 */
public class TransactionDataDialog extends OrdinaryDataDialog {

    /**
     * One day in milliseconds, 86,400,000. The L suffix keeps the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final EditText startView;
    private final EditText endView;
    /**
     * Parses and formats in the default time zone, so a parsed date is local midnight.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * @param days 开始日期默认为几天前 (0 为今天), 结束日期默认为今天
     */
    public TransactionDataDialog(Context context, int days) {
        super(context, null, R.string.transaction_data_title, R.string.data_hint_transaction);
        findViewById(R.id.ll_data_dates).setVisibility(android.view.View.VISIBLE);
        startView = findViewById(R.id.et_data_start);
        endView = findViewById(R.id.et_data_end);
        // Example: days = 7 gives the date 7 × DAY before now. days * DAY is computed as a long,
        // so large day counts do not overflow int.
        startView.setText(format.format(new Date(System.currentTimeMillis() - days * DAY)));
        endView.setText(format.format(new Date()));
    }

    @Override
    public void startDownload() {
        long start;
        long end;
        try {
            start = format.parse(startView.getText().toString().trim()).getTime();
            // Adding DAY makes the end date inclusive: the end date parses to local midnight, and
            // one more day reaches the following midnight, covering that whole day.
            end = format.parse(endView.getText().toString().trim()).getTime() + DAY;
        } catch (ParseException e) {
            // An unparsable field only shows the bad-date message. No task starts and the busy
            // state is untouched.
            messageView.setText(R.string.transaction_data_bad_date);
            return;
        }
        String account = new IxsaliaPreferenceManager(getContext()).getLoginAccount();
        final DownloadTransactionTask task = new DownloadTransactionTask(getContext(),
                new DownloadTransactionTask.DownloadRangeBuilder().withName(account).withStart(start).withEnd(end).build());
        // onStart and onFinish toggle the busy state. onComplete shows task.message and notifies a
        // data change, so other screens reload the downloaded orders.
        task.setListener(new DownloadTransactionTask.ProgressListener() {
            @Override
            public void onComplete() {
                messageView.setText(task.message);
                DataChangeNotifier.notifyChanged(getContext());
            }

            @Override
            public void onProgress(int progressType, String message) {
                messageView.setText(message);
            }

            @Override
            public void onStart(int progressType) {
                setBusy(true);
                messageView.setText(R.string.transaction_data_downloading);
            }

            @Override
            public void onFinish(int progressType) {
                setBusy(false);
            }

            @Override
            public void onFailure(String errorCode) {
                setBusy(false);
                // Prefers the task's own message and falls back to the error code string when that
                // message is null.
                messageView.setText(getContext().getString(R.string.data_download_failed,
                        task.message == null ? errorCode : task.message));
            }
        });
        task.execute();
    }
}
