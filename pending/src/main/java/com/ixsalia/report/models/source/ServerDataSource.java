/*
 * Fetches report rows from the server by posting the report window, paging values, employee ID and
 * today's hour range. It then converts the parsed JSON list into the same
 * name-plus-formatted-columns maps that the cursor source produces. For each configured column,
 * the pair's second value names the JSON field and the first value is the output key. setSqlPrefix
 * and setDatabase do nothing here. An unsuccessful response shows its message as a toast and
 * returns an empty list, and an exception clears any rows already built.
 */
package com.ixsalia.report.models.source;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.report.models.ReportInitValueEntity;
import com.ixsalia.report.models.ReportParams;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.network.entity.NetworkResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServerDataSource implements ReportDataSource {

    private ReportConfig pager;

    public ServerDataSource(Context context, ReportConfig pager) {
        this.pager = pager;
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRows(ReportParams params, ReportInitValueEntity initValues) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        // Builds today's start boundary: for example, startHour 9 gives 09:00:00 on the current
        // local date, returned by normalize in milliseconds. An hour past 23 rolls into the next
        // day.
        Time aFewHoursHourAgo = new Time();
        aFewHoursHourAgo.setToNow();
        aFewHoursHourAgo.set(0, 0, params.startHour, aFewHoursHourAgo.monthDay, aFewHoursHourAgo.month, aFewHoursHourAgo.year);
        long startLong = aFewHoursHourAgo.normalize(false);

        // Repeats the same computation for endHour, starting again from the current time.
        aFewHoursHourAgo.setToNow();
        aFewHoursHourAgo.set(0, 0, params.endHour, aFewHoursHourAgo.monthDay, aFewHoursHourAgo.month, aFewHoursHourAgo.year);
        long endLong = aFewHoursHourAgo.normalize(false);

        String sql = params.limit;

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("start", initValues.getStart());
        hashMap.put("end", initValues.getEnd());
        // Paged requests send page and limit and go to the paged URL. noPaging omits both and
        // empties sql, so the full-report URL is used and has-more is left alone.
        if (!params.noPaging) {
            hashMap.put("page", params.page);
            hashMap.put("limit", params.limit);
        } else {
            sql = "";
        }
        hashMap.put("employeeID", initValues.getUserID());
        hashMap.put("timePeriodStart", startLong);
        hashMap.put("timePeriodEnd", endLong);
        hashMap.put("startHour", params.startHour);

        // The flag is true when noPaging is set or the limit string is empty; in either case
        // has-more is not touched.
        boolean rowSumSql = sql.length() == 0;

        NetworkRequester networkRequester = new NetworkRequester();
        try {
            NetworkResponse response = networkRequester.post(networkRequester.buildParams(hashMap), params.noPaging ? ServerConfig.ApiUrls.fullReportUrl() : ServerConfig.ApiUrls.pagedReportUrl(), 1);
            if (response.isSuccess()) {
                ArrayList list = JsonParser.toMapList(response.getMessage());
                if (list != null) {
                    if (!rowSumSql) {
                        // Applies the same full-page rule as the cursor source: a list at least as
                        // long as the page size sets has-more.
                        pager.setHasMore(list.size() >= pager.getPageSize());
                    }
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Map map = (Map) iterator.next();
                        HashMap<String, String> row = new HashMap<>();
                        // The row name comes from the "productName" field of each JSON object.
                        row.put(ReportConfig.NAME_KEY, (String) map.get("productName"));
                        for (int i = 0; i < pager.columns.size(); i++) {
                            // The field value is parsed to a double and then formatted again, so
                            // server strings are displayed the same way as local cursor values.
                            double numb = StringUtil.parseDouble((String) map.get(pager.columns.get(i).second));
                            row.put(pager.columns.get(i).first, ToastUtil.formatNumber(numb, false, true));
                        }
                        rows.add(row);
                    }
                }
            } else {
                // On a failed response, getMessage carries the error text shown to the user, and
                // the returned list stays empty.
                ToastUtil.show(response.getMessage());
            }
        } catch (Exception e) {
            // An exception returns an empty list and, for paged requests, reports no more rows.
            e.printStackTrace();
            rows.clear();
            if (!rowSumSql) {
                pager.setHasMore(false);
            }
        }
        return rows;
    }

    @Override
    public void setSqlPrefix(String sqlPrefix) {

    }

    @Override
    public void setDatabase(SQLiteDatabase database) {

    }
}
