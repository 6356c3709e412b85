/*
 * Edits a list of coupons handed in through the "couponList" extra. Tapping a row or the add
 * button opens a WeshopCouponDialog, and its save and delete callbacks change the in-memory list
 * and redraw it. The done button returns the whole list as the result with RESULT_OK. Leaving any
 * other way sets no result, so the caller gets Activity.RESULT_CANCELED and keeps its own list.
 * Rows are rebuilt from the list after every change, so row positions match list indices.
 */
package com.ixsalia.pos.industry.weiorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.container.TitleBar;

import java.util.ArrayList;

/**
 * 微店优惠券列表: 传入 (couponList) 已有的优惠券, 添加、修改、删除 (WeshopCouponDialog),
 * 点"完成"把列表 (couponList) 交回营销活动页, 返回则不改。
 */
public class WeshopCouponsActivity extends ActivityRoot {

    /**
     * Every dialog edit changes this list, and the done button returns this same list.
     */
    private ArrayList<WeshopCoupon> coupons;
    private ListView listView;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features such as the custom title to be requested before
        // setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_weshop_coupons);
        TitleBar titleBar = TitleBar.create(this);
        titleBar.titleText.setText(R.string.weshop_payment_coupons);
        titleBar.saveButton.setText(R.string.weshop_coupons_done);
        titleBar.saveButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            setResult(Activity.RESULT_OK, new Intent().putExtra("couponList", coupons));
            finish();
        });

        // A missing extra becomes an empty list, so the done button returns an empty list rather
        // than null.
        coupons = (ArrayList<WeshopCoupon>) getIntent().getSerializableExtra("couponList");
        if (coupons == null) {
            coupons = new ArrayList<>();
        }
        listView = findViewById(R.id.lv_weshop_coupons);
        listView.setEmptyView(findViewById(R.id.tv_weshop_coupons_empty));
        // The position maps straight to a list index because showCoupons builds one row per
        // coupon, in list order.
        listView.setOnItemClickListener((parent, view, position, id) -> edit(coupons.get(position)));
        findViewById(R.id.btn_weshop_coupon_add).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            edit(null);
        });
        showCoupons();
    }

    /**
     * 添加 (coupon 为 null) 或修改一张优惠券
     */
    private void edit(WeshopCoupon coupon) {
        WeshopCouponDialog dialog = new WeshopCouponDialog(this, coupon);
        dialog.setListener(new WeshopCouponDialog.Callback() {
            @Override
            public void onSave(WeshopCouponDialog dialog, double threshold, double discount) {
                WeshopCoupon edited = new WeshopCoupon(threshold, discount);
                // indexOf matches using WeshopCoupon's equals. If the coupon the dialog was opened
                // with is not in the list, the new values are appended; otherwise they replace it
                // in place, so the order is kept.
                int index = coupons.indexOf(dialog.getCoupon());
                if (index < 0) {
                    coupons.add(edited);
                } else {
                    coupons.set(index, edited);
                }
                dialog.dismiss();
                showCoupons();
            }

            @Override
            public void onDelete(WeshopCouponDialog dialog) {
                // remove(Object) drops only the first equal coupon, and leaves the list unchanged
                // if none matches.
                coupons.remove(dialog.getCoupon());
                dialog.dismiss();
                showCoupons();
            }

            @Override
            public void onCancel(WeshopCouponDialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showCoupons() {
        ArrayList<String> rows = new ArrayList<>();
        for (WeshopCoupon coupon : coupons) {
            rows.add(getString(R.string.weshop_coupon_item, AmountFormatter.format(coupon.getThreshold()),
                    AmountFormatter.format(coupon.getDiscount())));
        }
        // A fresh adapter on each call replaces the previous rows. With no coupons, the empty view
        // set in onCreate shows instead.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
