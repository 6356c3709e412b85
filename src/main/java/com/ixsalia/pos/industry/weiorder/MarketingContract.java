/*
 * View side of the marketing settings page. MarketingPresenter calls these methods to show
 * progress, fill the fields with loaded values, report errors and close the page after saving.
 */
package com.ixsalia.pos.industry.weiorder;

import java.util.ArrayList;

/**
 * 外卖营销活动设置页: MarketingPresenter 把读到的设置、出错提示推给页面, 保存后关闭页面
 */
public interface MarketingContract {
    void exit();

    void hideProgress();

    void setCoupons(ArrayList<WeshopCoupon> coupons);

    void setOrderDiscount(double discount);

    void setStartPrice(double startPrice);

    void setWechatDiscount(double wechatDiscount);

    void showError(String message);

    void showProgress();
}
