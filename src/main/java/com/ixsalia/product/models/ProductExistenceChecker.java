/*
 * Reports whether a product id exists by opening a RetailProductBusinessModel on the application
 * instance for each call.
 */
package com.ixsalia.product.models;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.doc.ProductChecker;

public final class ProductExistenceChecker implements ProductChecker {
    public static final ProductExistenceChecker instance = new ProductExistenceChecker();

    private ProductExistenceChecker() {
        super();
    }

    @Override
    public boolean hasProduct(long productId) {
        final RetailProductBusinessModel model = new RetailProductBusinessModel(RootApplication.getInstance());
        // The finally block closes the model even when productExists throws, so each call releases
        // the model it opened.
        try {
            return model.productExists(productId);
        } finally {
            model.close();
        }
    }
}
