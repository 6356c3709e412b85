/*
 * Reads and edits product categories stored as T_STRING rows of the current shop. Every read goes
 * through queryTypes, which builds one SQL filter from three flags and returns five display
 * columns in sort order; queryTypeList, getProductTypes and listProductTypes reshape that cursor.
 * The writes check names against live categories first, set nIsUpdated to 0 for upload, and record
 * the reason for a failure in errorMessage.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.db.model.SqlModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 商品分类：T_STRING 中 nFieldType 为 {@link #FIELD_TYPE_PRODUCT_TYPE} 的行。
 * sFieldName 名称，sFieldValue 第二名称，sSpareField1 是否在收银界面隐藏（"0" 显示，"1" 隐藏），
 * sSpareField2 附加信息，nSpareField2 行业分类，nSpareField5 云端版本，nSortNo 排序，sIsActive 'N' 为已删除。
 */
public class ProductTypeDao extends SqlModel {
    /** T_STRING.nFieldType：商品分类 */
    public static final int FIELD_TYPE_PRODUCT_TYPE = 1;
    /** 默认分类（未分类的商品）的 ID */
    public static final long DEFAULT_TYPE_ID = 500000L;

    /**
     * Holds the reason for the last failed write on this instance. Every successful write resets
     * it to empty, so read it right after the call it belongs to.
     */
    private String errorMessage = "";

    public ProductTypeDao(Context context) {
        super(context, "T_STRING");
    }

    /**
     * 最近一次失败的原因
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Column order is fixed and callers read by index: 0 _id, 1 sFieldName, 2 sFieldValue, 3
     * sSpareField1 with null read as "0" (shown), and 4 nSpareField2 with null read as 0.
     */
    private Cursor queryTypes(boolean activeOnly, boolean shownOnCashOnly, boolean includeDefault) {
        StringBuilder sql = new StringBuilder("select _id, sFieldName, sFieldValue, ifnull(sSpareField1, '0'), "
                + "ifnull(nSpareField2, 0) from T_STRING where nShopID = ? and nFieldType = ?");
        if (activeOnly) {
            // A null sIsActive counts as live; only an explicit 'N' marks a deleted category.
            sql.append(" and (sIsActive is null or sIsActive <> 'N')");
        }
        if (shownOnCashOnly) {
            sql.append(" and (sSpareField1 is null or sSpareField1 <> '1')");
        }
        if (!includeDefault) {
            sql.append(" and _id <> ").append(DEFAULT_TYPE_ID);
        }
        // Categories without nSortNo sort as 0, and ties fall back to _id, so the order stays
        // stable between calls.
        sql.append(" order by ifnull(nSortNo, 0), _id");
        return getDatabase().rawQuery(sql.toString(), new String[]{getShopId(), String.valueOf(FIELD_TYPE_PRODUCT_TYPE)});
    }

    /**
     * 分类列表，每项含 "id"、"name"、"name2"、"showOnCash"（"0" 显示）、"category"
     *
     * @param activeOnly      只取未删除的
     * @param shownOnCashOnly 只取在收银界面显示的
     * @param includeDefault  包含默认分类
     */
    public ArrayList<HashMap<String, String>> queryTypeList(boolean activeOnly, boolean shownOnCashOnly,
                                                            boolean includeDefault) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        Cursor cursor = queryTypes(activeOnly, shownOnCashOnly, includeDefault);
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> map = new HashMap<>();
                // Every value is read as a string, so "category" holds the number as text, for
                // example "0" when nSpareField2 is null.
                map.put("id", cursor.getString(0));
                map.put("name", cursor.getString(1));
                map.put("name2", cursor.getString(2));
                map.put("showOnCash", cursor.getString(3));
                map.put("category", cursor.getString(4));
                list.add(map);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * 未删除的分类（包括默认分类），键为 _id、sFieldName
     */
    public ArrayList<HashMap<String, String>> getProductTypes() {
        ArrayList<HashMap<String, String>> types = new ArrayList<>();
        // Includes live categories only, the default one among them. Just id and name are copied,
        // under the column names _id and sFieldName.
        for (HashMap<String, String> type : queryTypeList(true, false, true)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("_id", type.get("id"));
            map.put("sFieldName", type.get("name"));
            types.add(map);
        }
        return types;
    }

