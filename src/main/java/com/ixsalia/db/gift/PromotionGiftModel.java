/*
 * Writes one promotion's gift remainder into its table through the base model's database,
 * replacing any conflicting row.
 */
package com.ixsalia.db.gift;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.model.SqlModel;

/**
 * 促销赠品的剩余数量（T_PROMOTION_GIFT）
 */
public class PromotionGiftModel extends SqlModel {

    public PromotionGiftModel(Context context) {
        super(context, "T_PROMOTION_GIFT");
    }

    /**
     * 记下促销活动的赠品剩余数量，并标记为待同步
     */
    public boolean updateGiftRemainder(String promotionId, String remainder) {
        ContentValues values = new ContentValues();
        values.put("_id", promotionId);
        values.put("nShopID", getShopId());
        // remainder must be numeric text: parseDouble throws on null or unparsable input before
        // anything is written.
        values.put("fRemainder", Double.parseDouble(remainder));
        values.put("nOperationTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        // CONFLICT_REPLACE overwrites a row with the same key. The method returns false only when
        // the insert returns -1.
        return getDatabase().insertWithOnConflict("T_PROMOTION_GIFT", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }
}
