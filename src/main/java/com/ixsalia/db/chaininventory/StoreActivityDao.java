/*
 * Stores the remaining gift count of a shop promotion, one row per promotion id, and hands those
 * rows to the real-time sync through SyncDao.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;

import com.ixsalia.db.model.SqlModel;

import java.util.List;

/**
 * 本店促销活动的赠品剩余数量（T_PROMOTION_GIFT，与促销同 id）
 */
public class StoreActivityDao extends SqlModel implements SyncDao {

    public StoreActivityDao(Context context) {
        super(context, "T_PROMOTION_GIFT");
    }

    /** 保存赠品的剩余数量 */
    public void saveRemainder(long promotionId, double remainder) {
        ContentValues values = new ContentValues();
        values.put("_id", promotionId);
        values.put("nShopID", getShopId());
        values.put("fRemainder", remainder);
        values.put("nIsUpdated", 0);
        // Replace on conflict overwrites any row with the same _id, so saving again also resets
        // nIsUpdated to 0 and the row counts as not yet synced.
        getDatabase().insertWithOnConflict("T_PROMOTION_GIFT", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public List<SqlModel.Row> getSyncData(String promotionId) {
        return querySyncRows("T_PROMOTION_GIFT", promotionId);
    }

    @Override
    public void markSynced(String promotionId) {
        markRowsSynced("T_PROMOTION_GIFT", promotionId);
    }
}
