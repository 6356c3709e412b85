/*
 * Data access for products and product attribute rules in the current shop. Product reads share
 * one column list, which toProduct maps into ProductEntity. Stock and status changes write
 * T_PRODUCT directly and reset nIsUpdated to 0. Attribute rules are validated and checked for
 * duplicate active names, then inserted, updated, or soft-deleted by setting sIsActive to 'N'.
 * Methods that can fail for a reason store it in errorMessage, which getErrorMessage returns.
 * Every statement here is limited to the current shop id.
 */
package com.ixsalia.db.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.entity.RechargeGiftProductEntity;
import com.ixsalia.db.entity.ProductAttributeRuleEntity;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.db.entity.ProductEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品（T_PRODUCT）的单条读取和状态修改，以及商品属性（T_ATTRIBUTE_RULE）的增删改查
 */
public class ProductDao extends SqlModel {
    /** 读取商品的列：与收银商品查询一致，成本价取 fBuyPrice */
    private static final String PRODUCT_COLUMNS = "_id, sProductName, sSpareField5, ifnull(fSalePrice, 0), "
            + "ifnull(nStockQty, 0), ifnull(nProductStatus, 600001), ifnull(nProductType, 0), sProductNumber, "
            + "ifnull(fDiscountSalePrice, 0), sBarcode, ifnull(fStockPrice, 0), ifnull(nFoodCategory, 0), ifnull(fBuyPrice, 0)";

    /**
     * Set by updateStatus and the rule methods: a message on failure, empty after success.
     */
    private String errorMessage = "";

    /**
     * 商品库存加 qty（可为负）
     */
    public boolean updateStockQty(long productId, double qty) {
        // The quantity is added in SQL with NULL stock counting as 0, so stock 5 with qty -2
        // becomes 3, and nIsUpdated is reset to 0. The method returns true whenever execSQL does
        // not throw, whether or not a row matched.
        getDatabase().execSQL("UPDATE T_PRODUCT SET nStockQty = ifnull(nStockQty, 0) + ?, nIsUpdated = 0 WHERE _id = ? AND nShopID = ?",
                new Object[]{qty, productId, getShopId()});
        return true;
    }

    public ProductDao(Context context) {
        super(context, "T_PRODUCT");
    }

    /**
     * 会员充值赠送的商品出库：库存减去赠送数量
     */
    public boolean insertProduct(RechargeGiftProductEntity recharge) {
        // The gift amount is negated, so giving 2 units lowers stock by 2.
        return updateStockQty(recharge.getGiftProduct().ID, -recharge.getGiftAmount());
    }

