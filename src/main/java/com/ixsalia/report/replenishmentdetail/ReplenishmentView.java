/*
 * Callbacks the presenter makes on the main thread: three receive loaded data, two take View
 * visibility constants, and onComplete gets the expected load total and finished count.
 */
package com.ixsalia.report.replenishmentdetail;

import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.report.models.ProductDocEntity;

import java.util.ArrayList;

public interface ReplenishmentView {
    void setOrderDoc(ProductDocEntity productDocEntity);

    void setOrderPayTypes(ArrayList<PosActivityPayTypeItem> posActivityPayTypeItems);

    void setOrderHeadDoc(OrderHeadEntity headDoc);

    void setFirstLoadViewVisibility(int visibility);

    void setRefreshVisibility(int visibility);

    void onComplete(int operation, int errorCount);

}
