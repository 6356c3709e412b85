/*
 * Fetches product types from the server and turns each returned row into a map with keys id, name,
 * name2, isQty and isShowOnCash. A failed request yields an empty list. After the loop, a "no
 * type" placeholder with id 500000 goes to the front unless the currently selected type or 500000
 * was among the rows. Exceptions are printed, and the rows built so far are returned.
 */
package com.ixsalia.product.stock;

import android.content.Context;

import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.util.AppLog;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.ixsalia.vip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RemoteStockDataSource implements StockDataSource {

    public Context context;

    public RemoteStockDataSource(Context context) {
        this.context = context;
    }

    @Override
    public ArrayList<HashMap<String, String>> loadStockList() {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        ProductTypeDao dao = new ProductTypeDao(context);
        try {
            dao.queryTypeList(true, false, true);
            boolean isTypeExist = false;
            HashMap<String, Object> map = new HashMap<>();
            NetworkRequester requester = new NetworkRequester();
            NetworkResponse3 result = requester.request(
                    requester.buildParams(map)
                    , ServerConfig.instance.getProductTypeUrl(), 1);
            if (!result.isSuccess()) {
                return data;
            }
            ArrayList<HashMap<String, Object>> resultList = JsonParser.parseList(result.getData());
            try {
                if (resultList != null) {
                    String currentProduct = ToastUtil.getSelectedTypeId();
                    for (int i = 0; i < resultList.size(); i++) {
                        // values are copied as delivered by the server, without conversion
                        HashMap map_row = new HashMap<>();
                        Map<String, Object> resultInnerMap = resultList.get(i);
                        // A non-String _id throws ClassCastException here. The inner catch then
                        // returns the rows added so far and skips the placeholder check.
                        String _id = (String) resultInnerMap.get("_id");
                        map_row.put("id", _id);
                        // Id 500000 always shows the localized no-type name, whatever sFieldName
                        // holds.
                        String typeName = 500000L == ToastUtil.parseLong((String) resultInnerMap.get("_id")) ? context.getResources().getString(R.string.pos_no_type) : (String) resultInnerMap.get("sFieldName");
                        map_row.put("name", typeName);
                        map_row.put("name2", resultInnerMap.get("sSpareField2"));
                        map_row.put("isQty", resultInnerMap.get("nSpareField1"));
                        map_row.put("isShowOnCash", resultInnerMap.get("nSpareField3"));
                        data.add(map_row);
                        // For example, server ids 500001 and 500002 with selected id 500003 leave
                        // isTypeExist false, so the placeholder is inserted at index 0.
                        if (_id.equals(currentProduct) || _id.equals("500000")) {
                            isTypeExist = true;
                        }
                    }
                    AppLog.log("arrList", resultList.toString() + "");
                }
                if (!isTypeExist) {
                    HashMap<String, String> map_temp = new HashMap<>();
                    map_temp.put("id", "500000");
                    map_temp.put("name", context.getResources().getString(R.string.pos_no_type));
                    map_temp.put("name2", "");
                    // The placeholder's flags are the strings "1" and "0", while server rows carry
                    // whatever values arrived.
                    map_temp.put("isQty", "1");
                    map_temp.put("isShowOnCash", "0");
                    data.add(0, map_temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }
}
