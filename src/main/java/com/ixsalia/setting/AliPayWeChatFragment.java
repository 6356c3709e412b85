/*
 * Builds the payment-settings panel and routes each row's tap to another screen. onCreateView
 * inflates the layout and passes the root view to bindListeners, which does all the wiring. The
 * collection-account and all-payment-methods rows always open their activities. The zero-rating
 * row and the amount-broadcast row depend on merchant configuration and app mode.
 */
package com.ixsalia.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.config.AppSettings;
import com.ixsalia.pos.UrlBaseActivity;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.FragmentRoot;

public class AliPayWeChatFragment extends FragmentRoot {

    public AliPayWeChatFragment() {}

    /**
     * Needs the inflated root, because every row is looked up by id on rootView rather than on the
     * activity.
     */
    private void bindListeners(View rootView) {
        // 到账账户
        rootView.findViewById(R.id.pos_merchant_collection_account_payment_l)
                .setOnClickListener(new ActivityLauncherListener(getActivity(), MerchantCollectionAccountPaymentActivity.class));
        // 全部支付方式
        rootView.findViewById(R.id.ll_all_payment_methods)
                .setOnClickListener(new ActivityLauncherListener(getActivity(), AllPaymentActivity.class));

        // 这里需要根据商户功能配置信息来判断是否显示零费率来单
        if (RootApplication.getDbHelper().isZeroRatingEnabled()) {
            // The zero-rating row opens a web page whose query is built from the shop id,
            // environment and industry. For example, shop id 12 gives base +
            // "?shopId=12&env=<env>&industry=<industry>".
            rootView.findViewById(R.id.ll_zero_rating).setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                UrlBaseActivity.jumpActivity(getContext(), ServerConfig.ApiUrls.getZeroRatingUrl()
                                + "?shopId=" + RootApplication.getDbHelper().getShopId()
                                + "&env=" + LQKVersion.getEnvironment()
                                + "&industry=" + LQKVersion.getIndustryType()
                        , "", false, true);
            });
        } else {
            // When zero rating is off for this merchant, the row is hidden, so it needs no
            // listener.
            rootView.findViewById(R.id.ll_zero_rating).setVisibility(View.GONE);
        }

        // The amount-broadcast row is made visible and clickable only outside local mode and demo
        // mode. Otherwise it keeps the visibility the layout gives it.
        if (!AppSettings.getInstance().isLocalMode() && !AppSettings.getInstance().isDemo()) {
            View amountBroadcastSetting = rootView.findViewById(R.id.amount_broadcast_setting);
            amountBroadcastSetting.setVisibility(View.VISIBLE);
            amountBroadcastSetting.setOnClickListener(new ActivityLauncherListener(getActivity(), AmountBroadcastingSettingActivity.class));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_alipay_wechat, container, false);
        String SPECIFIED_INDUSTRY_CODE = "150001";
        String industryCode = RootApplication.getDbHelper().getIndustryCode();
        SPECIFIED_INDUSTRY_CODE.equals(industryCode);
        bindListeners(rootView);
        return rootView;
    }

}
