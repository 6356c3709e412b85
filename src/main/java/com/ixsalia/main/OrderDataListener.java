package com.ixsalia.main;

/**
 * 已选商品列表通知收银界面：取消加菜时清空本单
 */
public interface OrderDataListener {
    /**
     * 放弃当前订单的内容和付款信息
     */
    void resetPayDetail();
}
