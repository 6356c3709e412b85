/*
 * Revokes a redeemed coupon with one blocking form request and returns the response JSON split
 * into its data and error objects.
 */
package com.ixsalia.meituan;

import android.util.Log;

import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 美团团购券
 */
public class MeituanGroupBuyApi {

    private static final String TAG = "MeituanGroupBuyApi";

    /**
     * Only the static method is used, so no instances are created.
     */
    private MeituanGroupBuyApi() {
    }

    /**
     * 撤销验券 (退货时把已核销的团购券恢复为可用), 在后台线程调用
     * <p>
     * 表单 POST {@link ApiUrls#getMeituanRevokeCouponUrl()}: 公共参数加 coupon_code;
     * 返回 {"data": {"result": 0 成功, "message"}} 或 {"error": {"code", "message"}}。
     *
     * @return "data" 和 "error" 两项 (JSONObject, 没有时为 null); 没有收到应答时为 null
     */
    public static HashMap<String, Object> revokeCoupon(String couponCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("coupon_code", couponCode);
        NetworkRequester requester = new NetworkRequester();
        NetworkResponse3 response = requester.request(requester.buildParams(params), ApiUrls.getMeituanRevokeCouponUrl(), 1);
        // The result is null only when the request failed with code 0; a failed response with any
        // other code still has its body parsed.
        if (!response.isSuccess() && response.getCode() == 0) {
            return null;
        }
        HashMap<String, Object> result = new HashMap<>();
        try {
            JSONObject json = new JSONObject(response.getBody());
            result.put("data", json.optJSONObject("data"));
            result.put("error", json.optJSONObject("error"));
        } catch (Exception e) {
            Log.w(TAG, "revoke coupon: " + response.getBody(), e);
            // A body that is not JSON becomes an error object whose message is the raw body, so
            // the caller can still show that text.
            result.put("error", new JSONObject(Collections.singletonMap("message", response.getBody())));
        }
        return result;
    }
}
