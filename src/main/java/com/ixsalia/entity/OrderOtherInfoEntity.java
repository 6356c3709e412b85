/*
 * Adds nothing to OrderPromotionRecordEntity and only gives that record its own type.
 */
package com.ixsalia.entity;

/**
 * 订单头 sSpareField2 中保存的订单附加信息，目前为订单的促销记录
 */
public class OrderOtherInfoEntity extends OrderPromotionRecordEntity {
    public OrderOtherInfoEntity() {
    }
}
