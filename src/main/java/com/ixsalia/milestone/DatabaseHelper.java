/*
 * Wraps the database shared by the app through BaseModel.database. refresh reopens it or reloads
 * user state, saveAccount rewrites a password, and the query methods return cursors that the
 * caller must close. db() takes the field again from BaseModel.database whenever it is null or
 * closed, so close only drops this object's reference and later queries pick up the shared one.
 * saveAccount uses the field directly, so it needs an open reference, for example right after
 * construction or refresh.
 */
package com.ixsalia.milestone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.base.BaseModel;
import com.ixsalia.db.base.UserLoginDb;

/**
 * 在线登录成功后更新本地数据：重新读取登录信息，保存账号的新密码供离线登录使用
 */
public class DatabaseHelper {
    private SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        database = BaseModel.database;
    }

    /**
     * 数据库未打开时重新打开，并重新读取当前店铺和用户
     */
    public void refresh() {
        // A null or closed handle means the shared database is reset and the field is taken again;
        // otherwise only the user info is reloaded.
        if (database == null || !database.isOpen()) {
            DbCommonMethod.instance.reset();
            database = BaseModel.database;
        } else {
            DbCommonMethod.instance.reloadUserInfo();
        }
    }

    /**
     * 把账号（手机号）在本地各店铺中的密码更新为 password
     *
     * @return 更新的账号数
     */
    public int saveAccount(String account, String password) {
        ContentValues values = new ContentValues();
        // Stores the digest from UserLoginDb, not the plain text. Every row with that phone is
        // updated whatever its shop, so the count can exceed one.
        values.put("sUserPassword", UserLoginDb.digestPassword(password));
        values.put("nOperationTime", System.currentTimeMillis());
        return database.update("T_USER", values, "sUserPhone=?", new String[]{account});
    }

    /**
     * 店铺的员工账号（不含店长），列依次为 sUserName、sUserPassword、sUserPhone。调用方负责关闭。
     */
    public Cursor queryAccounts(long shopId) {
        // An empty or NULL sUserType marks the shop owner, because ifnull maps NULL to ''. This
        // query therefore keeps only the other users.
        return db().rawQuery("SELECT sUserName, sUserPassword, sUserPhone FROM T_USER"
                        + " WHERE nShopID = ? AND ifnull(sUserType, '') <> '' ORDER BY _id",
                new String[]{String.valueOf(shopId)});
    }

    /**
     * 店铺的店长账号，列同 queryAccounts。调用方负责关闭。
     */
    public Cursor queryShopAccount(String shopId) {
        // With ORDER BY _id and LIMIT 1, the earliest owner row is returned when there are
        // several.
        return db().rawQuery("SELECT sUserName, sUserPassword, sUserPhone FROM T_USER"
                        + " WHERE nShopID = ? AND ifnull(sUserType, '') = '' ORDER BY _id LIMIT 1",
                new String[]{shopId});
    }

    /** 同 close()：数据库由应用共用，这里只放开本对象的引用，之后的查询重新取共用的数据库 */
    public void closeDatabase() {
        close();
    }

    public void close() {
        database = null;
    }

    private SQLiteDatabase db() {
        if (database == null || !database.isOpen()) {
            database = BaseModel.database;
        }
        return database;
    }

    /**
     * 调用方负责关闭。
     */
    public Cursor rawQuery(String sql, String[] args) {
        return db().rawQuery(sql, args);
    }

    /**
     * 分页查询：第 page 页（从 0 开始，每页 pageSize 行），再跳过 skipped 行（前面的页中新增的行）。调用方负责关闭。
     */
    public Cursor query(String sql, String[] args, int pageSize, int page, int skipped) {
        // Copies the caller's args and appends two slots for LIMIT and OFFSET, so sql must not end
        // with its own LIMIT clause. For example, pageSize 20, page 2 and skipped 3 give LIMIT 20
        // OFFSET 43.
        String[] all = new String[(args == null ? 0 : args.length) + 2];
        if (args != null) {
            System.arraycopy(args, 0, all, 0, args.length);
        }
        all[all.length - 2] = String.valueOf(pageSize);
        // A negative offset is clamped to 0, for example page 0 with skipped -5.
        all[all.length - 1] = String.valueOf(Math.max(page * pageSize + skipped, 0));
        return db().rawQuery(sql + " LIMIT ? OFFSET ?", all);
    }
}
