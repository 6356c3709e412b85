/*
 * Maps rows of the t_chain_inventory_order table, whose columns include order number, type, status
 * and warehouse, onto SqlModel. Its save and update wrap the parent calls with the same
 * gate-then-hook steps, and update refreshes nOperationTime as the current time in milliseconds.
 */
package com.ixsalia.db.model;

import android.content.Context;

import org.json.JSONException;

public class ChainInventoryOrderModel extends SqlModel {

	public ChainInventoryOrderModel(Context ctx) {
		super(ctx);
	}

	@Override
	protected void setupSchema() {
		setTableName("t_chain_inventory_order");
		setPrimaryKey("_id");
		try {
			fields.put("IXSALIA_FIELD_NAMES", 
						"_id," +
						"nShopID," +
						"nCompanyID," +
						"nAreaID," +
						"sOrderNo," +
						"nOrderType," +
						"nWarehouseID," +
						"nUserID," +
						"sWarehouseName," +
						"sUserName," +
						"nOrderStatus," +
						"sReason," +
						"sNote," +
						"sExtraParameter," +
						"nDateTime," +
						"nOperationTime," +
						"nIsActive," +
						"sPlatform," +
						"nStatus," +
						"nUpdateFlag," +
						"nIsUpdated," +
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
			// The exception is only printed, so the model carries on without its column list.
			e.printStackTrace();
		}
	}

	@Override
	public boolean save() {
		// False means canSave refused or super.save() failed; afterSave runs only after an
		// attempted save.
		boolean ok = false;
		if (canSave()) {
			ok = super.save();
			afterSave();
		} 
		return ok;
	}

	protected boolean afterSave() {
		return true;
	}

	protected boolean canSave() {
		return true;
	}

	@Override
	public boolean update() {
		boolean ok = false;
		// The value is stored as a decimal string of milliseconds, written before the gate is
		// checked.
		put("nOperationTime", System.currentTimeMillis() + "");
		if (canUpdate()) {
			ok = super.update();
			afterUpdate();			
		}
		return ok;
	}

	protected boolean afterUpdate() {
		return true;
	}

	protected boolean canUpdate() {
		return true;
	}

}
