/*
 * Registers the T_LIMIT_MEMBER_CARD table for SqlModel with _id as key; saving and updating come
 * from the parent unchanged.
 */
package com.ixsalia.db.model;

import android.content.Context;

import org.json.JSONException;

public class LimitMemberCardModel extends SqlModel {

	public LimitMemberCardModel(Context ctx) {
		super(ctx);
	}

	@Override
	protected void setupSchema() {
		setTableName("T_LIMIT_MEMBER_CARD");
		setPrimaryKey("_id");
		try {
			// Columns are given as one comma-separated literal.
			fields.put("IXSALIA_FIELD_NAMES", 
						"_id,sName,nCanUseTimes,nShopID,fAmount,sDescription,nDateTime,nOperationTime,nStatus,nCardVersion,fCommissionAmount,nUpdateFlag,nIsUpdated,nValidityPeriod,nSpareField1,sPlatform");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
