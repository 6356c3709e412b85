/*
 * Screen that closes a cashier's shift. load fixes the period from the stored shift start to now,
 * reads the imprest and runs CashFlowQuery off the main thread; the confirm button stays disabled
 * until that summary arrives. handOver can print a receipt from the displayed texts and uploads a
 * record built from the same summary. finishShift then resets the shift preferences and restarts
 * at the login screen. Both background jobs are held in one CompositeDisposable that is disposed
 * in onDestroy.
 */
package com.ixsalia.auth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.cashflow.CashFlowQuery;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.login.view.LoginActivity;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 交接班
 * <p>
 * 统计当前收银员本班 (上班填写备用金时起) 的收款: 销售、退货单数和金额, 各支付方式合计,
 * 应交现金 = 备用金 + 现金收入 - 现金退款。交班时可打印交接班小票, 记录上传到服务器
 * (表单 POST {@link ApiUrls#getShiftUploadUrl()}), 备用金标记改回未填写, 回到登录页由下一班登录。
 */
public class ShiftActivity extends ActivityRoot {

    private static final String TAG = "ShiftActivity";

    private TextView tvCashier;
    private TextView tvTime;
    private TextView tvImprest;
    private TextView tvSummary;
    private LinearLayout llPayTypes;
    private TextView tvCash;
    private CheckBox cbPrint;
    private Button btnConfirm;

    /**
     * beginTime and endTime are set once in load and reused unchanged by the upload record and the
     * printed receipt, so all three describe the same period.
     */
    private long beginTime;
    private long endTime;
    private double imprest;
    private CashFlowQuery.Summary summary;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_shift);
        setTitleTextView(R.string.shift_title);

        tvCashier = findViewById(R.id.tv_shift_cashier);
        tvTime = findViewById(R.id.tv_shift_time);
        tvImprest = findViewById(R.id.tv_shift_imprest);
        tvSummary = findViewById(R.id.tv_shift_summary);
        llPayTypes = findViewById(R.id.ll_shift_pay_types);
        tvCash = findViewById(R.id.tv_shift_cash);
        cbPrint = findViewById(R.id.cb_shift_print);
        btnConfirm = findViewById(R.id.btn_shift_confirm);
        // The button stays disabled until load delivers a summary, so a shift cannot be handed
        // over with nothing to report.
        btnConfirm.setEnabled(false);
        btnConfirm.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            handOver();
        });
        load();
    }

    @Override
    protected void onDestroy() {
        // Disposing drops pending results, so a query or upload that finishes after the screen is
        // gone never touches its views. An upload still in flight at that point never reaches
        // finishShift.
        disposables.dispose();
        super.onDestroy();
    }

    private void load() {
        IxsaliaPreferenceManager preferences = RootApplication.getDbHelper();
        beginTime = preferences.getShiftStartTime();
        // A start time of zero or less falls back to local midnight; for example, opening the
        // screen at 14:20 counts from 00:00 the same day.
        if (beginTime <= 0) {
            // 没有上班记录时从今天 0 点算起
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            beginTime = today.getTimeInMillis();
        }
        endTime = System.currentTimeMillis();
        imprest = preferences.getImprestAmount();
        final String userId = preferences.getUserId();
        tvCashier.setText(getString(R.string.shift_cashier, preferences.getUserName()));
        tvTime.setText(getString(R.string.shift_time, formatTime(beginTime), formatTime(endTime)));
        tvImprest.setText(getString(R.string.shift_imprest, AmountFormatter.format(imprest)));
        // The query runs on the io scheduler and its result is handled on the main thread. Its
        // upper bound is endTime + 1, one millisecond past the displayed end.
        disposables.add(Observable.fromCallable(() -> CashFlowQuery.query(beginTime, endTime + 1, userId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The summary is stored before the button is enabled, so handOver's null check
                    // holds. On error only tvSummary changes and the button stays disabled, so
                    // there is no way to hand over without data.
                    summary = result;
                    show(result);
                    btnConfirm.setEnabled(true);
                }, e -> tvSummary.setText(getString(R.string.cash_flow_load_failed, String.valueOf(e.getMessage())))));
    }

    private void show(CashFlowQuery.Summary result) {
        tvSummary.setText(getString(R.string.shift_summary, result.saleOrders, AmountFormatter.format(result.income),
                result.refundOrders, AmountFormatter.format(result.refund)));
        // Rows are cleared first so that a repeated call does not append a second copy of the
        // pay-type list.
        llPayTypes.removeAllViews();
        for (CashFlowQuery.PayTypeTotal total : result.payTypes) {
            TextView row = new TextView(this);
            row.setTextSize(16);
            row.setText(getString(R.string.cash_flow_pay_type, total.name, AmountFormatter.format(total.income),
                    AmountFormatter.format(total.refund), AmountFormatter.format(total.getNet())));
            llPayTypes.addView(row);
        }
        // Expected cash adds the imprest to the summary's cash net; for example, an imprest of 200
        // and getCashNet() of 150.5 display 350.5.
        tvCash.setText(getString(R.string.shift_cash, AmountFormatter.format(imprest + result.getCashNet())));
    }

    /**
     * 交班: 打印、上传记录、结束本班并回到登录页
     */
    private void handOver() {
        if (summary == null) {
            return;
        }
        // Disabling the button at once stops a second tap from printing and uploading twice while
        // the upload runs.
        btnConfirm.setEnabled(false);
        if (cbPrint.isChecked()) {
            // Printing happens before the upload and independently of it. A missing printer only
            // shows a toast, and the hand-over continues.
            print();
        }
        final Map<String, Object> params = buildRecord();
        disposables.add(Observable.fromCallable(() -> {
            NetworkRequester requester = new NetworkRequester();
            return requester.send(requester.buildParams(params), ApiUrls.getShiftUploadUrl(), 1);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finishShift, e -> {
                    Log.w(TAG, "shift upload failed", e);
                    // An exception is turned into a failed NetworkResponse3 carrying its message.
                    // The shift therefore ends the same way whether the server rejected the record
                    // or could not be reached.
                    finishShift(new NetworkResponse3(false, 0, String.valueOf(e.getMessage())));
                }));
    }

    private void finishShift(NetworkResponse3 uploadResponse) {
        // A failed upload is only reported by a toast; the shift is still closed below and the
        // record is not resent.
        if (!uploadResponse.isSuccess()) {
            ToastUtil.INSTANCE.showToast(getString(R.string.shift_upload_failed, uploadResponse.getMessage()));
        }
        IxsaliaPreferenceManager preferences = RootApplication.getDbHelper();
        // 下一班上班时重新填写备用金
        preferences.setImprestFlag("0");
        preferences.setImprestAmount(0);
        // The next shift's start is set to now, so the following load counts from this hand-over
        // instead of from midnight.
        preferences.setShiftStartTime(System.currentTimeMillis());
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this screen and everything below it, so
        // pressing Back on the login screen cannot return into the closed shift.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private Map<String, Object> buildRecord() {
        IxsaliaPreferenceManager preferences = RootApplication.getDbHelper();
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", preferences.getUserId());
        params.put("user_name", preferences.getUserName());
        params.put("begin_time", beginTime);
        params.put("end_time", endTime);
        params.put("imprest", imprest);
        params.put("sale_orders", summary.saleOrders);
        params.put("refund_orders", summary.refundOrders);
        params.put("income", summary.income);
        params.put("refund", summary.refund);
        // The uploaded cash uses the same formula as tvCash, so the record and the screen agree.
        params.put("cash", imprest + summary.getCashNet());
        JSONArray payTypes = new JSONArray();
        for (CashFlowQuery.PayTypeTotal total : summary.payTypes) {
            try {
                payTypes.put(new JSONObject()
                        .put("pay_type_id", total.payTypeId)
                        .put("name", total.name)
                        .put("income", total.income)
                        .put("refund", total.refund));
            } catch (Exception e) {
                // A pay type whose JSON cannot be built is logged and left out, while the rest are
                // still sent.
                Log.w(TAG, "pay type record", e);
            }
        }
        // pay_types travels as one JSON string inside the form, not as separate fields.
        params.put("pay_types", payTypes.toString());
        return params;
    }

    /**
     * 交接班小票, 发给所有小票打印机
     */
    private void print() {
        ReceiptPrintModel printModel = ReceiptPrintModel.getInstance(this);
        if (printModel.getPrinters().isEmpty()) {
            ToastUtil.INSTANCE.showToast(R.string.shift_no_printer);
            return;
        }
        PrintContent.PrintContentBuilder builder = new PrintContent.PrintContentBuilder();
        builder.addText(getString(R.string.shift_title), PrintContent.STYLE_DOUBLE_HEIGHT | PrintContent.STYLE_DOUBLE_WIDTH,
                PrintContent.ALIGN_CENTER);
        // The cashier, imprest, summary and cash lines reuse the on-screen texts, so the receipt
        // shows exactly what the cashier confirmed.
        builder.addLine(tvCashier.getText().toString());
        builder.addLine(getString(R.string.shift_print_begin, formatTime(beginTime)));
        builder.addLine(getString(R.string.shift_print_end, formatTime(endTime)));
        builder.addLine("--------------------------------");
        builder.addLine(tvImprest.getText().toString());
        builder.addLine(tvSummary.getText().toString());
        for (CashFlowQuery.PayTypeTotal total : summary.payTypes) {
            builder.addLine(getString(R.string.cash_flow_pay_type, total.name, AmountFormatter.format(total.income),
                    AmountFormatter.format(total.refund), AmountFormatter.format(total.getNet())));
        }
        builder.addLine("--------------------------------");
        builder.addText(tvCash.getText().toString(), PrintContent.STYLE_BOLD, PrintContent.ALIGN_LEFT);
        builder.feed(4);
        builder.cut();
        ArrayList<PrintContent> contents = new ArrayList<>();
        contents.add(builder.build());
        for (PrintJob job : printModel.createJobs(contents)) {
            PrintManager.INSTANCE.print(job);
        }
    }

    private static String formatTime(long time) {
        // A new formatter is created on each call, using the device locale, and shows times to the
        // minute.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
