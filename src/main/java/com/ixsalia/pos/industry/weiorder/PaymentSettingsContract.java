/*
 * View side of the payment settings page. The presenter sets each checkbox, opens the confirmation
 * dialog for the method being turned on, and shows progress and errors.
 */
package com.ixsalia.pos.industry.weiorder;

/**
 * 外卖支付方式设置页: PaymentSettingsPresenter 把各支付方式的开关、确认框和出错提示推给页面
 */
public interface PaymentSettingsContract {
    void hideProgress();

    void setArrialPayment(boolean checked);

    void setOrderAlipayPayment(boolean checked);

    void setOrderWechatPayment(boolean checked);

    void setWechatPayment(boolean checked);

    void showArrivalDialog();

    void showError(String message);

    void showOrderAliPayDialog();

    void showOrderAlipay(boolean visible);

    void showOrderWechatDialog();

    void showProgress();

    void showWechatDialog();

    void showWechatPayment(boolean visible);
}
