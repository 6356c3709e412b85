package com.ixsalia.main.activity;

import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.main.ProductMultiItem;
import com.ixsalia.main.SelectedProductAdapter;

import java.util.ArrayList;
import java.util.List;

public interface ProductDataSource {
    List<ProductMultiItem> searchActivities(long tags, String productName, int productType, int idx);

    String encodeActivities(ArrayList<PosActivityProductEntity> activities);

    void setObserver(SelectedProductAdapter productAdapter);

    List<ProductMultiItem> queryActivities(long nShopId, String productActivityId, int status, int categoryOrFlag);

    int countActivities(long nShopId);

    boolean validateProductsWithMode(List<ProductEntity> productList, int productType);

    boolean validateProducts(List<ProductEntity> productList);

    void saveActivityProduct(PosActivityProductEntity activityInfo);
}
