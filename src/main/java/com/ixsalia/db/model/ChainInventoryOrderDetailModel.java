/*
 * Maps rows of the t_chain_inventory_order_detail table onto the inherited SqlModel by naming its
 * table, key and columns in setupSchema. Saves and updates pass through overridable
 * canSave/canUpdate gates and afterSave/afterUpdate hooks, and each update stamps nOperationTime
 * first.
 */
package com.ixsalia.db.model;

import android.content.Context;

import org.json.JSONException;

public class ChainInventoryOrderDetailModel extends SqlModel {

	public ChainInventoryOrderDetailModel(Context ctx) {
		super(ctx);
	}

	@Override
	protected void setupSchema() {
		setTableName("t_chain_inventory_order_detail");
		setPrimaryKey("_id");
		try {
			// All columns go in as one comma-joined string under the IXSALIA_FIELD_NAMES key of
			// the inherited fields.
			fields.put("IXSALIA_FIELD_NAMES", 
						"_id," +
						"nShopID," +
						"nCompanyID," +
						"nAreaID," +
						"nWarehouseID," +
						"nRelatedID," +
						"nUserID," +
						"sUserName," +
						"nProductID," +
						"nStockDirection," +
						"sProductName," +
						"nInventoryReason," +
						"fQuantity," +
						"fStockPrice," +
						"fStockQuantity," +
						"nUnit," +
						"sUnitName," +
						"sNote," +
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
			e.printStackTrace();
		}
	}

	@Override
	public boolean save() {
		boolean ok = false;
		if (canSave()) {
			ok = super.save();
			afterSave();
		}
		return ok;
	}

	@Override
	public boolean update() {
		boolean ok = false;
		// The stamp is set before canUpdate is asked, so it stays in the values even if the update
		// is refused.
		put("nOperationTime", System.currentTimeMillis() + "");
		if (canUpdate()) {
			ok = super.update();
			afterUpdate();
		}
		return ok;
	}


	/**
	 * These default hooks allow every write; subclasses override them to veto or follow up.
	 */
	protected boolean afterUpdate() {
		return true;
	}

	protected boolean canUpdate() {
		return true;
	}

	protected boolean afterSave() {
		return true;
	}

	protected boolean canSave() {
		return true;
	}

}
