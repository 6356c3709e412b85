/*
 * Callbacks through which the presenter hands the view the product type list and each outcome of
 * clearing abnormal products; LifecycleView supplies bindUntilEvent.
 */
package com.ixsalia.product.stock;

import com.ixsalia.ui.LifecycleView;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.ArrayList;
import java.util.HashMap;

public interface AbnormalProductView extends LifecycleView<ActivityEvent> {
    void getProductType(ArrayList<HashMap<String, String>> productTypeList);

    void onClearAbnormalProductEmpty();

    void onClearAbnormalProductFail(String message);

    void onClearAbnormalProductSuccess(int count);
}
