package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;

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
        String ids = taxIds != null ? taxIds : productTaxIds(productId);
        ArrayList<TaxEntity> taxes = new ArrayList<>();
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
}
