/*
 * Exposes product pair queries and pair updates backed by the local database, by delegating each
 * call to a new ProductPairModel. Every method opens its own model, makes one call on it and
 * closes it before returning, so no model or state is kept between calls.
 */
package com.ixsalia.product.datasource;

import android.content.Context;

import com.ixsalia.product.models.ProductPairModel;
import com.ixsalia.product.ui.ProductFileRepository;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.HashMap;
import java.util.List;

/**
 * Description: 本地数据源实现
 */
public class LocalProductDataSource implements ProductFileRepository {

    /**
     * Context handed to each ProductPairModel this class creates.
     */
    Context context;

    public LocalProductDataSource(Context context) {
        this.context = context;
    }

    @Override
    public List<HashMap<String, String>> queryProducts(String keyword, int pagerSize) {
        ProductPairModel model = new ProductPairModel(context);
        // A fixed 10 goes ahead of the page size and the keyword, and the list comes back from the
        // model as it is.
        List<HashMap<String, String>> rdList = model.listPairs(10, pagerSize, keyword);
        model.close();
        return rdList;
    }

    @Override
    public boolean isReady() {
        ProductPairModel model = new ProductPairModel(context);
        // Readiness is reported as the result of unpairing the current pair.
        boolean status = model.unpairCurrent();
        model.close();
        return status;
    }

    @Override
    public NetworkResponse3 uploadFile(String cOldBigProductID, String cBigProductID, String cSmallProductID, String cSmallProductCount) {
        ProductPairModel model = new ProductPairModel(context);
        NetworkResponse3 respon = model.updateProductPair(cOldBigProductID, cBigProductID, cSmallProductID, cSmallProductCount);
        model.close();
        return respon;
    }

    @Override
    public boolean isValid(String cBigProductID) {
        ProductPairModel model = new ProductPairModel(context);
        // Validity is reported as the result of unpairing the given big product ID.
        boolean status = model.unpairProduct(cBigProductID);
        model.close();
        return status;
    }

    @Override
    public boolean copyFile(String newId, String operation) {
        ProductPairModel model = new ProductPairModel(context);
        // The result says whether a product with this ID has the given operation type.
        boolean status = model.hasProductOfType(newId, operation);
        model.close();
        return status;
    }
}
