/*
 * Asks the server for the status of one online payment and writes a final result back to the local
 * payment record. build takes the channel from the stored bill JSON, queries through
 * OnlinePayQueryModel, and turns the reply into a NetworkResponse3 with code 1 paid, 0 in
 * progress, or -1 failed. Only some outcomes are written locally. It blocks on network and
 * database access, hence the worker-thread mark. A single shared instance is used, since the
 * constructor is private.
 */
package com.ixsalia.report;

import android.util.Pair;

import androidx.annotation.WorkerThread;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.models.OnlinePayModel;
import com.ixsalia.models.OnlinePayQueryModel;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按本地暂存的单据向服务器查询一笔线上支付的结果，并把结果记到本地的支付记录上
 */
public class ReportQueryHelper {
    public static final ReportQueryHelper instance = new ReportQueryHelper();

    private ReportQueryHelper() {
    }

    /**
     * @param json 暂存的单据 JSON，支付通道取第一个支付方式的 nSpareField1
     * @return first 为查询结果（成功表示已支付，code 为支付状态 1 已支付、0 支付中、-1 失败），
     * second 为本地记录是否已更新
     */
    @WorkerThread
    public Pair<NetworkResponse3, Boolean> build(long dateTime, String orderNo, String json) {
        // The channel stays 0 when the JSON cannot be parsed or has no payment types.
        long payChannel = 0;
        try {
            JSONArray payTypes = new JSONObject(json).optJSONArray("payTypeList");
            if (payTypes != null && payTypes.length() > 0) {
                payChannel = payTypes.getJSONObject(0).optLong("nSpareField1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String value = (String) new OnlinePayQueryModel().queryStatus(orderNo, payChannel, 1).getResultValue();
        NetworkResponse3 response;
        // An empty string or "-1" means the server gave no usable reply. The result is failed with
        // code -1, and the local record is not updated (see the condition below).
        if ("".equals(value) || "-1".equals(value)) {
            response = new NetworkResponse3(false, -1, "");
        } else {
            int status = -1;
            String message = "";
            try {
                JSONObject result = new JSONObject(value);
                // The status is read from data only when result is true; otherwise it stays -1,
                // though the message is still taken. Example: {"result":true,"data":0} gives code
                // 0, unsuccessful but in progress.
                if (result.optBoolean("result", false)) {
                    status = result.optInt("data", -1);
                }
                message = result.optString("message", "");
            } catch (Exception e) {
                e.printStackTrace();
                // A reply that is not valid JSON returns at once, without touching the local
                // record.
                return Pair.create(new NetworkResponse3(false, -1, ""), false);
            }
            response = new NetworkResponse3(status == 1, status, message);
        }
        boolean updated = false;
        // && binds tighter than ||, so the record is updated when the payment is paid, or when it
        // failed and the server really answered. An in-progress status (0) leaves the record as it
        // is.
        if (response.getCode() == 1 || response.getCode() == -1 && !"".equals(value) && !"-1".equals(value)) {
            OnlinePayModel model = new OnlinePayModel(RootApplication.getAppContext());
            try {
                // The search window runs from one day (86400000 ms) before the bill time up to
                // now.
                updated = model.updateStatus(orderNo, String.valueOf(response.getCode()), response.getMessage(),
                        dateTime - 86400000L, System.currentTimeMillis());
            } finally {
                // Closed in finally, so the model is released even when updateStatus throws.
                model.close();
            }
        }
        return Pair.create(response, updated);
    }
}
