/*
 * Shows one online payment as label and value rows built in code, plus its operation log read
 * through OnlinePayModel as JSON. The query, recharge and settlement buttons forward to a
 * presenter assigned through setPresenter. The presenter answers through the OnlinePayView
 * callbacks, which update the status text and show the recharge or settlement button. On creation
 * the screen loads the log and asks for a recharge or settlement record, depending on the showType
 * extra. The current log text goes with recharge and settlement requests.
 */
package com.ixsalia.report.onlinepay;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.entity.VipTempEntity;
import com.ixsalia.models.OnlinePayModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.LoadingDialog;
import com.ixsalia.util.common.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一笔线上支付的详情：单号、状态、支付方式、金额、时间、操作员（充值业务另显示是否已收款）和操作日志；
 * 可向服务器查询支付状态，充值业务可补生成充值记录，收款业务可补查结算记录（见 {@link OnlinePayReportPresenter}）。
 * 参数：报表行的 _id、sOrderNo、nDateTime、showType（0 收款，1 充值）及显示用的文字。
 */
public class OnlinePayReportDetailActivity extends ActivityRoot implements OnlinePayView {

    /**
     * Assigned only in setPresenter; the click handlers and the calls at the end of onCreate
     * depend on it being set by then.
     */
    private OnlinePayReportPresenter presenter;
    private TextView statusView;
    private TextView logView;
    private View rechargeButton;
    private View settlementButton;
    private String orderNo;
    private long dateTime;
    private long recordId;
    /**
     * Starts as an empty JSON array so that it parses and can be sent before any log is read.
     */
    private String operationLog = "[]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.report4_online_pay_detail);
        setTitleTextViewHideRightView(R.string.report4_online_pay_detail_title);
        // Missing extras fall back to an empty bundle, so the defaults below apply.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        orderNo = extras.getString("sOrderNo", "");
        dateTime = extras.getLong("nDateTime", 0);
        recordId = extras.getLong("_id", 0);
        LinearLayout rows = findViewById(R.id.online_pay_detail_rows);
        addRow(rows, R.string.report4_online_pay_order_no, orderNo);
        // Kept so that showState can change the status text later.
        statusView = addRow(rows, R.string.report4_online_pay_status, extras.getString("sStatusText", ""));
        addRow(rows, R.string.report4_online_pay_type, extras.getString("sPayType", ""));
        addRow(rows, R.string.report4_online_pay_amount, extras.getString("fAmount", ""));
        // The time row is added only for a positive timestamp.
        if (dateTime > 0) {
            addRow(rows, R.string.report4_online_pay_time, format(dateTime));
        }
        addRow(rows, R.string.report4_online_pay_user, extras.getString("sUserName", ""));
        // showType 1 为会员充值
        boolean recharge = "1".equals(extras.getString("showType"));
        // The receive row appears only for recharges whose extras carry isReceive.
        if (recharge && extras.containsKey("isReceive")) {
            addRow(rows, R.string.report4_online_pay_receive,
                    getString(extras.getBoolean("isReceive") ? R.string.report4_yes : R.string.report4_no));
        }
        logView = findViewById(R.id.online_pay_detail_log);
        rechargeButton = findViewById(R.id.online_pay_detail_recharge);
        settlementButton = findViewById(R.id.online_pay_detail_settlement);

        // Handlers below call presenter lazily, so they see whatever setPresenter stored.
        new OnlinePayReportDetailPresenterImpl(this);
        findViewById(R.id.online_pay_detail_query).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            presenter.checkPayStatus(this, orderNo, dateTime, recordId);
        });
        rechargeButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            presenter.submitRecharge(this, orderNo, dateTime, operationLog);
        });
        settlementButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            presenter.checkSettlementOrder(this, orderNo, dateTime, operationLog);
        });
        // The log is read before the generate request, so operationLog is filled when the buttons
        // are used.
        reloadOperationLog(orderNo, recordId);
        if (recharge) {
            presenter.generateRechargeRecord(this, orderNo, dateTime);
        } else {
            presenter.generateSettlementRecord(this, orderNo, dateTime);
        }
    }

    @Override
    public void setPresenter(OnlinePayReportPresenter onlinePayPresenter) {
        presenter = onlinePayPresenter;
    }

    @Override
    public void showLoading(boolean isLoading) {
        if (isLoading) {
            LoadingDialog.show(this);
        } else {
            LoadingDialog.dismiss(this);
        }
    }

    @Override
    public void showMessage(String message) {
        ToastUtil.INSTANCE.showToast(message);
    }

    /**
     * 补查结算记录之后：whereTo 为 false 时结算记录已更新，不再补查
     */
    @Override
    public void showSettlementOrderState(Context context, String merchantOrderNo, long orderId, long errorCode, boolean isStop, boolean whereTo) {
        // The button stays visible while whereTo is true.
        settlementButton.setVisibility(whereTo ? View.VISIBLE : View.GONE);
    }

    /**
     * 查询支付状态之后：isError 为 true 时查得已支付
     */
    @Override
    public void showState(Context context, String merchantOrderNo, long orderId, long errorCode, boolean isError) {
        if (isError) {
            statusView.setText(com.ixsalia.util.R.string.pay_status_success);
        }
    }

    @Override
    public void showGenerateThisRechargeRecordView(VipTempEntity vipTempEntity, String merchantOrderNo, long orderId) {
        // This callback and showGenerateThisSettlementRecordView are what reveal their buttons.
        rechargeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showGenerateThisSettlementRecordView(String merchantOrderNo, String errorMsg, long paramId) {
        settlementButton.setVisibility(View.VISIBLE);
    }

    /**
     * 重新读取支付记录的操作日志，每项一行：时间和说明
     */
    @Override
    public void reloadOperationLog(String orderId, long errorCode) {
        OnlinePayModel model = new OnlinePayModel(this);
        // The log is read by the recordId field, and the model is closed right after the query.
        String log = model.queryOperationLog(recordId);
        model.close();
        // A null log becomes an empty array, which shows no lines.
        operationLog = log == null ? "[]" : log;
        StringBuilder text = new StringBuilder();
        try {
            JSONArray entries = new JSONArray(operationLog);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // A missing time reads as 0 and a missing info as an empty string. Each entry
                // becomes one line through the string resource.
                text.append(getString(R.string.online_pay_detail_log, format(entry.optLong("time")), entry.optString("info"))).append('\n');
            }
        } catch (JSONException e) {
            // Lines built before a bad entry are still shown.
            e.printStackTrace();
        }
        // trim drops the trailing newline.
        logView.setText(text.toString().trim());
    }

    @Override
    protected void onDestroy() {
        // Closes any loading dialog tied to this activity before it is destroyed.
        showLoading(false);
        super.onDestroy();
    }

    private static String format(long millis) {
        Time time = new Time();
        // Time uses the default (local) zone.
        time.set(millis);
        return time.format("%Y-%m-%d %H:%M:%S");
    }

    private TextView addRow(LinearLayout rows, int label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // 12 dp converted to pixels; density 2 gives 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        TextView labelView = new TextView(this);
        labelView.setText(label);
        // Weights 1 and 2 give the label one third of the row and the value two thirds.
        row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView valueView = new TextView(this);
        valueView.setText(value == null ? "" : value);
        row.addView(valueView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        rows.addView(row);
        // The value view is returned so that a caller such as the status row can update it.
        return valueView;
    }
}
