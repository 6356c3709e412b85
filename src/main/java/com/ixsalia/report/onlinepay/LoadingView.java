/*
 * Screen callbacks for showing progress, reloading the list and toasting messages.
 */
package com.ixsalia.report.onlinepay;

/**
 * 线上支付报表界面：加载提示和刷新列表
 */
public interface LoadingView {
    void showProgress();

    void hideProgress();

    /** 重新读取并显示列表 */
    void showAllDatas();

    void toastMsg(String message);
}
