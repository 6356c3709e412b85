/*
 * Declares the product operations a screen can call: paged product queries with a keyword, a stock
 * count per product, a batch status change, batch deletion, applying promotions to a
 * selected-product adapter, building a not-enough-quantity message, and updating a member point
 * flag.
 */
package com.ixsalia.main.activity;

import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.main.ProductMultiItem;
import com.ixsalia.main.SelectedProductAdapter;

import java.util.ArrayList;
import java.util.List;

public interface ProductDataSource {
    List<ProductMultiItem> queryProducts(long tvTitleTag, String keyword, int begin, int size);

    String buildNotEnoughQtyMessage(ArrayList<PosActivityProductEntity> productList);

    void applyPromotions(SelectedProductAdapter adapter);

    List<ProductMultiItem> queryProductList(long typeId, String keyword, int begin, int size);

    int queryStockCount(long productId);

    boolean updateProductStatus(List<ProductEntity> temp, int status);

    boolean deleteProducts(List<ProductEntity> temp);

    void updateMemberPointFlag(PosActivityProductEntity item);
}
