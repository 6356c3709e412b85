/*
 * Carries what is needed to finish a return after a refund, and also serves as a RefundRequest
 * through its order number and time. The full constructor records the payment choices, both order
 * numbers, the return document and the flags, with payStatus 0. The short constructor is for a
 * refund started from an online payment record. It keeps the status, order number and time, marks
 * the refund as online and fills the rest with null, false or 0. The order time is stored as
 * millisecond text and parsed back in getTimeRange.
 */
package com.ixsalia.entity;

import com.ixsalia.db.entity.BpartnerDocEntity;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.report.models.ProductDocEntity;

/**
 * 一次退货退款：发起在线退款前暂存，退款结束后据此提交退货单
 */
public class RefundOrderEntity extends ReturnOrderDetailEntity implements RefundRequest {
    /** 在线支付的退款 */
    private final boolean onlinePay;
    /** 组合支付中另一种需要退回的支付方式，没有时为 null */
    private final PosActivityPayTypeItem otherPayTypeItem;
    /** 退款的支付方式 */
    private final PosActivityPayTypeItem payTypeItem;
    /** 退款方式：2 原路退回，5 退到会员余额 */
    private final int returnMode;
    private final String orderNo;
    private final String returnOrderNo;
    /** 使用连锁共享会员 */
    private final boolean member;
    /** 原订单时间（毫秒，文本） */
    private final String orderTime;
    /** 以现金退还 */
    private final boolean cashReturn;
    private final BpartnerDocEntity bpartnerDoc;
    private final boolean combinationPayment;
    /** 在线支付记录的状态：4 退款中，-8 退款失败；不是由支付记录生成时为 0 */
    private final int payStatus;

    /**
     * @param orderNo       原销售单号
     * @param returnOrderNo 退货单号
     */
    public RefundOrderEntity(boolean onlinePay, PosActivityPayTypeItem otherPayTypeItem, PosActivityPayTypeItem payTypeItem,
                             int returnMode, int payTypeId, String orderNo, String returnOrderNo,
                             ProductDocEntity productDoc, boolean member, String orderTime, boolean cashReturn,
                             BpartnerDocEntity bpartnerDoc, boolean combinationPayment) {
        // The base class gets the sale number as its associatedReceiptNo, so that field and
        // getOrderNo return the same number.
        super(orderNo, payTypeId, productDoc);
        this.onlinePay = onlinePay;
        this.otherPayTypeItem = otherPayTypeItem;
        this.payTypeItem = payTypeItem;
        this.returnMode = returnMode;
        this.orderNo = orderNo;
        this.returnOrderNo = returnOrderNo;
        this.member = member;
        this.orderTime = orderTime;
        this.cashReturn = cashReturn;
        this.bpartnerDoc = bpartnerDoc;
        this.combinationPayment = combinationPayment;
        this.payStatus = 0;
    }

    /**
     * 由在线支付记录发起的退款：只有状态、订单号和订单时间，其余信息从暂存的退款记录中读取
     */
    public RefundOrderEntity(int payStatus, String orderNo, long orderTime) {
        // The base class gets pay type 0 and a null document, so getProductDoc returns null for an
        // object built this way.
        super(orderNo, 0, null);
        this.onlinePay = true;
        this.otherPayTypeItem = null;
        this.payTypeItem = null;
        this.returnMode = 0;
        this.orderNo = orderNo;
        // With no separate return number, the sale number also serves as the return number and the
        // temporary number.
        this.returnOrderNo = orderNo;
        this.member = false;
        // Stored as text, like the full constructor's argument, so getTimeRange and getRemark
        // treat both constructors alike.
        this.orderTime = String.valueOf(orderTime);
        this.cashReturn = false;
        this.bpartnerDoc = null;
        this.combinationPayment = false;
        this.payStatus = payStatus;
    }

    public int getPayStatus() {
        return payStatus;
    }

    /**
     * 原订单时间（毫秒）
     */
    @Override
    public long getTimeRange() {
        // Null or non-numeric text makes parseLong throw NumberFormatException, which is a
        // RuntimeException, so the method returns 0 instead.
        try {
            return Long.parseLong(orderTime);
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public boolean isOnlinePay() {
        return onlinePay;
    }

    public PosActivityPayTypeItem getPayTypeItem() {
        return payTypeItem;
    }

    public int getReturnMode() {
        return returnMode;
    }

    /**
     * 原销售单号
     */
    @Override
    public String getOrderNo() {
        return orderNo;
    }

    /**
     * 退货单号
     */
    public String getReturnOrderNo() {
        return returnOrderNo;
    }

    /**
     * 暂存时使用的单号，即退货单号
     */
    public String getTempOrderNo() {
        return returnOrderNo;
    }

    public ProductDocEntity getProductDoc() {
        // Returns the document held by the base class, which is null when the object was built
        // from a payment record.
        return docEntity;
    }

    public boolean isMember() {
        return member;
    }

    /**
     * 退货单的备注：原订单时间
     */
    public String getRemark() {
        // Returns the raw millisecond text, not a formatted time.
        return orderTime;
    }

    public BpartnerDocEntity getBpartnerDoc() {
        return bpartnerDoc;
    }

    public boolean isCombinationPayment() {
        return combinationPayment;
    }
}
