package com.ixsalia.takeaway;

import com.ixsalia.entity.TakeOrderEntity;

/**
 * 外卖单结账的结果
 */
public interface TakeawayCallback {

    /**
     * @param orderType 结账生成的销售单的来源 ({@link TakeawayOrderSender#ORDER_SOURCE_TAKEOUT})
     */
    void onSuccess(int orderType);

    /** 不能结账 (例如订单不存在) */
    void onError(String message);

    /**
     * @param errMsg   失败原因
     * @param toastMsg 给收银员看的提示
     */
    void onFailed(TakeOrderEntity order, String errMsg, String toastMsg);

    void onLoading(boolean isLoading);
}
