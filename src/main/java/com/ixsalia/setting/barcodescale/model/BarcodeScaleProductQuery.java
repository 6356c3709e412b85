/*
 * Reads the products that can go to a barcode scale and saves their scale attributes. query and
 * findByBarcode run the same join of T_PRODUCT with T_PRODUCT_EXT1 for the current shop and build
 * entities from the same eight columns. Each entity's send state is read from the
 * barcode_scale_send_state preferences, keyed by product id. saveStates writes those states back.
 * saveScaleAttributes writes PLU and hot key into the extension table inside one transaction, and
 * it sets nExtendType to 1, which is the condition query adds when the scale product range is 1.
 */
package com.ixsalia.setting.barcodescale.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.model.SqlModel;
import com.ixsalia.print.usage.PrintTextFormat;
import com.ixsalia.setting.scale.entity.BarScaleProductEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 可以下发到条码秤的商品：本店在售商品（称重设置的商品范围为 1 时只要设了条码秤属性的），
 * PLU 和快捷键取自商品扩展表，秤码取自商品表。下发状态按商品记在 SharedPreferences
 * （barcode_scale_send_state）里。
 * <p>
 * 排序码：1、2 名称，3、4 数量，5、6 零售价，7、8 PLU，9、10 快捷键，11、12 状态；奇数升序，偶数降序。
 */
public class BarcodeScaleProductQuery extends SqlModel {
    private static final String STATE_PREFS = "barcode_scale_send_state";

    public BarcodeScaleProductQuery(Context context) {
        super(context, "T_PRODUCT");
    }

    /**
     * 名称符合 nameFilter（LIKE 模式，如 "%苹果%"）的商品，按 sort 排好。
     */
    public ArrayList<BarScaleProductEntity> query(int sort, String nameFilter) {
        // Column order is fixed and the Builder calls below read by index. The left join keeps
        // products that have no extension row, and the ifnull defaults make those come back with
        // PLU 0 and hot key '0'.
        String sql = "select p._id, p.sProductName, p.sBarcode, ifnull(p.fSalePrice, 0), ifnull(p.nStockQty, 0), "
                + "ifnull(e.nSpareField1, 0), ifnull(e.sSpareField2, '0'), ifnull(p.nSpareField3, 0) "
                + "from T_PRODUCT p left join T_PRODUCT_EXT1 e on e._id = p._id and e.nShopID = p.nShopID "
                + "where p.nShopID = ? and (p.nProductStatus = 600001 or p.nProductStatus = 600002) "
                + "and p.sProductName like ?";
        // For range 1 this condition also drops products with no extension row, because
        // e.nExtendType is null for them.
        if (LQKConfiguration.getInstance().getScaleProductRange() == 1) {
            sql += " and e.nExtendType = 1";
        }
        ArrayList<BarScaleProductEntity> products = new ArrayList<>();
        SharedPreferences states = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        // A null filter falls back to "%%", which matches every name.
        Cursor cursor = getDatabase().rawQuery(sql, new String[]{getShopId(), nameFilter == null ? "%%" : nameFilter});
        try {
            while (cursor.moveToNext()) {
                BarScaleProductEntity product = new BarScaleProductEntity.Builder()
                        .setName(cursor.getString(1))
                        .setBarcode(cursor.getString(2))
                        .setPrice(PrintTextFormat.amount(cursor.getDouble(3)))
                        .setPlu(cursor.getInt(5))
                        .setHotKey(PrintTextFormat.toDouble(cursor.getString(6)))
                        .setScaleCode(cursor.getInt(7))
                        .build();
                product.setProductId(cursor.getString(0));
                product.setQuantity(cursor.getDouble(4));
                // Products with no stored state default to STATE_NOT_SENT.
                product.setState(states.getInt(product.getProductId(), BarScaleProductEntity.STATE_NOT_SENT));
                products.add(product);
            }
        } finally {
            cursor.close();
        }
        // Sorting is done in memory rather than in SQL, so the state column, which exists only in
        // preferences, can be sorted on as well.
        Collections.sort(products, comparator(sort));
        return products;
    }

