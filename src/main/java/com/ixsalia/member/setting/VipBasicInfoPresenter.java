/*
 * Copies a basic settings object field by field into the shop configuration singleton and reports
 * the outcome to the page. The write runs on the calling thread and has no failure path, so the
 * page is always told the save succeeded.
 */
package com.ixsalia.member.setting;

import android.content.Context;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.vip.R;

/**
 * 会员基本设置的保存：写入本店设置，页面随后以保存的内容为准
 */
public class VipBasicInfoPresenter {
    private final Context context;
    private final SaveableView view;
    private final VipBasicInfo info;

    public VipBasicInfoPresenter(Context context, SaveableView view, VipBasicInfo info) {
        this.context = context;
        this.view = view;
        this.info = info;
    }

    /**
     * @param silent 不提示保存成功
     */
    public void save(boolean silent) {
        view.showSaveProgress();
        LQKConfiguration configuration = LQKConfiguration.getInstance();
        configuration.setVipCardName(info.getCardName());
        configuration.setVipDiscountMode(info.isDiscountMode());
        configuration.setVipDiscount(info.getDiscount());
        configuration.setVipOnCredit(info.isVipOnCredit());
        configuration.setOnlyReadCard(info.isOnlyReadCard());
        configuration.setVipCreditLimit(info.getCreditLimit());
        view.hideSaveProgress();
        view.markSaved(true);
        if (!silent) {
            // The success text goes through showError, the only message method the view offers.
            view.showError(context.getString(R.string.pos_save_success));
        }
    }
}
