/*
 * Sends an online-payment record to the report endpoint without blocking the caller. report copies
 * the given form fields, then posts them from an RxJava io thread. When the server answers with a
 * failure, only a warning is logged.
 */
package com.ixsalia;

import android.util.Log;

import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.schedulers.Schedulers;

/**
 * 在线支付发起记录上报 (后台发送, 不影响收款)
 * <p>
 * 表单 POST 到 {@link ApiUrls#getOnlinePayReportUrl()}: 公共参数加 out_trade_no, total_amount, shop_id, pay_type。
 */
public class OnlinePayReporter {

    private static final String TAG = "OnlinePayReporter";

    private OnlinePayReporter() {
    }

    public static void report(HashMap<String, String> params) {
        // The copy is taken on the caller's thread, so later changes to the caller's map do not
        // reach the background post.
        final Map<String, Object> data = new HashMap<>(params);
        Schedulers.io().scheduleDirect(() -> {
            NetworkRequester requester = new NetworkRequester();
            NetworkResponse3 response = requester.request(requester.buildParams(data), ApiUrls.getOnlinePayReportUrl(), 1);
            if (!response.isSuccess()) {
                Log.w(TAG, "report failed: " + response.getCode() + " " + response.getMessage());
            }
        });
    }
}
