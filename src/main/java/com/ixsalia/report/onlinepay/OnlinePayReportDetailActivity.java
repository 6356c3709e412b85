package com.ixsalia.report.onlinepay;

import android.os.Bundle;
import android.text.format.Time;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;

/**
 * 一笔线上支付的详情：单号、状态、支付方式、金额、时间、操作员；充值业务另显示是否已收款
 */
public class OnlinePayReportDetailActivity extends ActivityRoot {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.report4_online_pay_detail);
        setTitleTextViewHideRightView(R.string.report4_online_pay_detail_title);
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        LinearLayout rows = findViewById(R.id.online_pay_detail_rows);
        addRow(rows, R.string.report4_online_pay_order_no, extras.getString("sOrderNo", ""));
        addRow(rows, R.string.report4_online_pay_status, extras.getString("sStatusText", ""));
        addRow(rows, R.string.report4_online_pay_type, extras.getString("sPayType", ""));
        addRow(rows, R.string.report4_online_pay_amount, extras.getString("fAmount", ""));
        long dateTime = extras.getLong("nDateTime", 0);
        if (dateTime > 0) {
            Time time = new Time();
            time.set(dateTime);
            addRow(rows, R.string.report4_online_pay_time, time.format("%Y-%m-%d %H:%M:%S"));
        }
        addRow(rows, R.string.report4_online_pay_user, extras.getString("sUserName", ""));
        // showType 1 为会员充值
        if ("1".equals(extras.getString("showType")) && extras.containsKey("isReceive")) {
            addRow(rows, R.string.report4_online_pay_receive,
                    getString(extras.getBoolean("isReceive") ? R.string.report4_yes : R.string.report4_no));
        }
    }

    private void addRow(LinearLayout rows, int label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        TextView labelView = new TextView(this);
        labelView.setText(label);
        row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView valueView = new TextView(this);
        valueView.setText(value == null ? "" : value);
        row.addView(valueView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        rows.addView(row);
    }
}
