/*
 * Reads the product type list from the local database through ProductTypeDao, logs it, and closes
 * the DAO before returning it. StockDataSourceSelector uses this source when the configured
 * network mode is 0.
 */
package com.ixsalia.product.stock;

import android.content.Context;
import android.util.Log;

import com.ixsalia.db.chaininventory.ProductTypeDao;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalStockDataSource implements StockDataSource {
    public Context context;

    public LocalStockDataSource(Context context) {
        this.context = context;
    }

    @Override
    public ArrayList<HashMap<String, String>> loadStockList() {
        ProductTypeDao dao = new ProductTypeDao(context);
        ArrayList<HashMap<String, String>> result = dao.queryTypeList(true, false, true);
        Log.e("ProductStockQueryLocalDataSource", result.toString());
        dao.close();
        return result;
    }
}
