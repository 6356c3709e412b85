/*
 * Three lookups for one document's product data, pay types and order head, each keyed by a
 * document id plus a second identifier.
 */
package com.ixsalia.report.replenishmentdetail;

import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.report.models.ProductDocEntity;

import java.util.ArrayList;

public interface ReplenishmentDataSource {
    ProductDocEntity getProductDoc(String productDocId, String sGUID);

    ArrayList<PosActivityPayTypeItem> getOrderPayTypes(String productDocId, String sGUID);

    OrderHeadEntity getOrderHeadEntity(String productDocId, String sUUID);
}
