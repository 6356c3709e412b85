/*
 * Base model for order header rows that stamps shop, user and sync fields onto every insert.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.text.TextUtils;

import com.ixsalia.db.model.SqlModel;

/**
 * 订单头表（T_PRODUCTDOC_HEADER）模型的基类
 */
public class ProductDocHeaderTableModel extends SqlModel {
    public static final String TABLE_NAME = "T_PRODUCTDOC_HEADER";

    public ProductDocHeaderTableModel(Context context) {
        super(context, TABLE_NAME);
    }

    /**
     * 新增订单头，补齐店铺、操作员和同步字段
     */
    @Override
    public boolean insert() {
        // Shop and user values set by the caller are kept; only empty ones fall back to the
        // current shop and user.
        if (TextUtils.isEmpty(getValue("nShopID"))) {
            putValue("nShopID", getShopId());
        }
        if (TextUtils.isEmpty(getValue("nUserID"))) {
            putValue("nUserID", getUserId());
        }
        // These are always overwritten, so every new header starts as not yet uploaded no matter
        // what the caller set.
        putValue("nOperationTime", String.valueOf(System.currentTimeMillis()));
        putValue("nIsUpdated", "0");
        putValue("nUpdateFlag", "0");
        putValue("sPlatform", "android");
        return super.insert();
    }
}