    /**
     * 同 {@link #queryTypeList(boolean, boolean, boolean)}
     */
    public List<HashMap<String, String>> listProductTypes(boolean activeOnly, boolean shownOnCashOnly,
                                                          boolean includeDefault) {
        return queryTypeList(activeOnly, shownOnCashOnly, includeDefault);
    }

    /**
     * 分类实体列表（包括默认分类）
     *
     * @param activeOnly 只取未删除的
     * @param typeIds    只取这些 ID（逗号分隔），为空时取全部
     */
    public ArrayList<ProductTypeEntity> getProductTypes(boolean activeOnly, String typeIds) {
        ArrayList<ProductTypeEntity> types = new ArrayList<>();
        Cursor cursor = queryTypes(activeOnly, false, true);
        try {
            List<String> wanted = null;
            // A null or blank typeIds means no ID filter. Otherwise the text is split on commas
            // and each piece trimmed, so "12, 15" gives ["12", "15"].
            if (typeIds != null && !typeIds.trim().isEmpty()) {
                wanted = new ArrayList<>();
                for (String id : typeIds.split(",")) {
                    wanted.add(id.trim());
                }
            }
            while (cursor.moveToNext()) {
                // The filter compares strings against _id read as text, so an entry such as "012",
                // or an empty piece between two commas, matches nothing.
                if (wanted != null && !wanted.contains(cursor.getString(0))) {
                    continue;
                }
                types.add(new ProductTypeEntity(cursor.getLong(0), cursor.getString(1), 100));
            }
        } finally {
            cursor.close();
        }
        return types;
    }

