/*
 * Reloads the cached member ranks on an IO thread and handles the result on the main thread. The
 * reload can optionally be wrapped in the page's save progress.
 */
package com.ixsalia.member.setting;

import android.content.Context;

import com.ixsalia.vip.R;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 会员等级设置改动后（如开关自动升级）刷新收银使用的等级缓存
 */
public class VipLevelPresenter {
    private final SettingView view;
    private final Context context;

    public VipLevelPresenter(Context context, SettingView view) {
        this.view = view;
        // Keeps the application context, so the error text can still be looked up after the page
        // is gone.
        this.context = context.getApplicationContext();
    }

    /**
     * @param showProgress 刷新时显示进度
     */
    public void refresh(boolean showProgress) {
        if (showProgress) {
            view.showSaveProgress();
        }
        Completable.fromAction(() -> MemberRankDiscountManager.getInstance().refreshRankCache())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // isAdd keeps a page that is no longer shown from being touched when the
                    // database read finishes.
                    if (showProgress && view.isAdd()) {
                        view.hideSaveProgress();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (showProgress && view.isAdd()) {
                        view.hideSaveProgress();
                    }
                    // The error message is shown even when no progress was displayed.
                    view.showError(context.getString(R.string.get_settings_failed));
                });
    }
}
