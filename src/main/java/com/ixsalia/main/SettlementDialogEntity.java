/*
 * Holds a fixed snapshot of a cart's totals for the settlement dialog, filled through the fluent
 * Builder whose setters each store one value and return the builder. build copies every builder
 * field into a final field, so later builder calls do not change an entity already built. Only
 * memberPointRatio and discountRate default to 1; the other fields start at zero, false or null.
 * SettlementDialog reads actualDiscount, totalDiscountAmount, the promotion, tax, quantity, coupon
 * and point fields, and uses getPreferentialAmount for the discount shown to the cashier.
 */
package com.ixsalia.main;

import com.ixsalia.db.promotion.entity.PromotionEntity;

/**
 * 购物车信息：打开结算弹窗时的订单合计、优惠和附加信息。由 {@link Builder} 生成，生成后不再改变。
 * <p>
 * 收银台按已选商品适配器的合计填写（actualDiscount 为优惠后应收，totalDiscountAmount 为优惠前合计）；
 * 补货单按补货商品填写（totalAmount、receivableAmount 等）。
 */
public class SettlementDialogEntity {
    /** 挂单付款标记：4 为已带交易号的挂单，0 为普通单 */
    public final long payMark;
    /** 正在结算的挂单名称，没有为 null */
    public final String pendingOrderName;
    /** 优惠前合计（优惠后应收加上各项促销优惠） */
    public final double totalDiscountAmount;
    /**
     * Passed unchanged to the built settlement through setServiceChargeTaxName.
     */
    public final String serviceChargeTaxName;
    /** 服务费优惠 */
    public final double serviceChargeDiscount;
    /** 促销后不含税金额 */
    public final double amountNoTaxAfterPromo;
    /** 优惠后应收合计 */
    public final double actualDiscount;
    /** 整单赠品的优惠 */
    public final double orderGiftDiscount;
    /** 整单促销优惠中不含税的部分 */
    public final double discountNoTax;
    /** 手动优惠金额 */
    public final double manualDiscount;
    /** 赠品金额 */
    public final double giftAmount;
    /**
     * Not read by SettlementDialog; it is 0 unless set.
     */
    public final int itemLimit;
    /** 整单促销 */
    public final PromotionEntity promotion;
    /** 商品总数量 */
    public final double totalQuantity;
    /** 商品附加券合计 */
    public final double extraCouponTotal;
    /** 参加会员积分的金额比例 */
    public final double memberPointRatio;

    /**
     * vipId, orderNo and remark are not read by SettlementDialog, which takes the member, order
     * number and remark from its own state.
     */
    public final long vipId;
    public final String orderNo;
    public final String remark;
    /** 是否打印单据 */
    public final boolean print;
    /** 总金额 */
    public final double totalAmount;
    /**
     * Kept exactly as passed; getPreferentialAmount does not use it.
     */
    public final double discountAmount;
    /** 应收金额 */
    public final double receivableAmount;
    /** 实付金额 */
    public final double paidAmount;
    /** 积分抵扣 */
    public final double pointDeduction;
    /** 找零 */
    public final double changeAmount;
    /**
     * Like every numeric field except memberPointRatio and discountRate, this defaults to 0 when
     * its setter is never called.
     */
    public final double serviceAmount;
    public final double couponAmount;
    public final double quantity;
    public final double taxAmount;
    /** 折扣率，1 为不打折 */
    public final double discountRate;

    /**
     * Private, so build is the only way to get an instance. Each field is copied once, which keeps
     * the entity fixed even if the builder is reused.
     */
    private SettlementDialogEntity(Builder builder) {
        payMark = builder.payMark;
        pendingOrderName = builder.pendingOrderName;
        totalDiscountAmount = builder.totalDiscountAmount;
        serviceChargeTaxName = builder.serviceChargeTaxName;
        serviceChargeDiscount = builder.serviceChargeDiscount;
        amountNoTaxAfterPromo = builder.amountNoTaxAfterPromo;
        actualDiscount = builder.actualDiscount;
        orderGiftDiscount = builder.orderGiftDiscount;
        discountNoTax = builder.discountNoTax;
        manualDiscount = builder.manualDiscount;
        giftAmount = builder.giftAmount;
        itemLimit = builder.itemLimit;
        promotion = builder.promotion;
        totalQuantity = builder.totalQuantity;
        extraCouponTotal = builder.extraCouponTotal;
        memberPointRatio = builder.memberPointRatio;
        vipId = builder.vipId;
        orderNo = builder.orderNo;
        remark = builder.remark;
        print = builder.print;
        totalAmount = builder.totalAmount;
        discountAmount = builder.discountAmount;
        receivableAmount = builder.receivableAmount;
        paidAmount = builder.paidAmount;
        pointDeduction = builder.pointDeduction;
        changeAmount = builder.changeAmount;
        serviceAmount = builder.serviceAmount;
        couponAmount = builder.couponAmount;
        quantity = builder.quantity;
        taxAmount = builder.taxAmount;
        discountRate = builder.discountRate;
    }

    /**
     * 收银台的优惠金额：优惠前合计减去应收
     */
    public double getPreferentialAmount() {
        // Neither rounded nor made absolute, unlike the receivable in the dialog. For example, 120
        // and 100 give 20.
        return totalDiscountAmount - actualDiscount;
    }

