/*
 * Configures the inherited purchase screen with the acceleration title and description resources
 * and three endpoint addresses, for the package list, ordering and order status.
 */
package com.ixsalia.pos.acceleration;

import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.pos.purchase.ServicePurchaseActivity;
import com.ixsalia.rhodolite.R;

/**
 * 购买网络加速包
 */
public class AccelerationPackageBuyActivity extends ServicePurchaseActivity {

    @Override
    protected int getTitleRes() {
        return R.string.acceleration_title;
    }

    @Override
    protected int getDescriptionRes() {
        return R.string.acceleration_description;
    }

    @Override
    protected String getPackagesUrl() {
        // Each call reads ApiUrls again, so a change of server line affects the next request.
        return ApiUrls.getAccelerationPackagesUrl();
    }

    @Override
    protected String getOrderUrl() {
        return ApiUrls.getAccelerationOrderUrl();
    }

    @Override
    protected String getOrderStatusUrl() {
        return ApiUrls.getAccelerationOrderStatusUrl();
    }
}
