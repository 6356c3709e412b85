/*
 * Sends a stock submission to the server. The commodities are turned into JSON and put in a map
 * with the remarks and the mode. NetworkRequester encodes the map and sends it to the
 * stock-operation URL. The data string of the response is returned, and any failure gives an empty
 * string.
 */
package com.ixsalia.product.importing.operations;

import android.content.Context;

import com.ixsalia.log.TrackLogger;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkStockDataSource implements StockDataSource {
    /**
     * The context is not stored, and nothing in this class reads it.
     */
    public NetworkStockDataSource(Context context) {
    }

    @Override
    public String submit(List<HashMap<String, String>> commodities, String remarks,int mode) {
        HashMap<String, Object> map = new HashMap<>();
        // Products travel as one JSON string inside the map, not as nested maps.
        map.put("products", ToastUtil.toJson(commodities));
        map.put("remark", remarks);
        map.put("mode", mode);
        NetworkRequester networkRequester = new NetworkRequester();
        ArrayList<HashMap<String, String>> sList = new ArrayList<>();
        try {
            String params = networkRequester.encodeParams((Map) map);
            // Blocks until the response returns, so callers must not be on the main thread.
            NetworkResponse3 objNetworkResponse = networkRequester.request(params, ServerConfig.ApiUrls.getStockOperationUrl(), 1);
            TrackLogger.ErrorLogger.record("operationStock","request->"+ ToastUtil.toJson(commodities)+";mode"+mode+" | response->"+objNetworkResponse.toString());
            // Returned as-is; a null data field reaches the caller as null.
            return objNetworkResponse.getData();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in encoding, the request or logging gives an empty string, including a
            // null response that makes toString throw. Callers cannot tell this apart from an
            // empty data field.
            return "";
        }
    }
}
