/*
 * Shows settled orders (sales and returns) for one day, or only one sale's returns when an
 * override of getOriginOrderNo gives that sale's order number, and opens a tapped order in
 * TransactionDetails. Resume, the previous and next day buttons and every edit of the search box
 * all call load. load queries OrderQueryModel on an IO thread and refills the shared orders list
 * on the main thread. The adapter and showSummary both read that one list, so it is changed only
 * on the main thread, right before notifyDataSetChanged. The day Calendar holds midnight of the
 * shown day and moves one day at a time.
 */
package com.ixsalia.report.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.models.OrderQueryModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ToastUtil;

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
 * 销售单：按天列出已结算的订单（销售单和退货单），可按订单号或流水号查找；
 * 点开一张订单进入交易明细，在那里退货。
 */
public class TransactionReport extends ActivityRoot {
    /**
     * Request code passed to TransactionDetails.startForResult when an order is opened.
     */
    private static final int REQUEST_DETAIL = 1;

    /**
     * Holds the running query; load clears it so a newer query replaces an older one, and
     * onDestroy disposes it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Rows shown in the list, replaced as a whole by each finished query; its indexes match list
     * positions, which the click listener relies on.
     */
    private final List<OrderQueryModel.OrderSummary> orders = new ArrayList<>();
    private final OrderAdapter adapter = new OrderAdapter();
    /** 当前查看的那一天的零点 */
    private final Calendar day = Calendar.getInstance();
    private TextView dateView;
    private TextView summaryView;
    private EditText searchView;
    private ListView listView;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.report4_transaction_report);
        setTitleTextViewHideRightView(getReportTitle());
        // Strip the time so day starts at midnight, because load uses its millis as the start of
        // the query range.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

        dateView = findViewById(R.id.report_date);
        summaryView = findViewById(R.id.report_summary);
        searchView = findViewById(R.id.report_search);
        listView = findViewById(R.id.report_list);
        emptyView = findViewById(R.id.report_empty);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            TrackViewHelper.trackViewOnClick(parent, view, position);
            // The position indexes orders directly because the adapter serves this same list.
            openOrder(orders.get(position));
        });
        // With an origin order number, load ignores day and queries from 0 to Long.MAX_VALUE.
        if (getOriginOrderNo() != null) {
            // 只列出一张销售单的退货单，不按日期筛选
            findViewById(R.id.report_filter).setVisibility(View.GONE);
        }
        findViewById(R.id.report_prev_day).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // Calendar.add rolls over months and years, so going back from the 1st gives the last
            // day of the previous month, still at midnight.
            day.add(Calendar.DAY_OF_MONTH, -1);
            load();
        });
        findViewById(R.id.report_next_day).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            day.add(Calendar.DAY_OF_MONTH, 1);
            load();
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reloads on every edit; load clears the previous unfinished query, so only the
                // latest keyword's result is shown.
                load();
            }
        });
    }

    /** 标题 */
    protected int getReportTitle() {
        return R.string.report4_transaction_report_title;
    }

    /** 只查这张销售单的退货单；为 null 时按日期查全部订单 */
    protected String getOriginOrderNo() {
        // The default null selects the per-day view; an override returning a sale's order number
        // switches load to that sale's returns.
        return null;
    }

    /**
     * onResume also gives the screen its first load, since onCreate only wires views and
     * listeners.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 从明细返回时（可能已退货或删除）重新读取
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops a pending result from touching views after the activity is gone.
        disposables.dispose();
    }

    private void load() {
        // The label is set before the query starts, so it shows the new day even if the query
        // fails.
        dateView.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime()));
        final String originOrderNo = getOriginOrderNo();
        // For a day whose midnight is 1,000,000 ms, start is 1,000,000 and end is 1,000,000 +
        // 86,400,000 - 1 = 87,399,999, the day's last millisecond, so both ends are inclusive.
        final long start = originOrderNo == null ? day.getTimeInMillis() : 0L;
        final long end = originOrderNo == null ? start + 24L * 3600 * 1000 - 1 : Long.MAX_VALUE;
        final String keyword = searchView.getText().toString().trim();
        // clear disposes the previous subscription so a late result cannot overwrite this one, but
        // unlike dispose it leaves the container usable.
        disposables.clear();
        disposables.add(Observable.fromCallable(() -> {
            OrderQueryModel model = new OrderQueryModel(this);
            try {
                // Whitespace-only input trims to empty and is passed as null, meaning no keyword
                // filter.
                return model.queryOrders(start, end, TextUtils.isEmpty(keyword) ? null : keyword, originOrderNo);
            } finally {
                // The model is closed in finally, whether the query returns or throws.
                model.close();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            // Runs on the main thread; the list is replaced as a whole and only then is the
            // adapter told.
            orders.clear();
            orders.addAll(result);
            adapter.notifyDataSetChanged();
            showSummary();
        }, e -> {
            e.printStackTrace();
            // On failure the list is emptied rather than keeping the previous rows, so the count
            // and the empty view match what is shown.
            orders.clear();
            adapter.notifyDataSetChanged();
            showSummary();
            ToastUtil.show(R.string.pos_repair_self_find_fail);
        }));
    }

    /**
     * 单数和合计金额（退货单为负）
     */
    private void showSummary() {
        double total = 0;
        for (OrderQueryModel.OrderSummary order : orders) {
            // A sale of 30 plus a return stored as 10 or as -10 gives 30 - 10 = 20 either way,
            // because a return is forced negative whatever its stored sign.
            total += order.isReturnOrder() ? -Math.abs(order.receivedAmount) : order.receivedAmount;
        }
        summaryView.setText(getString(R.string.report4_order_summary, orders.size(), moneySymbol + ToastUtil.format(total)));
        emptyView.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(orders.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openOrder(OrderQueryModel.OrderSummary order) {
        // Return orders open as TYPE_LEGACY_RETURN_ORDER and all others as TYPE_NORMAL_ORDER;
        // orderTime is passed as its decimal string.
        int type = order.isReturnOrder() ? TransactionDetails.TYPE_LEGACY_RETURN_ORDER : TransactionDetails.TYPE_NORMAL_ORDER;
        TransactionDetails.startForResult(this, order.orderNo, String.valueOf(order.orderTime), type, REQUEST_DETAIL);
    }

    private class OrderAdapter extends BaseAdapter {
        /**
         * One formatter per adapter, used only from getView on the main thread.
         */
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public OrderQueryModel.OrderSummary getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one; every field below is set each time, so no
            // value from an earlier row stays behind.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.report4_transaction_report_item, parent, false);
            OrderQueryModel.OrderSummary order = getItem(position);
            // The bill number is shown when present, otherwise the order number.
            String number = TextUtils.isEmpty(order.billNumber) ? order.orderNo : order.billNumber;
            ((TextView) view.findViewById(R.id.report_item_order_no)).setText(number);
            ((TextView) view.findViewById(R.id.report_item_time)).setText(timeFormat.format(new Date(order.orderTime)));
            ((TextView) view.findViewById(R.id.report_item_member)).setText(order.memberName == null ? "" : order.memberName);
            view.findViewById(R.id.report_item_return).setVisibility(order.isReturnOrder() ? View.VISIBLE : View.GONE);
            // Same sign rule as showSummary, so the rows add up to the summary total.
            double amount = order.isReturnOrder() ? -Math.abs(order.receivedAmount) : order.receivedAmount;
            ((TextView) view.findViewById(R.id.report_item_amount)).setText(moneySymbol + ToastUtil.format(amount));
            return view;
        }
    }
}
