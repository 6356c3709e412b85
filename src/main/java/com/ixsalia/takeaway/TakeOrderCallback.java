package com.ixsalia.takeaway;

import com.ixsalia.entity.TakeOrderEntity;

/**
 * 处理外卖单 ({@link TakeOrderHandler}) 的结果
 */
public interface TakeOrderCallback {

    /**
     * @param result 外卖单在线支付记录处理后的状态
     */
    void onResult(int result);

    /**
     * @param sourceIp 打印外卖单的打印机地址
     */
    void onOrderPrinted(TakeOrderEntity order, String sourceIp, String orderNo);

    void onError(String errMsg);

    void onFinished(boolean success);
}
