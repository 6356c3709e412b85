/*
 * Implements the product operations by passing each call, with its arguments unchanged, to a
 * single repository. The repository is built from the context given to the constructor on the
 * first call to any method and reused afterwards. No method adds logic of its own, so results,
 * empty-list handling and failures are whatever the repository produces.
 */
package com.ixsalia.main.activity.impl;

import android.content.Context;

import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.main.ProductMultiItem;
import com.ixsalia.main.SelectedProductAdapter;
import com.ixsalia.main.activity.ProductDataSource;
import com.ixsalia.main.product.PosProductRepositoryImpl;

import java.util.ArrayList;
import java.util.List;

public class ProductDataSourceImpl implements ProductDataSource {
    /**
     * Holds the repository that receives every call; it stays null until getDelegate runs for the
     * first time.
     */
    private ProductDataSource delegate;

    /**
     * Kept only so that getDelegate can build the repository later; the constructor does no other
     * work.
     */
    private Context context;

    public ProductDataSourceImpl(Context context) {
        this.context = context;
    }

    /**
     * Creates a PosProductRepositoryImpl the first time it is needed and returns that same
     * instance on later calls, so all operations share one repository.
     */
    public ProductDataSource getDelegate() {
        if (null == delegate) {
            delegate = new PosProductRepositoryImpl(context);
        }
        return delegate;
    }

    @Override
    public List<ProductMultiItem> queryProducts(long tvTitleTag, String keyword, int begin, int size) {
        // Like every method below, this forwards through getDelegate, so the first call to any of
        // them also creates the repository.
        return getDelegate().queryProducts(tvTitleTag, keyword, begin, size);
    }

    @Override
    public String buildNotEnoughQtyMessage(ArrayList<PosActivityProductEntity> productList) {
        return getDelegate().buildNotEnoughQtyMessage(productList);
    }

    @Override
    public void applyPromotions(SelectedProductAdapter adapter) {
        getDelegate().applyPromotions(adapter);
    }

    @Override
    public List<ProductMultiItem> queryProductList(long typeId, String keyword, int begin, int size) {
        return getDelegate().queryProductList(typeId, keyword, begin,  size);
    }

    @Override
    public int queryStockCount(long productId) {
        return getDelegate().queryStockCount(productId);
    }

    @Override
    public boolean updateProductStatus(List<ProductEntity> temp, int status) {
        return getDelegate().updateProductStatus(temp, status);
    }

    @Override
    public boolean deleteProducts(List<ProductEntity> temp) {
        return getDelegate().deleteProducts(temp);
    }

    @Override
    public void updateMemberPointFlag(PosActivityProductEntity item) {
        getDelegate().updateMemberPointFlag(item);
    }
}
