/*
 * Stock-in operation that logs each call and forwards the data to a StockDataRouter. The router
 * picks a local or network data source. The mode sent is the shared static stockMode.
 */
package com.ixsalia.product.importing.operations;

import android.content.Context;

import com.ixsalia.product.importing.StockOperation;
import com.ixsalia.util.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class InStockOperation extends StockOperation {
    private static final String TAG = "InStockOperation";
    /**
     * Created once per operation, so the router's source choice is fixed for this instance.
     */
    StockDataRouter delegate;

    public InStockOperation(Context context) {
        super(context);
        delegate=new StockDataRouter(context);
    }

    @Override
    public String operate(List<HashMap<String, String>> dataList, String remarks) {
        ToastUtil.log(TAG, "入库完成操作");
        return delegate.submit(dataList, remarks, stockMode);
    }

    @Override
    public void setMode(int mode) {
        // Writes the static field in StockOperation, which also changes the mode used by the loss
        // and out operations.
        stockMode = mode;
    }

    @Override
    public void showToast(String msg) {
        super.showToast(msg);
    }
}
