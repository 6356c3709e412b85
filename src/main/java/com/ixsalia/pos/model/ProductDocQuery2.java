/*
 * Reads sales documents, order counts and colour/size details from the local SQLite store. Most
 * readers first get a database from the inherited readClothesSizeInfoDatabase and then run SQL
 * built by the append/build helpers. The "?" placeholders are filled by orderQueryArgs or
 * docQueryArgs, whose order must match the SQL text. queryProductDocs turns joined t_productdoc
 * rows into one ProductDocEntity: a header from the first row, then one item per row. Order
 * counting, the recent-order check and soft deletion use the shared BaseModel.database and the
 * shop id from IxsaliaPreferenceManager.
 */
package com.ixsalia.pos.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.BaseModel;
import com.ixsalia.db.chaininventory.OrderDetailTable;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.report.models.ProductDocEntity;
import com.ixsalia.util.StringUtil;
import com.ixsalia.vip.R;

import java.util.Calendar;

public class ProductDocQuery2 extends OrderDetailTable {

    public ProductDocQuery2(Context context) {
        super(context);
    }

    /**
     * Excludes rows flagged deleted (nDeletionFlag = 1). With justCouponRelation it also keeps
     * only rows with nStcokDirection 300001, and queryProductDocs then stamps the header with type
     * 100001.
     */
    public ProductDocEntity getProductDoc(String orderNo, String shopIdStr, boolean justCouponRelation) {
        return queryProductDocs(
                orderNo,
                shopIdStr,
                justCouponRelation,
                " AND (t_productdoc.nDeletionFlag IS NULL OR t_productdoc.nDeletionFlag != 1) " + (justCouponRelation ? " and t_productdoc.nStcokDirection=300001" : "")
        );
    }

    /**
     * 获取已作废的订单
     */
    public ProductDocEntity getDeletedProductDoc(String orderNo, String shopIdStr) {
        // The same query as getProductDoc, but keeps only rows whose nDeletionFlag is exactly 1.
        // The coupon option is always off.
        return queryProductDocs(
                orderNo,
                shopIdStr,
                false,
                " AND (t_productdoc.nDeletionFlag = 1) "
        );
    }