    /**
     * 最近一次失败的原因
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    // region 商品

    private static ProductEntity toProduct(Cursor c) {
        // Indexes follow PRODUCT_COLUMNS. Indexes 0 to 10 go to the constructor in order, 11
        // (nFoodCategory) becomes the category, and 12 (fBuyPrice) becomes the cost price.
        ProductEntity product = new ProductEntity(c.getLong(0), c.getString(1), c.getString(2), c.getDouble(3),
                c.getDouble(4), c.getInt(5), c.getLong(6), c.getString(7), c.getDouble(8), c.getString(9), c.getDouble(10));
        product.setCategory(c.getInt(11));
        product.setCostPrice(c.getDouble(12));
        return product;
    }

    /**
     * 商品的库存流水（销售、退货、入库、出库、盘点），按时间先后：nDateTime 时间，sStockQty 变动数量（增加为正），
     * sStockPrice 单价，nStatus 0 有效、1 已删除；pStockQty、pStockPrice 为商品现在的库存和进货价
     */
    public ArrayList<Map<String, String>> queryStockDetails(long productId) {
        ArrayList<Map<String, String>> details = new ArrayList<>();
        // Quantities for transaction types 100004 and 100015 keep their sign, while those for
        // 100001 and 100005 are negated, so each row's direction follows its type. The join
        // repeats the product's current stock and stock price on every row, and rows are ordered
        // by nDateTime.
        try (Cursor cursor = getDatabase().rawQuery("select d.nDateTime, case when d.nProductTransacType in (100004, 100015)"
                        + " then d.nProductQty else -d.nProductQty end, ifnull(d.fPrice, 0), ifnull(d.nDeletionFlag, 0),"
                        + " ifnull(p.nStockQty, 0), ifnull(p.fStockPrice, 0) from T_PRODUCTDOC d"
                        + " join T_PRODUCT p on p._id = d.nProductID and p.nShopID = d.nShopID"
                        + " where d.nProductID = ? and d.nShopID = ? and d.nProductTransacType in (100001, 100015, 100004, 100005)"
                        + " order by d.nDateTime",
                new String[]{String.valueOf(productId), getShopId()})) {
            // Key order must match the select list, since cursor column i is stored as a string
            // under keys[i].
            String[] keys = {"nDateTime", "sStockQty", "sStockPrice", "nStatus", "pStockQty", "pStockPrice"};
            while (cursor.moveToNext()) {
                Map<String, String> detail = new HashMap<>();
                for (int i = 0; i < keys.length; i++) {
                    detail.put(keys[i], cursor.getString(i));
                }
                details.add(detail);
            }
        }
        return details;
    }

