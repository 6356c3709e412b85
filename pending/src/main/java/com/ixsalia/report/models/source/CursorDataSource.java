/*
 * Runs a SQL query on a local SQLite database and turns each result row into a map of display
 * strings. setSqlPrefix and setDatabase must be called before queryRows, because queryRows
 * prepends the stored prefix to params.limit and queries the stored database. The shared
 * ReportConfig supplies the page size and the column keys, and it receives the has-more flag.
 */
package com.ixsalia.report.models.source;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportParams;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CursorDataSource implements ReportDataSource {

    private String sqlPrefix;
    private ReportConfig pager;
    private SQLiteDatabase database;

    public CursorDataSource(Context context, ReportConfig pager) {
        this.pager = pager;
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRows(ReportParams params, ReportInitValueEntity initValues) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        String sql = params.limit;

        // An empty limit string is treated as an unpaged query, so the has-more flag is not
        // updated for it.
        boolean rowSumSql = sql.length() == 0;

        Cursor cursor = database.rawQuery(sqlPrefix + sql, null);
        ToastUtil.log("查询的SQL：" + sqlPrefix + sql);

        if (!rowSumSql) {
            // A full page means more rows may follow; for example, 20 rows with a page size of 20
            // sets has-more, while 15 rows clears it.
            pager.setHasMore(cursor.getCount() >= pager.getPageSize());
        }

        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<>();
            // Column 0 holds the row name and metric values start at column 3, so configured
            // column i is read from cursor column 3 + i; columns 1 and 2 are not read.
            row.put(ReportConfig.NAME_KEY, cursor.getString(0));
            for (int i = 0; i < pager.columns.size(); i++) {
                double numb = cursor.getDouble(3 + i);
                row.put(pager.columns.get(i).first, ToastUtil.formatNumber(numb, false, true));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    @Override
    public void setSqlPrefix(String sqlPrefix) {
        this.sqlPrefix = sqlPrefix;
    }

    @Override
    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }
}
