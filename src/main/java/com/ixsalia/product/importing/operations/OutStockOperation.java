/*
 * Out-mode stock operation that calls RetailProductBusinessModel directly and does not go through
 * StockDataRouter. It uses the shared static mode, logs the request and response under a fixed Out
 * label, and returns the stock file id.
 */
package com.ixsalia.product.importing.operations;

import android.content.Context;

import com.ixsalia.log.TrackLogger;
import com.ixsalia.product.importing.StockOperation;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.util.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class OutStockOperation extends StockOperation {
    private static final String TAG = "OutStockOperation";

    public OutStockOperation(Context context) {
        super(context);
    }



    @Override
    public String operate(List<HashMap<String, String>> dataList, String remarks) {
        ToastUtil.log(TAG, "出模式完成操作");
        RetailProductBusinessModel model = new RetailProductBusinessModel(context);
        // Uses the static stockMode, whose value is whatever the last setMode call on any
        // StockOperation subclass stored.
        String stockFileId = model.operateStock(dataList, stockMode, remarks);
        model.close();
        // Logged after the model is closed; if operateStock throws, neither the close nor this
        // entry happens.
        TrackLogger.ErrorLogger.record("operationStock","request->"+ ToastUtil.toJson(dataList)+";mode:Out | response->"+stockFileId);
        return stockFileId;
    }


    @Override
    public void setMode(int mode) {
        // Shared static field, so this also changes the mode for in and loss operations.
        stockMode = mode;
    }

    @Override
    public void showToast(String msg) {
        super.showToast(msg);
    }
}
