/*
 * Looks up one rank of the current shop in T_BPARTNER_RANK and turns the row into a
 * MemberRankDiscount. The shop comes from getShopId(), so a rank of another shop is treated as
 * missing.
 */
package com.ixsalia.db.dao;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.db.model.SqlModel;

/**
 * 会员等级（T_BPARTNER_RANK）及其折扣
 */
public class MemberRankDao extends SqlModel {

    public MemberRankDao(Context context) {
        super(context, "T_BPARTNER_RANK");
    }

    /**
     * 本店一个有效的会员等级
     *
     * @param rankId 等级 ID（会员的 levelNumber）
     * @return 没有这个等级或已停用时为 null
     */
    public MemberRankDiscount getRankDiscount(long rankId) {
        // A row with no discount reads as 100 (no discount), and a missing rank number or upgrade
        // amount reads as 0. Rows with sIsActive 'N' are filtered out, while null counts as
        // active.
        Cursor cursor = getDatabase().rawQuery("select _id, ifnull(nRankNo, 0), ifnull(fUpgradeAmount, 0), "
                        + "ifnull(fDiscount, 100), sRankName from T_BPARTNER_RANK where _id = ? and nShopID = ? "
                        + "and (sIsActive is null or sIsActive <> 'N')",
                new String[]{String.valueOf(rankId), getShopId()});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The select's column order must match the constructor's argument order.
            return new MemberRankDiscount(cursor.getLong(0), cursor.getLong(1), cursor.getDouble(2),
                    cursor.getDouble(3), cursor.getString(4));
        } finally {
            // Runs in finally, so the cursor is released on both the null path and the found path.
            cursor.close();
        }
    }
}
