package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;

import com.ixsalia.db.model.SqlModel;

/**
 * 会员及会员等级
 */
public class VipDao extends SqlModel {

    public VipDao(Context context) {
        super(context, "T_BPARTNER");
    }

    /**
     * 把该等级设为本店的默认会员等级（等级序号 0），没有这条等级时新增
     *
     * @return 默认等级的 ID
     */
    public long saveDefaultRank(long rankId, String rankName) {
        ContentValues values = new ContentValues();
        values.put("_id", rankId);
        values.put("nShopID", getShopId());
        values.put("nUserID", getUserId());
        values.put("sRankName", rankName);
        values.put("nRankNo", 0);
        values.put("sIsActive", "Y");
        values.put("nOperationTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        int rows = getDatabase().update("T_BPARTNER_RANK", values, "_id=? and nShopID=?",
                new String[]{String.valueOf(rankId), getShopId()});
        if (rows == 0) {
            values.put("fUpgradeAmount", 0);
            values.put("fDiscount", 100);
            getDatabase().insert("T_BPARTNER_RANK", null, values);
        }
        return rankId;
    }
}
