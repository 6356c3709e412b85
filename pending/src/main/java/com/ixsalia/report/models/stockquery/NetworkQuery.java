/*
 * Runs stock queries on the server. LocalReportDb is opened only to build the SQL text and is
 * closed at once. That text is then posted under the key "sql" to the SQL query endpoint, and the
 * JSON body is parsed into a list of string maps. Unsuccessful responses and thrown exceptions are
 * printed and become an empty result; they are not propagated.
 */
package com.ixsalia.report.models.stockquery;

import android.content.Context;

import com.ixsalia.db.chaininventory.LocalReportDb;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkQuery implements QuerySource {
    public Context context;

    public NetworkQuery(Context context) {
        this.context = context;
    }

    /**
     * Returns only the first row of the server result. When the request fails or returns no rows,
     * it returns a new empty map, and any later rows are dropped.
     */
    @Override
    public HashMap<String, String> queryRecord(String filter, boolean isChainStore, long shopId) {
        LocalReportDb db = new LocalReportDb(context);
        String sql = db.getStockSql(filter, isChainStore);
        db.close();
        HashMap<String, Object> params2 = new HashMap<String, Object>();
        params2.put("sql", sql);
        NetworkRequester requester = new NetworkRequester();
        ArrayList<Map<String, String>> dataFromNetwork = null;
        try {
            NetworkResponse3 res = requester.request(requester.buildRequestBody(params2), ServerConfig.ApiUrls.getSqlQueryUrl(), 1);
            if (res.isSuccess()) {
                dataFromNetwork = JsonParser.toMapList(res.getBody());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dataFromNetwork == null || dataFromNetwork.size() == 0) {
            return new HashMap<String, String>();
        } else {
            // The cast holds only if JsonParser builds HashMap rows. This line is outside the try
            // block, so a failed cast reaches the caller.
            return (HashMap<String, String>) dataFromNetwork.get(0);
        }
    }

    @Override
    public List<HashMap<String, String>> queryRecordList(String filter, boolean isChainStore, String shopId, long shopIdLong) {
        LocalReportDb db = new LocalReportDb(context);
        String sql = db.getStockListSql(filter);
        db.close();
        HashMap<String, Object> params2 = new HashMap<String, Object>();
        params2.put("sql", sql);
        NetworkRequester requester = new NetworkRequester();
        // Rows are copied into a new list one at a time, so that for chain stores the row whose
        // "_id" equals shopId can be skipped. On failure the list is empty, or holds the rows
        // copied before the exception.
        List<HashMap<String, String>> dataFromQuery = new ArrayList<HashMap<String, String>>();

        try {
            NetworkResponse3 res = requester.request(requester.buildRequestBody(params2), ServerConfig.ApiUrls.getSqlQueryUrl(), 1);
            if (res.isSuccess()) {
                ArrayList<Map<String, String>> dataFromNetwork = JsonParser.toMapList(res.getBody());
                for (int i = 0; i < dataFromNetwork.size(); i++) {
                    if (isChainStore && shopId.equals(dataFromNetwork.get(i).get("_id"))) {
                        //剔除本店
                        continue;
                    }
                    dataFromQuery.add((HashMap<String, String>) dataFromNetwork.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataFromQuery;
    }
}