    /**
     * Each setter overwrites its field, so the last call for a field wins, and an unset field
     * keeps its default.
     */
    public static class Builder {
        private long payMark;
        private String pendingOrderName;
        private double totalDiscountAmount;
        private String serviceChargeTaxName;
        private double serviceChargeDiscount;
        private double amountNoTaxAfterPromo;
        private double actualDiscount;
        private double orderGiftDiscount;
        private double discountNoTax;
        private double manualDiscount;
        private double giftAmount;
        private int itemLimit;
        private PromotionEntity promotion;
        private double totalQuantity;
        private double extraCouponTotal;
        /**
         * Defaults to 1 so a cart that never sets the ratio counts fully toward points.
         */
        private double memberPointRatio = 1;
        private long vipId;
        private String orderNo;
        private String remark;
        private boolean print;
        private double totalAmount;
        private double discountAmount;
        private double receivableAmount;
        private double paidAmount;
        private double pointDeduction;
        private double changeAmount;
        private double serviceAmount;
        private double couponAmount;
        private double quantity;
        private double taxAmount;
        /**
         * Defaults to 1, meaning no discount.
         */
        private double discountRate = 1;

        /**
         * Setters store values without range or null checks and return this for chaining.
         */
        public Builder setPayMark(long payMark) {
            this.payMark = payMark;
            return this;
        }

        public Builder setPendingOrderName(String pendingOrderName) {
            this.pendingOrderName = pendingOrderName;
            return this;
        }

        /**
         * Works together with setActualDiscount, because getPreferentialAmount is the difference
         * of the two.
         */
        public Builder setTotalDiscountAmount(double totalDiscountAmount) {
            this.totalDiscountAmount = totalDiscountAmount;
            return this;
        }

        public Builder setServiceChargeTaxName(String serviceChargeTaxName) {
            this.serviceChargeTaxName = serviceChargeTaxName;
            return this;
        }

        public Builder setServiceChargeDiscount(double serviceChargeDiscount) {
            this.serviceChargeDiscount = serviceChargeDiscount;
            return this;
        }

        public Builder setAmountNoTaxAfterPromo(double amountNoTaxAfterPromo) {
            this.amountNoTaxAfterPromo = amountNoTaxAfterPromo;
            return this;
        }

        /**
         * The dialog takes the absolute value of this, so its sign does not change the receivable
         * shown.
         */
        public Builder setActualDiscount(double actualDiscount) {
            this.actualDiscount = actualDiscount;
            return this;
        }

        public Builder setOrderGiftDiscount(double orderGiftDiscount) {
            this.orderGiftDiscount = orderGiftDiscount;
            return this;
        }

        public Builder setDiscountNoTax(double discountNoTax) {
            this.discountNoTax = discountNoTax;
            return this;
        }

        public Builder setManualDiscount(double manualDiscount) {
            this.manualDiscount = manualDiscount;
            return this;
        }

        public Builder setGiftAmount(double giftAmount) {
            this.giftAmount = giftAmount;
            return this;
        }

        public Builder setItemLimit(int itemLimit) {
            this.itemLimit = itemLimit;
            return this;
        }

        public Builder setPromotion(PromotionEntity promotion) {
            this.promotion = promotion;
            return this;
        }

        public Builder setTotalQuantity(double totalQuantity) {
            this.totalQuantity = totalQuantity;
            return this;
        }

        public Builder setExtraCouponTotal(double extraCouponTotal) {
            this.extraCouponTotal = extraCouponTotal;
            return this;
        }

        /**
         * 会员积分金额占比；会员与非会员金额都为 0 时传入的是 NaN，按全部参加积分（1）处理
         */
        public Builder setMemberPointRatio(double memberPointRatio) {
            // For example, 0/0 gives NaN, which is stored as 1. A ratio of 0.4 is stored as is,
            // and infinite values are not replaced.
            this.memberPointRatio = Double.isNaN(memberPointRatio) ? 1 : memberPointRatio;
            return this;
        }

        public Builder setVipId(long vipId) {
            this.vipId = vipId;
            return this;
        }

        public Builder setOrderNo(String orderNo) {
            this.orderNo = orderNo;
            return this;
        }

        public Builder setRemark(String remark) {
            this.remark = remark;
            return this;
        }

        public Builder setPrint(boolean print) {
            this.print = print;
            return this;
        }

        public Builder setTotalAmount(double totalAmount) {
            this.totalAmount = totalAmount;
            return this;
        }

        public Builder setDiscountAmount(double discountAmount) {
            this.discountAmount = discountAmount;
            return this;
        }

        public Builder setReceivableAmount(double receivableAmount) {
            this.receivableAmount = receivableAmount;
            return this;
        }

        public Builder setPaidAmount(double paidAmount) {
            this.paidAmount = paidAmount;
            return this;
        }

        public Builder setPointDeduction(double pointDeduction) {
            this.pointDeduction = pointDeduction;
            return this;
        }

        public Builder setChangeAmount(double changeAmount) {
            this.changeAmount = changeAmount;
            return this;
        }

        public Builder setServiceAmount(double serviceAmount) {
            this.serviceAmount = serviceAmount;
            return this;
        }

        public Builder setCouponAmount(double couponAmount) {
            this.couponAmount = couponAmount;
            return this;
        }

        public Builder setQuantity(double quantity) {
            this.quantity = quantity;
            return this;
        }

        public Builder setTaxAmount(double taxAmount) {
            this.taxAmount = taxAmount;
            return this;
        }

        public Builder setDiscountRate(double discountRate) {
            this.discountRate = discountRate;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new entity from the builder's current
         * values.
         */
        public SettlementDialogEntity build() {
            return new SettlementDialogEntity(this);
        }
    }
}
