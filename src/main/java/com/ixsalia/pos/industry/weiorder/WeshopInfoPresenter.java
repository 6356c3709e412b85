/*
 * Loads the shop's name, address and contact from the server when a view attaches, and saves
 * edited values back. Network calls run on the io scheduler, and results arrive on the main
 * thread, where the flags and the saved JSON are updated. The view validates each field through
 * the check methods, which record trimmed values in edited. checkCanSave blocks saving until a
 * load has succeeded and while a save is running. isModified compares edited with the last server
 * reply.
 */
package com.ixsalia.pos.industry.weiorder;

import android.content.Context;
import android.text.TextUtils;

import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.common.ToastUtil;

import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 微店店铺信息: 店名、详细地址、联系电话
 * <p>
 * attachView 时从服务器读取 ({@link ApiUrls#getWeshopInfoUrl()}) 并填入页面; 页面保存时先逐项检查
 * (检查通过的值记下), 读取成功且不在保存中才可保存, save 把记下的值保存到服务器。
 */
public class WeshopInfoPresenter {

    private final Context context;
    private WeshopInfoView view;
    /**
     * Set only by a successful load and never reset, so after a failed load checkCanSave stays
     * false.
     */
    private boolean loaded;
    private boolean saving;
    /** 服务器上的值 */
    private JSONObject saved = new JSONObject();
    /** 检查通过、待保存的值 */
    private final JSONObject edited = new JSONObject();

    public WeshopInfoPresenter(Context context) {
        this.context = context;
    }

    public void attachView(WeshopInfoView view) {
        this.view = view;
        view.showProgress();
        Observable.fromCallable(() -> WeshopSettingsManager.request(ApiUrls.getWeshopInfoUrl(), null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    // optString returns an empty string for a missing key, so absent fields show
                    // as blank.
                    saved = info;
                    loaded = true;
                    view.hideProgress();
                    view.setShopName(info.optString("shop_name"));
                    view.setDetailedAddress(info.optString("address"));
                    view.setContact(info.optString("contact"));
                    view.loadSuccess();
                }, e -> {
                    view.hideProgress();
                    view.loadFail();
                    showError(context.getString(R.string.weshop_info_load_failed, e.getMessage()));
                });
    }

    public boolean checkShopName(String shopName) {
        return check("shop_name", shopName);
    }

    public boolean checkAddress(String address) {
        return check("address", address);
    }

    public boolean checkContact(String contact) {
        return check("contact", contact);
    }

    private boolean check(String key, String value) {
        // Null, empty and whitespace-only values fail, and leave any value recorded earlier for
        // that key in edited.
        if (TextUtils.isEmpty(value == null ? null : value.trim())) {
            return false;
        }
        try {
            edited.put(key, value.trim());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 读取成功、不在保存中时才能保存
     */
    public boolean checkCanSave() {
        return loaded && !saving;
    }

    /**
     * 检查通过的值与服务器上的不同 (还没有保存成功)
     */
    public boolean isModified() {
        // Keys never validated are skipped. For example, a saved shop_name "A" and a checked " A "
        // trim to equal values, so that field counts as unchanged.
        for (String key : new String[]{"shop_name", "address", "contact"}) {
            if (edited.has(key) && !edited.optString(key).equals(saved.optString(key))) {
                return true;
            }
        }
        return false;
    }

    public void save() {
        saving = true;
        view.showSaveProgress();
        Observable.fromCallable(() -> WeshopSettingsManager.request(ApiUrls.getWeshopInfoUrl(), edited))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    saving = false;
                    // The server's reply becomes the saved copy, so isModified turns false when
                    // the reply echoes the sent values.
                    saved = info;
                    view.hideSaveProgress();
                    ToastUtil.instance.showToast(context, R.string.pos_save_success);
                }, e -> {
                    // saving is cleared on failure too, so checkCanSave allows a retry.
                    saving = false;
                    view.hideSaveProgress();
                    showError(context.getString(R.string.weshop_save_failed, e.getMessage()));
                });
    }

    private void showError(String message) {
        view.showError(message);
        ToastUtil.instance.showToast(context, message);
    }
}
