/*
 * Reads and edits the shop's tax rates in T_TAX and the comma-separated tax id list that each
 * product keeps in T_PRODUCT.sSpareField8. Cashiering lookups either read a product's list through
 * productTaxIds or take an explicit list, then resolve the ids with getActiveTax or mark them
 * selected in queryTaxes. The settings methods change a tax and the product lists together in one
 * transaction, with changeProducts rewriting each product's list and PRODUCT_HAS_TAX matching
 * products in SQL.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.ContentValues;

import com.ixsalia.db.entity.TaxEntity;
import com.ixsalia.db.model.SqlModel;

import java.util.ArrayList;

/**
 * 税率表（T_TAX）
 */
public class TaxDao extends SqlModel {

    public TaxDao(Context context) {
        super(context, "T_TAX");
    }

    /**
     * 当前店铺中的税率，没有时为 null。nSpareField1 为计税方式：1 价内税，0 价外税。
     */
    public TaxEntity getTax(long id) {
        // Unlike getActiveTax, this lookup ignores sIsActive, so a disabled tax is still returned,
        // and a null calculation type reads as 0.
        Cursor cursor = getDatabase().rawQuery("select _id, sName, fValue, ifnull(nSpareField1, 0) from T_TAX "
                + "where _id=? and nShopID=?", new String[]{String.valueOf(id), getShopId()});
        try {
            if (cursor.moveToFirst()) {
                return new TaxEntity(cursor.getLong(0), cursor.getString(1), cursor.getDouble(2), cursor.getInt(3));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 商品使用的税（商品的 T_PRODUCT.sSpareField8 为逗号分隔的税 ID），按 ID 顺序；停用的税除外
     *
     * @param taxIds 为 null 时读取商品的税，否则使用这些税 ID（逗号分隔）
     */
    public ArrayList<TaxEntity> getTaxList(long productId, String taxIds) {
        // An explicit taxIds wins even when it is empty; only null falls back to the product's
        // stored list, which is empty when the product is missing.
        String ids = taxIds != null ? taxIds : productTaxIds(productId);
        ArrayList<TaxEntity> taxes = new ArrayList<>();
        // Result order follows the id string, not the numeric id: "5, x,,3" tries 5, skips "x" and
        // the empty piece, then tries 3. A repeated id adds the tax twice, and disabled or missing
        // ids are dropped.
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            try {
                TaxEntity tax = getActiveTax(Long.parseLong(id.trim()));
                if (tax != null) {
                    taxes.add(tax);
                }
            } catch (NumberFormatException e) {
                // 不是税 ID 的部分跳过
            }
        }
        return taxes;
    }

    /**
     * 本店启用的全部税，商品使用的税标记为选中
     *
     * @param productId 为 0 时都不选中
     * @param taxIds    为 null 时读取商品的税，否则这些税（逗号分隔）为选中
     */
    public ArrayList<TaxEntity> queryTaxes(long productId, String taxIds) {
        // Wrapping the list in commas lets only whole ids match: "2,15" becomes ",2,15,", which
        // contains ",15," but not ",1,". Ids are not trimmed here, so with "2, 15" tax 15 stays
        // unselected.
        String selected = "," + (taxIds != null ? taxIds : productId == 0 ? "" : productTaxIds(productId)) + ",";
        ArrayList<TaxEntity> taxes = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("select _id, sName, fValue, ifnull(nSpareField1, 0) from T_TAX "
                + "where nShopID=? and (sIsActive is null or sIsActive<>'N') order by _id", new String[]{getShopId()});
        try {
            while (cursor.moveToNext()) {
                TaxEntity tax = new TaxEntity(cursor.getLong(0), cursor.getString(1), cursor.getDouble(2), cursor.getInt(3));
                tax.isSelected = selected.contains("," + tax.getId() + ",");
                taxes.add(tax);
            }
        } finally {
            cursor.close();
        }
        return taxes;
    }

    private TaxEntity getActiveTax(long id) {
        Cursor cursor = getDatabase().rawQuery("select _id, sName, fValue, ifnull(nSpareField1, 0) from T_TAX "
                + "where _id=? and nShopID=? and (sIsActive is null or sIsActive<>'N')",
                new String[]{String.valueOf(id), getShopId()});
        try {
            return cursor.moveToFirst()
                    ? new TaxEntity(cursor.getLong(0), cursor.getString(1), cursor.getDouble(2), cursor.getInt(3)) : null;
        } finally {
            cursor.close();
        }
    }

    private String productTaxIds(long productId) {
        Cursor cursor = getDatabase().rawQuery("select ifnull(sSpareField8, '') from T_PRODUCT where _id=? and nShopID=?",
                new String[]{String.valueOf(productId), getShopId()});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    // region 税率设置

    /** 商品的 sSpareField8 中含有该税 ID 的条件（逗号分隔的 ID 前后补逗号再比较） */
    private static final String PRODUCT_HAS_TAX = "(',' || ifnull(sSpareField8, '') || ',') LIKE ('%,' || ? || ',%')";

    /**
     * 本店的税（含停用的）个数
     */
    public int getTaxCount() {
        Cursor cursor = getDatabase().rawQuery("select count(*) from T_TAX where nShopID=?", new String[]{getShopId()});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 本店的税，按 ID 顺序，带使用的商品数和是否停用
     *
     * @param activeOnly 只取启用的
     */
    public ArrayList<TaxEntity> getTaxList(boolean activeOnly) {
        ArrayList<TaxEntity> taxes = new ArrayList<>();
        // The subquery reuses PRODUCT_HAS_TAX with the column qualified and its ? replaced by
        // t._id, so each tax counts its own products and the shop id is the only bound argument.
        // Column 4 is 1 for a disabled tax, and column 5 is the product count.
        Cursor cursor = getDatabase().rawQuery("select t._id, t.sName, t.fValue, ifnull(t.nSpareField1, 0), ifnull(t.sIsActive, 'Y') = 'N',"
                + " (select count(*) from T_PRODUCT p where p.nShopID = t.nShopID and p.nProductStatus <> 600003 and "
                + PRODUCT_HAS_TAX.replace("sSpareField8", "p.sSpareField8").replace("?", "t._id") + ")"
                + " from T_TAX t where t.nShopID=?" + (activeOnly ? " and ifnull(t.sIsActive, 'Y') <> 'N'" : "") + " order by t._id",
                new String[]{getShopId()});
        try {
            while (cursor.moveToNext()) {
                // Arguments are id, name, rate, calculation type, product count, then the disabled
                // flag.
                taxes.add(new TaxEntity(cursor.getLong(0), cursor.getString(1), cursor.getDouble(2), cursor.getInt(3),
                        cursor.getInt(5), cursor.getInt(4) == 1));
            }
        } finally {
            cursor.close();
        }
        return taxes;
    }

    /**
     * 使用该税的商品
     */
    public long[] getTaxItemIds(long taxId) {
        // PRODUCT_HAS_TAX binds the tax id as its ?: a product with "3,12" becomes ",3,12,", which
        // matches '%,12,%' for tax 12 but not '%,1,%' for tax 1.
        Cursor cursor = getDatabase().rawQuery("select _id from T_PRODUCT where nShopID=? and nProductStatus <> 600003 and "
                + PRODUCT_HAS_TAX, new String[]{getShopId(), String.valueOf(taxId)});
        try {
            long[] ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getLong(0);
            }
            return ids;
        } finally {
            cursor.close();
        }
    }

    /**
     * 新增税，并加到这些商品上
     *
     * @param pricing 计税方式："1" 价内税，"0" 价外税
     * @param closed  "1" 停用
     */
    public boolean insertTax(String id, String name, String value, String pricing, String closed, long[] items) {
        // The id and the rate are both parsed before the transaction starts, so a non-numeric
        // value throws NumberFormatException before anything is written.
        ContentValues values = taxValues(name, value, pricing, closed);
        values.put("_id", Long.parseLong(id));
        values.put("nShopID", getShopId());
        values.put("nUserID", getUserId());
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // A failed insert, such as an id already taken, returns false, and endTransaction
            // without setTransactionSuccessful leaves the products untouched.
            if (db.insert("T_TAX", null, values) == -1) {
                return false;
            }
            changeProducts(Long.parseLong(id), items, true);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 修改税，加到 newIds 的商品上，从 deleteIds 的商品上去掉
     */
    public boolean updateTax(long id, String name, String value, String pricing, String closed, long[] newIds, long[] deleteIds) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            if (db.update("T_TAX", taxValues(name, value, pricing, closed), "_id=? and nShopID=?",
                    new String[]{String.valueOf(id), getShopId()}) <= 0) {
                // When no tax row of this shop matched, nothing is written and the product lists
                // stay as they were.
                return false;
            }
            changeProducts(id, newIds, true);
            // Additions run before removals, so a product listed in both newIds and deleteIds ends
            // up without the tax.
            changeProducts(id, deleteIds, false);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 删除税，并从商品上去掉
     */
    public boolean deleteTax(long id) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // Links are removed first, but only from the products getTaxItemIds finds (status
            // other than 600003). The transaction commits even when no tax row is deleted, and the
            // result reports only the delete.
            changeProducts(id, getTaxItemIds(id), false);
            boolean deleted = db.delete("T_TAX", "_id=? and nShopID=?", new String[]{String.valueOf(id), getShopId()}) > 0;
            db.setTransactionSuccessful();
            return deleted;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 删除多个税（逗号分隔的 ID）
     */
    public boolean deleteTaxes(String ids) {
        boolean deleted = true;
        // Each id is deleted in its own transaction, and a failed delete does not stop the loop;
        // the result is false if any tax was not deleted. A non-numeric id throws, and the
        // deletions made before it stay committed.
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                deleted &= deleteTax(Long.parseLong(id.trim()));
            }
        }
        return deleted;
    }

    private static ContentValues taxValues(String name, String value, String pricing, String closed) {
        ContentValues values = new ContentValues();
        values.put("sName", name);
        // Double.parseDouble throws on a non-numeric rate; nIsUpdated 0 marks the row as not yet
        // synced, the opposite of the 1 set by SyncMarks.
        values.put("fValue", Double.parseDouble(value));
        values.put("nSpareField1", "1".equals(pricing) ? TaxEntity.TYPE_INCLUDED : TaxEntity.TYPE_ADDED);
        values.put("sIsActive", "1".equals(closed) ? "N" : "Y");
        values.put("nOperationTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        return values;
    }

    /**
     * 把税 ID 加到（或从）商品的 sSpareField8 上（去掉）
     */
    private void changeProducts(long taxId, long[] productIds, boolean add) {
        if (productIds == null) {
            return;
        }
        for (long productId : productIds) {
            ArrayList<String> ids = new ArrayList<>();
            // Existing copies of taxId are removed before it is appended, so the list never holds
            // it twice and an added tax moves to the end: adding 7 to "7,3" gives "3,7", and
            // removing 3 from "3,7" gives "7".
            for (String tax : productTaxIds(productId).split(",")) {
                if (!tax.trim().isEmpty() && !tax.trim().equals(String.valueOf(taxId))) {
                    ids.add(tax.trim());
                }
            }
            if (add) {
                ids.add(String.valueOf(taxId));
            }
            ContentValues values = new ContentValues();
            values.put("sSpareField8", android.text.TextUtils.join(",", ids));
            values.put("nIsUpdated", 0);
            getDatabase().update("T_PRODUCT", values, "_id=? and nShopID=?", new String[]{String.valueOf(productId), getShopId()});
        }
    }

    // endregion
}
