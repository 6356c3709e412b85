/*
 * Screen that shows one day's cash flow for this shop, starting with today and moving one day at a
 * time with the previous and next buttons. Each move shifts the shared day field and calls load.
 * load works out the day's time range, runs CashFlowQuery on an IO thread and passes the Summary
 * to show on the main thread. show rebuilds the totals line, one text row per payment method, and
 * one list row per payment or refund.
 */
package com.ixsalia.cashflow;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 现金流水: 一天内本店的收款和退款 (本地收款流水), 按支付方式合计, 可以切换到前一天、后一天
 */
public class CashFlowReport extends ActivityRoot {

    private TextView tvDate;
    private TextView tvSummary;
    private LinearLayout llPayTypes;
    private ListView lvEntries;
    private TextView tvEmpty;
    private View btnNext;

    /** 当前显示的那天 0 点 */
    private final Calendar day = Calendar.getInstance();
    /**
     * Holds the running query; it is cleared when a new day loads and disposed when the screen is
     * destroyed.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_cash_flow);
        setTitleTextView(R.string.cash_flow_title);

        tvDate = findViewById(R.id.tv_cash_flow_date);
        tvSummary = findViewById(R.id.tv_cash_flow_summary);
        llPayTypes = findViewById(R.id.ll_cash_flow_pay_types);
        lvEntries = findViewById(R.id.lv_cash_flow_entries);
        tvEmpty = findViewById(R.id.tv_cash_flow_empty);
        btnNext = findViewById(R.id.btn_cash_flow_next);
        lvEntries.setEmptyView(tvEmpty);

        findViewById(R.id.btn_cash_flow_prev).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            day.add(Calendar.DAY_OF_MONTH, -1);
            load();
        });
        btnNext.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            day.add(Calendar.DAY_OF_MONTH, 1);
            load();
        });

        // The day starts as now, truncated to local midnight, so every range covers a whole
        // calendar day.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        load();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    private void load() {
        final long start = day.getTimeInMillis();
        // The end comes from adding a calendar day rather than 24 hours, so a day with a clock
        // change still ends at the next midnight.
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        // For example, while today is shown the end is tomorrow's midnight, still in the future,
        // so next is disabled; while yesterday is shown the end is today's midnight, already past,
        // so next is enabled.
        final long end = next.getTimeInMillis();
        tvDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(start)));
        // 不能翻到今天以后
        btnNext.setEnabled(end <= System.currentTimeMillis());
        // Clearing first cancels any query still running for the previous day, so a slow result
        // cannot overwrite the newer day's view.
        disposables.clear();
        // Passing null as the user counts every cashier; String.valueOf turns a null error message
        // into the text "null" instead of failing.
        disposables.add(Observable.fromCallable(() -> CashFlowQuery.query(start, end, null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, e -> tvSummary.setText(getString(R.string.cash_flow_load_failed, String.valueOf(e.getMessage())))));
    }

    private void show(CashFlowQuery.Summary summary) {
        tvSummary.setText(getString(R.string.cash_flow_summary, AmountFormatter.format(summary.income),
                AmountFormatter.format(summary.refund), AmountFormatter.format(summary.getNet()),
                summary.saleOrders, summary.refundOrders));
        // Rows are rebuilt from scratch on every load, so payment methods from a previous day do
        // not stay on screen.
        llPayTypes.removeAllViews();
        for (CashFlowQuery.PayTypeTotal total : summary.payTypes) {
            TextView row = new TextView(this);
            row.setTextSize(16);
            row.setText(getString(R.string.cash_flow_pay_type, total.name, AmountFormatter.format(total.income),
                    AmountFormatter.format(total.refund), AmountFormatter.format(total.getNet())));
            llPayTypes.addView(row);
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        List<String> rows = new ArrayList<>();
        for (CashFlowQuery.Entry entry : summary.entries) {
            // Refund entries carry negative amounts, which select the refund template; the
            // absolute value is what is displayed.
            rows.add(getString(entry.amount < 0 ? R.string.cash_flow_entry_refund : R.string.cash_flow_entry_income,
                    timeFormat.format(new Date(entry.time)), entry.orderNo, entry.payTypeName,
                    AmountFormatter.format(Math.abs(entry.amount))));
        }
        lvEntries.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
