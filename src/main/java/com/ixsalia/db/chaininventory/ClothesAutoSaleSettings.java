/*
 * Reads and writes per-shop settings, member ranks and the clothing size and colour dictionaries
 * in the local SQLite database, scoping its queries by the current shop id. Simple settings are
 * string rows in T_SHOP_SETTING: getSetting reads them and putSetting replaces them, and the
 * public getters turn "1"/"0" or numeric text into booleans and doubles, falling back to defaults.
 * Member ranks are cached in memberRanks, loaded on first access and replaced after each save.
 * Size groups, sizes and colours share T_STRING and are told apart by nFieldType. The first read
 * seeds built-in rows when a shop has none, and deletes only set sIsActive to "N", which every
 * read filters out.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.db.util.DbSettingUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺设置（T_SHOP_SETTING，一个键一行）和会员等级（T_BPARTNER_RANK）
 */
public class ClothesAutoSaleSettings extends SqlModel {
    private static final String KEY_AGREEMENT_SIGNED = "agreement_signed";
    private static final String KEY_MEMBER_MAX_DISCOUNT = "member_max_discount";

    /**
     * Null until the first getMemberRankDiscounts or syncMemberRanks call; after that each sync or
     * save replaces the whole list.
     */
    private List<MemberRankDiscount> memberRanks;

    public ClothesAutoSaleSettings(Context context) {
        super(context, "T_SHOP_SETTING");
    }

    /**
     * 是否已同意服务协议
     */
    public boolean isAgreementSigned() {
        // Any stored value other than exactly "1" counts as not signed, including a missing row,
        // which yields the default "0".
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
            // A missing row gives "100", meaning no discount; a stored value that is not a number,
            // such as "abc", also falls back to 100.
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
        // The ifnull calls give a rank with no upgrade amount 0 and with no discount 100; a null
        // sIsActive counts as active and only 'N' is skipped.
        Cursor cursor = getDatabase().rawQuery("select _id, nRankNo, ifnull(fUpgradeAmount, 0), ifnull(fDiscount, 100), "
                        + "sRankName from T_BPARTNER_RANK where nShopID=? and (sIsActive is null or sIsActive<>'N') order by nRankNo",
                new String[]{getShopId()});
        try {
            while (cursor.moveToNext()) {
                // Arguments follow the select order: id, rank number, upgrade amount, discount,
                // name.
                ranks.add(new MemberRankDiscount(cursor.getLong(0), cursor.getLong(1), cursor.getDouble(2),
                        cursor.getDouble(3), cursor.getString(4)));
            }
        } finally {
            cursor.close();
        }
        // Assigned only after the cursor has been read in full, so a query that throws leaves the
        // previous cache in place.
        memberRanks = ranks;
    }

    /**
     * 本店的会员等级，按等级序号排列；返回的列表可以修改后再保存
     */
    public List<MemberRankDiscount> getMemberRankDiscounts() {
        if (memberRanks == null) {
            syncMemberRanks();
        }
        // Returns the cached list itself, so the caller's edits change the cache until the next
        // sync or save.
        return memberRanks;
    }

    /**
     * 保存会员等级，已有的按 ID 更新
     */
    public void saveMemberRankDiscounts(List<MemberRankDiscount> ranks) {
        SQLiteDatabase db = getDatabase();
        // If an exception leaves the loop, setTransactionSuccessful is never reached and
        // endTransaction rolls back the rows already written.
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
                // Each saved rank is written as active, so a rank that syncMemberRanks had skipped
                // because of 'N' shows up again.
                values.put("sIsActive", "Y");
                values.put("nOperationTime", System.currentTimeMillis());
                values.put("nIsUpdated", 0);
                db.insertWithOnConflict("T_BPARTNER_RANK", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Caches a copy, so later changes to the caller's list do not reach memberRanks. Ranks
        // left out of the list stay in the table and return on the next sync.
        memberRanks = new ArrayList<>(ranks);
    }

    /**
     * Returns defValue when no row matches this shop and key, and also when the row's sValue is
     * NULL. If several rows match, the first one the cursor returns wins.
     */
    private String getSetting(String key, String defValue) {
        Cursor cursor = getDatabase().rawQuery("select sValue from T_SHOP_SETTING where nShopID=? and sKey=?",
                new String[]{getShopId(), key});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : defValue;
        } finally {
            cursor.close();
        }
    }

