/*
 * Supplies the product type list as string maps, one map per type.
 */
package com.ixsalia.product.stock;

import java.util.ArrayList;
import java.util.HashMap;

public interface StockDataSource {
    ArrayList<HashMap<String, String>> loadStockList();
}
