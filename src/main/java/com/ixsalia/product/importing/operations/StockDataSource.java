/*
 * One-method contract for submitting stock commodities, remarks and mode, returning a String
 * result.
 */
package com.ixsalia.product.importing.operations;

import java.util.HashMap;
import java.util.List;

public interface StockDataSource {
    /**
     * 出入库 库存提交
     */
    String submit(List<HashMap<String, String>> commodities, String remarks, int mode);

}
