/*
 * Registers the t_window table for SqlModel with _id as key, storing its column names as a parsed
 * array.
 */
package com.ixsalia.db.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

public class WindowModel extends SqlModel {

	public WindowModel(Context ctx) {
		super(ctx);
	}

	@Override
	protected void setupSchema() {
		setTableName("t_window");
		setPrimaryKey("_id");
		try {
			// org.json reads the unquoted names as strings, so this stores a JSONArray of 18 names
			// rather than the comma-joined string other models use.
			JSONArray fieldNames = new JSONArray("[_id,sText,nShopID,nUserID,nUpdateFlag,sWindowName,sWindowType,sClassName,sTableName,sIsActive,nSortNo,sDbTemplateID,fVersion,nIsUpdated,nOperationTime,sPlatform,nParentID,nClickTimes]");
			fields.put("IXSALIA_FIELD_NAMES", fieldNames);
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
	}
}
