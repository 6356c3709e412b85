/*
 * Implemented by TagPrintActivity; declares what the tag print screen does for its controllers:
 * template and product selection, keyword search, weight and preview refresh, scale code creation,
 * and a loading view while print content is prepared.
 */
package com.ixsalia.print.barcode;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.print.selflabel.entity.TagTemplateEntity;

/**
 * Description: 标签打印视图
 */
public interface TagPrintView {
    void setDefaultTemplate(TagTemplateEntity tagEntity);

    void setSearchViewText(String text);

    void searchProduct(String keyword);

    void refreshNewProductPreview(double weigh, ProductEntity product);

    void refreshWeigh(double weigh);

    void jumpSelectMultiProduct();

    void jumpSelectTemplate();

    void clearProductIDs();

    void checkToCreateProductScaleCode(ProductEntity product);

    void showPreparePrintContentLoadingView();

    void hidePreparePrintContentLoadingView();
}
