/*
 * Loads the takeout marketing settings from the server, keeps edited values in current as JSON,
 * and sends current back on save. load fills current through the same setters the page uses,
 * pushes the values to the view and copies current into saved. hasChanges compares the two as JSON
 * text. Network calls run on an IO thread, and results are handled on the main thread. A
 * successful save closes the page through exit.
 */
package com.ixsalia.pos.industry.weiorder;

import android.content.Context;

import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.common.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 外卖营销活动: 起送价 (start_price)、微店微信支付折扣率和点单折扣率 (wechat_discount、order_discount, 百分比)、
 * 优惠券 (coupons: [{threshold, discount}]), 保存在服务器 ({@link ApiUrls#getWeshopMarketingUrl()})。
 * 保存成功后关闭页面。
 */
public class MarketingPresenter {

    private final Context context;
    private final MarketingContract view;
    /**
     * Snapshot taken at the end of load, compared with current by hasChanges.
     */
    private JSONObject saved = new JSONObject();
    private final JSONObject current = new JSONObject();

    public MarketingPresenter(Context context, MarketingContract view) {
        this.context = context;
        this.view = view;
    }

    public void load() {
        view.showProgress();
        Observable.fromCallable(() -> WeshopSettingsManager.request(ApiUrls.getWeshopMarketingUrl(), null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(settings -> {
                    view.hideProgress();
                    // Missing keys default to a start price of 0 and discount rates of 100.
                    setStartPrice(settings.optDouble("start_price", 0));
                    setWechatDiscount(settings.optDouble("wechat_discount", 100));
                    setOrderDiscount(settings.optDouble("order_discount", 100));
                    ArrayList<WeshopCoupon> coupons = new ArrayList<>();
                    JSONArray array = settings.optJSONArray("coupons");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject coupon = array.getJSONObject(i);
                        // getDouble throws when a coupon lacks threshold or discount. RxJava then
                        // routes that throw to the error handler, so the whole load reports
                        // failure.
                        coupons.add(new WeshopCoupon(coupon.getDouble("threshold"), coupon.getDouble("discount")));
                    }
                    setCoupons(coupons);
                    // The view is filled from current rather than from settings, so it shows
                    // exactly what was stored.
                    view.setStartPrice(current.getDouble("start_price"));
                    view.setWechatDiscount(current.getDouble("wechat_discount"));
                    view.setOrderDiscount(current.getDouble("order_discount"));
                    // Copying through toString makes saved an independent object, so later edits
                    // to current leave it alone. hasChanges starts out false.
                    saved = new JSONObject(current.toString());
                }, e -> {
                    view.hideProgress();
                    view.showError(context.getString(R.string.weshop_info_load_failed, e.getMessage()));
                });
    }

    public void setStartPrice(double startPrice) {
        put("start_price", startPrice);
    }

    public void setWechatDiscount(double discount) {
        put("wechat_discount", discount);
    }

    public void setOrderDiscount(double discount) {
        put("order_discount", discount);
    }

    /**
     * A coupon whose values JSONObject.put rejects (NaN or infinite) is left out of the stored
     * array but is still passed to the view.
     */
    public void setCoupons(ArrayList<WeshopCoupon> coupons) {
        JSONArray array = new JSONArray();
        for (WeshopCoupon coupon : coupons) {
            JSONObject item = new JSONObject();
            try {
                item.put("threshold", coupon.getThreshold());
                item.put("discount", coupon.getDiscount());
            } catch (Exception e) {
                continue;
            }
            array.put(item);
        }
        put("coupons", array);
        view.setCoupons(coupons);
    }

    /**
     * JSONObject.put throws on non-finite doubles. In that case the previous entry for the key
     * stays in place.
     */
    private void put(String key, Object value) {
        try {
            current.put(key, value);
        } catch (Exception e) {
            // 数值不是有限数时不记录
        }
    }

    /**
     * 当前的设置 (优惠券与已选的设置) 与服务器上的不同
     */
    public boolean hasChanges() {
        // Compares the two objects as serialized JSON text.
        return !current.toString().equals(saved.toString());
    }

    public void save() {
        view.showProgress();
        // Sends current as it stands, including values the page never changed. saved is not
        // updated, because a successful save ends with exit.
        Observable.fromCallable(() -> WeshopSettingsManager.request(ApiUrls.getWeshopMarketingUrl(), current))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(settings -> {
                    view.hideProgress();
                    ToastUtil.instance.showToast(context, R.string.pos_save_success);
                    view.exit();
                }, e -> {
                    view.hideProgress();
                    view.showError(context.getString(R.string.weshop_save_failed, e.getMessage()));
                });
    }
}
