/*
 * Reads and updates members in T_BPARTNER and their ranks in T_BPARTNER_RANK for the current shop.
 * The searches return raw cursors joined to the rank name, and the caller must close them.
 * findById and the static toVipEntity turn a row into a VipEntity through column helpers that
 * tolerate missing columns. Writes set nIsUpdated to 0, and markSynced sets it to 1 once the data
 * is uploaded.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.model.SqlModel;

/**
 * 会员及会员等级
 */
public class VipDao extends SqlModel {

    /**
     * 会员余额、积分增减（amount、points 可为负），消费次数加 times
     */
    public boolean updateVipAmount(long vipId, int times, int unused, double amount, int points) {
        // Each column adds to its current value, null counting as 0: a null fAmount with amount
        // -20 becomes -20. execSQL returns no row count, so the result is true even when no member
        // of this shop matched.
        getDatabase().execSQL("UPDATE T_BPARTNER SET fAmount = ifnull(fAmount, 0) + ?, fPoints = ifnull(fPoints, 0) + ?,"
                        + " nSpareField2 = ifnull(nSpareField2, 0) + ?, nIsUpdated = 0 WHERE _id = ? AND nShopID = ?",
                new Object[]{amount, points, times, vipId, getShopId()});
        return true;
    }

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
        // Updating first keeps an existing rank's upgrade amount and discount; only a new rank
        // gets fUpgradeAmount 0 and fDiscount 100. The rank id is returned whether or not the
        // insert succeeded.
        int rows = getDatabase().update("T_BPARTNER_RANK", values, "_id=? and nShopID=?",
                new String[]{String.valueOf(rankId), getShopId()});
        if (rows == 0) {
            values.put("fUpgradeAmount", 0);
            values.put("fDiscount", 100);
            getDatabase().insert("T_BPARTNER_RANK", null, values);
        }
        return rankId;
    }

    /**
     * 本店的一个会员（全部列），调用方关闭游标
     */
    public Cursor queryVip(long vipId) {
        return getDatabase().rawQuery("select * from T_BPARTNER where _id = ? and nShopID = ?",
                new String[]{String.valueOf(vipId), getShopId()});
    }

    /**
     * 同 {@link #queryVip(long)}
     */
    public Cursor queryVipById(long vipId) {
        return queryVip(vipId);
    }

    /**
     * 按卡号或手机号查找有效会员（带等级名称 sRankName），调用方关闭游标
     *
     * @param pattern  LIKE 条件，如 "%123%"
     * @param pageSize 每页行数
     * @param page     页码，从 1 开始
     */
    public Cursor queryByCard(String pattern, int pageSize, int page) {
        // Page numbers below 1 are treated as page 1; page 3 with pageSize 20 skips 40 rows.
        int offset = Math.max(0, page - 1) * pageSize;
        // The left join keeps members without a matching rank, and their sRankName is then null.
        return getDatabase().rawQuery("select b.*, r.sRankName from T_BPARTNER b left join T_BPARTNER_RANK r "
                        + "on r._id = b.nRankID and r.nShopID = b.nShopID where b.nShopID = ? "
                        + "and (b.bIsActive is null or b.bIsActive <> 'N') "
                        + "and (b.sNumber like ? or b.sContactMobilePhone like ?) order by b._id limit ? offset ?",
                new String[]{getShopId(), pattern, pattern, String.valueOf(pageSize), String.valueOf(offset)});
    }

    /**
     * 按姓名或手机号查找有效会员（带等级名称 sRankName），pattern 为空时列出全部；调用方关闭游标
     *
     * @param pattern LIKE 条件，如 "%138%"
     */
    public Cursor queryByNameOrPhone(String pattern) {
        // Null becomes an empty string, and the first ? = '' test then makes the condition true,
        // which lists every active member of the shop.
        return getDatabase().rawQuery("select b.*, r.sRankName from T_BPARTNER b left join T_BPARTNER_RANK r "
                        + "on r._id = b.nRankID and r.nShopID = b.nShopID where b.nShopID = ? "
                        + "and (b.bIsActive is null or b.bIsActive <> 'N') "
                        + "and (? = '' or b.sName like ? or b.sContactMobilePhone like ?) order by b._id",
                new String[]{getShopId(), pattern == null ? "" : pattern, pattern == null ? "" : pattern,
                        pattern == null ? "" : pattern});
    }

    public boolean exists(long vipId) {
        Cursor cursor = queryVip(vipId);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * 本店的会员，没有时为 null
     */
    public VipEntity findById(String vipId) {
        Cursor cursor = getDatabase().rawQuery("select * from T_BPARTNER where _id = ? and nShopID = ?",
                new String[]{vipId, getShopId()});
        try {
            return cursor.moveToFirst() ? toVipEntity(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 同 {@link #findById(String)}
     */
    public VipEntity getVipById(String vipId) {
        return findById(vipId);
    }

    /**
     * 会员资料已上传（或需要重新上传）
     *
     * @param synced true 标记为已上传
     */
    public boolean markSynced(boolean synced, String vipId) {
        ContentValues values = new ContentValues();
        values.put("nIsUpdated", synced ? 1 : 0);
        return getDatabase().update("T_BPARTNER", values, "_id = ? and nShopID = ?",
                new String[]{vipId, getShopId()}) > 0;
    }

    /**
     * 游标当前行（T_BPARTNER 的列）转为会员
     */
    public static VipEntity toVipEntity(Cursor cursor) {
        VipEntity vip = new VipEntity();
        vip.ID = getLong(cursor, "_id");
        vip.card = getString(cursor, "sNumber");
        vip.name = getString(cursor, "sName");
        vip.phone = getString(cursor, "sContactMobilePhone");
        vip.balance = getDouble(cursor, "fAmount");
        // Points are stored as a real number and truncated toward zero, so 12.9 becomes 12.
        vip.point = (long) getDouble(cursor, "fPoints");
        vip.belongShopID = getLong(cursor, "nWarehouseID");
        vip.levelNumber = getLong(cursor, "nRankID");
        return vip;
    }

    /**
     * Each helper returns a default when the column is absent from the cursor, so it works on
     * plain selects and joined ones alike; the numeric helpers also map SQL null to 0.
     */
    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0L : cursor.getLong(index);
    }

    private static double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0.0 : cursor.getDouble(index);
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    /**
     * 会员资料的一行（全部列）
     */
    public static class Row extends SqlModel.Row {
        public Row() {
            super("T_BPARTNER", null);
        }
    }
}
