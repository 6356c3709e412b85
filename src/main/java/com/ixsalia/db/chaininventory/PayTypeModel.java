/*
 * Manages the current shop's custom payment types as T_STRING rows with nFieldType 10013. Two
 * separate markers are used: sIsActive "N" means disabled, and nSpareField1 1 means deleted.
 * queryPayTypes can filter on either. Every change goes through updateCustom, which stamps
 * nOperationTime and matches by id, shop and custom field type.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.entity.PayTypeEntity;
import com.ixsalia.db.model.SqlModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺自定义的支付方式：T_STRING 中 nFieldType 为 {@link #FIELD_TYPE_CUSTOM_PAY_TYPE} 的行，
 * sFieldName 为名称，sIsActive 为是否启用，nSortNo 为排序
 */
public class PayTypeModel extends SqlModel {
    /** 自定义支付方式的支付方式 ID，也是它在 T_STRING 中的 nFieldType */
    public static final int FIELD_TYPE_CUSTOM_PAY_TYPE = 10013;

    public PayTypeModel(Context context) {
        super(context, "T_STRING");
    }

    /**
     * @param enabledOnly    只取启用的
     * @param includeDeleted 包括已删除（nDeletionFlag 为 1）的
     */
    public List<PayTypeEntity> queryPayTypes(boolean enabledOnly, boolean includeDeleted) {
        // A null sIsActive is read as 'Y', so such a row counts as enabled.
        StringBuilder sql = new StringBuilder("select _id, sFieldName, ifnull(sIsActive, 'Y') from T_STRING "
                + "where nShopID = ? and nFieldType = ?");
        if (enabledOnly) {
            sql.append(" and (sIsActive is null or sIsActive <> 'N')");
        }
        if (!includeDeleted) {
            sql.append(" and (nSpareField1 is null or nSpareField1 <> 1)");
        }
        // In SQLite ascending order NULL comes first, so rows without nSortNo, such as those from
        // insertPaymentMethod, come ahead of numbered ones, ordered by _id.
        sql.append(" order by nSortNo, _id");
        List<PayTypeEntity> payTypes = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery(sql.toString(),
                new String[]{getShopId(), String.valueOf(FIELD_TYPE_CUSTOM_PAY_TYPE)});
        try {
            while (cursor.moveToNext()) {
                PayTypeEntity entity = new PayTypeEntity(cursor.getLong(0), FIELD_TYPE_CUSTOM_PAY_TYPE, 0L,
                        cursor.getString(1));
                entity.enabled = !"N".equals(cursor.getString(2));
                payTypes.add(entity);
            }
        } finally {
            cursor.close();
        }
        return payTypes;
    }

    /**
     * 新增一个启用的支付方式
     *
     * @param no        它的 ID
     * @param fieldType 支付方式 ID，自定义的为 {@link #FIELD_TYPE_CUSTOM_PAY_TYPE}
     */
    public boolean insertPaymentMethod(long no, int fieldType, String name) {
        // A row inserted with a fieldType other than 10013 is not returned by queryPayTypes and
        // cannot be changed through updateCustom.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("_id", no);
        values.put("nShopID", getShopId());
        values.put("nFieldType", fieldType);
        values.put("sFieldName", name);
        values.put("sFieldValue", name);
        values.put("sIsActive", "Y");
        values.put("nOperationTime", now);
        // A plain insert returns -1 when it fails, for example when the _id clashes with an
        // existing row, giving false.
        return getDatabase().insert("T_STRING", null, values) != -1;
    }

    /** 改名 */
    public boolean updatePaymentType(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("sFieldName", name);
        values.put("sFieldValue", name);
        return updateCustom(id, values);
    }

    /** 删除：标记为已删除（nSpareField1 为 1） */
    public boolean deletePaymentMethod(long id) {
        ContentValues values = new ContentValues();
        // sIsActive is left as it is, so a deleted type keeps its enabled flag and still shows up
        // when includeDeleted is true.
        values.put("nSpareField1", 1);
        return updateCustom(id, values);
    }

    public boolean setPayTypeEnabled(long id, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("sIsActive", enabled ? "Y" : "N");
        return updateCustom(id, values);
    }

    /**
     * Adds the timestamp to the caller's values map. Returns true only if a row of this shop with
     * this id and the custom field type was updated.
     */
    private boolean updateCustom(long id, ContentValues values) {
        values.put("nOperationTime", System.currentTimeMillis());
        return getDatabase().update("T_STRING", values, "_id = ? and nShopID = ? and nFieldType = ?",
                new String[]{String.valueOf(id), getShopId(), String.valueOf(FIELD_TYPE_CUSTOM_PAY_TYPE)}) > 0;
    }

}
