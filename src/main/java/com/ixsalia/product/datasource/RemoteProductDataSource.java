/*
 * Implements the product pair operations by posting requests to the server with NetworkRequester
 * instead of touching the local database. ProductPairModel is used only in queryProducts, to build
 * the SQL text and its arguments that the server runs. Network and parse errors are caught and
 * printed. The query then returns an empty list, the checks return false, and uploadFile returns a
 * failure response.
 */
package com.ixsalia.product.datasource;

import android.content.Context;

import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.product.models.ProductPairModel;
import com.ixsalia.product.ui.ProductFileRepository;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Description: 远程数据源
 */
public class RemoteProductDataSource implements ProductFileRepository {
    Context context;

    public RemoteProductDataSource(Context context) {
        this.context = context;
    }

    @Override
    public List<HashMap<String, String>> queryProducts(String keyword, int pagerSize) {
        ProductPairModel model = new ProductPairModel(context);
        // The SQL is built on the device with the same fixed 10, page size and keyword as the
        // local source, and sent as the "sql" parameter.
        String getUm_productSql = model.buildPairQuerySql(10, pagerSize, keyword);
        HashMap<String, Object> map = new HashMap<>();
        map.put("sql", getUm_productSql);
        try {
            String[] joinString = model.buildQueryArgs(keyword);
            // The query arguments go to the server as one comma-joined string, so ["a","b"]
            // becomes "a,b". If building them throws, "paras" is left out and the request is still
            // sent.
            String joinArgs = android.text.TextUtils.join(",", joinString);
            map.put("paras", joinArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NetworkRequester requester = new NetworkRequester();
        // Starts empty, so a failed request, an unsuccessful response or an exception still
        // returns an empty list rather than null.
        List<HashMap<String, String>> rdList = new ArrayList<>();
        try {
            NetworkResponse3 response = requester.post(requester.buildParams(map), ApiUrls.getProductPairListUrl(), 1);
            if (response.isSuccess()) {
                String responseStr = response.getMessage();
                // The response message is parsed as a JSON list, and each element is cast to a
                // string-to-string map, one map per pair row.
                ArrayList remotes = JsonParser.parseList((Object) responseStr);
                for (int k = 0; k < remotes.size(); ++k) {
                    HashMap<String, String> pairs = (HashMap<String, String>) remotes.get(k);
                    rdList.add(pairs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The model is closed only here, after the request has finished.
        model.close();
        return rdList;
    }

    @Override
    public boolean isReady() {
        HashMap<String, Object> map = new HashMap<>();
        NetworkRequester requester = new NetworkRequester();
        try {
            // The request has an empty body. The result is true only when the server reports
            // success.
            NetworkResponse3 response = requester.post(requester.buildParams(map), ApiUrls.getUnpairCurrentUrl(), 1);
            if (response.isSuccess()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public NetworkResponse3 uploadFile(String cOldBigProductID, String cBigProductID, String cSmallProductID, String cSmallProductCount) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("oldBigProductId", cOldBigProductID);
        params.put("nBigProductID", cBigProductID);
        params.put("nSmallProductID", cSmallProductID);
        params.put("num", cSmallProductCount);
        NetworkRequester requester = new NetworkRequester();
        try {
            // A server failure is returned as the server sent it. Only an exception is turned into
            // a failure response with code -1 and the localized upload-failure text.
            return requester.post(requester.buildParams(params), ApiUrls.getUpdateProductPairUrl(), 1);
        } catch (Exception e) {
            e.printStackTrace();
            return new NetworkResponse3(false, -1, context.getString(R.string.pos_um_update_upload_fail));
        }
    }

    @Override
    public boolean isValid(String cBigProductID) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("nBigProductID", cBigProductID);
        NetworkRequester requester = new NetworkRequester();
        try {
            // Sends only the big product ID. The result is true only on a successful response.
            NetworkResponse3 responseObj = requester.post(requester.buildParams(params), ApiUrls.getUnpairProductUrl(), 1);
            if (responseObj.isSuccess()) {
                return true;

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    @Override
    public boolean copyFile(String newId, String operation) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("productID", newId);
        map.put("operation", operation);
        boolean flag = false;
        NetworkRequester requester = new NetworkRequester();

        try {
            NetworkResponse3 responseObj = requester.post(requester.buildParams(map), ApiUrls.getCheckProductOperationUrl(), 1);
            if (responseObj.isSuccess()) {
                // The result is true only when the request succeeds and the response code is
                // exactly -5. Any other code, an unsuccessful response or an exception leaves the
                // flag false.
                int result = responseObj.getCode();
                if (result == -5) {
                    flag = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
}
