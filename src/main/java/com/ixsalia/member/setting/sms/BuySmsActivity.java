/*
 * Lets the shop buy SMS credits in three server round trips. On open it loads the package list
 * into a ListView. Tapping a package posts an order and shows its number and payment address, and
 * then shows the paid button. That button asks whether the order is paid and closes the screen
 * only when it is. Every request goes through post, which adds the shop and account fields; it
 * runs on the io scheduler and delivers on the main thread. All subscriptions share one
 * CompositeDisposable, which onDestroy disposes so no callback runs after the screen is gone.
 */
package com.ixsalia.member.setting.sms;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 购买短信条数：显示剩余条数和短信套餐，选择套餐后生成订单并显示付款地址；
 * 付款后点“已完成付款”查询订单状态，已支付才算购买成功。
 * <p>
 * 接口（JSON，带店铺和账号）：api/sms/packages → {"packages":[{"id","name","price","count"}]}；
 * api/sms/order（package_id）→ {"order_no","pay_url"}；api/sms/order-status（order_no）→ {"paid":bool}
 */
public class BuySmsActivity extends ActivityRoot {
    /**
     * Collects every request subscription so onDestroy can cancel them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Parsed package objects in list order. The item click handler indexes this by position, so it
     * must be filled in the same order as the adapter's names.
     */
    private final List<JSONObject> packages = new ArrayList<>();
    private TextView orderView;
    private Button paidButton;
    /**
     * Number of the latest order. It is null until createOrder succeeds, and checkPaid relies on
     * that to skip the request. A later package tap replaces it.
     */
    private String orderNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.report4_buy_sms);
        setTitleTextViewHideRightView(R.string.report4_buy_sms_title);
        // The value is -1 when the caller passed no count; in that case the remaining-count line
        // stays blank.
        int left = getIntent().getIntExtra("SMS_QUANTITY_LEFT", -1);
        TextView leftView = findViewById(R.id.buy_sms_left);
        leftView.setText(left >= 0 ? getString(R.string.report4_sms_left, left) : "");
        orderView = findViewById(R.id.buy_sms_order);
        paidButton = findViewById(R.id.buy_sms_paid);
        // Hidden until an order exists, so the paid check cannot be started before there is an
        // order number.
        paidButton.setVisibility(View.GONE);
        paidButton.setOnClickListener(v -> checkPaid());

        ListView list = findViewById(R.id.buy_sms_packages);
        TextView empty = findViewById(R.id.buy_sms_empty);
        // The adapter is set only on success, so until then the empty view carries the loading,
        // error or no-package text.
        list.setEmptyView(empty);
        list.setOnItemClickListener((parent, view, position, id) -> createOrder(packages.get(position).optString("id")));
        empty.setText(R.string.report4_loading);
        // The package list request carries only the common fields that post adds.
        disposables.add(Observable.fromCallable(() -> post("api/sms/packages", new JSONObject()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    JSONArray array = data.optJSONArray("packages");
                    List<String> names = new ArrayList<>();
                    // A missing "packages" array leaves names empty, and the empty view then shows
                    // the no-package text.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        packages.add(item);
                        // The price is appended as a double string after the money symbol, so a
                        // price of 10 shows as "10.0" and 9.9 as "9.9".
                        names.add(getString(R.string.report4_sms_package, item.optString("name"), item.optInt("count"),
                                moneySymbol + item.optDouble("price")));
                    }
                    // Set after the loop, so when nothing was added the empty view switches from
                    // loading to the no-package text.
                    empty.setText(R.string.report4_sms_no_package);
                    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
                }, e -> empty.setText(R.string.report4_network_error)));
    }

    private void createOrder(String packageId) {
        disposables.add(Observable.fromCallable(() -> post("api/sms/order", new JSONObject().put("package_id", packageId)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    // optString gives "" when the field is absent, so orderNo becomes empty rather
                    // than null and the paid button still appears.
                    orderNo = data.optString("order_no");
                    orderView.setText(getString(R.string.report4_sms_order, orderNo, data.optString("pay_url")));
                    paidButton.setVisibility(View.VISIBLE);
                }, e -> ToastUtil.INSTANCE.showToast(R.string.report4_network_error)));
    }

    private void checkPaid() {
        if (orderNo == null) {
            return;
        }
        disposables.add(Observable.fromCallable(() -> post("api/sms/order-status", new JSONObject().put("order_no", orderNo)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    // Anything but an explicit true, including a missing field, counts as unpaid
                    // and keeps the screen open.
                    if (data.optBoolean("paid", false)) {
                        ToastUtil.INSTANCE.showToast(R.string.report4_sms_paid);
                        finish();
                    } else {
                        ToastUtil.INSTANCE.showToast(R.string.report4_sms_unpaid);
                    }
                }, e -> ToastUtil.INSTANCE.showToast(R.string.report4_network_error)));
    }

    /**
     * Adds shop id, user name, password and version "1" to the given object, which is changed in
     * place. It posts the object as JSON to the network base URL plus path and parses the reply. A
     * failed response or null data throws with the server message, so each caller's error handler
     * shows its network error text.
     */
    private JSONObject post(String path, JSONObject json) throws Exception {
        json.put("shop_id", RootApplication.getDbHelper().getShopId());
        json.put("username", RootApplication.getDbHelper().getUserName());
        json.put("password", RootApplication.getDbHelper().getPassword());
        json.put("version", "1");
        NetworkResponse2<String> response = ShopSyncHelper.requestNetworkData(json.toString(), AppPaths.instance.getNetworkBaseUrl() + path);
        if (!response.getResponse().isSuccess() || response.getData() == null) {
            throw new IllegalStateException(response.getResponse().getMessage());
        }
        // A reply that is not a JSON object throws JSONException here, which also ends in the
        // caller's error handler.
        return new JSONObject(response.getData());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels pending requests, so no callback touches the views of a destroyed
        // activity.
        disposables.dispose();
    }
}
