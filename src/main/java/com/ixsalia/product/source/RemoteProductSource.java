/*
 * Serves stock-warning products from the server. `loadProducts` builds a page query locally, posts
 * it to the query endpoint and turns each returned row of string fields into a `ProductEntity`.
 * Both clear methods post to the clear endpoint, one with an empty map and one with a `productId`.
 * Exceptions are caught and turned into an empty list or false instead of propagating.
 */
package com.ixsalia.product.source;

import android.content.Context;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.product.models.StockWarningModel;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteProductSource implements ProductSource {

    public Context context;

    public RemoteProductSource(Context context) {
        this.context = context;
    }

    @Override
    public List<ProductEntity> loadProducts(int pageIndex) {
        // Stays empty when the request throws or reports failure, which the fragment treats as the
        // end of the data.
        List<ProductEntity> products = new ArrayList<>();
        try {
            StockWarningModel stockWarningModel = new StockWarningModel(context);
            // Builds the SQL for a 50-row page; the model is closed before the network call.
            String sql = stockWarningModel.buildWarningPageSql(50, pageIndex);
            stockWarningModel.close();
            Map<String, Object> input = new HashMap<String, Object>();
            input.put("sql", sql);
            NetworkRequester requester = new NetworkRequester();
            NetworkResponse3 networkResponse = requester.post(requester.encodeParams(input), ServerConfig.apiUrls.queryUrl(), 1);
            if (networkResponse.isSuccess()) {
                ArrayList<Map<String, String>> rows;
                // The response data is expected to be a list of maps from column name to string
                // value.
                rows = (ArrayList) JsonParser.parseList(networkResponse.getData());
                for (int i = 0; i < rows.size(); i++) {
                    // The id is parsed with `CommonUtil.parseLong`, and the two text columns go to
                    // the builder constructor unchanged.
                    ProductEntity.ProductEntityBuilder builder = new ProductEntity.ProductEntityBuilder(CommonUtil.parseLong(rows.get(i).get("_id")),
                            rows.get(i).get("sProductName"), rows.get(i).get("sSpareField5"));
                    builder.barcode(rows.get(i).get("sBarcode"));
                    // Numeric columns arrive as strings and are converted with
                    // `CommonUtil.parseDouble`.
                    builder.price(CommonUtil.parseDouble(rows.get(i).get("fSalePrice")));
                    builder.stockPrice(CommonUtil.parseDouble(rows.get(i).get("fStockPrice")));
                    builder.qty(CommonUtil.parseDouble(rows.get(i).get("nStockQty")));
                    products.add(builder.build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return products;
    }

    @Override
    public boolean clearAllWarnings() {
        NetworkResponse3 networkResponse;
        NetworkRequester requester = new NetworkRequester();
        try {
            // An empty parameter map asks the server to clear every warning; a thrown exception
            // returns false.
            networkResponse = requester.post(requester.encodeParams(new HashMap()), ServerConfig.apiUrls.clearStockWarningUrl(), 1);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return networkResponse.isSuccess();
    }

    @Override
    public boolean clearWarning(String proId) {
        NetworkResponse3 networkResponse;
        NetworkRequester requester = new NetworkRequester();
        Map<String, Object> input = new HashMap<>();
        // The same endpoint as clear-all, limited by the `productId` parameter.
        input.put("productId", proId);
        try {
            networkResponse = requester.post(requester.encodeParams(input), ServerConfig.apiUrls.clearStockWarningUrl(), 1);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return networkResponse.isSuccess();
    }
}
