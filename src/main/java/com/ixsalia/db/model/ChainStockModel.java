/*
 * Describes the t_chain_stock table for the inherited SqlModel, giving _id as key and the column
 * list used by the parent. Unlike the order models it keeps the parent's save and update
 * unchanged, so nothing here stamps nOperationTime.
 */
package com.ixsalia.db.model;

import android.content.Context;

import org.json.JSONException;

public class ChainStockModel extends SqlModel {

	public ChainStockModel(Context context) {
		super(context);
	}

	@Override
	protected void setupSchema() {
		setTableName("t_chain_stock");
		setPrimaryKey("_id");
		try {
			this.fields.put("IXSALIA_FIELD_NAMES", 
					"_id," +
					"nShopID," +
					"nCompanyID," +
					"nAreaID," +
					"nWarehouseID," +
					"nBatchFlag," +
					"nBatchID," +
					"sBatchName," +
					"nParentBatchID," +
					"nProductID," +
					"sProductName," +
					"fCostPrice," +
					"fQuantity," +
					"nProductUnit," +
					"nDateTime," +
					"nOperationTime," +
					"nIsActive," +
					"nStatus," +
					"nIsUpdated," +
					"nUpdateFlag," +
					"sSpareField1," +
					"sSpareField2," +
					"sSpareField3," +
					"sSpareField4," +
					"sSpareField5," +
					"nSpareField1," +
					"nSpareField2," +
					"nSpareField3," +
					"nSpareField4," +
					"nSpareField5," +
					"fSpareField1," +
					"fSpareField2," +
					"fSpareField3," +
					"fSpareField4," +
					"fSpareField5,");
		} catch (JSONException e) {
			// Only printed; if the put fails, the fields hold no column list.
			e.printStackTrace();
		}
	}
}
