package com.ixsalia.product.stock;

import com.ixsalia.ui.ShopContext;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callbacks from AbnormalProductClearPresenter, always invoked on the main thread and only while
 * the view is alive.
 */
public interface AbnormalProductView extends ShopContext<ActivityEvent> {
    void getProductType(ArrayList<HashMap<String, String>> productTypeList);

    void onClearAbnormalProductEmpty();

    void onClearAbnormalProductFail(String message);

    void onClearAbnormalProductSuccess(int count);
}
