/*
 * Forwards every ProductSource call to a ProductDataHelper built from the activity on first use,
 * so nothing is created until a method is called. The helper is then kept for the life of this
 * object, and the public getDelegate exposes that same instance.
 */
package com.ixsalia.product.inventory.impl;

import android.app.Activity;

import com.ixsalia.product.inventory.ProductSource;
import com.ixsalia.product.save.ProductDataHelper;

public class DefaultProductSource implements ProductSource {
    private Activity activity;
    private ProductSource delegate;

    public DefaultProductSource(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String getValue(String key) {
        return getDelegate().getValue(key);
    }

    @Override
    public int getTotal() {
        return getDelegate().getTotal();
    }

    @Override
    public int getVersion() {
        return getDelegate().getVersion();
    }

    public ProductSource getDelegate() {
        if (delegate == null) {
            delegate = new ProductDataHelper(activity);
        }
        return delegate;
    }

    @Override
    public int getCount() {
        return getDelegate().getCount();
    }

    @Override
    public boolean contains(String key) {
        return getDelegate().contains(key);
    }
}
