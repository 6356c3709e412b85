/*
 * Reads a document's order head, its product document and its pay types from on-device models.
 * Each method builds its own model or query object from the stored Context, makes one call with
 * the given ids and closes that object before returning, so no helper is kept between calls.
 */
package com.ixsalia.report.replenishmentdetail;

import android.content.Context;

import com.ixsalia.db.chaininventory.OrderPayTypeModel;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.models.ProductDocHeaderModel;
import com.ixsalia.pos.model.ProductDocQuery;
import com.ixsalia.report.models.ProductDocEntity;

import java.util.ArrayList;

public class LocalReplenishmentDataSource implements ReplenishmentDataSource {
    /**
     * The only state; each call constructs a fresh helper from it, so results are never cached
     * here.
     */
    private Context context;

    public LocalReplenishmentDataSource(Context context) {
        this.context = context;
    }

    @Override
    public OrderHeadEntity getOrderHeadEntity(String productDocId, String sUUID) {
        ProductDocHeaderModel productModel = new ProductDocHeaderModel(context);
        OrderHeadEntity orderHeadEntity = productModel.loadOrderHead(productDocId,sUUID);
        productModel.close();
        return orderHeadEntity;
    }

    @Override
    public ProductDocEntity getProductDoc(String productDocId, String sGUID) {
        ProductDocQuery productDocQuery = new ProductDocQuery(context);
        ProductDocEntity productDocEntity = productDocQuery.findProductDoc(productDocId,sGUID, true);
        productDocQuery.close();
        return productDocEntity;
    }

    @Override
    public ArrayList<PosActivityPayTypeItem> getOrderPayTypes(String productDocId, String sGUID) {
        OrderPayTypeModel posActivity = new OrderPayTypeModel(context);
        ArrayList<PosActivityPayTypeItem> payTypeItems = posActivity.loadPayTypes(productDocId, sGUID);
        posActivity.close();
        return payTypeItems;
    }
}