    /**
     * Returns null if no database can be obtained or if the product has no t_product_ext1 row. The
     * current time is passed as both arguments of readClothesSizeInfoDatabase.
     */
    public ClothesSizeInfo getClothesSizeInfo(long nProductID) {
        long currentTimeMillis = System.currentTimeMillis();
        SQLiteDatabase db = null;
        try {
            // An exception here is only printed, and db stays null.
            db = readClothesSizeInfoDatabase(currentTimeMillis, currentTimeMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db == null) {
            return null;
        }
        return readClothesSizeInfo(nProductID, db);
    }

    /**
     * Counts distinct active (sIsActive = 'Y') order numbers for the shop id held in preferences.
     * Returns 0 when the cursor yields no row.
     */
    public int countOrders() {
        IxsaliaPreferenceManager preferenceManager = new IxsaliaPreferenceManager(context);
        String shopId = preferenceManager.getShopId();
        preferenceManager.close();
        int result = 0;
        Cursor cursor = BaseModel.database.rawQuery(
                "select count(distinct sOrderNo) from t_order " +
                        "where nShopID=? and sIsActive='Y' " +
                        " order by nOperationTime desc; "
                , new String[]{
                        shopId
                }
        );
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * 根据 orderNo 判断改单的原始单号
     *
     * @param orderNo       订单号
     * @param shopIdStr shopId
     * @return 原单号, 原单时间
     */
    public Pair<String, String> findOrderPair(String orderNo, String shopIdStr) {
        // Any exception, including one raised when db is null at rawQuery, is printed and leads to
        // a null result. Only the first row is used. The second element of the pair is the row's
        // nDateTime column read as a string.
        long shopId = StringUtil.parseLong(shopIdStr);
        SQLiteDatabase db = null;
        String[] parameters = {orderNo};
        Cursor cursor = null;
        Pair<String, String> result = null;
        try {
            db = readClothesSizeInfoDatabase(shopId, shopId);
            StringBuilder sql = buildSameOrderQuery();
            cursor = db.rawQuery(sql.toString(), parameters);
            if (cursor.moveToNext()) {
                //找到相关重复的订单
                String extOrderNo = cursor.getString(0);
                String deleteUserUid = cursor.getString(1);
                result = new Pair<>(extOrderNo, deleteUserUid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * True only when the first matching row has an sSpareField4 value that StringUtil.isNull does
     * not treat as empty. False when the database cannot be obtained or when no row matches.
     */
    public boolean hasExtOrderNo(String orderNo, String shopIdStr) {
        long shopId = StringUtil.parseLong(shopIdStr);
        SQLiteDatabase db = null;
        try {
            db = readClothesSizeInfoDatabase(shopId, shopId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db == null) {
            return false;
        }
        StringBuilder sql = new StringBuilder();
        appendOrderNoSql(sql);
        // docQueryArgs supplies exactly the two placeholders of appendOrderNoSql: the order
        // number, then the shop id.
        Cursor cursor = db.rawQuery(sql.toString(), docQueryArgs(orderNo));
        boolean result = cursor.moveToFirst() && !StringUtil.isNull(cursor.getString(cursor.getColumnIndex("sSpareField4")));
        cursor.close();
        return result;
    }

    /**
     * Selects non-deleted documents of transaction type 100015 that join an extension row of
     * nExtendType 5. The ext column is sSpareField4, which hasExtOrderNo tests.
     */
    public void appendOrderNoSql(StringBuilder sql) {
        sql.append("select distinct  doc.sOrderNo, ext.sSpareField4 from ");
        sql.append("t_productdoc doc left join ");
        sql.append("t_productdoc_ext1 ext on doc._id=ext.nProductDocID   where (doc.nDeletionFlag IS NULL OR doc.nDeletionFlag != 1) and doc.sOrderNo = ? ");
        sql.append("  and doc.nProductTransacType = 100015 and ext.nExtendType = 5  and doc.nShopID=? ");
    }

    /**
     * Writes the given shopId into both nPhysicalInventoryID and sSpareField5, then calls the
     * inherited update with orderNo. Its boolean result is passed through.
     */
    public boolean checkPhysicalInventory(String orderNo, String shopId) {
        put("nPhysicalInventoryID", shopId);
        put("sSpareField5", shopId);
        return update(orderNo);
    }

    /**
     * 判断订单是否在一天内
     */
    public boolean hasRecentOrder(String gradeName) {
        // The hour, minute and second fields are zeroed to reach the start of today. Subtracting
        // 24 hours then gives the start of yesterday. At 15:00 the window therefore spans about 39
        // hours, from yesterday's start to now.
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        String sql = "select * from t_order  where nShopID=? and sIsActive='Y' " +
                "and nPhysicalInventoryID = ? " +
                " and nOperationTime between " + (c.getTimeInMillis() - 24 * 3600 * 1000) + " and " + System.currentTimeMillis();
        IxsaliaPreferenceManager preferenceManager = new IxsaliaPreferenceManager(context);
        String shopId = preferenceManager.getShopId();
        preferenceManager.close();
        // gradeName is bound to nPhysicalInventoryID, not to a time column.
        Cursor cursor = BaseModel.database.rawQuery(sql, new String[]{shopId, gradeName});
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * 获取当前单的所有参数
     *
     * @param orderNo 订单id
     * @return 参数集合
     */
    @NonNull
    public String[] orderQueryArgs(String orderNo) {
        // Three values in placeholder order for appendProductDocSql: sOrderNo, ext.sSpareField4
        // (the same order number), then nShopID.
        return new String[]{
                orderNo,
                orderNo,
                getShopIdStr()
        };
    }

    /**
     * 获取当期那单的基本参数
     *
     * @param orderNo 订单id
     * @return 参数集合
     */
    @NonNull
    public String[] docQueryArgs(String orderNo) {
        // Two values in placeholder order for appendOrderNoSql: sOrderNo, then nShopID.
        return new String[]{
                orderNo,
                getShopIdStr()};
    }

    public ProductDocEntity queryProductDocs(String orderNo, String shopIdStr, boolean justCouponRelation, String order_deletion_mark_whereCondition) {
        long shopId = StringUtil.parseLong(shopIdStr);
        SQLiteDatabase db = null;
        try {
            db = readClothesSizeInfoDatabase(shopId, shopId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db == null) {
            return null;
        }
        // If no row matches, table stays null and null is returned. The shopIdStr argument only
        // selects the database; the SQL filters by getShopIdStr.
        Cursor cursor = null;
        ProductDocEntity table = null;
        int transactionType = 0;
        StringBuilder sql = new StringBuilder();
        appendProductDocSql(sql, order_deletion_mark_whereCondition);
        cursor = db.rawQuery(sql.toString(), orderQueryArgs(orderNo));
        if (cursor != null) {
            // Header fields are taken only from the first row. Every row, the first included,
            // becomes an item through addItem, using its own transactionType.
            boolean first = true;
            while (cursor.moveToNext()) {
                transactionType = cursor.getInt(0);
                if (first) {
                    first = false;
                    // Column 5 is tu1.sUserName. When it is null or empty, column 6,
                    // tu1.sUserPhone, is used as the name instead.
                    String guiderName = cursor.getString(5);
                    if (guiderName == null || guiderName.length() == 0) {
                        guiderName = cursor.getString(6);
                    }
                    // Columns 7, 8, 9, 16 and 18 are nDateTime, nSpareField2, sHeaderText,
                    // nPhysicalInventoryID and sSpareField1. Columns 19, 20 and 29 then give
                    // fSpareField2, the joined guiderName and the guiderUserID alias.
                    table = new ProductDocEntity(cursor.getString(cursor.getColumnIndex("sOrderNo")), justCouponRelation ? 100001 : transactionType,
                            guiderName
                            , cursor.getLong(7), cursor.getInt(8), cursor.getString(9),
                            cursor.getString(16), cursor.getString(18));
                    table.setSpareField2(cursor.getDouble(19));
                    table.setGuiderName(cursor.getString(20));
                    table.setGuiderUserId(cursor.getLong(29));
                }

                String productName = cursor.getString(1);
                double nPrdQtyForTax = cursor.getDouble(2);
                double nPrdQtyForMonney = cursor.getDouble(3);
                double fCost = cursor.getDouble(4);
                // The colour and size columns are read by alias. Color is an int taken from
                // t_string.sFieldValue, while colorName and size fall back to R.string.none when
                // no t_string row matches.
                int colorInt = cursor.getInt(cursor.getColumnIndex("color"));
                String colorName = cursor.getString(cursor.getColumnIndex("colorName"));
                ColorInfo colorInfo = new ColorInfo(colorInt, colorName, false, true, cursor.getLong(cursor.getColumnIndex("colorID")));
                String sizeName = cursor.getString(cursor.getColumnIndex("size"));
                SizeInfo sizeInfo = new SizeInfo(sizeName, cursor.getLong(cursor.getColumnIndex("sizeID")), false, true, -1);
                ClothesSizeInfo clothesSizeInfo = new ClothesSizeInfo(colorInfo, sizeInfo, 0, true, System.currentTimeMillis(), 0);

                // The second argument is true only when column 17, nStcokDirection, equals 300002.
                // Columns 12, 13, 14 and 15 are nProductID, product sSpareField5, nProductType and
                // nSpareField3.
                table.addItem(transactionType, cursor.getInt(17) == 300002, cursor.getLong(12), productName,
                        cursor.getString(13), nPrdQtyForTax,
                        nPrdQtyForMonney,
                        fCost, cursor.getDouble(10),
                        cursor.getInt(11),
                        cursor.getLong(14),
                        cursor.getInt(15),
                        cursor.getLong(21), cursor.getDouble(22),
                        clothesSizeInfo, cursor.getDouble(28),
                        cursor.getInt(23), cursor.getString(cursor.getColumnIndex("sBarcode"))
                );

            }
            cursor.close();
        }
        return table;
    }

    /**
     * Column positions here are read by index in queryProductDocs, so inserting or reordering a
     * select item shifts every later index. Document rows are kept when their own sOrderNo
     * matches, or when their order owns an extension row whose sSpareField4 equals the order
     * number. The caller's deletion condition is appended last, so it must begin with AND.
     */
    public void appendProductDocSql(StringBuilder sql, String deletion_mark_whereCondition) {
        sql.append("select t_productdoc.nProductTransacType ");
        sql.append(",t_productdoc.sProductName,t_productdoc.nProductQty");
        sql.append(",t_productdoc.fSpareField1 ,t_productdoc.fReceived ");
        sql.append(",tu1.sUserName,tu1.sUserPhone,t_productdoc.nDateTime");
        sql.append(",t_productdoc.nSpareField2,t_productdoc.sHeaderText");
        sql.append(",t_productdoc.fSpareField4,t_productdoc.sItemNo");
        sql.append(",t_productdoc.nProductID,t_product.sSpareField5,");
        sql.append("t_product.nProductType,t_productdoc.nSpareField3");
        sql.append(",t_productdoc.nPhysicalInventoryID,t_productdoc.nStcokDirection");
        sql.append(",t_productdoc.sSpareField1,t_productdoc.fSpareField2 ");
        sql.append(",t_user.sUserName as guiderName,t_productdoc._id as productDocID");
        sql.append(",t_productdoc.fAmount fAmount");
        sql.append(",t_productdoc.fSpareField5 numDecimal");
        // The shop id is inlined as literal text in the subqueries and in the pext join. Only the
        // three "?" placeholders are bound from the argument array.
        sql.append(",pext.nSpareField8 colorID, pext.nSpareField9 sizeID,ifnull((select sFieldValue from t_string where t_string._id = pext.nSpareField8 AND t_string.nSHopID=" + getShopIdStr() + "),'') color");
        sql.append(",ifnull((select sFieldValue from t_string where _id = pext.nSpareField9 AND t_string.nSHopID=" + getShopIdStr() + " LIMIT 1),'" + context.getString(R.string.none) + "') size,t_productdoc.fStockAmount fStockAmount,t_productdoc.sSpareField5 guiderUserID ");
        sql.append(",ifnull((select sFieldName from t_string where t_string._id = pext.nSpareField8 AND t_string.nSHopID=" + getShopIdStr() + "),'" + context.getString(R.string.none) + "') colorName,t_productdoc.sOrderNo   ");
        sql.append(",t_product.sBarcode sBarcode ");
        sql.append(" from ");
        sql.append("t_productdoc ");
        sql.append(" left join t_product on t_product._id=t_productdoc.nProductID and t_product.nShopID=t_productdoc.nShopID");
        sql.append(" left join t_product_ext1 pext on t_productdoc.nProductID = pext._id and pext.nShopID = " + getShopIdStr());
        sql.append(" left join t_user as tu1 on tu1._id=t_productdoc.nUserID and tu1.nShopID=t_productdoc.nShopID ");
        sql.append(" left JOIN t_user ON t_user._id = t_productdoc.sSpareField5 and t_user.nShopID=t_productdoc.nShopID ");
        sql.append(" where (t_productdoc.sOrderNo=? ");
        sql.append(" or t_productdoc.sOrderNo IN (SELECT doc.sOrderNo FROM T_PRODUCTDOC doc WHERE doc._id IN (SELECT ext.nProductDocID ");
        sql.append("FROM T_PRODUCTDOC_EXT1 ext WHERE ext.sSpareField4=? and ext.nShopID = " + getShopIdStr() + ")))");
        // Only these seven transaction types are read. Other document types for the same order are
        // ignored.
        sql.append(" and t_productdoc.nShopID=? and t_productdoc.nProductTransacType in(100001,100015,100045,100060,100066,100047,100068)");
        sql.append(deletion_mark_whereCondition);
    }

    @NonNull
    public StringBuilder buildSameOrderQuery() {
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct doc.sOrderNo ,doc.nDateTime FROM  t_productdoc doc ");
        sql.append("where doc.sOrderNo = (");
        sql.append("SELECT distinct ext.sSpareField4 ");
        sql.append("FROM t_productdoc_ext1 ext INNER JOIN t_productdoc doc ON doc._id = ext.nProductDocID ");
        sql.append("WHERE doc.sOrderNo=?  and ext.sSpareField4 is not null  and length(ext.sSpareField4) >0 )  and doc.nShopID=" + getShopIdStr());
        return sql;
    }

    /**
     * Soft delete: sIsActive becomes 'N', nIsUpdated is reset to 0, and 10000 is added to
     * nUpdateFlag. A null flag becomes 10000 and a flag of 3 becomes 10003. A broadcast then tells
     * listeners the take-orders count changed, and the change is recorded for sync. The method
     * returns true in every case.
     */
    public boolean deleteOrder(String orderId) {
        IxsaliaPreferenceManager preferenceManager = new IxsaliaPreferenceManager(context);
        String shopId = preferenceManager.getShopId();
        preferenceManager.close();

        BaseModel.database.execSQL("UPDATE T_ORDER SET nUpdateFlag = CASE WHEN nUpdateFlag is null then 10000 " +
                "ELSE nUpdateFlag + 10000 END, sIsActive = ?, nIsUpdated = 0 " +
                "WHERE sOrderNo = ? and nShopID = ?", new String[]{"N", orderId, shopId});
        context.sendBroadcast(new Intent("pos_activity_change_data_takeorderscount"));
        DbSyncUtil.instance
                .recordChange(orderId, 3, 5, "删除挂单订单");
        return true;
    }

    /**
     * Reads the colour and size of one product from t_product_ext1, with the shop id taken from
     * RootApplication's db helper rather than from a parameter. Returns null when the product has
     * no extension row. The cursor is closed on both paths.
     */
    public ClothesSizeInfo readClothesSizeInfo(long nProductID, SQLiteDatabase db) {

        // nProductID is concatenated into the SQL and rawQuery receives no arguments. Only size
        // and colorName have an R.string.none fallback; color has none.
        String sql = "select pext.nSpareField8 colorID," +
                "pext.nSpareField9 sizeID," +
                "(select sFieldValue from t_string where _id = pext.nSpareField8 AND nSHopID=" + RootApplication.getDbHelper().getShopId() + ") color " +
                ", ifnull((select sFieldValue from t_string where _id = pext.nSpareField9 AND nSHopID=" + RootApplication.getDbHelper().getShopId() + "),'" + context.getString(R.string.none) + "') size " +
                ",ifnull((select sFieldName from t_string where _id = pext.nSpareField8 AND nSHopID=" + RootApplication.getDbHelper().getShopId() + "),'" + context.getString(R.string.none) + "') colorName " +
                " from t_product_ext1 pext " +
                " where pext._id =" + nProductID;

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            int colorInt = cursor.getInt(cursor.getColumnIndex("color"));
            String colorName = cursor.getString(cursor.getColumnIndex("colorName"));
            ColorInfo colorInfo = new ColorInfo(colorInt, colorName, false, true, cursor.getLong(cursor.getColumnIndex("colorID")));
            String sizeName = cursor.getString(cursor.getColumnIndex("size"));
            SizeInfo sizeInfo = new SizeInfo(sizeName, cursor.getLong(cursor.getColumnIndex("sizeID")), false, true, -1);
            ClothesSizeInfo clothesSizeInfo = new ClothesSizeInfo(colorInfo, sizeInfo, 0, true, System.currentTimeMillis(), 0);
            cursor.close();
            return clothesSizeInfo;
        }
        cursor.close();

        return null;
    }


}
