/*
 * Immutable holder for an order head's extra data, built through the nested Builder, whose unset
 * fields stay null. OrderOtherInfoEntity extends OrderPromotionRecordEntity, so the promotion
 * getter returns the stored info as it is. When no info was set, the getter returns a new default
 * record instead, so it never returns null. The remark and the returned info may be null.
 */
package com.ixsalia.entity;

/**
 * 订单头中保存的附加信息：促销记录、备注、退货的原单信息
 */
public class OrderHeadEntity {
    private final OrderOtherInfoEntity otherInfo;
    private final String orderRemark;
    private final ReturnedInfoEntity returnedInfo;

    private OrderHeadEntity(Builder builder) {
        this.otherInfo = builder.otherInfo;
        this.orderRemark = builder.orderRemark;
        this.returnedInfo = builder.returnedInfo;
    }

    /**
     * 订单的促销记录；订单没有记录时为空记录（金额为 0，没有商品促销）
     */
    public OrderPromotionRecordEntity getOrderPromotionRecordEntity() {
        // Without stored info, each call builds a new record, so changes made to it are not kept
        // between calls.
        return otherInfo != null ? otherInfo : new OrderPromotionRecordEntity();
    }

    public ReturnedInfoEntity getReturnedInfoEntity() {
        return returnedInfo;
    }

    /**
     * 订单备注
     */
    public String getText() {
        return orderRemark;
    }

    public static class Builder {
        private OrderOtherInfoEntity otherInfo;
        private String orderRemark;
        private ReturnedInfoEntity returnedInfo;

        public Builder() {
        }

        public Builder setOtherInfo(OrderOtherInfoEntity otherInfo) {
            this.otherInfo = otherInfo;
            return this;
        }

        public Builder setOrderRemark(String orderRemark) {
            this.orderRemark = orderRemark;
            return this;
        }

        public Builder setReturnedInfo(ReturnedInfoEntity returnedInfo) {
            this.returnedInfo = returnedInfo;
            return this;
        }

        public OrderHeadEntity build() {
            return new OrderHeadEntity(this);
        }
    }
}
