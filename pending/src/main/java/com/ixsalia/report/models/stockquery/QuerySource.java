/*
 * Contract for looking up either one stock record or a list of stock records by a text filter.
 */
package com.ixsalia.report.models.stockquery;

import java.util.HashMap;
import java.util.List;

public interface QuerySource {
    HashMap<String, String> queryRecord(String barcode, boolean needSizeColor, long lUserId);

    List<HashMap<String, String>> queryRecordList(String keyword, boolean needSizeColor, String lShopId, long lUserId);
}
