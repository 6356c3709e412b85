/*
 * Holds the four payment switches in current, loaded from the server, and sends current back on
 * save. saved holds the server's last answer, for hasChanges. Checkbox changes arrive through the
 * on...Changed methods and pass through onChanged. onChanged applies a turn-off at once but routes
 * a turn-on through a confirmation dialog, tracked by confirming. show pushes a key's current
 * value back to its checkbox, and onChanged's early return for unchanged values absorbs the change
 * events that this push causes.
 */
package com.ixsalia.pos.industry.weiorder;

import android.content.Context;

import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.common.ToastUtil;

import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 外卖支付方式: 微店的微信支付 (wechat_pay)、货到付款 (arrival_pay), 扫码点单的支付宝 (order_alipay)、
 * 微信 (order_wechat_pay), 保存在服务器 ({@link ApiUrls#getWeshopPaymentUrl()})。
 * <p>
 * 开启一种支付方式要先确认: 勾选时先取消勾选并弹出确认框, 确认后 (同一方式再次开启) 才开启; 关闭不需确认。
 * 页面的勾选框在值改变时都会通知这里, 与当前值相同的通知不处理。
 */
public class PaymentSettingsPresenter {

    static final String WECHAT = "wechat_pay";
    static final String ARRIVAL = "arrival_pay";
    static final String ORDER_ALIPAY = "order_alipay";
    static final String ORDER_WECHAT = "order_wechat_pay";

    private final Context context;
    private final PaymentSettingsContract view;
    private JSONObject saved = new JSONObject();
    /**
     * Local values of the four keys. They are set on load from the server's answer and changed
     * afterwards only through onChanged.
     */
    private final JSONObject current = new JSONObject();
    /** 弹出了确认框、等待确认开启的支付方式 */
    private String confirming;

    public PaymentSettingsPresenter(Context context, PaymentSettingsContract view) {
        this.context = context;
        this.view = view;
    }

    public void load() {
        view.showProgress();
        Observable.fromCallable(() -> WeshopSettingsManager.request(ApiUrls.getWeshopPaymentUrl(), null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(settings -> {
                    view.hideProgress();
                    // saved keeps the server object itself. Keys it lacks read as false through
                    // optBoolean, the same as in current.
                    saved = settings;
                    for (String key : new String[]{WECHAT, ARRIVAL, ORDER_ALIPAY, ORDER_WECHAT}) {
                        current.put(key, settings.optBoolean(key));
                    }
                    show(WECHAT);
                    show(ARRIVAL);
                    show(ORDER_ALIPAY);
                    show(ORDER_WECHAT);
                }, e -> {
                    view.hideProgress();
                    view.showError(context.getString(R.string.weshop_info_load_failed, e.getMessage()));
                });
    }

    public void onWechatPaymentChanged(boolean checked) {
        onChanged(WECHAT, checked);
    }

    public void onArrivalPaymentChanged(boolean checked) {
        onChanged(ARRIVAL, checked);
    }

    public void onOrderAlipayChanged(boolean checked) {
        onChanged(ORDER_ALIPAY, checked);
    }

    public void onOrderWechatChanged(boolean checked) {
        onChanged(ORDER_WECHAT, checked);
    }

    /** 确认框关闭了 (未确认时也一样): 不再等待确认, 再次勾选要重新确认 */
    public void onConfirmDialogClosed() {
        // If this runs before the page re-checks the box, that re-check counts as a first request
        // and opens the dialog again.
        confirming = null;
    }

    private void onChanged(String key, boolean checked) {
        // This early return also ends the loop when show resets a checkbox and the page reports
        // that change back.
        if (current.optBoolean(key) == checked) {
            return;
        }
        // On the first turn-on of a key, the presenter remembers the key, resets the checkbox to
        // its current value and opens that method's dialog. Example: checking wechat_pay while
        // confirming is null opens the WeChat dialog. Checking it again while confirming is
        // wechat_pay falls through and stores true.
        if (checked && !key.equals(confirming)) {
            confirming = key;
            show(key);
            if (WECHAT.equals(key)) {
                view.showWechatDialog();
            } else if (ARRIVAL.equals(key)) {
                view.showArrivalDialog();
            } else if (ORDER_ALIPAY.equals(key)) {
                view.showOrderAliPayDialog();
            } else {
                view.showOrderWechatDialog();
            }
            return;
        }
        // Reached for every turn-off and for a confirmed turn-on. Either way the pending
        // confirmation ends, so turning on another method starts its own dialog.
        confirming = null;
        try {
            current.put(key, checked);
        } catch (Exception e) {
            return;
        }
        show(key);
    }

    /** 页面的勾选框显示 key 的当前值 */
    private void show(String key) {
        boolean checked = current.optBoolean(key);
        if (WECHAT.equals(key)) {
            view.setWechatPayment(checked);
        } else if (ARRIVAL.equals(key)) {
            view.setArrialPayment(checked);
        } else if (ORDER_ALIPAY.equals(key)) {
            view.setOrderAlipayPayment(checked);
        } else {
            view.setOrderWechatPayment(checked);
        }
    }

    public boolean hasChanges() {
        // Compares only the four known keys, as booleans, so extra keys in the server object are
        // ignored.
        for (String key : new String[]{WECHAT, ARRIVAL, ORDER_ALIPAY, ORDER_WECHAT}) {
            if (current.optBoolean(key) != saved.optBoolean(key)) {
                return true;
            }
        }
        return false;
    }

    public void save() {
        view.showProgress();
        Observable.fromCallable(() -> WeshopSettingsManager.request(ApiUrls.getWeshopPaymentUrl(), current))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(settings -> {
                    view.hideProgress();
                    // Stores the server's answer as the new baseline, so hasChanges becomes false
                    // when the server echoes the saved values. The page stays open.
                    saved = settings;
                    ToastUtil.instance.showToast(context, R.string.pos_save_success);
                }, e -> {
                    view.hideProgress();
                    view.showError(context.getString(R.string.weshop_save_failed, e.getMessage()));
                });
    }
}
