/*
 * insert writes a row and fires a signal on a shared subject. observeLogs turns each signal into a
 * fresh read of the latest session, and trimOldSessions prunes whole sessions. Each database
 * method reads BaseModel.database at call time; while it is null, the method does nothing or
 * returns an empty list.
 */
package com.ixsalia.db.loginlog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixsalia.db.base.BaseModel;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * 登录日志的存取。日志保存在 T_LOGIN_LOG 表中，只保留最近的若干次登录。
 */
public final class LoginLogRepository {
    private static final String TABLE = "T_LOGIN_LOG";
    /** 保留的登录次数 */
    private static final int KEEP_SESSIONS = 20;
    /** 写入日志的消息最长字数 */
    private static final int MAX_MESSAGE_LENGTH = 200;

    /**
     * Serialized so that insert can call onNext from several threads. A PublishSubject keeps
     * nothing, so a signal sent with no subscriber is lost.
     */
    private static final Subject<Object> CHANGES = PublishSubject.create().toSerialized();

    private LoginLogRepository() {
    }

    /**
     * 最近一次登录的全部记录（按时间先后），之后每有新记录就再发出一次
     */
    public static Observable<List<LoginLogEntry>> observeLogs() {
        // startWith gives each subscriber the current log at once, and every emission re-reads the
        // whole latest session. That first read runs on the subscribing thread; later reads run on
        // an io thread.
        return CHANGES.observeOn(Schedulers.io())
                .startWith(Boolean.TRUE)
                .map(signal -> queryLatestSession());
    }

    /**
     * 最近一次登录的全部记录，按时间先后
     */
    public static List<LoginLogEntry> queryLatestSession() {
        List<LoginLogEntry> rows = new ArrayList<>();
        SQLiteDatabase db = BaseModel.database;
        if (db == null) {
            return rows;
        }
        // The subquery takes the session of the row with the highest _id. On an empty table it
        // yields NULL, which matches nothing, so the list is empty.
        Cursor cursor = db.rawQuery("select sSessionID, sEvent, sStage, nStatus, sContent, nTimestamp, nElapsed from "
                + TABLE + " where sSessionID = (select sSessionID from " + TABLE + " order by _id desc limit 1)"
                + " order by _id", null);
        try {
            while (cursor.moveToNext()) {
                rows.add(new LoginLogEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getInt(3), cursor.getString(4), cursor.getLong(5), cursor.getLong(6)));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    static void insert(LoginLogEntry entry) {
        SQLiteDatabase db = BaseModel.database;
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("sSessionID", entry.getSessionId());
        values.put("sEvent", entry.getEvent());
        values.put("sStage", entry.getStage());
        values.put("nStatus", entry.getStatus());
        values.put("sContent", entry.getContent());
        values.put("nTimestamp", entry.getTimestamp());
        values.put("nElapsed", entry.getElapsedMillis());
        db.insert(TABLE, null, values);
        CHANGES.onNext(Boolean.TRUE);
    }

    /**
     * 删除较早的登录记录，只留最近 {@value #KEEP_SESSIONS} 次
     */
    static void trimOldSessions() {
        SQLiteDatabase db = BaseModel.database;
        if (db == null) {
            return;
        }
        // Sessions are ranked by their newest row. With 21 sessions stored, the 20 newest are kept
        // and every row of the oldest is deleted.
        db.execSQL("delete from " + TABLE + " where sSessionID not in (select sSessionID from " + TABLE
                + " group by sSessionID order by max(_id) desc limit ?)", new Object[]{KEEP_SESSIONS});
    }

    /**
     * 写入日志前整理消息：去掉换行和多余空白，过长时截断，空消息记为 "--"
     */
    public static String normalizeMessage(String message) {
        if (message == null) {
            return "--";
        }
        // The pattern \s+ turns each run of whitespace, newlines included, into one space before
        // trimming.
        String text = message.replaceAll("\\s+", " ").trim();
        if (text.isEmpty()) {
            return "--";
        }
        if (text.length() > MAX_MESSAGE_LENGTH) {
            // The ellipsis is added after the cut, so a long message ends up 201 characters long.
            text = text.substring(0, MAX_MESSAGE_LENGTH) + "…";
        }
        return text;
    }

    /**
     * 隐藏手机号中间四位，例如 13812345678 记为 138****5678
     */
    public static String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "--";
        }
        // The trim comes after the emptiness check, so a phone of spaces alone returns an empty
        // string, not "--".
        String text = phone.trim();
        if (text.length() >= 7) {
            return text.substring(0, 3) + "****" + text.substring(text.length() - 4);
        }
        // Three to six characters keep the first and last and star the rest, so 12345 becomes
        // 1***5. Two or fewer are returned unchanged.
        if (text.length() > 2) {
            StringBuilder masked = new StringBuilder(text.substring(0, 1));
            for (int i = 1; i < text.length() - 1; i++) {
                masked.append('*');
            }
            return masked.append(text.charAt(text.length() - 1)).toString();
        }
        return text;
    }
}