    /**
     * 本店的一个商品，没有时为 null
     */
    public ProductEntity getProductById(long productId) {
        Cursor cursor = getDatabase().rawQuery("select " + PRODUCT_COLUMNS + " from T_PRODUCT where _id = ? and nShopID = ?",
                new String[]{String.valueOf(productId), getShopId()});
        try {
            return cursor.moveToFirst() ? toProduct(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 同 {@link #getProductById(long)}，ID 不是数字时为 null
     */
    public ProductEntity getProductById(String productId) {
        try {
            // Surrounding spaces are trimmed. A null input, or text such as '12a', throws a
            // RuntimeException that becomes a null result.
            return getProductById(Long.parseLong(productId.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 本店中仍在销售（上架或下架，未删除）的这些商品，按给出的顺序；不存在的跳过
     */
    public List<ProductEntity> queryProducts(long[] productIds) {
        List<ProductEntity> products = new ArrayList<>();
        if (productIds == null) {
            return products;
        }
        for (long productId : productIds) {
            // One query runs per id, so a repeated id appears twice in the result. A NULL status
            // counts as 600001, and 600003 is not in the accepted set.
            Cursor cursor = getDatabase().rawQuery("select " + PRODUCT_COLUMNS + " from T_PRODUCT where _id = ? "
                            + "and nShopID = ? and ifnull(nProductStatus, 600001) in (600001, 600002, 600004)",
                    new String[]{String.valueOf(productId), getShopId()});
            try {
                if (cursor.moveToFirst()) {
                    products.add(toProduct(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return products;
    }

    /**
     * 修改商品状态（600001 上架，600002 下架，600004 售完下架），并标记为待同步
     */
    public boolean updateStatus(long productId, int status) {
        ContentValues values = new ContentValues();
        values.put("nProductStatus", status);
        // The operation time and nIsUpdated = 0 are written together with the status. errorMessage
        // is set when no row of this shop matched.
        values.put("nOperationTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        boolean ok = getDatabase().update("T_PRODUCT", values, "_id = ? and nShopID = ?",
                new String[]{String.valueOf(productId), getShopId()}) > 0;
        errorMessage = ok ? "" : "商品不存在";
        return ok;
    }

    // endregion

    // region 商品属性

    /**
     * 适用于这个商品分类的属性（没有指定分类的属性适用于全部分类），按创建先后
     *
     * @param typeId 商品分类，为空时只取适用于全部分类的属性
     */
    public ArrayList<ProductAttributeRuleEntity> getAttributeRulesByType(String typeId) {
        ArrayList<ProductAttributeRuleEntity> rules = new ArrayList<>();
        // The type list is matched item by item by wrapping it in commas. sTypeIDs '3,12' becomes
        // ',3,12,', which matches typeId '12' through the pattern '%,12,%' but not typeId '1'.
        // Rows with NULL or empty sTypeIDs always pass, and a NULL sIsActive counts as active.
        Cursor cursor = getDatabase().rawQuery("select _id, sName, sRuleValue, ifnull(nRuleType, 0), sTypeIDs "
                        + "from T_ATTRIBUTE_RULE where nShopID = ? and (sIsActive is null or sIsActive <> 'N') "
                        + "and (ifnull(sTypeIDs, '') = '' or (',' || sTypeIDs || ',') like ?) order by _id",
                new String[]{getShopId(), "%," + (typeId == null ? "" : typeId.trim()) + ",%"});
        try {
            while (cursor.moveToNext()) {
                double value;
                try {
                    // An sRuleValue that is NULL or not a number is read as 0, and the rule is
                    // still returned.
                    value = Double.parseDouble(cursor.getString(2));
                } catch (RuntimeException e) {
                    value = 0;
                }
                ProductAttributeRuleEntity rule = new ProductAttributeRuleEntity(cursor.getLong(0), cursor.getString(1), value);
                rule.ruleType = cursor.getInt(3);
                rule.typeIds = cursor.getString(4) == null ? "" : cursor.getString(4);
                rules.add(rule);
            }
        } finally {
            cursor.close();
        }
        return rules;
    }

    /**
     * 属性管理列出的属性：typeId 为空时为全部属性（各分类的），否则同 {@link #getAttributeRulesByType(String)}
     */
    public ArrayList<ProductAttributeRuleEntity> getProductAttributeRules(String typeId) {
        // Only a blank or null typeId lists every active rule of the shop, whatever its type list.
        // Any other value goes to the type-filtered query.
        if (typeId != null && !typeId.trim().isEmpty()) {
            return getAttributeRulesByType(typeId);
        }
        ArrayList<ProductAttributeRuleEntity> rules = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("select _id, sName, sRuleValue, ifnull(nRuleType, 0), sTypeIDs "
                + "from T_ATTRIBUTE_RULE where nShopID = ? and (sIsActive is null or sIsActive <> 'N') order by _id", new String[]{getShopId()});
        try {
            while (cursor.moveToNext()) {
                ProductAttributeRuleEntity rule = new ProductAttributeRuleEntity(cursor.getLong(0), cursor.getString(1),
                        ToastUtil.parseNumber(cursor.getString(2)));
                rule.ruleType = cursor.getInt(3);
                rule.typeIds = cursor.getString(4) == null ? "" : cursor.getString(4);
                rules.add(rule);
            }
        } finally {
            cursor.close();
        }
        return rules;
    }

    private boolean validateRule(String name, String ruleType, String value) {
        // The name must be non-blank, ruleType must parse as an int, and value must parse as a
        // double. Otherwise errorMessage says which check failed and false is returned. A null
        // ruleType or value also fails, because both parsers throw RuntimeExceptions.
        if (name == null || name.trim().isEmpty()) {
            errorMessage = "属性名称不能为空";
            return false;
        }
        try {
            Integer.parseInt(ruleType);
            Double.parseDouble(value);
        } catch (RuntimeException e) {
            errorMessage = "属性值不正确";
            return false;
        }
        return true;
    }

    /**
     * 新增属性
     *
     * @param ruleType 0 加价金额，1 售价百分比
     * @param typeIds  适用的商品分类（逗号分隔，空为全部）
     * @param remark   备注
     */
    public boolean insertRule(String id, String name, String ruleType, String value, String typeIds, String remark) {
        if (!validateRule(name, ruleType, value)) {
            return false;
        }
        // Duplicate names are checked after trimming and only against active rules, so the name of
        // a soft-deleted rule can be reused.
        if (ruleNameExists(name.trim(), null)) {
            errorMessage = "属性名称已存在";
            return false;
        }
        ContentValues values = ruleValues(name, ruleType, value, typeIds, remark);
        // id must parse as a long. The row starts active with nUpdateFlag 0 and belongs to the
        // current shop and user.
        values.put("_id", Long.parseLong(id));
        values.put("nShopID", getShopId());
        values.put("nUserID", getUserId());
        values.put("sIsActive", "Y");
        values.put("nUpdateFlag", 0);
        // CONFLICT_ABORT leaves an existing row with the same _id in place. A -1 result is
        // reported as a save failure.
        boolean ok = getDatabase().insertWithOnConflict("T_ATTRIBUTE_RULE", null, values, SQLiteDatabase.CONFLICT_ABORT) != -1;
        errorMessage = ok ? "" : "保存属性失败";
        return ok;
    }

    /**
     * 修改属性
     */
    public boolean updateRule(String id, String name, String ruleType, String value, String typeIds, String remark) {
        if (!validateRule(name, ruleType, value)) {
            return false;
        }
        // Passing id excludes the rule being edited, so keeping its own name is not a duplicate.
        if (ruleNameExists(name.trim(), id)) {
            errorMessage = "属性名称已存在";
            return false;
        }
        ContentValues values = ruleValues(name, ruleType, value, typeIds, remark);
        boolean ok = getDatabase().update("T_ATTRIBUTE_RULE", values, "_id = ? and nShopID = ?",
                new String[]{id, getShopId()}) > 0;
        if (ok) {
            // After a successful update, a second statement raises nUpdateFlag by 2, with NULL
            // counting as 0, so a flag of 0 becomes 2.
            getDatabase().execSQL("update T_ATTRIBUTE_RULE set nUpdateFlag = ifnull(nUpdateFlag, 0) + 2 "
                    + "where _id = ? and nShopID = ?", new Object[]{id, getShopId()});
        }
        errorMessage = ok ? "" : "属性不存在";
        return ok;
    }

    /**
     * 删除属性（标记为已删除）
     */
    public boolean deleteRule(String id) {
        // Deletion only flips sIsActive to 'N'. The active-only queries and the duplicate-name
        // check then ignore the row.
        ContentValues values = new ContentValues();
        values.put("sIsActive", "N");
        values.put("nOperationTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        boolean ok = getDatabase().update("T_ATTRIBUTE_RULE", values, "_id = ? and nShopID = ?",
                new String[]{id, getShopId()}) > 0;
        errorMessage = ok ? "" : "属性不存在";
        return ok;
    }

    private boolean ruleNameExists(String name, String exceptId) {
        // Any active row of this shop with exactly this name and a different _id counts as a
        // duplicate. insertRule passes no id, so an empty string is bound for the exclusion.
        Cursor cursor = getDatabase().rawQuery("select 1 from T_ATTRIBUTE_RULE where nShopID = ? and sName = ? "
                        + "and (sIsActive is null or sIsActive <> 'N') and _id <> ?",
                new String[]{getShopId(), name, exceptId == null ? "" : exceptId});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private static ContentValues ruleValues(String name, String ruleType, String value, String typeIds, String remark) {
        ContentValues values = new ContentValues();
        // ruleType is parsed again here, so it must be validated first, as insertRule and
        // updateRule do. Every insert and update also gets nIsUpdated 0 and a fresh operation
        // time.
        values.put("sName", name.trim());
        values.put("nRuleType", Integer.parseInt(ruleType));
        values.put("sRuleValue", value);
        values.put("sTypeIDs", typeIds == null ? "" : typeIds);
        values.put("sRemark", remark);
        values.put("nOperationTime", System.currentTimeMillis());
        values.put("nIsUpdated", 0);
        return values;
    }

    // endregion
}
