/*
 * Deletes one shop's transaction rows older than a picked day. The button opens a confirm dialog,
 * and delete() runs only on confirm. It removes rows from every listed table inside one
 * transaction, then notifies listeners and shows how many order headers were removed.
 */
package com.ixsalia.setting;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.DataChangeNotifier;

import java.util.Calendar;

/**
 * 删除历史数据: 确认后删除所选日期之前 (不含当天) 本店的交易数据 (订单、商品流水、收款流水、会员充值), 当天及之后的保留
 */
public class DateSettingActivity extends ActivityRoot {

    /** 交易数据的表, 订单头在最前 */
    private static final String[] TABLES = {
            "T_PRODUCTDOC_HEADER", "T_PRODUCTDOC", "T_PRODUCTDOC_EXT1", "T_ACCOUNTDOC", "T_BPARTNER_CHARGEDOC"
    };

    private DatePicker datePicker;
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_date_setting);
        setTitleTextView(R.string.date_setting_title);
        datePicker = findViewById(R.id.dp_date_setting);
        resultView = findViewById(R.id.tv_date_setting_result);
        findViewById(R.id.btn_date_setting_delete).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            confirmDelete();
        });
    }

    private void confirmDelete() {
        // DatePicker months are zero-based, so the shown date adds 1 while Calendar.set takes the
        // month as is.
        final String date = getString(R.string.date_setting_date, datePicker.getYear(), datePicker.getMonth() + 1,
                datePicker.getDayOfMonth());
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so before is local midnight at the start of the chosen
        // day; rows stamped on that day are not below it and survive.
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        final long before = calendar.getTimeInMillis();
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                delete(before, date);
            }
        });
        dialog.setTitle(getString(R.string.date_setting_title));
        dialog.setMessage(getString(R.string.date_setting_confirm, date));
        dialog.show();
    }

    private void delete(long before, String date) {
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        String[] args = {RootApplication.getDbHelper().getShopId(), String.valueOf(before)};
        int orders = 0;
        // If any delete throws, endTransaction without setTransactionSuccessful rolls every table
        // back and the exception propagates, so the result text is not updated.
        db.beginTransaction();
        try {
            for (int i = 0; i < TABLES.length; i++) {
                int rows = db.delete(TABLES[i], "nShopID = ? AND nDateTime < ?", args);
                // Only the first table, the order headers, counts toward the number shown.
                if (i == 0) {
                    orders = rows;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Listeners are told only after the transaction has ended.
        DataChangeNotifier.notifyChanged(this);
        resultView.setText(getString(R.string.date_setting_deleted, date, orders));
    }
}
