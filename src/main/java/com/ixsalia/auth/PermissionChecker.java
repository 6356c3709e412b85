/*
 * Answers whether the logged-in staff member holds a permission code by reading granted codes from
 * T_USER_PERMISSION for the current shop and user on each check. It also inserts new permission
 * rows marked for upload. The constructor opens a writable database through its own DatabaseHelper
 * and creates the table if it is missing; that connection lives until release or close. Several
 * public methods are aliases that only forward to getPermissionFlags, hasPermission,
 * hasShiftPermission or release.
 */
package com.ixsalia.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.base.DatabaseHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * 店铺员工的操作权限。权限码为 900xx（例如 90022 成本价、90027 改价），
 * 每个员工拥有的权限在 T_USER_PERMISSION 中各占一行；店长（用户类型为空）拥有全部权限。
 * 用完调用 release() 关闭数据库连接。
 */
public class PermissionChecker {
    /** 第一个权限码，getPermissionFlags() 的下标 i 对应权限码 PERMISSION_BASE + i */
    public static final int PERMISSION_BASE = 90000;
    /** 收银：没有单独的交接班权限码，能收银的员工就能查看本班收款并交班 */
    public static final int PERMISSION_SHIFT = PERMISSION_BASE + 1;
    /**
     * Twelve flags cover codes 90000 to 90011, so higher codes such as 90022 can only be checked
     * through hasPermission.
     */
    private static final int FLAG_COUNT = 12;

    static final String TABLE = "T_USER_PERMISSION";
    /**
     * The key is (_id, nShopID), so the same _id may appear once in each shop; this is why
     * getNextId counts per shop.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (_id INTEGER, nShopID INTEGER, nUserID INTEGER, sPermissionCode TEXT, sValue TEXT,"
            + " nUpdateFlag INTEGER DEFAULT 0, nIsUpdated INTEGER DEFAULT 0, nOperationTime INTEGER, sPlatform TEXT,"
            + " PRIMARY KEY (_id, nShopID))";

    private final DatabaseHelper helper;
    private final SQLiteDatabase database;

    public PermissionChecker(Context context) {
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
        database.execSQL(CREATE_TABLE);
    }

    /**
     * 当前员工的权限开关，下标 0..11 对应权限码 90000..90011：
     * 1 收银，2 打印，5 结账，8 打折，9/10/11 商品的新建/修改/删除。
     */
    public Boolean[] getPermissionFlags() {
        Boolean[] flags = new Boolean[FLAG_COUNT];
        // For an owner, the check short-circuits both the query and the loop test, so granted
        // stays null but is never dereferenced.
        boolean owner = "".equals(RootApplication.getDbHelper().getUserType());
        Set<String> granted = owner ? null : grantedCodes();
        for (int i = 0; i < FLAG_COUNT; i++) {
            // Codes are stored as text, so for i = 3 the flag is true when the set contains the
            // string "90003".
            flags[i] = owner || granted.contains(String.valueOf(PERMISSION_BASE + i));
        }
        return flags;
    }

    /** 同 {@link #getPermissionFlags()} */
    public Boolean[] getPermissions() {
        return getPermissionFlags();
    }

    /** 同 {@link #getPermissionFlags()} */
    public Boolean[] getPermissionArray() {
        return getPermissionFlags();
    }

    private Set<String> grantedCodes() {
        Set<String> codes = new HashSet<>();
        // A fresh query runs on every call and nothing is cached, so grants written by
        // insertErrorRecord show up on the next check.
        try (Cursor cursor = database.rawQuery(
                "SELECT sPermissionCode FROM " + TABLE + " WHERE nShopID = ? AND nUserID = ?",
                new String[]{DbCommonMethod.instance.getShopId(), DbCommonMethod.instance.getUserId()})) {
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(0));
            }
        }
        return codes;
    }

    /**
     * 当前店铺中需要补授新权限的员工（不含店长），员工 id 在名为 "" 的列中。调用方负责关闭。
     */
    public Cursor queryPendingErrors() {
        return database.rawQuery("SELECT _id AS \"\" FROM T_USER WHERE nShopID = ? AND sUserType <> ''",
                new String[]{DbCommonMethod.instance.getShopId()});
    }

    /** 新增权限行可用的下一个 _id */
    public long getNextId() {
        // IFNULL covers a shop with no rows yet, in which case the query returns 1; with a highest
        // _id of 7 it returns 8.
        try (Cursor cursor = database.rawQuery("SELECT IFNULL(MAX(_id), 0) + 1 FROM " + TABLE + " WHERE nShopID = ?",
                new String[]{DbCommonMethod.instance.getShopId()})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 1;
        }
    }

    /**
     * 给员工 userId 授予权限 code，记为待上传。
     */
    public void insertErrorRecord(long id, long userId, String code, String value) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("nShopID", DbCommonMethod.instance.getShopId());
        values.put("nUserID", userId);
        values.put("sPermissionCode", code);
        values.put("sValue", value);
        values.put("nUpdateFlag", 1);
        values.put("nIsUpdated", 0);
        values.put("nOperationTime", System.currentTimeMillis());
        // CONFLICT_REPLACE means a row whose (_id, nShopID) pair already exists is overwritten
        // rather than rejected.
        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 当前员工是否有权限 code（店长拥有全部权限）
     */
    public boolean hasPermission(int code) {
        // Owners skip the database entirely; for everyone else, each call runs a query.
        if ("".equals(RootApplication.getDbHelper().getUserType())) {
            return true;
        }
        return grantedCodes().contains(String.valueOf(code));
    }

    /** 同 {@link #hasPermission(int)} */
    public boolean checkPermission(int code) {
        return hasPermission(code);
    }

    /**
     * 能否查看交接班统计并交班（权限码 {@link #PERMISSION_SHIFT}）；没有时交班直接退出登录
     */
    public boolean hasShiftPermission() {
        return hasPermission(PERMISSION_SHIFT);
    }

    /** 同 {@link #hasShiftPermission()} */
    public boolean isShiftAllowed() {
        return hasShiftPermission();
    }

    public void release() {
        // Closing the helper ends the database held in the field, so the instance must not be used
        // afterwards.
        helper.close();
    }

    /** 同 {@link #release()} */
    public void close() {
        release();
    }
}
