/*
 * Picks the local or remote source on first use from the configured mode, then forwards every call
 * to it.
 */
package com.ixsalia.product.source;

import android.content.Context;

import com.ixsalia.db.PosConfiguration;
import com.ixsalia.db.entity.ProductEntity;

import java.util.List;

public class ProductSourceSelector implements ProductSource {

    private Context context;
    private ProductSource source;

    public ProductSourceSelector(Context context) {
        this.context = context;
    }

    @Override
    public List<ProductEntity> loadProducts(int pageIndex) {
        return getSource().loadProducts(pageIndex);
    }

    public ProductSource getSource() {
        // Chosen once per instance; a later mode change does not switch the source.
        if (source == null) {
            // mode 0 reads the local database, any other mode asks the server
            if (PosConfiguration.getInstance().getMode() == 0) {
                source = new LocalProductSource(context);
            } else {
                source = new RemoteProductSource(context);
            }
        }
        return source;
    }

    @Override
    public boolean clearAllWarnings() {
        return getSource().clearAllWarnings();
    }

    @Override
    public boolean clearWarning(String proId) {
        return getSource().clearWarning(proId);
    }
}
