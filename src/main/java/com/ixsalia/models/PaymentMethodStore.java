/*
 * Wraps the payment-method writes of PayTypeModel so that each successful update, insert or delete
 * also queues a DbSyncUtil sync record with the same id, a numeric code and a text label. Failed
 * writes queue nothing, and the parent's boolean result is returned unchanged.
 */
package com.ixsalia.models;

import android.content.Context;

import com.ixsalia.db.chaininventory.PayTypeModel;
import com.ixsalia.db.sync.DbSyncUtil;

public class PaymentMethodStore extends PayTypeModel {

    public PaymentMethodStore(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean updatePaymentType(long lPaymentMethodID, String strPaymentType){
        final boolean update = super.updatePaymentType(lPaymentMethodID, strPaymentType);
        if (update){
            DbSyncUtil.Companion.addSyncRecord(lPaymentMethodID, 2, "编辑支付方式");
        }
        return update;
    }

    public boolean addPaymentMethod(long lNo, String strPaymentType) {
        // Every new method is inserted with the fixed value 10013 as the second argument, and its
        // sync record is keyed by lNo.
        boolean insert = super.insertPaymentMethod(lNo, 10013, strPaymentType);
        if (insert){
            DbSyncUtil.Companion.addSyncRecord(lNo, 1, "创建支付方式");
        }
        return insert;
    }

    @Override
    public boolean deletePaymentMethod(long lPaymentMethodID) {
        final boolean delete = super.deletePaymentMethod(lPaymentMethodID);
        if (delete){
            DbSyncUtil.Companion.addSyncRecord(lPaymentMethodID, 3, "删除支付方式");
        }
        return delete;
    }
}
