package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.db.model.SqlModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺设置（T_SHOP_SETTING，一个键一行）和会员等级（T_BPARTNER_RANK）
 */
public class ClothesAutoSaleSettings extends SqlModel {
    private static final String KEY_AGREEMENT_SIGNED = "agreement_signed";
    private static final String KEY_MEMBER_MAX_DISCOUNT = "member_max_discount";

    private List<MemberRankDiscount> memberRanks;

    public ClothesAutoSaleSettings(Context context) {
        super(context, "T_SHOP_SETTING");
    }

    /**
     * 是否已同意服务协议
     */
    public boolean isAgreementSigned() {
        return "1".equals(getSetting(KEY_AGREEMENT_SIGNED, "0"));
    }

    public void setUserAgreementAccepted() {
        putSetting(KEY_AGREEMENT_SIGNED, "1");
    }

    /**
     * 会员的最大折扣（百分数，100 为不打折）
     */
    public double getMaxDiscount() {
        try {
            return Double.parseDouble(getSetting(KEY_MEMBER_MAX_DISCOUNT, "100"));
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    /**
     * 从数据库重新读取本店的会员等级
     */
    public void syncMemberRanks() {
        List<MemberRankDiscount> ranks = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("select _id, nRankNo, ifnull(fUpgradeAmount, 0), ifnull(fDiscount, 100), "
                        + "sRankName from T_BPARTNER_RANK where nShopID=? and (sIsActive is null or sIsActive<>'N') order by nRankNo",
                new String[]{getShopId()});
        try {
            while (cursor.moveToNext()) {
                ranks.add(new MemberRankDiscount(cursor.getLong(0), cursor.getLong(1), cursor.getDouble(2),
                        cursor.getDouble(3), cursor.getString(4)));
            }
        } finally {
            cursor.close();
        }
        memberRanks = ranks;
    }

    /**
     * 本店的会员等级，按等级序号排列；返回的列表可以修改后再保存
     */
    public List<MemberRankDiscount> getMemberRankDiscounts() {
        if (memberRanks == null) {
            syncMemberRanks();
        }
        return memberRanks;
    }

    /**
     * 保存会员等级，已有的按 ID 更新
     */
    public void saveMemberRankDiscounts(List<MemberRankDiscount> ranks) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (MemberRankDiscount rank : ranks) {
                ContentValues values = new ContentValues();
                values.put("_id", rank.getId());
                values.put("nShopID", getShopId());
                values.put("nUserID", getUserId());
                values.put("nRankNo", rank.getRankNo());
                values.put("fUpgradeAmount", rank.getUpgradeAmount());
                values.put("fDiscount", rank.getDiscount());
                values.put("sRankName", rank.getRankName());
                values.put("sIsActive", "Y");
                values.put("nOperationTime", System.currentTimeMillis());
                values.put("nIsUpdated", 0);
                db.insertWithOnConflict("T_BPARTNER_RANK", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        memberRanks = new ArrayList<>(ranks);
    }

    private String getSetting(String key, String defValue) {
        Cursor cursor = getDatabase().rawQuery("select sValue from T_SHOP_SETTING where nShopID=? and sKey=?",
                new String[]{getShopId(), key});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : defValue;
        } finally {
            cursor.close();
        }
    }

    private void putSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("nShopID", getShopId());
        values.put("sKey", key);
        values.put("sValue", value);
        values.put("nOperationTime", System.currentTimeMillis());
        getDatabase().insertWithOnConflict("T_SHOP_SETTING", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
