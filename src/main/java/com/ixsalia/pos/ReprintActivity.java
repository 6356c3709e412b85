package com.ixsalia.pos;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.report.interactor.changepayment.PrintOrderReceiptUseCase;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.common.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 重打小票: 列出本店最近的销售单 (本地销售流水), 点一张订单把它的小票再打印一次
 */
public class ReprintActivity extends ActivityRoot {

    /** 列出的订单数 */
    private static final int MAX_ORDERS = 50;

    private ListView lvOrders;
    private TextView tvMessage;
    private final List<Order> orders = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * 一张订单
     */
    private static class Order {
        final String orderNo;
        final long time;
        final double amount;

        Order(String orderNo, long time, double amount) {
            this.orderNo = orderNo;
            this.time = time;
            this.amount = amount;
        }
    }

    public static Intent getStarter(Context context) {
        return new Intent(context, ReprintActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_reprint);
        setTitleTextView(R.string.reprint_title);

        lvOrders = findViewById(R.id.lv_reprint_orders);
        tvMessage = findViewById(R.id.tv_reprint_message);
        lvOrders.setEmptyView(findViewById(R.id.tv_reprint_empty));
        lvOrders.setOnItemClickListener((parent, view, position, id) -> reprint(orders.get(position)));
        load();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    private void load() {
        disposables.add(Observable.fromCallable(ReprintActivity::queryOrders)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    orders.clear();
                    orders.addAll(result);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    List<String> rows = new ArrayList<>();
                    for (Order order : result) {
                        rows.add(getString(R.string.reprint_order, format.format(new Date(order.time)), order.orderNo,
                                AmountFormatter.format(order.amount)));
                    }
                    lvOrders.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
                }, e -> tvMessage.setText(getString(R.string.cash_flow_load_failed, String.valueOf(e.getMessage())))));
    }

    /**
     * 最近的订单: 销售 (100001) 流水按订单号合计, 新的在前 (小票按销售流水打印, 见 PrintOrderReceiptUseCase)
     */
    private static List<Order> queryOrders() {
        List<Order> result = new ArrayList<>();
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                "select sOrderNo, max(nDateTime) as t, sum(fReceived) from T_PRODUCTDOC where nShopID=? "
                        + "and (nDeletionFlag is null or nDeletionFlag != 1) and nProductTransacType = 100001 "
                        + "and sOrderNo is not null group by sOrderNo order by t desc limit ?",
                new String[]{RootApplication.getDbHelper().getShopId(), String.valueOf(MAX_ORDERS)})) {
            while (cursor.moveToNext()) {
                result.add(new Order(cursor.getString(0), cursor.getLong(1), cursor.getDouble(2)));
            }
        }
        return result;
    }

    private void reprint(Order order) {
        if (ReceiptPrintModel.getInstance(this).getPrinters().isEmpty()) {
            ToastUtil.INSTANCE.showToast(R.string.reprint_no_printer);
            return;
        }
        tvMessage.setText(getString(R.string.reprint_printing, order.orderNo));
        disposables.add(Observable.fromCallable(() -> {
            new PrintOrderReceiptUseCase().execute(
                    new PrintOrderReceiptUseCase.PrintOrderParam(order.orderNo, String.valueOf(order.time)));
            return order.orderNo;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orderNo -> tvMessage.setText(getString(R.string.reprint_sent, orderNo)),
                        e -> tvMessage.setText(getString(R.string.reprint_failed, String.valueOf(e.getMessage())))));
    }
}
