/*
 * Writes one receipt or refund line into T_ACCOUNTDOC for the current shop and user. The instance
 * holds one timestamp, taken at construction or set by setTime. insertPayment stores that
 * timestamp as the operation time, and also as the document time when no positive order time is
 * passed. Amounts are stored unsigned, and the transaction type and direction columns, both chosen
 * from isIncome, say whether money came in or went out. New rows start with nIsUpdated 0.
 */
package com.ixsalia.models;

import android.content.ContentValues;
import android.content.Context;

import com.ixsalia.db.chaininventory.AccountDocModel;
import com.ixsalia.db.model.SqlModel;

/**
 * 收款流水（T_ACCOUNTDOC）的一条收款或退款记录
 */
public class PaymentRecordModel extends SqlModel {
    /**
     * Defaults to the moment the model is built, so a long-lived instance keeps that time until
     * setTime is called.
     */
    private long time = System.currentTimeMillis();

    public PaymentRecordModel(Context context) {
        super(context, "T_ACCOUNTDOC");
    }

    /** 记录的时间（操作时间） */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * @param isIncome  收入（否则为退款）
     * @param id        记录 ID
     * @param orderNo   单号（datetime 为单号时即退货单号）
     * @param orderTime 单据时间
     * @return 写入成功
     */
    public boolean insertPayment(boolean isIncome, long id, int payTypeId, String payTypeName, String amount, String orderNo,
                                 long orderTime, long nSpareField1, int sourceType, String sSpareField1) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("nShopID", getShopId());
        values.put("nUserID", getUserId());
        values.put("sText", orderNo);
        values.put("nAccountID", payTypeId);
        values.put("sAccountName", payTypeName);
        // Only the magnitude is stored, so "-12.5" and "12.5" both become 12.5; the sign is
        // carried by the type and direction set below.
        values.put("fAccountAmount", Math.abs(com.ixsalia.util.ToastUtil.parseDouble(amount)));
        values.put("nAccountTransacType", isIncome ? AccountDocModel.DEBIT_TYPE : AccountDocModel.CREDIT_TYPE);
        values.put("nMoneyDirection", isIncome ? AccountDocModel.DEBIT_DIRECTION : AccountDocModel.CREDIT_DIRECTION);
        // An orderTime of 0 or less falls back to the instance time.
        values.put("nDateTime", orderTime > 0 ? orderTime : time);
        values.put("nSpareField1", nSpareField1);
        values.put("nSpareField2", sourceType);
        values.put("sSpareField1", sSpareField1);
        values.put("nOperationTime", time);
        values.put("nIsUpdated", 0);
        // SQLiteDatabase.insert returns -1 when the row can't be written, which gives false here.
        return getDatabase().insert("T_ACCOUNTDOC", null, values) != -1;
    }
}
