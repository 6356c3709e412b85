/*
 * Registers the T_TEMPLATE table for SqlModel with _id as key and its columns, adding no save or
 * update logic.
 */
package com.ixsalia.db.model;

import android.content.Context;

import org.json.JSONException;

public class TemplateModel extends SqlModel {

	public TemplateModel(Context ctx) {
		super(ctx);
	}

	@Override
	protected void setupSchema() {
		setTableName("T_TEMPLATE");
		setPrimaryKey("_id");
		try {
			// The names are one comma-separated string stored under IXSALIA_FIELD_NAMES.
			fields.put("IXSALIA_FIELD_NAMES",
					"_id,sTemplateName,nTemplateNo,sText,sProductName,fReceived,nPhysicalInventoryID,nDateTime,nUsedTimes,nUserID,nShopID,nUpdateFlag,nIsUpdated,sPlatForm");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
