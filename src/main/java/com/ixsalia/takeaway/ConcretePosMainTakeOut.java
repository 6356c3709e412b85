/*
 * Shows whether the shop's online store is on and which delivery-platform account is bound, lists
 * pending takeaway orders, and settles one when the cashier taps it and confirms. On create it
 * fills the screen from the locally saved state and orders, then refresh() reloads all three from
 * the server on an IO thread and redraws on the main thread. The orders field mirrors the adapter
 * rows, so a tapped position maps to its order. Settling goes through TakeawayOrderSender, and on
 * success the list is reloaded from local storage, which the sender has already pruned.
 */
package com.ixsalia.takeaway;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsalia.db.entity.WeshopSettings;
import com.ixsalia.entity.TakeOrderEntity;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.pos.industry.weiorder.TakeOutMarketingActivity;
import com.ixsalia.pos.industry.weiorder.TakeOutPaymentSettingsActivity;
import com.ixsalia.pos.industry.weiorder.WeshopInfoActivity;
import com.ixsalia.pos.industry.weiorder.WeshopSettingsManager;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.common.ToastUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 外卖: 微店和外卖平台的开通状态, 待处理 (已支付、未结账) 的外卖单; 点一张外卖单结账, 记成本店的销售单。
 * 店铺设置、支付设置、营销活动按钮进入微店的各项设置。
 */
public class ConcretePosMainTakeOut extends ActivityRoot {

    private TextView tvWeshop;
    private TextView tvAccount;
    private TextView tvMessage;
    private ListView lvOrders;
    private ProgressBar progressBar;
    /**
     * Kept in the same order as the adapter rows built in showOrders, so a list position indexes
     * straight into it. Every showOrders call replaces its whole contents.
     */
    private final List<TakeOrderEntity> orders = new ArrayList<>();
    /**
     * Holds the refresh subscription. It is disposed in onDestroy so that a late server answer
     * cannot touch the views of a destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_take_out);
        setTitleTextView(R.string.takeaway_title);

        tvWeshop = findViewById(R.id.tv_takeout_weshop);
        tvAccount = findViewById(R.id.tv_takeout_account);
        tvMessage = findViewById(R.id.tv_takeout_message);
        lvOrders = findViewById(R.id.lv_takeout_orders);
        progressBar = findViewById(R.id.pb_takeout);
        lvOrders.setEmptyView(findViewById(R.id.tv_takeout_empty));
        // position is valid for orders because showOrders fills orders and the adapter from the
        // same list in one pass.
        lvOrders.setOnItemClickListener((parent, view, position, id) -> confirmSettle(orders.get(position)));
        findViewById(R.id.btn_takeout_refresh).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            refresh();
        });
        findViewById(R.id.btn_takeout_shop_info).setOnClickListener(new ActivityStartClickListener(this, WeshopInfoActivity.class));
        findViewById(R.id.btn_takeout_payment).setOnClickListener(new ActivityStartClickListener(this, TakeOutPaymentSettingsActivity.class));
        findViewById(R.id.btn_takeout_marketing).setOnClickListener(new ActivityStartClickListener(this, TakeOutMarketingActivity.class));

        // Draws from locally saved values before the server answers; refresh() redraws once it
        // does.
        showState(WeshopSettingsManager.getInstance(this).getSettings(), TakeawayAccountHelper.getBoundAccount(this));
        showOrders(TakeAwayHelper.getPendingOrders(this));
        refresh();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * 从服务器读取开通状态和待处理的外卖单
     */
    private void refresh() {
        progressBar.setVisibility(View.VISIBLE);
        tvMessage.setText("");
        // The three calls run in order on the IO thread. If any of them throws, the later ones are
        // skipped and the error branch runs, which leaves the cached state and orders on screen.
        disposables.add(Observable.fromCallable(() -> {
            WeshopSettingsManager.getInstance(this).refresh();
            TakeawayAccountHelper.refresh(this);
            return TakeAwayHelper.fetchOrders(this);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    progressBar.setVisibility(View.GONE);
                    // TakeawayAccountHelper.refresh saves its result, so getBoundAccount here
                    // returns the value just fetched.
                    showState(WeshopSettingsManager.getInstance(this).getSettings(), TakeawayAccountHelper.getBoundAccount(this));
                    showOrders(result);
                }, e -> {
                    progressBar.setVisibility(View.GONE);
                    // String.valueOf keeps a null exception message from failing; it shows as the
                    // text null.
                    tvMessage.setText(getString(R.string.takeaway_load_failed, String.valueOf(e.getMessage())));
                }));
    }

    /**
     * weshop must not be null. account is null when unbound, and optString gives an empty string
     * for a missing key.
     */
    private void showState(WeshopSettings weshop, JSONObject account) {
        tvWeshop.setText(weshop.isWeshopEnabled() ? getString(R.string.takeaway_weshop_enabled, weshop.getShopUrl())
                : getString(R.string.takeaway_weshop_disabled));
        tvAccount.setText(account == null ? getString(R.string.takeaway_account_unbound)
                : getString(R.string.takeaway_account_bound, account.optString("platform"), account.optString("account")));
    }

    private void showOrders(List<TakeOrderEntity> result) {
        orders.clear();
        orders.addAll(result);
        List<String> rows = new ArrayList<>();
        for (TakeOrderEntity order : result) {
            rows.add(getString(R.string.takeaway_order_item, order.getCreateTime(), order.getOrderNo(),
                    String.valueOf(order.getName()), AmountFormatter.format(order.getReceived())));
        }
        lvOrders.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void confirmSettle(TakeOrderEntity order) {
        // A null listener on the negative button just closes the dialog; only the positive button
        // settles the order.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.takeaway_settle_confirm, order.getOrderNo()))
                .setNegativeButton(com.ixsalia.db.R.string.lqj_cancel, null)
                .setPositiveButton(R.string.takeaway_settle, (dialog, which) -> settle(order))
                .show();
    }

    private void settle(TakeOrderEntity order) {
        // onLoading drives the progress bar for as long as the sender reports work in progress.
        new TakeawayOrderSender(this).sendOrder(order, new TakeawayCallback() {
            @Override
            public void onSuccess(int orderType) {
                ToastUtil.INSTANCE.showToast(R.string.takeaway_settled);
                // The sender removes the order from local storage before calling onSuccess, so
                // reloading here drops the settled row.
                showOrders(TakeAwayHelper.getPendingOrders(ConcretePosMainTakeOut.this));
            }

            @Override
            public void onError(String message) {
                // The sender calls this when the order is null; the list is left as it is.
                tvMessage.setText(message);
            }

            @Override
            public void onFailed(TakeOrderEntity failedOrder, String errMsg, String toastMsg) {
                // Only the cashier-facing text is shown; errMsg holds the raw exception message.
                tvMessage.setText(toastMsg);
            }

            @Override
            public void onLoading(boolean isLoading) {
                progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            }
        });
    }
}
