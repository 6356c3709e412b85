/*
 * Answers stock queries from the on-device report database, opening a new LocalReportDb for each
 * call and closing it before the result is returned.
 */
package com.ixsalia.report.models.stockquery;

import android.content.Context;

import com.ixsalia.db.chaininventory.LocalReportDb;

import java.util.HashMap;
import java.util.List;

public class LocalQuery implements QuerySource {
    public Context context;

    public LocalQuery(Context context) {
        this.context = context;
    }

    /**
     * Passes the arguments on to queryStock in a different order: shopId comes before
     * isChainStore.
     */
    @Override
    public HashMap<String, String> queryRecord(String filter, boolean isChainStore, long shopId) {
        LocalReportDb db = new LocalReportDb(context);
        HashMap<String, String> result = db.queryStock(filter, shopId, isChainStore);
        db.close();
        return result;
    }

    @Override
    public List<HashMap<String, String>> queryRecordList(String filter, boolean isChainStore, String shopId, long shopIdLong) {
        LocalReportDb db = new LocalReportDb(context);
        List<HashMap<String, String>> result = db.queryStockList(filter, true, shopId, shopIdLong);
        db.close();
        return result;
    }
}