    /**
     * Uses CONFLICT_REPLACE, so a row that clashes with an existing one on a unique constraint
     * replaces it. Returns false only when the insert reports -1.
     */
    private boolean putSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("nShopID", getShopId());
        values.put("sKey", key);
        values.put("sValue", value);
        values.put("nOperationTime", System.currentTimeMillis());
        return getDatabase().insertWithOnConflict("T_SHOP_SETTING", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * 会员在云端（连锁共享会员，会员模式中设置）
     */
    public boolean isOnlineMemberEnabled() {
        // Not stored per shop: the answer comes from the application's db helper.
        return RootApplication.getDbHelper().isOnlineMember();
    }

    /**
     * 提成规则（JSON 数组，格式见 CommissionRuleManager.loadRules），没有时为空串
     */
    public String getCommissionRuleJson() {
        // Returns an empty string both when the setting was never saved and when its value is
        // NULL.
        return getSetting("commission_rules", "");
    }

    /**
     * 保存全部提成规则，成功时返回 true
     */
    public boolean saveCommissionRules(String rules) {
        return putSetting("commission_rules", rules);
    }

    /**
     * 服装按进货价自动计算售价
     */
    public boolean isAutoMakePrice() {
        // Same as isAutoSalePriceEnabled, which reads through DbSettingUtil rather than
        // getSetting.
        return isAutoSalePriceEnabled();
    }

    /**
     * 自动计算售价的加价率（百分比），如 25 表示售价为进货价的 1.25 倍
     */
    public double getMarkupRate() {
        // Same as getAutoSalePriceRatio, including its default of 100 for a missing or non-numeric
        // value.
        return getAutoSalePriceRatio();
    }

    /**
     * 保存自动计算售价的开关和加价率（店铺设置 auto_sale_price、auto_sale_price_ratio，新建服装商品时读取）
     */
    public boolean saveSettings(boolean autoMakePrice, String markupRate) {
        // The results of both writes are ignored. Success is judged by reading the values back,
        // the flag through isAutoSalePriceEnabled and the ratio through getSetting as text, so
        // "25" must come back exactly as "25".
        putSetting("auto_sale_price", autoMakePrice ? "1" : "0");
        putSetting("auto_sale_price_ratio", markupRate);
        return autoMakePrice == isAutoSalePriceEnabled() && markupRate.equals(getSetting("auto_sale_price_ratio", ""));
    }

    // region 服装尺码组（T_STRING）：尺码组一行（nFieldType 为 SIZE_GROUP_FIELD_TYPE），其下各尺码以组的 _id 为 nFieldType

    /** T_STRING.nFieldType：尺码组 */
    public static final int SIZE_GROUP_FIELD_TYPE = 3;

    /**
     * 全部未删除的尺码组及其尺码，按排序号和 id；店铺还没有尺码组时先存入内置的国际尺码和裤装尺码（均码的 id 固定）
     */
    public List<com.ixsalia.db.entity.SizeGroup> getAllSizeGroups() {
        // Matches group rows whether or not they are active, so seeding happens only once: a shop
        // that has deleted all its groups is not seeded again.
        Cursor any = getDatabase().rawQuery("select 1 from T_STRING where nShopID = ? and nFieldType = ?",
                new String[]{getShopId(), String.valueOf(SIZE_GROUP_FIELD_TYPE)});
        try {
            if (!any.moveToFirst()) {
                // The current time is the first size id. The international group takes id to id+5
                // for its six sizes, and the pants group starts at id+6 for its nine, so the two
                // runs never overlap.
                long id = System.currentTimeMillis();
                // Each group's average-size row gets the fixed literal id passed here, not an id
                // from the time-based run.
                addBuiltInSizeGroup(com.ixsalia.db.entity.SizeCodes.internationalGroupId(), com.ixsalia.db.R.string.international_size,
                        1536557219016L, id, "S", "M", "L", "XL", "XXL", "XXXL");
                addBuiltInSizeGroup(com.ixsalia.db.entity.SizeCodes.pantsGroupId(), com.ixsalia.db.R.string.clothes_size_pants,
                        1536557219017L, id + 6, "26", "27", "28", "29", "30", "31", "32", "33", "34");
            }
        } finally {
            any.close();
        }
        List<com.ixsalia.db.entity.SizeGroup> groups = new ArrayList<>();
        // Groups are sorted by nSortNo, with null treated as 0, and then by _id. Each group then
        // runs its own query for its sizes.
        Cursor cursor = getDatabase().rawQuery("select _id, sFieldName from T_STRING where nShopID = ? and nFieldType = ?"
                        + " and ifnull(sIsActive, 'Y') <> 'N' order by ifnull(nSortNo, 0), _id",
                new String[]{getShopId(), String.valueOf(SIZE_GROUP_FIELD_TYPE)});
        try {
            while (cursor.moveToNext()) {
                long groupId = cursor.getLong(0);
                groups.add(new com.ixsalia.db.entity.SizeGroup(groupId, cursor.getString(1), getSizes(groupId)));
            }
        } finally {
            cursor.close();
        }
        return groups;
    }

    /**
     * Sizes are the rows whose nFieldType equals the group's _id, with the same active filter and
     * ordering as the groups.
     */
    private List<com.ixsalia.product.models.SizeInfo> getSizes(long groupId) {
        List<com.ixsalia.product.models.SizeInfo> sizes = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("select _id, sFieldName from T_STRING where nShopID = ? and nFieldType = ?"
                + " and ifnull(sIsActive, 'Y') <> 'N' order by ifnull(nSortNo, 0), _id", new String[]{getShopId(), String.valueOf(groupId)});
        try {
            while (cursor.moveToNext()) {
                sizes.add(new com.ixsalia.product.models.SizeInfo(cursor.getString(1), cursor.getLong(0), false, true, groupId));
            }
        } finally {
            cursor.close();
        }
        return sizes;
    }

    /**
     * Inserts the group row, then the sizes with consecutive ids from id, then the average row. A
     * plain insert that fails returns -1 and does not stop the remaining inserts.
     */
    private void addBuiltInSizeGroup(long groupId, int name, long averageId, long id, String... sizes) {
        SQLiteDatabase db = getDatabase();
        db.insert("T_STRING", null, stringRow(groupId, SIZE_GROUP_FIELD_TYPE, context.getString(name)));
        for (String size : sizes) {
            // Only this method's copy of id moves forward, which is why the caller passes id + 6
            // for the second group.
            db.insert("T_STRING", null, stringRow(id++, groupId, size));
        }
        db.insert("T_STRING", null, stringRow(averageId, groupId, context.getString(com.ixsalia.vip.R.string.clothes_size_pants_avg)));
    }

    /**
     * The name goes into both sFieldName and sFieldValue. The row is active, with the current time
     * and nIsUpdated 0.
     */
    private ContentValues stringRow(long id, long fieldType, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("nShopID", getShopId());
        values.put("nUserID", getUserId());
        values.put("nFieldType", fieldType);
        values.put("sFieldName", name);
        values.put("sFieldValue", name);
        values.put("sIsActive", "Y");
        values.put("nOperationTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        return values;
    }

    /**
     * 新增：尺码组没有 id 或没有尺码时保存该组，组中的尺码加到该组（组的 id 已有时沿用）
     */
    public boolean createSizeInfo(com.ixsalia.db.entity.SizeGroup group, boolean isModeMultiSize) {
        // The group id is reused when positive; otherwise the current time becomes the new group
        // id. The group row is written when the group is new or has no sizes. New sizes get now+1,
        // now+2, and so on. For example, a new group at now=1000 with two new sizes gets 1000,
        // 1001 and 1002. There is no transaction, so sizes written before a failure stay.
        SQLiteDatabase db = getDatabase();
        long now = System.currentTimeMillis();
        long groupId = group.getGroupId() > 0 ? group.getGroupId() : now;
        if (group.getChildren().isEmpty() || group.getGroupId() <= 0) {
            boolean saved = db.insertWithOnConflict("T_STRING", null, stringRow(groupId, SIZE_GROUP_FIELD_TYPE, group.getGroupName()),
                    SQLiteDatabase.CONFLICT_REPLACE) != -1;
            if (!saved || group.getChildren().isEmpty()) {
                return saved;
            }
        }
        long id = now + 1;
        for (com.ixsalia.product.models.SizeInfo size : group.getChildren()) {
            long sizeId = size.getCode() > 0 ? size.getCode() : id++;
            if (db.insertWithOnConflict("T_STRING", null, stringRow(sizeId, groupId, size.getName()), SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                return false;
            }
        }
        return true;
    }

    /** 尺码组改名 */
    public boolean updateSizeGroup(com.ixsalia.db.entity.SizeGroup group) {
        ContentValues values = new ContentValues();
        values.put("sFieldName", group.getGroupName());
        values.put("sFieldValue", group.getGroupName());
        values.put("nOperationTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        // The filter also requires nFieldType 3, so passing the id of a size or a colour changes
        // nothing and returns false.
        return getDatabase().update("T_STRING", values, "_id = ? and nShopID = ? and nFieldType = ?",
                new String[]{String.valueOf(group.getGroupId()), getShopId(), String.valueOf(SIZE_GROUP_FIELD_TYPE)}) > 0;
    }

    /** 删除尺码组及其尺码（标记为已删除） */
    public boolean deleteSizeGroup(com.ixsalia.db.entity.SizeGroup group) {
        ContentValues values = new ContentValues();
        values.put("sIsActive", "N");
        values.put("nOperationTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        String id = String.valueOf(group.getGroupId());
        // Marks the group's sizes first, as rows whose nFieldType is the group id. This count is
        // ignored, so the result reflects only the group row itself.
        getDatabase().update("T_STRING", values, "nFieldType = ? and nShopID = ?", new String[]{id, getShopId()});
        return getDatabase().update("T_STRING", values, "_id = ? and nShopID = ?", new String[]{id, getShopId()}) > 0;
    }

    /** 尺码改名，或移到另一个尺码组 */
    public boolean updateSizeInfo(long groupId, com.ixsalia.product.models.SizeInfo size) {
        ContentValues values = new ContentValues();
        values.put("sFieldName", size.getName());
        values.put("sFieldValue", size.getName());
        // Writing groupId into nFieldType is what moves the size; passing its current group only
        // renames it. The filter does not check nFieldType, so any row of this shop with that _id
        // is changed.
        values.put("nFieldType", groupId);
        values.put("nOperationTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        return getDatabase().update("T_STRING", values, "_id = ? and nShopID = ?",
                new String[]{String.valueOf(size.getCode()), getShopId()}) > 0;
    }

    /** 删除尺码（标记为已删除） */
    public boolean deleteSizeInfo(com.ixsalia.product.models.SizeInfo size) {
        ContentValues values = new ContentValues();
        values.put("sIsActive", "N");
        values.put("nOperationTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        // Returns false when no row of this shop has the size's code as its _id.
        return getDatabase().update("T_STRING", values, "_id = ? and nShopID = ?",
                new String[]{String.valueOf(size.getCode()), getShopId()}) > 0;
    }

    // endregion

    // region 服装颜色（T_STRING）：一种颜色一行（nFieldType 为 COLOR_FIELD_TYPE），sFieldName、sFieldValue 为名称，sSpareField1 为颜色值

    /** T_STRING.nFieldType：颜色 */
    public static final int COLOR_FIELD_TYPE = 2;

    /**
     * 店铺的颜色，按排序号和 id；店铺还没有颜色时先存入固定色板（不含“无”），每种颜色有自己的 id
     */
    public List<com.ixsalia.product.models.ColorInfo> getColorList() {
        // queryColors skips inactive rows, so a shop whose colours have all been deleted is given
        // the fixed palette again, unlike size groups.
        List<com.ixsalia.product.models.ColorInfo> colors = queryColors();
        if (colors.isEmpty()) {
            SQLiteDatabase db = getDatabase();
            // 一次存入多行，id 从当前时间和已有的最大 id 之后取，不与其他字典行重复
            long id = System.currentTimeMillis();
            Cursor max = db.rawQuery("select ifnull(max(_id), 0) from T_STRING where nShopID = ?", new String[]{getShopId()});
            try {
                if (max.moveToFirst()) {
                    // For example, with a time of 1000 and a largest _id of 1500, the first colour
                    // gets 1501.
                    id = Math.max(id, max.getLong(0) + 1);
                }
            } finally {
                max.close();
            }
            int sortNo = 0;
            for (com.ixsalia.product.models.ClothesColors color : com.ixsalia.product.models.ClothesColors.values()) {
                if (color == com.ixsalia.product.models.ClothesColors.NONE) {
                    continue;
                }
                ContentValues values = stringRow(id++, COLOR_FIELD_TYPE, context.getString(color.getSecond()));
                // queryColors reads this text back with Long.parseLong, so the column has to hold
                // a decimal number.
                values.put("sSpareField1", String.valueOf(color.getFirst()));
                // sortNo runs 0, 1, 2, and so on, so queryColors, which sorts by nSortNo, returns
                // the colours in palette order.
                values.put("nSortNo", sortNo++);
                db.insert("T_STRING", null, values);
            }
            colors = queryColors();
        }
        return colors;
    }

    private List<com.ixsalia.product.models.ColorInfo> queryColors() {
        List<com.ixsalia.product.models.ColorInfo> colors = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("select _id, sFieldName, sSpareField1 from T_STRING where nShopID = ? and nFieldType = ?"
                        + " and ifnull(sIsActive, 'Y') <> 'N' order by ifnull(nSortNo, 0), _id",
                new String[]{getShopId(), String.valueOf(COLOR_FIELD_TYPE)});
        try {
            while (cursor.moveToNext()) {
                // A row whose sSpareField1 is null or not a number makes Long.parseLong throw
                // NumberFormatException. The parsed long is narrowed to int.
                colors.add(new com.ixsalia.product.models.ColorInfo((int) Long.parseLong(cursor.getString(2)), cursor.getString(1),
                        false, true, cursor.getLong(0)));
            }
        } finally {
            cursor.close();
        }
        return colors;
    }

    // endregion

    /**
     * 是否开启挂单功能（开启后购物车末尾显示“保存挂单”）
     *
     * @param defaultValue 没有设置时的值
     */
    public boolean isHoldEnabled(boolean defaultValue) {
        // defaultValue applies only when no row exists or its value is NULL; a stored "0"
        // overrides a true default.
        return "1".equals(getSetting("hold_enabled", defaultValue ? "1" : "0"));
    }

    public void setHoldEnabled(boolean enabled) {
        putSetting("hold_enabled", enabled ? "1" : "0");
    }

    /**
     * 新建服装商品时按进货价自动计算售价（店铺设置 auto_sale_price）
     */
    public boolean isAutoSalePriceEnabled() {
        // The shop id string is parsed with Long.parseLong, so a non-numeric shop id throws
        // NumberFormatException.
        return "1".equals(DbSettingUtil.getSetting(Long.parseLong(getShopId()), "auto_sale_price", "0", getDatabase()));
    }

    /**
     * 自动售价的加价比例（百分比，店铺设置 auto_sale_price_ratio）：售价 = 进货价 × (1 + 比例 / 100)，默认 100
     */
    public double getAutoSalePriceRatio() {
        // For example, with ratio 25 and a purchase price of 80, the sale price is 80 × 1.25 =
        // 100. A missing setting gives "100", which doubles the price.
        String value = DbSettingUtil.getSetting(Long.parseLong(getShopId()), "auto_sale_price_ratio", "100", getDatabase());
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 100;
        }
    }
}
