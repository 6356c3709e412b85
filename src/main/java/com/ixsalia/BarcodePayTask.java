/*
 * Runs one barcode payment for OnlinePayDialog. pay submits the code, and the task then either
 * delivers a final result or polls the query endpoint until the server settles, the poll limit is
 * reached or stop is called. Requests run on io threads and every response is handled on the main
 * thread, where the task also writes the dialog's status text. The poll counter lives on the
 * dialog as pollCount, so the dialog resets it for each new payment. The stopped flag gates every
 * delivery, and pay clears it, so a stopped task can be started again.
 */
package com.ixsalia;

import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.entity.OnlinePayEntity;
import com.ixsalia.pos.api.PosApiUrls;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.network.ApiClient;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 扫码支付 (付款码) 的一次交易
 * <p>
 * pay 把付款码提交到 {@link PosApiUrls#getBarcodePayUrl()}, 请求 JSON:
 * {shop_id, device_id, out_trade_no, total_amount, auth_code, pay_type, use_type, remark}。
 * 返回 {"result": true, "data": "1"} 为已支付, "0" 为等待顾客确认 (之后每 3 秒向
 * {@link PosApiUrls#getBarcodeQueryUrl()} 查询 {shop_id, out_trade_no, pay_type}, 返回同样的 data),
 * "-1" 为支付失败 (message 为原因); {"result": false, "msg_no": -6 / -19} 为微信 / 支付宝商户未通过实名认证
 * (verify_url 为认证地址), msg_no -17 为收款账户被冻结, 其他为失败。
 * 结果在主线程交给 {@link OnlinePayDialog#showResult}; stop 之后到达的结果被丢弃。
 */
public class BarcodePayTask {

    /**
     * With MAX_POLLS at 20 and a 3 second timer started after each response, waiting lasts at
     * least about 60 seconds plus request time before code 7.
     */
    private static final long POLL_INTERVAL_SECONDS = 3;
    /** 最多查询次数, 之后结果不明 */
    private static final int MAX_POLLS = 20;

    private final ActivityRoot activity;
    private final OnlinePayDialog dialog;
    private final OnlinePayEntity<?> payEntity;
    private final CompositeDisposable tasks = new CompositeDisposable();
    /**
     * Cleared by pay and set by stop; while it is true, scheduleQuery, onQueryResponse and deliver
     * return without doing anything.
     */
    private volatile boolean stopped;

    public BarcodePayTask(ActivityRoot activity, OnlinePayDialog dialog, OnlinePayEntity<?> payEntity) {
        this.activity = activity;
        this.dialog = dialog;
        this.payEntity = payEntity;
    }

    /**
     * 提交顾客的付款码
     */
    public void pay(String authCode) {
        // Reset first so a task that was stopped earlier can submit again.
        stopped = false;
        int payType = (int) payEntity.getPayment();
        // Offline, no request is made: if payHelper.notifyError returns false the failure is shown
        // as 40004, otherwise the dialog leaves processing and goes back to the scan panel.
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            String text = activity.getString(R.string.online_pay_no_network);
            if (!dialog.payHelper.notifyError(text)) {
                dialog.showResult(40004, text, null, payType);
            } else {
                dialog.finishProcessing();
                dialog.preparePayment();
            }
            return;
        }
        updateStatus(0, activity.getString(R.string.online_pay_status_paying));
        // The request is built inside the callable, so a JSON error and a failed call both take
        // the error path, which delivers -1, a result-unknown code for the dialog.
        tasks.add(Observable.fromCallable(() -> {
            JSONObject request = baseRequest();
            request.put("total_amount", payEntity.getTotalAmount());
            request.put("auth_code", authCode);
            request.put("use_type", payEntity.getUseType());
            String remark = dialog.getOrderRemark();
            // A null remark is sent as an empty string so the key is always present.
            request.put("remark", remark == null ? "" : remark);
            return ApiClient.INSTANCE.request(request.toString(), PosApiUrls.INSTANCE.getBarcodePayUrl(), 0, true);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onPayResponse(response, payType),
                        e -> deliver(-1, e.getMessage(), null, payType)));
    }

    /**
     * 停止查询, 之后的结果不再显示
     */
    public void stop() {
        stopped = true;
        // clear rather than dispose, so tasks still accepts the work added by a later pay.
        tasks.clear();
    }

    /**
     * 对话框上的支付状态文字, status 小于 0 时以警示色显示
     */
    public void updateStatus(int status, String text) {
        dialog.statusTextView.setText(text);
        dialog.statusTextView.setTextColor(ContextCompat.getColor(activity,
                status < 0 ? R.color.screens_warning : R.color.screens_text));
    }

    private void onPayResponse(NetworkResponse3 response, int payType) {
        if (!response.isSuccess()) {
            // 没有收到应答 (-1) 时请求可能已到达服务器, 结果不明; 服务器出错为 4
            deliver(response.getCode() == 0 ? -1 : 4, response.getMessage(), null, payType);
            return;
        }
        try {
            JSONObject json = new JSONObject(response.getBody());
            String message = json.optString("message", "");
            if (!json.optBoolean("result", false)) {
                // For -6 and -19 the verify_url is passed in the tradeId slot, which the dialog
                // reads as the certification address.
                switch (json.optInt("msg_no")) {
                    case -6:
                        updateStatus(-1, activity.getString(R.string.online_pay_status_verify_failed));
                        deliver(90002, message, json.optString("verify_url", ""), payType);
                        break;
                    case -19:
                        updateStatus(-1, activity.getString(R.string.online_pay_status_verify_failed));
                        deliver(90003, message, json.optString("verify_url", ""), payType);
                        break;
                    // The frozen account is delivered as -6 with no status update; the dialog
                    // stops polling and only offers to close.
                    case -17:
                        deliver(-6, message, null, payType);
                        break;
                    default:
                        updateStatus(-1, activity.getString(R.string.online_pay_status_failed));
                        deliver(40004, message, null, payType);
                        break;
                }
                return;
            }
            // A success without data gives an empty string from optString, which handleData treats
            // as a failure.
            handleData(json.optString("data"), message, payType);
        } catch (Exception e) {
            // A body that is not JSON ends as 4, result unknown, rather than as a failure.
            deliver(4, e.getMessage(), null, payType);
        }
    }

    /**
     * data: "1" 已支付, "0" 等待顾客确认 (继续查询), "-1" 失败
     */
    private void handleData(String data, String message, int payType) {
        if ("1".equals(data)) {
            updateStatus(0, activity.getString(R.string.online_pay_status_paid));
            // The order number travels as tradeId; the dialog's confirm accepts it only while it
            // still matches the current order.
            deliver(10000, message, payEntity.getOrderNo(), payType);
        } else if ("0".equals(data)) {
            updateStatus(0, activity.getString(R.string.online_pay_status_confirming));
            // 支付结果未定: 收银界面提示有在线支付消息, 可到在线支付报表查询
            activity.sendBroadcast(new Intent("show_settlement_message"));
            // Polling is started only from data "0", both after the pay call and after each query
            // response.
            scheduleQuery(payType);
        } else {
            updateStatus(-1, activity.getString(R.string.online_pay_status_failed));
            deliver(40004, message, null, payType);
        }
    }

    private void scheduleQuery(int payType) {
        if (stopped) {
            return;
        }
        // The check comes before scheduling, so a payment sends at most MAX_POLLS queries: after
        // the 20th response pollCount is 20 and the next "0" ends in code 7.
        if (dialog.pollCount >= MAX_POLLS) {
            // 查询超时, 由收银员确认
            updateStatus(-1, activity.getString(R.string.online_pay_status_timeout));
            deliver(7, null, null, payType);
            return;
        }
        // The timer runs on Schedulers.io, so both the delay and the blocking request in map stay
        // off the main thread.
        tasks.add(Observable.timer(POLL_INTERVAL_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                .map(tick -> {
                    JSONObject request = baseRequest();
                    return ApiClient.INSTANCE.request(request.toString(), PosApiUrls.INSTANCE.getBarcodeQueryUrl(), 0, false);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Each finished query, success or error, counts once, always on the main
                    // thread.
                    dialog.pollCount++;
                    onQueryResponse(response, payType);
                }, e -> {
                    dialog.pollCount++;
                    // A request that throws is retried until the counter limit instead of being
                    // delivered.
                    scheduleQuery(payType);
                }));
    }

    private void onQueryResponse(NetworkResponse3 response, int payType) {
        // Also drops a response that is handled after stop has run.
        if (stopped) {
            return;
        }
        if (!response.isSuccess()) {
            // 网络或服务器暂时异常时继续查询
            scheduleQuery(payType);
            return;
        }
        try {
            JSONObject json = new JSONObject(response.getBody());
            // Unlike the pay call, result false here ends as a plain failure 40004, with no msg_no
            // handling.
            if (!json.optBoolean("result", false)) {
                updateStatus(-1, activity.getString(R.string.online_pay_status_failed));
                deliver(40004, json.optString("message", ""), null, payType);
                return;
            }
            handleData(json.optString("data"), json.optString("message", ""), payType);
        } catch (Exception e) {
            // A malformed body is treated like a temporary error and polled again.
            scheduleQuery(payType);
        }
    }

    /**
     * Shared by the pay and query calls; pay adds its own fields to the returned object.
     */
    private JSONObject baseRequest() throws Exception {
        JSONObject request = new JSONObject();
        request.put("shop_id", RootApplication.getDbHelper().getShopId());
        request.put("device_id", DeviceIdHelper.getDeviceId());
        request.put("out_trade_no", payEntity.getOrderNo());
        request.put("pay_type", payEntity.getPayment());
        return request;
    }

    private void deliver(int code, String message, String tradeId, int payType) {
        if (stopped) {
            return;
        }
        // An empty message is passed as null so the dialog falls back to its own default text.
        dialog.showResult(code, TextUtils.isEmpty(message) ? null : message, tradeId, payType);
    }
}
