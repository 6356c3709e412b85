/*
 * Read-only lookups over product data: counts, totals, version and keyed values.
 */
package com.ixsalia.product.inventory;

public interface ProductSource {
    int getCount();
    String getValue(String key);
    int getTotal();
    boolean contains(String key);
    int getVersion();
}
