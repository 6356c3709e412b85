/*
 * Only configures ServicePurchaseActivity for the collection account: it supplies the title and
 * description resources and the package-list, order and order-status URLs from ApiUrls, adding no
 * behavior of its own.
 */
package com.ixsalia.setting;

import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.pos.purchase.ServicePurchaseActivity;
import com.ixsalia.rhodolite.R;

/**
 * 开通商户收款账户 (开通后可以用扫码收款)
 */
public class MerchantCollectionAccountPaymentActivity extends ServicePurchaseActivity {

    @Override
    protected int getTitleRes() {
        return R.string.collection_account_title;
    }

    @Override
    protected int getDescriptionRes() {
        return R.string.collection_account_description;
    }

    @Override
    protected String getPackagesUrl() {
        return ApiUrls.getCollectionAccountPackagesUrl();
    }

    @Override
    protected String getOrderUrl() {
        return ApiUrls.getCollectionAccountOrderUrl();
    }

    @Override
    protected String getOrderStatusUrl() {
        return ApiUrls.getCollectionAccountOrderStatusUrl();
    }
}
