/*
 * Before checkout, calls DbCommonMethod.reset when BaseModel.database is null or closed, and
 * otherwise only reloadUserInfo.
 */
package com.ixsalia.db.util;

import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.base.BaseModel;

/**
 * 进入收银前确认本地数据库可用
 */
public final class DbUtil {
    private static final DbUtil instance = new DbUtil();

    private DbUtil() {
    }

    public static DbUtil getInstance() {
        return instance;
    }

    /**
     * 共享连接没有打开（或已被关闭）时重新打开，并重新读取当前店铺和用户
     */
    public void init() {
        // Reads the static field once into a local, so the null check and isOpen both see the same
        // object.
        SQLiteDatabase db = BaseModel.database;
        if (db == null || !db.isOpen()) {
            DbCommonMethod.instance.reset();
        } else {
            DbCommonMethod.instance.reloadUserInfo();
        }
    }
}
