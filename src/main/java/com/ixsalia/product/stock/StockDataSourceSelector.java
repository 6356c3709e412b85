/*
 * Picks the local or remote product type source on first use, based on the configured network
 * mode: 0 selects the local database, and any other value selects the server. The choice is cached
 * in dataSource, so a later mode change does not affect this instance.
 */
package com.ixsalia.product.stock;

import android.content.Context;

import com.ixsalia.db.LQKConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class StockDataSourceSelector implements StockDataSource {

    private Context context;
    private StockDataSource dataSource;

    public StockDataSourceSelector(Context context) {
        this.context = context;
    }

    @Override
    public ArrayList<HashMap<String, String>> loadStockList() {
        return getDataSource().loadStockList();
    }

    public StockDataSource getDataSource() {
        if (dataSource == null) {
            if (LQKConfiguration.getInstance().getNetwork() == 0) {
                dataSource = new LocalStockDataSource(context);
            } else {
                dataSource = new RemoteStockDataSource(context);
            }
        }
        return dataSource;
    }
}
