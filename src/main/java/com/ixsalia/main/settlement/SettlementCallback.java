package com.ixsalia.main.settlement;

import com.ixsalia.main.PosActivitySettementEntity;

/**
 * 结算弹窗（普通结算、快速结算）通知收银界面的回调
 */
public interface SettlementCallback {
    /**
     * 结算完成，单据已保存
     *
     * @param isOpenBox 是否需要打开钱箱（有现金收款时）
     */
    void onSettlementFinished(PosActivitySettementEntity posActivitySettementEntity, boolean isOpenBox);

    /**
     * 显示或隐藏等待框
     */
    void showWaiting(boolean visible);

    /**
     * 由快速结算转到普通结算弹窗
     */
    void openSettlementDialog();

    /**
     * 取消扫码收款后隐藏扫码收款入口
     */
    void hideScanCodePayment();
}
