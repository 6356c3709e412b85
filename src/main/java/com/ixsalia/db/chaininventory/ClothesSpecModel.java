/*
 * Looks up T_STRING row ids by exact name for the current shop. Every lookup returns 0 when no
 * active row matches. A size's field type is its group's id, so getSizeId needs the id that
 * getSizeGroupId returns.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.model.SqlModel;

/**
 * 服装规格（T_STRING 中的尺码组、尺码和颜色）按名称查找 id；没有时为 0
 */
public class ClothesSpecModel extends SqlModel {

    public ClothesSpecModel(Context context) {
        super(context, "T_STRING");
    }

    private long findId(String name, long fieldType) {
        // The = comparison is SQLite's default case-sensitive match. Inactive rows are skipped,
        // and among duplicate names the lowest _id wins.
        Cursor cursor = getDatabase().rawQuery("select _id from T_STRING where nShopID = ? and nFieldType = ? and sFieldName = ?"
                        + " and ifnull(sIsActive, 'Y') <> 'N' order by _id limit 1",
                new String[]{getShopId(), String.valueOf(fieldType), name});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }

    /** 尺码组 */
    public long getSizeGroupId(String name) {
        return findId(name, ClothesAutoSaleSettings.SIZE_GROUP_FIELD_TYPE);
    }

    /** 尺码组中的尺码 */
    public long getSizeId(String name, long sizeGroupId) {
        // When the group lookup has failed and passes 0, this searches rows with nFieldType 0
        // instead of stopping.
        return findId(name, sizeGroupId);
    }

    /** 颜色（颜色在店铺色板中的 id） */
    public long getColorSort(String name) {
        // Returns the colour row's _id, the value getColorList rows carry.
        return findId(name, ClothesAutoSaleSettings.COLOR_FIELD_TYPE);
    }
}
