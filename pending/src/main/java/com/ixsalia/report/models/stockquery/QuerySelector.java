/*
 * Picks the local or the network stock query implementation once, on first use, from the
 * configured data source mode. Every call is then forwarded to it unchanged.
 */
package com.ixsalia.report.models.stockquery;

import android.content.Context;

import com.ixsalia.db.LQKConfiguration;

import java.util.HashMap;
import java.util.List;

public class QuerySelector implements QuerySource {
    private Context context;
    private QuerySource delegate;

    public QuerySelector(Context context) {
        this.context = context;
    }

    /**
     * Mode 0 selects LocalQuery and any other value selects NetworkQuery. The choice is cached, so
     * a later change of mode does not affect this instance.
     */
    public QuerySource getDelegate() {
        if (delegate == null) {
            if (LQKConfiguration.getInstance().getDataSourceMode() == 0) {
                delegate = new LocalQuery(context);
            } else {
                delegate = new NetworkQuery(context);
            }
        }
        return delegate;
    }

    @Override
    public HashMap<String, String> queryRecord(String barcode, boolean needSizeColor, long lUserId) {
        return getDelegate().queryRecord(barcode, needSizeColor, lUserId);
    }

    @Override
    public List<HashMap<String, String>> queryRecordList(String keyword, boolean needSizeColor, String lShopId, long lUserId) {
        return getDelegate().queryRecordList(keyword, needSizeColor, lShopId, lUserId);
    }
}
