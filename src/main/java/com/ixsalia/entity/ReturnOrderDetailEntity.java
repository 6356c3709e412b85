/*
 * Serializable base holding three public final values set by the constructor. RefundOrderEntity
 * extends it and reads docEntity directly. When docEntity is not null, Java serialization also
 * requires its class to be serializable.
 */
package com.ixsalia.entity;

import com.ixsalia.report.models.ProductDocEntity;

import java.io.Serializable;

/**
 * 退货时退款所需的信息：原销售单号、退款的支付方式和退货的单据
 */
public class ReturnOrderDetailEntity implements Serializable {
    /** 原销售单号 */
    public final String associatedReceiptNo;
    /** 退款的支付方式 */
    public final int payTypeId;
    /** 退货的单据 */
    public final ProductDocEntity docEntity;

    public ReturnOrderDetailEntity(String associatedReceiptNo, int payTypeId, ProductDocEntity docEntity) {
        this.associatedReceiptNo = associatedReceiptNo;
        this.payTypeId = payTypeId;
        this.docEntity = docEntity;
    }
}
