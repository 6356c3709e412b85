/*
 * Lists the shop's products from the local T_PRODUCT table as a multiple-choice list and syncs
 * with the server which of them are listed. productIds holds each row's product ID at the same
 * index as its list position. load uses this to turn server IDs into checks, and save uses it to
 * turn checks back into IDs. Both network calls run on the io scheduler, report on the main
 * thread, and are tracked in one CompositeDisposable disposed in onDestroy.
 */
package com.ixsalia.product;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.pos.industry.weiorder.WeshopSettingsManager;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 商城管理: 列出本店商品, 勾选的商品在线上商城上架; 上架的商品保存在服务器
 * ({@link ApiUrls#getMallProductsUrl()}: {"product_ids": [商品 ID]})
 */
public class Mall extends ActivityRoot {

    /**
     * Filled once in onCreate in the same order as the adapter rows, and not changed afterwards.
     */
    private final List<Long> productIds = new ArrayList<>();
    private ListView listView;
    private TextView resultView;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_mall);
        setTitleTextView(R.string.mall_title);
        setTitleTextViewRight(getString(com.ixsalia.db.R.string.save), v -> save());
        listView = findViewById(R.id.lv_mall_products);
        resultView = findViewById(R.id.tv_mall_result);

        List<String> rows = new ArrayList<>();
        // Rows with status 600003 are left out, and a null status counts as 0 and is kept;
        // ordering by _id keeps list positions in step with productIds.
        try (Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(
                "SELECT _id, sProductName, fSalePrice FROM T_PRODUCT WHERE nShopID = ? AND ifnull(nProductStatus, 0) != 600003 ORDER BY _id",
                new String[]{RootApplication.getDbHelper().getShopId()})) {
            while (cursor.moveToNext()) {
                productIds.add(cursor.getLong(0));
                rows.add(cursor.getString(1) + "  " + AmountFormatter.format(cursor.getDouble(2)));
            }
        }
        // The list must be filled before load runs, since load checks items by position.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        load();
    }

    @Override
    protected void onDestroy() {
        // Disposing drops any pending result, so no callback touches views after destroy.
        disposables.dispose();
        super.onDestroy();
    }

    /** 从服务器读取已上架的商品并勾选 */
    private void load() {
        resultView.setText(R.string.feedback_loading);
        disposables.add(Observable.fromCallable(() -> WeshopSettingsManager.request(ApiUrls.getMallProductsUrl(), null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    JSONArray listed = data.optJSONArray("product_ids");
                    for (int i = 0; listed != null && i < listed.length(); i++) {
                        // IDs from the server that are not in the local list are skipped, but the
                        // count shown below still includes them.
                        int position = productIds.indexOf(listed.getLong(i));
                        if (position >= 0) {
                            listView.setItemChecked(position, true);
                        }
                    }
                    resultView.setText(getString(R.string.mall_listed, listed == null ? 0 : listed.length()));
                }, e -> resultView.setText(getString(R.string.weshop_info_load_failed, e.getMessage()))));
    }

    private void save() {
        JSONArray listed = new JSONArray();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < productIds.size(); i++) {
            // Positions that were never touched read as false, so only checked rows are sent.
            if (checked.get(i)) {
                listed.put(productIds.get(i));
            }
        }
        // The whole checked set is sent each time, and the count shown comes from the server's
        // reply, not from the local selection.
        disposables.add(Observable.fromCallable(() -> WeshopSettingsManager.request(ApiUrls.getMallProductsUrl(),
                new JSONObject().put("product_ids", listed)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> resultView.setText(getString(R.string.mall_listed, data.optJSONArray("product_ids").length())),
                        e -> resultView.setText(getString(R.string.weshop_save_failed, e.getMessage()))));
    }
}
