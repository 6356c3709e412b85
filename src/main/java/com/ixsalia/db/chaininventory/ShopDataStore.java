package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.model.SqlModel;

/**
 * 当前店铺的资料，保存在店铺设置表（T_SHOP_SETTING）的 shop_name、shop_address、shop_phone 键中
 */
public class ShopDataStore extends SqlModel {
    public static final String KEY_NAME = "shop_name";
    public static final String KEY_ADDRESS = "shop_address";
    public static final String KEY_PHONE = "shop_phone";

    /**
     * 店铺资料，没有设置的项为空串
     */
    public static class ShopInfo {
        public final String name;
        public final String address;
        public final String phone;

        public ShopInfo(String name, String address, String phone) {
            this.name = name;
            this.address = address;
            this.phone = phone;
        }
    }

    public ShopDataStore(Context context) {
        super(context, "T_SHOP_SETTING");
    }

    public ShopInfo getShopInfo() {
        String name = "";
        String address = "";
        String phone = "";
        Cursor cursor = getDatabase().rawQuery("select sKey, sValue from T_SHOP_SETTING where nShopID = ? "
                + "and sKey in (?, ?, ?)", new String[]{getShopId(), KEY_NAME, KEY_ADDRESS, KEY_PHONE});
        try {
            while (cursor.moveToNext()) {
                String value = cursor.getString(1) == null ? "" : cursor.getString(1);
                switch (cursor.getString(0)) {
                    case KEY_NAME:
                        name = value;
                        break;
                    case KEY_ADDRESS:
                        address = value;
                        break;
                    default:
                        phone = value;
                        break;
                }
            }
        } finally {
            cursor.close();
        }
        return new ShopInfo(name, address, phone);
    }
}
