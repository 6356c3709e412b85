/*
 * Implements the data source contract by forwarding every call to one concrete source picked on
 * first use. The data mode from LQKConfiguration is read once: mode 0 yields the local source, any
 * other value the remote one.
 */
package com.ixsalia.report.replenishmentdetail;

import android.content.Context;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.report.models.ProductDocEntity;

import java.util.ArrayList;

public class ReplenishmentDataSourceRouter implements ReplenishmentDataSource {
    ReplenishmentDataSource dataSource;
    private Context context;

    public ReplenishmentDataSourceRouter(Context context) {
        this.context = context;
    }

    /**
     * The field is only filled while null, so a data mode change after the first call does not
     * switch sources; a new router is needed to pick again. Being package-visible, the field can
     * also be preset from this package, skipping the mode check.
     */
    public ReplenishmentDataSource getDataSource() {
        if (dataSource == null) {
            LQKConfiguration configuration = LQKConfiguration.getInstance();
            if (configuration.getDataMode() == 0) {
                this.dataSource = new LocalReplenishmentDataSource(context);
            } else {
                this.dataSource = new RemoteReplenishmentDataSource(context);
            }
        }
        return this.dataSource;
    }

    @Override
    public ProductDocEntity getProductDoc(String productDocId, String sGUID) {
        return getDataSource().getProductDoc(productDocId,sGUID);
    }

    @Override
    public ArrayList<PosActivityPayTypeItem> getOrderPayTypes(String productDocId, String sGUID) {
        return getDataSource().getOrderPayTypes(productDocId,sGUID);
    }

    @Override
    public OrderHeadEntity getOrderHeadEntity(String productDocId, String sUUID) {
        return getDataSource().getOrderHeadEntity(productDocId,sUUID);
    }
}
