/*
 * Callbacks a product list screen implements to receive the first page or appended pages, and the
 * list position where a drop-off, restore, delete or sort-to-top succeeded.
 */
package com.ixsalia.main.view;

import com.ixsalia.main.ProductMultiItem;
import com.ixsalia.product.importing.BaseView;

import java.util.List;

/**
 * 商品菜单中的具体产品
 */

public interface ProductListView extends BaseView {
    void setNewProductData(List<ProductMultiItem> list);

    void addProductData(List<ProductMultiItem> list, int currentPageIndex, boolean ispullRefresh, boolean isProductRefresh);

    void productDropOffSuccess(int position);

    void productRestoreSaleSuccess(int position);

    void productDeleteSuccess(int position);

    void setProductSortTopSuccess(int position);
}
