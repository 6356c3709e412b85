/*
 * Serves stock-warning products from the local database through `StockWarningModel`. Each method
 * opens a model, performs one operation, closes the model and returns the result.
 */
package com.ixsalia.product.source;

import android.content.Context;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.product.models.StockWarningModel;

import java.util.List;

public class LocalProductSource implements ProductSource {

    public Context context;

    public LocalProductSource(Context context) {
        this.context = context;
    }

    @Override
    public List<ProductEntity> loadProducts(int pageIndex) {
        StockWarningModel stockWarningModel = new StockWarningModel(context);
        // Page size 50 and the caller's page index go straight to the model; the fragment compares
        // result sizes against the same 50.
        List<ProductEntity> products = stockWarningModel.listWarningPage(50, pageIndex);
        stockWarningModel.close();
        return products;
    }

    @Override
    public boolean clearAllWarnings() {
        StockWarningModel stockWarningModel = new StockWarningModel(context);
        boolean result = stockWarningModel.resetStockWarnings();
        stockWarningModel.close();
        return result;
    }

    @Override
    public boolean clearWarning(String proId) {
        StockWarningModel stockWarningModel = new StockWarningModel(context);
        boolean result = stockWarningModel.saveWithWarningCleared(proId);
        stockWarningModel.close();
        return result;
    }
}
