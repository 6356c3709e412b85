/*
 * Opens a web page showing one member's bill inside the shared web view screen. start() stores the
 * member id in the launch intent, and getUrlString() reads it back to build the page address from
 * the shop id, that member id and a language code, then appends the industry setting.
 */
package com.ixsalia.member.bill;

import android.content.Context;
import android.content.Intent;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.pos.industry.IndustryConfig;
import com.ixsalia.ui.webview.SimpleWebViewActivity;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.vip.R;

import org.json.JSONObject;

public class MemberBillActivity extends SimpleWebViewActivity {

    public static final String Member_ID = "member_id";

    public static void start(Context context, String member_id) {
        Intent intent = new Intent(context, MemberBillActivity.class);
        intent.putExtra(Member_ID, member_id);
        context.startActivity(intent);
    }

    @Override
    protected String getTitleString() {
        return getString(R.string.member_bill);
    }

    @Override
    protected String getUrlString() {
        // This is null when the activity is launched without start(); with org.json, putting a
        // null value removes the key, so bpartner_id is then simply left out.
        final String member_id = getIntent().getStringExtra(Member_ID);

        final String url = ServerConfig.ApiUrls.memberBillUrl();
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("shop_id", RootApplication.getPreferences().getShopId());
            jsonObject.put("bpartner_id", member_id);
            jsonObject.put("language", ToastUtil.isChineseLocale(RootApplication.getAppContext()) ? "zh-CN" : "en");
        } catch(Exception e) {
            e.printStackTrace();
        }
        // The industry setting is added by plain string concatenation after the encoded JSON
        // parameters, so it does not pass through buildUrlWithParams.
        return NetworkUtil.buildUrlWithParams(url, jsonObject) + "&industry=" + IndustryConfig.industry;
    }
}