    /**
     * 条码为 barcode 的在售商品，没有时为 null。
     */
    public BarScaleProductEntity findByBarcode(String barcode) {
        SharedPreferences states = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        Cursor cursor = getDatabase().rawQuery("select p._id, p.sProductName, p.sBarcode, ifnull(p.fSalePrice, 0), "
                        + "ifnull(p.nStockQty, 0), ifnull(e.nSpareField1, 0), ifnull(e.sSpareField2, '0'), ifnull(p.nSpareField3, 0) "
                        + "from T_PRODUCT p left join T_PRODUCT_EXT1 e on e._id = p._id and e.nShopID = p.nShopID "
                        + "where p.nShopID = ? and (p.nProductStatus = 600001 or p.nProductStatus = 600002) and p.sBarcode = ?",
                new String[]{getShopId(), barcode});
        try {
            // Only the first matching row is used if several products share the barcode.
            if (!cursor.moveToFirst()) {
                return null;
            }
            BarScaleProductEntity product = new BarScaleProductEntity.Builder()
                    .setName(cursor.getString(1))
                    .setBarcode(cursor.getString(2))
                    .setPrice(PrintTextFormat.amount(cursor.getDouble(3)))
                    .setPlu(cursor.getInt(5))
                    .setHotKey(PrintTextFormat.toDouble(cursor.getString(6)))
                    .setScaleCode(cursor.getInt(7))
                    .build();
            product.setProductId(cursor.getString(0));
            product.setQuantity(cursor.getDouble(4));
            product.setState(states.getInt(product.getProductId(), BarScaleProductEntity.STATE_NOT_SENT));
            return product;
        } finally {
            cursor.close();
        }
    }

    /**
     * 保存商品的 PLU 和快捷键（商品扩展表，标记为待同步）。快捷键已被别的商品占用时，那个商品的快捷键清为 0。
     *
     * @return 被占用而清掉的快捷键，没有占用时为 0
     */
    public int saveScaleAttributes(BarScaleProductEntity product) {
        SQLiteDatabase db = getDatabase();
        String now = String.valueOf(System.currentTimeMillis());
        int occupied = 0;
        db.beginTransaction();
        try {
            // A hot key of 0 means none and is never checked for conflicts, so many products can
            // hold 0.
            if (product.getHotKey() != 0) {
                // This lookup only decides the return value. The update below clears the key on
                // every other product that holds it, whether or not a row was found.
                Cursor cursor = db.rawQuery("select _id from T_PRODUCT_EXT1 where nShopID = ? and sSpareField2 = ? and _id <> ?",
                        new String[]{getShopId(), String.valueOf(product.getHotKey()), product.getProductId()});
                try {
                    if (cursor.moveToFirst()) {
                        occupied = product.getHotKey();
                    }
                } finally {
                    cursor.close();
                }
                // Cleared products get nIsUpdated 0 and a new operation time as well, so their
                // change is marked for sync like the edited product's.
                db.execSQL("update T_PRODUCT_EXT1 set sSpareField2 = '0', nIsUpdated = 0, nOperationTime = ? "
                                + "where nShopID = ? and sSpareField2 = ? and _id <> ?",
                        new Object[]{now, getShopId(), String.valueOf(product.getHotKey()), product.getProductId()});
            }
            ContentValues values = new ContentValues();
            values.put("nSpareField1", product.getPlu());
            values.put("sSpareField2", String.valueOf(product.getHotKey()));
            values.put("nExtendType", 1);
            values.put("nIsUpdated", 0);
            values.put("nOperationTime", now);
            int updated = db.update("T_PRODUCT_EXT1", values, "_id = ? and nShopID = ?",
                    new String[]{product.getProductId(), getShopId()});
            // When no extension row exists for this product and shop, one is inserted with the
            // same values plus its ids. Both writes happen inside the transaction begun above.
            if (updated == 0) {
                values.put("_id", product.getProductId());
                values.put("nShopID", getShopId());
                values.put("nUserID", getUserId());
                db.insert("T_PRODUCT_EXT1", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return occupied;
    }

    /**
     * 记下这些商品的下发状态。
     */
    public void saveStates(List<BarScaleProductEntity> products) {
        // Entities with a null product id are skipped because they have no key. apply writes
        // asynchronously, so a read right after may still see old values.
        SharedPreferences.Editor editor = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit();
        for (BarScaleProductEntity product : products) {
            if (product.getProductId() != null) {
                editor.putInt(product.getProductId(), product.getState());
            }
        }
        editor.apply();
    }

    private static Comparator<BarScaleProductEntity> comparator(int sort) {
        Comparator<BarScaleProductEntity> comparator;
        // Maps each sort code pair to one column: for example 5 and 6 give (5+1)/2 = 3, price.
        // Codes outside 1 to 12, including 0, fall through to name.
        switch ((sort + 1) / 2) {
            case 2:
                comparator = (a, b) -> Double.compare(a.getQuantity(), b.getQuantity());
                break;
            case 3:
                comparator = (a, b) -> Double.compare(PrintTextFormat.toDouble(a.getPrice()), PrintTextFormat.toDouble(b.getPrice()));
                break;
            case 4:
                comparator = (a, b) -> Integer.compare(a.getPlu(), b.getPlu());
                break;
            case 5:
                comparator = (a, b) -> Integer.compare(a.getHotKey(), b.getHotKey());
                break;
            case 6:
                comparator = (a, b) -> Integer.compare(a.getState(), b.getState());
                break;
            default:
                comparator = (a, b) -> String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
        }
        // Even codes reverse the comparator, so 6 sorts by price descending and 0 sorts by name
        // descending.
        return sort % 2 == 0 ? comparator.reversed() : comparator;
    }
}
