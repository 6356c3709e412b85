/*
 * Looks up local T_USER accounts through the shared connection. Each lookup hashes the given
 * password with digestPassword and compares the result to the stored sUserPassword, so a match
 * needs the stored value to be lowercase MD5 hex. The account lookups return two-element arrays
 * with sentinel values instead of null, while queryUser and queryPage return open cursors that the
 * caller closes. importDatabase copies product data from another file into the current shop.
 */
package com.ixsalia.db.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.DbCommonMethod;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 本地账号（T_USER）的登录查询。密码以 MD5 保存，传入的密码为 32 位时视为已是 MD5。
 */
public class UserLoginDb {
    /** 本地没有可用的账号 */
    public static final long ACCOUNT_UNAVAILABLE = -3L;

    private final Context context;

    public UserLoginDb(Context context) {
        this.context = context;
    }

    /**
     * Fetched on every call rather than cached, so it throws IllegalStateException while no
     * connection is open. PlatformUserDao queries through it.
     */
    protected SQLiteDatabase getDatabase() {
        return IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
    }

    /**
     * 手机号和密码对应的本地账号
     *
     * @return {店铺 ID, 用户 ID}，没有时为 {0, 0}
     */
    public long[] queryAccount(String phone, String password) {
        // Ignores sIsActive, so a disabled account still matches. When several rows match, the one
        // with the newest nOperationTime wins.
        Cursor cursor = getDatabase().rawQuery("select nShopID, _id from T_USER where sUserPhone=? and sUserPassword=? "
                        + "order by nOperationTime desc limit 1",
                new String[]{phone, digestPassword(password)});
        try {
            if (cursor.moveToFirst()) {
                return new long[]{cursor.getLong(0), cursor.getLong(1)};
            }
            return new long[]{0L, 0L};
        } finally {
            cursor.close();
        }
    }

    /**
     * 手机号和密码对应的启用状态的本地账号
     *
     * @return {店铺 ID, 用户 ID}，没有或已停用时为 {-3, 0}
     */
    public long[] queryAccountStatus(String phone, String password) {
        // Same lookup as queryAccount but skips rows whose sIsActive is 'N', so a null flag counts
        // as active. The -3 sentinel lets callers tell this miss apart from queryAccount's {0, 0}.
        Cursor cursor = getDatabase().rawQuery("select nShopID, _id from T_USER where sUserPhone=? and sUserPassword=? "
                        + "and (sIsActive is null or sIsActive<>'N') order by nOperationTime desc limit 1",
                new String[]{phone, digestPassword(password)});
        try {
            if (cursor.moveToFirst()) {
                return new long[]{cursor.getLong(0), cursor.getLong(1)};
            }
            return new long[]{ACCOUNT_UNAVAILABLE, 0L};
        } finally {
            cursor.close();
        }
    }

    /**
     * 当前店铺中的用户，列有 sUserName、sUserPhone、sUserPassword、sMail
     */
    public Cursor queryUser(long userId) {
        // Scoped to the current shop through DbCommonMethod. The cursor also carries sUserType and
        // stays open for the caller to close.
        return getDatabase().rawQuery("select _id, sUserName, sUserPhone, sUserPassword, sMail, sUserType from T_USER "
                        + "where _id=? and nShopID=?",
                new String[]{String.valueOf(userId), DbCommonMethod.instance.getShopId()});
    }

    public void close() {
        // 共享的连接不在这里关闭
    }

    /**
     * 密码的 MD5（小写十六进制），已是 32 位时原样返回
     */
    public static String digestPassword(String password) {
        if (password == null) {
            return "";
        }
        // Any 32-character input is taken as an existing digest and is only lowercased, not
        // hashed.
        if (password.length() == 32) {
            return password.toLowerCase();
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255 so that %02x prints exactly two digits:
                // -1 becomes "ff" and 10 becomes "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 查询结果中从 offset 起的 limit 行。调用方负责关闭。
     */
    public Cursor queryPage(String sql, String[] args, int limit, int offset) {
        // Appends limit and offset as the last two bind arguments. For example, args {"5"} with
        // limit 20 and offset 40 give {"5", "20", "40"}, and null args give just {limit, offset}.
        // The sql passed in must not already end in LIMIT or OFFSET.
        String[] all = new String[(args == null ? 0 : args.length) + 2];
        if (args != null) {
            System.arraycopy(args, 0, all, 0, args.length);
        }
        all[all.length - 2] = String.valueOf(limit);
        all[all.length - 1] = String.valueOf(offset);
        return getDatabase().rawQuery(sql + " LIMIT ? OFFSET ?", all);
    }

    /**
     * 把商品备份数据库（商品、扩展和字典）导入本店，同 ID 的行被替换
     */
    public boolean importDatabase(String path) {
        SQLiteDatabase db = getDatabase();
        String shopId = DbCommonMethod.instance.getShopId();
        try {
            // ATTACH runs before beginTransaction and DETACH after endTransaction, because SQLite
            // refuses both inside an open transaction. A bad path returns false before any
            // transaction starts.
            db.execSQL("ATTACH DATABASE ? AS imp", new Object[]{path});
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        db.beginTransaction();
        try {
            for (String table : new String[]{"T_PRODUCT", "T_PRODUCT_EXT1", "T_STRING"}) {
                // Rewrites nShopID in the attached file itself so the copied rows key under the
                // current shop. SELECT * then needs matching column lists, in the same order, in
                // both files.
                db.execSQL("UPDATE imp." + table + " SET nShopID = ?", new Object[]{shopId});
                db.execSQL("INSERT OR REPLACE INTO main." + table + " SELECT * FROM imp." + table);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
            db.execSQL("DETACH DATABASE imp");
        }
    }
}
