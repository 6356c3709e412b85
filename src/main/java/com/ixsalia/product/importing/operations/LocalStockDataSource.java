/*
 * Submits stock changes through a RetailProductBusinessModel that is created and closed on each
 * call. It then records the request and result with TrackLogger and returns the id string from
 * operateStock.
 */
package com.ixsalia.product.importing.operations;

import android.content.Context;

import com.ixsalia.log.TrackLogger;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.util.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class LocalStockDataSource implements StockDataSource {
    private Context context;
    public LocalStockDataSource(Context context) {
        this.context = context;
    }

    @Override
    public String submit(List<HashMap<String, String>> commodities, String remarks, int mode) {
        RetailProductBusinessModel model = new RetailProductBusinessModel(context);
        String stockFileId = model.operateStock(commodities, mode, remarks);
        // Closed before logging. If operateStock throws, the close and the log entry are both
        // skipped.
        model.close();
        // The entry holds the commodities as JSON, then the mode with no separator, e.g. mode 1
        // gives ";mode1", then the returned id.
        TrackLogger.ErrorLogger.record("operationStock","request->"+ ToastUtil.toJson(commodities)+";mode"+mode+" | result->"+stockFileId);
        return stockFileId;
    }
}