    /**
     * 分类名称，没有时为空串
     */
    public String getTypeName(long typeId) {
        Cursor cursor = getDatabase().rawQuery("select sFieldName from T_STRING where _id = ? and nShopID = ? "
                + "and nFieldType = ?", new String[]{String.valueOf(typeId), getShopId(), String.valueOf(FIELD_TYPE_PRODUCT_TYPE)});
        try {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    private boolean nameExists(String name, String exceptId) {
        // Only live categories of this shop count. The row with ID exceptId is skipped so that a
        // category can keep its own name; a null exceptId is bound as an empty string.
        Cursor cursor = getDatabase().rawQuery("select _id from T_STRING where nShopID = ? and nFieldType = ? "
                        + "and sFieldName = ? and (sIsActive is null or sIsActive <> 'N') and _id <> ?",
                new String[]{getShopId(), String.valueOf(FIELD_TYPE_PRODUCT_TYPE), name, exceptId == null ? "" : exceptId});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * 新建分类
     *
     * @param showOnCash "0" 在收银界面显示，"1" 隐藏
     * @param typeId     新分类的 ID
     * @param extra      附加信息
     * @param category   行业分类
     */
    public boolean createType(String name, String name2, String showOnCash, String typeId, String extra, int category) {
        return createTypeWithVersion(name, name2, showOnCash, typeId, extra, category, 0L);
    }

    /**
     * 新建分类，带云端版本号。同 ID 的分类已存在时替换。
     */
    public boolean createTypeWithVersion(String name, String name2, String showOnCash, String typeId, String extra,
                                         int category, long version) {
        // This check runs before parsing, but a non-numeric typeId still throws
        // NumberFormatException at Long.parseLong below.
        if (typeId == null || typeId.isEmpty()) {
            errorMessage = "分类 ID 为空";
            return false;
        }
        // The new ID itself is excluded, so re-creating a category under its own ID with its old
        // name is accepted and the row is then replaced.
        if (nameExists(name, typeId)) {
            errorMessage = "分类名称已存在";
            return false;
        }
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("_id", Long.parseLong(typeId));
        values.put("nShopID", getShopId());
        values.put("nUserID", getUserId());
        values.put("nFieldType", FIELD_TYPE_PRODUCT_TYPE);
        values.put("sFieldName", name);
        values.put("sFieldValue", name2);
        values.put("sSpareField1", showOnCash);
        values.put("sSpareField2", extra);
        values.put("nSpareField2", category);
        values.put("nSpareField5", version);
        // New categories always start live with nSortNo 0, so they sort by _id among the other
        // unsorted categories.
        values.put("sIsActive", "Y");
        values.put("nSortNo", 0);
        values.put("nOperationTime", now);
        values.put("nUpdateFlag", 0);
        values.put("nIsUpdated", 0);
        // CONFLICT_REPLACE overwrites an existing row with the same key instead of failing; -1
        // comes back only when the write itself fails.
        boolean ok = getDatabase().insertWithOnConflict("T_STRING", null, values,
                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE) != -1;
        errorMessage = ok ? "" : "保存分类失败";
        return ok;
    }

    /**
     * 修改分类
     */
    public boolean updateType(long typeId, String name, String name2, String showOnCash, String extra, int category) {
        if (nameExists(name, String.valueOf(typeId))) {
            errorMessage = "分类名称已存在";
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("sFieldName", name);
        values.put("sFieldValue", name2);
        values.put("sSpareField1", showOnCash);
        values.put("sSpareField2", extra);
        values.put("nSpareField2", category);
        values.put("nOperationTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        // Zero matched rows means the ID is not a product category of this shop, which is reported
        // below as not existing.
        boolean ok = getDatabase().update("T_STRING", values, "_id = ? and nShopID = ? and nFieldType = ?",
                new String[]{String.valueOf(typeId), getShopId(), String.valueOf(FIELD_TYPE_PRODUCT_TYPE)}) > 0;
        if (ok) {
            // Runs only after a successful update, as a separate statement outside any
            // transaction. It adds 2 to nUpdateFlag and treats null as 0, so null becomes 2 and 2
            // becomes 4.
            getDatabase().execSQL("update T_STRING set nUpdateFlag = ifnull(nUpdateFlag, 0) + 2 where _id = ? and nShopID = ?",
                    new Object[]{typeId, getShopId()});
        }
        errorMessage = ok ? "" : "分类不存在";
        return ok;
    }

    /**
     * 删除分类（标记为已删除），其下的商品移到默认分类
     */
    public boolean deleteType(long typeId) {
        // The default category receives the moved products, so deleting it is refused before any
        // write.
        if (typeId == DEFAULT_TYPE_ID) {
            errorMessage = "默认分类不能删除";
            return false;
        }
        // Marking the category deleted and moving its products either both take effect or neither
        // does.
        getDatabase().beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("sIsActive", "N");
            values.put("nOperationTime", System.currentTimeMillis());
            values.put("nIsUpdated", 0);
            int rows = getDatabase().update("T_STRING", values, "_id = ? and nShopID = ? and nFieldType = ?",
                    new String[]{String.valueOf(typeId), getShopId(), String.valueOf(FIELD_TYPE_PRODUCT_TYPE)});
            // Returning here skips setTransactionSuccessful, so endTransaction rolls back; nothing
            // had changed in any case.
            if (rows == 0) {
                errorMessage = "分类不存在";
                return false;
            }
            ContentValues productValues = new ContentValues();
            productValues.put("nProductType", DEFAULT_TYPE_ID);
            productValues.put("nOperationTime", System.currentTimeMillis());
            productValues.put("nIsUpdated", 0);
            // The category's products move to the default category and are flagged for upload. A
            // category with no products updates zero rows, which is not treated as an error.
            getDatabase().update("T_PRODUCT", productValues, "nProductType = ? and nShopID = ?",
                    new String[]{String.valueOf(typeId), getShopId()});
            getDatabase().setTransactionSuccessful();
            errorMessage = "";
            return true;
        } finally {
            getDatabase().endTransaction();
        }
    }

}
