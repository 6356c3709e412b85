/*
 * Describes one table to the inherited SqlModel code: setupSchema sets table name T_SHIFT and
 * primary key _id, and stores the comma-separated column list under IXSALIA_FIELD_NAMES in fields.
 */
package com.ixsalia.db.model;

import android.content.Context;

import org.json.JSONException;

public class ShiftModel extends SqlModel {

    public ShiftModel(Context context) {
        super(context);
    }

    @Override
    protected void setupSchema() {
        this.setTableName("T_SHIFT");
        this.setPrimaryKey("_id");
        try {
            fields.put("IXSALIA_FIELD_NAMES", "_id,nShopID,fBPartnerChargeReceived,fImprest,fSaleAmount,fSaleCashAmount,fSaleBankAmount,fSaleMemberAmount,fSaleReturnAmount," +
                    "fSaleReturnCashAmount,fSaleReturnBankAmount,fSaleReturnMemberAmount,fTotalAmount,sText,nUserID,sUserName,nShiftBeginTime,nShiftEndTime," +
                    "nDeletionFlag,nUpdateFlag,nIsUpdated,nOperationTime,sPlatform,nWarehouseID," +
                    "nSpareField2,fSpareField1,fSpareField2,fSpareField3,fSpareField4,fSpareField5");
        } catch (JSONException e) {
            // A failed put is only printed, so the column list stays unset while setupSchema still
            // returns normally.
            e.printStackTrace();
        }
    }

}
