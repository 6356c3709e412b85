/*
 * Chooses between the local and network stock data sources on the first submit. Every later
 * submission is forwarded to that same source.
 */
package com.ixsalia.product.importing.operations;

import android.content.Context;

import com.ixsalia.db.PosConfiguration;

import java.util.HashMap;
import java.util.List;

public class StockDataRouter implements StockDataSource {
    /**
     * Set lazily on first use and kept afterwards, so a later change of connection mode does not
     * affect this router.
     */
    private StockDataSource dataSource;
    Context context;

    public StockDataRouter(Context context) {
        this.context = context;
    }

    @Override
    public String submit(List<HashMap<String, String>> commodities, String remarks , int mode) {
        return getSource().submit(commodities, remarks,mode);
    }

    public StockDataSource getSource() {
        if (dataSource == null) {
            // 根据配置选择本地或网络提交
            if (PosConfiguration.getInstance().getConnectionMode() == 0) {
                dataSource = new LocalStockDataSource(context);
            } else {
                dataSource = new NetworkStockDataSource(context);
            }
        }
        return dataSource;
    }
}
