/*
 * Drives a QR code payment from order request to final result. startQrPayment runs a runnable that
 * checks the amount and network, posts the order request and turns the raw reply into a coded
 * Message for qrCodeHandler. On success, handleQrCodeSuccess starts PollingQueue and the shared
 * PollingManager against the QR status URL. The on...Result methods filter out replies for other
 * orders and map each raw response string to a "what" code on one of the inherited handlers. The
 * handle...Message methods then turn each code into status updates, toasts, callback
 * notifications, polling stops and finishPayment calls. payEntity's order number, the requesting
 * flag and PollingManager.instance are the state these paths share.
 */
package com.ixsalia;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.chaininventory.ShopDataStore;
import com.ixsalia.entity.OnlinePayEntity;
import com.ixsalia.log.ResourceLog;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pay.polling.PollingManager;
import com.ixsalia.pay.polling.PollingQueue;
import com.ixsalia.payment.R;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.util.AppUtil;
import com.ixsalia.util.PayUtil;
import com.ixsalia.util.common.NumberUtils;
import com.ixsalia.util.common.StringUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.HttpRequestUtils;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.OperationResult;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码支付控制器
 * 负责二维码支付业务逻辑的处理
 */
public class QrCodePayController extends BasePayController {
    
    /**
     * Receives every outcome notification, and its isPollable, isCancelled and isPaused flags
     * decide whether polling starts and whether messages are acted on.
     */
    private PayCallback payCallback;
    /**
     * Used for string resources, the connectivity check and building ShopDataStore inside the
     * request runnable.
     */
    private Context context;
    /**
     * Holds the same object as PollingManager.instance, so the PollingManager.instance.stop calls
     * in handlePayRequestMessage act on whatever startQrStatusPolling or startPayStatusPolling
     * configured through this field.
     */
    private PollingManager pollingManager;
    
    /**
     * The callback and context are kept here as well as being passed to super; payEntity, the
     * handlers and requesting come from BasePayController.
     */
    public QrCodePayController(Context context, PayCallback payCallback, OnlinePayEntity payEntity) {
        super(context, payCallback, payEntity);
        this.payCallback = payCallback;
        this.context = context;
        this.pollingManager = PollingManager.instance;
    }
    
    /**
     * Maps a pay status reply to a payQueryHandler code: "" gives 4, "-1" gives -1, a parsed map
     * with result "true" gives 10000, any other result gives 40004, and the literal "100000" gives
     * 7 only after parsing yields no result key. Anything else gives 4.
     */
    @Override
    public void onPayStatusResult(String response, String outTradeNo, long payType) {
        ResourceLog.logResources(R.string.pay_log_tag_polling, R.string.pay_log_msg_received_pay_status_response);
        // Responses for an order other than the current entity's are dropped so that a late reply
        // from an earlier order cannot drive this payment. A null outTradeNo or a null payEntity
        // skips the check and the reply is handled.
        if (payEntity != null && outTradeNo != null && !outTradeNo.equals(payEntity.getOrderNo())) {
            ResourceLog.logResources(R.string.pay_log_tag_polling, R.string.pay_log_msg_pay_status_order_mismatch_ignore);
            return;
        }
        
        Message msg = payQueryHandler.obtainMessage();
        // payType is narrowed to int because Message.arg1 is an int; the handlers read it back
        // from arg1 and pass it to notifyResult.
        msg.arg1 = (int) payType;
        
        // An empty reply is treated like a server error and shares code 4 with unparsable replies.
        if ("".equals(response)) {
            msg.what = 4;
        } else if ("-1".equals(response)) {
            msg.what = -1;
        } else {
            HashMap hashMap = JsonParser.parse(response);
            if (hashMap.containsKey("result")) {
                // Comparing the toString form lets both a Boolean true and the string "true" count
                // as success.
                if (hashMap.get("result").toString().equals("true")) {
                    msg.what = 10000;
                } else {
                    msg.what = 40004;
                }
                // The handler's success branch reads "out_trade_no" and compares it with the
                // current order, so it has to be added to every map that carries a result.
                hashMap.put("out_trade_no", outTradeNo);
                msg.obj = hashMap;
            } else if ("100000".equals(response)) {
                msg.what = 7;
            } else {
                msg.what = 4;
            }
        }
        payQueryHandler.sendMessage(msg);
    }
    
    /**
     * Uses the same mapping as onPayStatusResult but has no "100000" case, so such a reply without
     * a result key becomes 4; messages go to qrStatusHandler.
     */
    @Override
    public void onQrStatusResult(String response, String outTradeNo, long payType) {
        ResourceLog.logResources(R.string.pay_log_tag_polling, R.string.pay_log_msg_received_qrcode_status_response);
        if (payEntity != null && outTradeNo != null && !outTradeNo.equals(payEntity.getOrderNo())) {
            ResourceLog.logResources(R.string.pay_log_tag_polling, R.string.pay_log_msg_qrcode_status_order_mismatch_ignore);
            return;
        }
        
        Message msg = qrStatusHandler.obtainMessage();
        msg.arg1 = (int) payType;
        
        if ("".equals(response)) {
            msg.what = 4;
        } else if ("-1".equals(response)) {
            msg.what = -1;
        } else {
            HashMap hashMap = JsonParser.parse(response);
            if (hashMap.containsKey("result")) {
                if (hashMap.get("result").toString().equals("true")) {
                    msg.what = 10000;
                } else {
                    msg.what = 40004;
                }
                // handleQrStatusMessage's "1" branch compares this value with the current order
                // before finishing.
                hashMap.put("out_trade_no", outTradeNo);
                msg.obj = hashMap;
            } else {
                msg.what = 4;
            }
        }
        qrStatusHandler.sendMessage(msg);
    }
    
    /**
     * Codes -1, 4 and 5 only change the status and show a toast, so payment is not finished and
     * the callback is not notified; 40004 notifies without finishing. A "what" with no case is
     * ignored.
     */
    @Override
    public void handleQrStatusMessage(Message msg) {
        int payType = msg.arg1;
        
        switch (msg.what) {
            case -1:
                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_qrcode_request_network_error);
                updateStatus(0, context.getString(R.string.pay_status_timeout));
                ToastUtil.instance.showToast(context.getString(R.string.pos_can_not_use_normally));
                break;
            case 4:
                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_qrcode_request_server_error);
                updateStatus(-4, context.getString(R.string.pay_status_lqk_server_error));
                ToastUtil.instance.showToast(context.getString(R.string.pos_query_server_is_error));
                break;
            case 5:
                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_qrcode_request_empty_order);
                updateStatus(-4, context.getString(R.string.pay_status_lqk_server_error));
                ToastUtil.instance.showToast(context.getString(R.string.pos_query_order_is_null));
                break;
            case 40004:
                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_qrcode_request_parse_failed);
                updateStatus(-1, context.getString(R.string.pay_status_fail));
                // The callback gets 40004 with no message or trade number, and no toast is shown
                // on this path.
                payCallback.notifyResult(40004, null, null, payType);
                break;
            case 10000:
                // msg.obj is a map only for 10000 and 40004 from onQrStatusResult; a map without
                // "data" leads to no call at all.
                HashMap resultMap = (HashMap) msg.obj;
                if (resultMap.containsKey("data")) {
                    // A data value of "0" means the code is still waiting to be scanned. Only the
                    // status changes, and no stop call is made here.
                    if ("0".equals(String.valueOf(resultMap.get("data")))) {
                        ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_qrcode_request_accepted_wait_scan);
                        updateStatus(0, context.getString(R.string.pay_status_paying));
                    } else if ("-1".equals(String.valueOf(resultMap.get("data")))) {
                        ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_qrcode_request_failed);
                        updateStatus(-1, context.getString(R.string.pay_status_fail));
                        ToastUtil.instance.showToast(context.getString(R.string.pay_status_fail));
                        // finishPayment runs before payCallback.finish here and in the
                        // unknown-data branch.
                        finishPayment();
                        payCallback.finish();
                    } else if ("1".equals(String.valueOf(resultMap.get("data")))) {
                        // A data value of "1" finishes only when "out_trade_no" matches the
                        // current order. Otherwise the message is ignored without any status
                        // change. finishPayment and finish run before confirm.
                        if (resultMap.containsKey("out_trade_no")) {
                            String outTradeNo = String.valueOf(resultMap.get("out_trade_no"));
                            if (payEntity.getOrderNo().equals(outTradeNo)) {
                                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_qrcode_pay_success);
                                finishPayment();
                                payCallback.finish();
                                payCallback.confirm(outTradeNo);
                            }
                        }
                    } else {
                        // Reached for any other data value, including a present "data" key with a
                        // null value, because String.valueOf on a null Object gives "null".
                        ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_qrcode_request_unknown_data);
                        updateStatus(-1, context.getString(R.string.pay_status_fail));
                        ToastUtil.instance.showToast(context.getString(R.string.pay_status_fail));
                        finishPayment();
                        payCallback.finish();
                    }
                }
                break;
        }
    }
    
    /**
     * Does nothing unless the callback reports it can be polled. It reconfigures the shared
     * PollingManager.instance, which startPayStatusPolling also uses.
     */
    public void startQrStatusPolling(HashMap<String, String> hashMap) {
        // When polling is not allowed, the request still succeeded but no status checks are
        // scheduled.
        if (!payCallback.isPollable()) {
            return;
        }
        ResourceLog.logResources(R.string.pay_log_tag_polling, R.string.pay_log_msg_start_qrcode_status_polling);
        // Results go to qrStatusPollingHandler and the request uses the QR status URL with the
        // entity's payment type.
        pollingManager.configure(context, hashMap, qrStatusPollingHandler, AppUtil.getQrStatusUrl(), payEntity.getPayment());
        pollingManager.start();
    }
    
    /**
     * Unlike the two status methods, "-1" maps to 4 here, not -1. "100000" (7) and "-17" (-6) are
     * matched before any JSON parsing, and each branch sends its own message.
     */
    @Override
    public void onPayRequestResult(String response, String outTradeNo, long payType) {
        ResourceLog.logResources(R.string.pay_log_tag_network_request, R.string.pay_log_msg_received_pay_request_response);
        if (payEntity != null && outTradeNo != null && !outTradeNo.equals(payEntity.getOrderNo())) {
            ResourceLog.logResources(R.string.pay_log_tag_network_request, R.string.pay_log_msg_pay_request_order_mismatch_ignore);
            return;
        }
        
        Message msg = payRequestHandler.obtainMessage();
        msg.arg1 = (int) payType;
        
        if ("".equals(response)) {
            msg.what = 4;
            payRequestHandler.sendMessage(msg);
        } else if ("-1".equals(response)) {
            msg.what = 4;
            payRequestHandler.sendMessage(msg);
        } else if ("100000".equals(response)) {
            msg.what = 7;
            payRequestHandler.sendMessage(msg);
        } else if ("-17".equals(response)) {
            msg.what = -6;
            payRequestHandler.sendMessage(msg);
        } else {
            // msg_no is consulted only when result is not "true"; for example result false with
            // msg_no "-19" becomes 90003 with a verify result fetched from the pay URL.
            HashMap hashMap = JsonParser.parse(response);
            if (hashMap.containsKey("result")) {
                if (hashMap.get("result").toString().equals("true")) {
                    msg.what = 10000;
                } else if ("-6".equals(String.valueOf(hashMap.get("msg_no")))) {
                    // msg_no "-6" and "-19" both attach a verify result, using the verify URL and
                    // the pay URL respectively. buildVerifyResult makes a synchronous request, so
                    // this thread waits for it before the message is sent.
                    hashMap.put("VERIFY_NOT_PASSED", buildVerifyResult(true));
                    msg.what = 90002;
                } else if ("-19".equals(String.valueOf(hashMap.get("msg_no")))) {
                    hashMap.put("VERIFY_NOT_PASSED", buildVerifyResult(false));
                    msg.what = 90003;
                } else if ("-17".equals(String.valueOf(hashMap.get("msg_no")))) {
                    // A parsed msg_no of "-17" gets the same code, -6, as a raw "-17" reply.
                    msg.what = -6;
                } else {
                    msg.what = 40004;
                }
                // Added for every result-bearing code, including 90002 and 90003, so the success
                // branch of handlePayRequestMessage can check it.
                hashMap.put("out_trade_no", outTradeNo);
                msg.obj = hashMap;
            } else {
                // A reply that parses without a result key is treated as a server error.
                msg.what = 4;
            }
            payRequestHandler.sendMessage(msg);
        }
    }
    
    @Override
    public void handleQrCodeMessage(Message msg) {
        int payType = msg.arg1;
        // Cleared before the switch, so every message, including what 0 from a rejected amount,
        // ends the in-flight request.
        requesting.set(false);
        
        switch (msg.what) {
            case -1:
                ToastUtil.instance.showToast(R.string.pos_can_not_use_normally);
                // Sent by startQrPayment when there is no connection or the reply is "-1".
                payCallback.notifyResult(-1, null, null, payType);
                break;
            case 4:
                // A server error, code 4, is reported to the callback as 90001, the same code used
                // when the QR code request fails.
                payCallback.notifyResult(90001, null, null, payType);
                break;
            case 10000:
                HashMap dataHashMap = (HashMap) msg.obj;
                // Only this path goes on to start polling and report the QR data.
                handleQrCodeSuccess(dataHashMap);
                break;
            case 40004:
                HashMap resultHashMap = (HashMap) msg.obj;
                // The server "message" is shown when it is non-blank. Otherwise the generic
                // failed_to_get_qr_code text is used for both the toast and the callback.
                if (resultHashMap.containsKey("message")) {
                    String errorMessage = String.valueOf(resultHashMap.get("message"));
                    if (StringUtil.isBlankOrNull(errorMessage)) {
                        ToastUtil.instance.showToast(R.string.failed_to_get_qr_code);
                        payCallback.notifyResult(90001, context.getString(R.string.failed_to_get_qr_code), null, payType);
                    } else {
                        ToastUtil.instance.showToast(errorMessage);
                        payCallback.notifyResult(90001, errorMessage, null, payType);
                    }
                } else {
                    ToastUtil.instance.showToast(R.string.failed_to_get_qr_code);
                    payCallback.notifyResult(90001, context.getString(R.string.failed_to_get_qr_code), null, payType);
                }
                break;
        }
    }
    
    /**
     * Each failure code (-1, 4, 7 and 40004) updates the status, notifies only when not cancelled,
     * clears polling and calls finishPayment, so cleanup runs even after a cancel.
     */
    @Override
    public void handlePayQueryMessage(Message msg) {
        int payType = msg.arg1;
        switch (msg.what) {
            case -1:
                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_pay_query_network_error);
                updateStatus(0, context.getString(R.string.pay_status_timeout));
                // Cancellation suppresses only the notification; setPolling(false) and
                // finishPayment still run.
                if (!payCallback.isCancelled()) {
                    payCallback.notifyResult(-1, null, null, payType);
                }
                payCallback.setPolling(false);
                finishPayment();
                break;
            case 4:
                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_pay_query_server_error);
                updateStatus(-4, context.getString(R.string.pay_status_lqk_server_error));
                if (!payCallback.isCancelled()) {
                    payCallback.notifyResult(4, null, null, payType);
                }
                payCallback.setPolling(false);
                finishPayment();
                break;
            case 7:
                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_pay_query_timeout);
                updateStatus(0, context.getString(R.string.pay_status_timeout));
                if (!payCallback.isCancelled()) {
                    payCallback.notifyResult(7, null, null, payType);
                }
                payCallback.setPolling(false);
                finishPayment();
                break;
            case 10000:
                HashMap resultMap = (HashMap) msg.obj;
                // A 10000 map without "data" changes nothing, so no stop or finish call is made.
                if (resultMap.containsKey("data")) {
                    // "0" means the server accepted the query and the order is still pending.
                    // Polling continues.
                    if ("0".equals(String.valueOf(resultMap.get("data")))) {
                        ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_server_accepted_qrcode_query_request);
                        updateStatus(0, context.getString(R.string.pay_status_paying));
                    } else if ("-1".equals(String.valueOf(resultMap.get("data")))) {
                        ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_qrcode_query_failed);
                        updateStatus(-1, context.getString(R.string.pay_status_fail));
                        payCallback.setPolling(false);
                        if (!payCallback.isCancelled()) {
                            payCallback.notifyResult(40004, null, null, payType);
                        }
                        finishPayment();
                    } else if ("1".equals(String.valueOf(resultMap.get("data")))) {
                        // Success is reported even when cancelled, but only if "out_trade_no"
                        // matches the current order. A mismatch leaves polling running.
                        if (resultMap.containsKey("out_trade_no")) {
                            String outTradeNo = String.valueOf(resultMap.get("out_trade_no"));
                            if (payEntity.getOrderNo().equals(outTradeNo)) {
                                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_qrcode_query_success);
                                // Unlike the failure branches, the success result is reported
                                // before setPolling(false) and finishPayment.
                                payCallback.notifyResult(10000, null, outTradeNo, payType);
                                payCallback.setPolling(false);
                                finishPayment();
                            }
                        }
                    } else {
                        // Any data other than "0", "-1" or "1" is treated as a failure and ends
                        // the payment.
                        ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_qrcode_query_unknown_data);
                        updateStatus(-1, context.getString(R.string.pay_status_fail));
                        payCallback.setPolling(false);
                        if (!payCallback.isCancelled()) {
                            payCallback.notifyResult(40004, null, null, payType);
                        }
                        finishPayment();
                    }
                }
                break;
            case 40004:
                // A false result from the status query is final: polling is cleared and the
                // payment finished.
                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_qrcode_query_parse_failed);
                updateStatus(-1, context.getString(R.string.pay_status_fail));
                payCallback.setPolling(false);
                if (!payCallback.isCancelled()) {
                    payCallback.notifyResult(40004, null, null, payType);
                }
                finishPayment();
                break;
        }
    }
    
    /**
     * Posts the shop id parameters to the verify URL when isRePass is true, or to the pay URL
     * otherwise. A non-blank reply gives a successful result carrying the reply text; a blank
     * reply or any exception gives OperationResult(false, 0, "").
     */
    @Override
    public OperationResult buildVerifyResult(boolean isRePass) {
        try {
            HashMap<String, Object> verify = new HashMap<>();
            // The shop id is read from the application's database helper, so this call depends on
            // that helper being ready.
            verify.put("shop_id", RootApplication.getDbHelper().getShopId());
            // The variable shopId holds the encoded parameter string from buildParams, not just
            // the shop id.
            String shopId = new NetworkRequester().buildParams((Map) verify);
            String verifyResult = ApiClient.instance.postRequest(shopId,
                isRePass ? ServerConfig.ApiUrls.getVerifyUrl()
                    : ServerConfig.ApiUrls.getPayUrl(), 1);
            // A null or blank reply counts as a failed verify and falls through to the failure
            // result.
            if (!StringUtil.isBlankOrNull(verifyResult)) {
                return new OperationResult(true, 0, verifyResult);
            }
        } catch (Exception e) {
            // Exceptions are tracked and swallowed, so callers always get a result object, never
            // an exception.
            TrackLogger.INSTANCE.trackException(e);
        }
        return new OperationResult(false, 0, "");
    }
    
    /**
     * The cancel check comes before the pause check, so while cancelled, messages are dropped and
     * the pause flag stays set. No branch calls finishPayment; only -6 and a matched success stop
     * the shared polling.
     */
    @Override
    public void handlePayRequestMessage(Message msg) {
        int payType = msg.arg1;
        
        if (payCallback.isCancelled()) {
            return;
        }
        // A pause swallows exactly one message. The flag is cleared and that message is dropped,
        // so the next message is handled normally.
        if (payCallback.isPaused()) {
            payCallback.setPaused(false);
            return;
        }
        
        switch (msg.what) {
            // Polling is marked off and the callback told before the shared PollingManager is
            // stopped.
            case -6:
                HashMap resultHashMap = (HashMap) msg.obj;
                payCallback.setPolling(false);
                payCallback.notifyResult(-6, null, null, payType);
                PollingManager.instance.stop();
                break;
            case -1:
                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_pay_request_network_error);
                updateStatus(0, context.getString(R.string.pay_status_timeout));
                // The callback is notified before polling is marked off, unlike the -6 and data
                // branches.
                payCallback.notifyResult(-1, null, null, payType);
                payCallback.setPolling(false);
                break;
            case 4:
                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_pay_request_server_error);
                updateStatus(-4, context.getString(R.string.pay_status_lqk_server_error));
                payCallback.notifyResult(4, null, null, payType);
                payCallback.setPolling(false);
                break;
            case 7:
                // Code 7 starts status polling for the same order and then reports 4 to the
                // callback. setPolling(false) runs only after polling has been started.
                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_pay_request_timeout_switch_to_polling);
                // The paying text is shown with status -4, not 0, while status polling takes over.
                updateStatus(-4, context.getString(R.string.pay_status_paying));
                // Passes the field, which is the shared instance; if the callback is not pollable
                // this returns without polling, but notifyResult(4) below still runs.
                startPayStatusPolling(payEntity.getOrderNo(), pollingManager);
                payCallback.notifyResult(4, null, null, payType);
                payCallback.setPolling(false);
                break;
            case 10000:
                resultHashMap = (HashMap) msg.obj;
                if (resultHashMap.containsKey("data")) {
                    if ("0".equals(String.valueOf(resultHashMap.get("data")))) {
                        ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_server_accepted_pay_request_start_polling);
                        updateStatus(0, context.getString(R.string.pay_status_paying));
                        // "0" means the request was accepted. The outcome then comes from status
                        // polling, not from this message.
                        startPayStatusPolling(payEntity.getOrderNo(), pollingManager);
                    } else if ("-1".equals(String.valueOf(resultHashMap.get("data")))) {
                        ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_pay_request_failed);
                        updateStatus(-1, context.getString(R.string.pay_status_fail));
                        // A missing or blank message falls back to the pay_status_fail text; for
                        // example message "" reports that text with code 40004.
                        String msg_str = resultHashMap.get("message") == null ? null : resultHashMap.get("message").toString();
                        // This failure does not stop PollingManager.instance, unlike the -6
                        // branch.
                        payCallback.setPolling(false);
                        payCallback.notifyResult(40004,
                            StringUtil.isBlankOrNull((String) msg_str) ? context.getString(R.string.pay_status_fail) : (String) msg_str,
                            null, payType);
                    } else if ("1".equals(String.valueOf(resultHashMap.get("data")))) {
                        if (resultHashMap.containsKey("out_trade_no")) {
                            String outTradeNo = String.valueOf(resultHashMap.get("out_trade_no"));
                            // Stops the shared polling only when "out_trade_no" matches the
                            // current order. Any other order number leaves polling and status
                            // unchanged.
                            if (payEntity.getOrderNo().equals(outTradeNo)) {
                                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_pay_success);
                                payCallback.setPolling(false);
                                payCallback.notifyResult(10000, null, outTradeNo, payType);
                                PollingManager.instance.stop();
                            }
                        }
                    } else {
                        // Any other data value is reported as 40004 with the generic failure text,
                        // and the server message is not used.
                        ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_pay_request_unknown_data);
                        updateStatus(-1, context.getString(R.string.pay_status_fail));
                        payCallback.setPolling(false);
                        payCallback.notifyResult(40004, context.getString(R.string.pay_status_fail), null, payType);
                    }
                }
                break;
            case 40004:
                ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_pay_request_parse_failed);
                updateStatus(-1, context.getString(R.string.pay_status_fail));
                // From onPayRequestResult, 40004 is set only together with msg.obj, so the map is
                // present here.
                Object messageObj = ((HashMap) msg.obj).get("message");
                String msg_str = messageObj == null ? null : messageObj.toString();
                payCallback.setPolling(false);
                payCallback.notifyResult(40004,
                    StringUtil.isBlankOrNull((String) msg_str) ? context.getString(R.string.pay_status_fail) : (String) msg_str,
                    null, payType);
                break;
            // Produced for msg_no "-6", whose verify result came from the verify URL.
            case 90002:
                resultHashMap = (HashMap) msg.obj;
                updateStatus(-1, context.getString(R.string.account_verify_failed));
                String verify = null;
                // The instanceof check also guards the cast, so a map lacking a usable
                // OperationResult leaves verify null.
                if (resultHashMap.containsKey("VERIFY_NOT_PASSED")
                    && resultHashMap.get("VERIFY_NOT_PASSED") instanceof OperationResult) {
                    OperationResult result = (OperationResult) resultHashMap.get("VERIFY_NOT_PASSED");
                    // The verify data reaches the callback only when the verify call succeeded.
                    // Otherwise null is passed, next to the server "message" when present.
                    verify = result != null && result.success ? result.data : null;
                }
                payCallback.setPolling(false);
                // The message is passed as text only when the map holds the key; otherwise null is
                // passed.
                payCallback.notifyResult(90002,
                    resultHashMap != null && resultHashMap.containsKey("message") ? resultHashMap.get("message").toString() : null,
                    verify, payType);
                break;
            // Same handling as 90002 but reported as 90003, for msg_no "-19", whose verify result
            // came from the pay URL.
            case 90003:
                resultHashMap = (HashMap) msg.obj;
                updateStatus(-1, context.getString(R.string.account_verify_failed));
                verify = null;
                if (resultHashMap.containsKey("VERIFY_NOT_PASSED")
                    && resultHashMap.get("VERIFY_NOT_PASSED") instanceof OperationResult) {
                    OperationResult result = (OperationResult) resultHashMap.get("VERIFY_NOT_PASSED");
                    verify = result != null && result.success ? result.data : null;
                }
                payCallback.setPolling(false);
                payCallback.notifyResult(90003,
                    resultHashMap != null && resultHashMap.containsKey("message") ? resultHashMap.get("message").toString() : null,
                    verify, payType);
                break;
        }
    }
    
    /**
     * 处理获取二维码成功结果
     */
    private void handleQrCodeSuccess(HashMap<String, Object> hashMap2) {
        // The "data" value is passed to the callback with code 90000.
        String msg = (String) hashMap2.get("data");
        String totalAmountPay = (String) hashMap2.get("total_amount_pay");
        // "total_amount_pay" is put in by startQrPayment. Without it this method returns before
        // any polling starts and before the callback is notified.
        if (totalAmountPay == null) {
            AppUtil.showDebug("等待用户扫描二维码的时候，没有传入支付金额");
            return;
        }
        
        ResourceLog.logResources(R.string.pay_log_tag_result, R.string.pay_log_msg_get_qrcode_success_start_polling);
        // Both PollingQueue and PollingManager are started for the same order, one with
        // qrStatusPollingHandler set and one configured with it.
        PollingQueue.instance.setHandler(qrStatusPollingHandler);
        // The queue polls the current order with the entity's payment type narrowed to int.
        PollingQueue.instance.setOrderNo(payEntity.getOrderNo());
        PollingQueue.instance.setPayType((int) payEntity.getPayment());
        PollingQueue.instance.start();
        
        // The amount is formatted by AmountFormatter with argument 2 before building the status
        // parameters.
        HashMap hashMap = PayUtil.instance.buildPayParams(payEntity.getOrderNo(), 
            AmountFormatter.format(payEntity.getTotalAmount(), 2), 
            payEntity.getUseType(), PayUtil.instance.toPayType((int) payEntity.getPayment()));
        
        // If the callback is not pollable, startQrStatusPolling returns without polling, yet
        // PollingQueue has already started and 90000 is still reported.
        startQrStatusPolling(hashMap);
        // The QR data goes to the callback as the message text, with the entity's payment as the
        // pay type.
        payCallback.notifyResult(90000, msg, null, (int) payEntity.getPayment());
    }
    
    /**
     * Logs the order number before the pollable check, so a log entry is written even when no
     * polling starts.
     */
    @Override
    public void startPayStatusPolling(String orderNo, PollingManager pollingManager) {
        AppLogger.instance.log("startBarcodeQueryOrder", orderNo);
        if (!payCallback.isPollable()) {
            return;
        }
        ResourceLog.logResources(R.string.pay_log_tag_polling, R.string.pay_log_msg_start_pay_status_polling);
        // Here the total amount is passed without AmountFormatter, unlike the QR status path.
        HashMap hashMap = PayUtil.instance.buildPayParams(orderNo, payEntity.getTotalAmount(), 
            payEntity.getUseType(), PayUtil.instance.toPayType((int) payEntity.getPayment()));
        
        // Uses the PollingManager passed in, not the field, and routes results to
        // payPollingHandler.
        pollingManager.configure(context, hashMap, payPollingHandler, AppUtil.getPayStatusUrl(), payEntity.getPayment());
        pollingManager.start();
    }
    
    @Override
    public void startQrPayment() {
        // The status is set to 1 before the runnable runs. requesting is set inside the runnable
        // and cleared by handleQrCodeMessage.
        payCallback.setStatus(1);
        // Runs the whole request: range check, connectivity check, shop name lookup, parameter
        // building, a blocking post, reply parsing, and one message to qrCodeHandler on every
        // path.
        Runnable run = new Runnable() {
            
            @Override
            public void run() {
                requesting.set(true);
                // The amount is converted to a double by NumberUtils before the range check.
                double totalAmount = NumberUtils.instance.toDouble((Object) payEntity.getTotalAmount());
                
                Message msg = qrCodeHandler.obtainMessage();
                
                // Allowed range is 0.01 to 1.0E8 inclusive. For example, 0.005 and 100000000.01
                // are rejected, while 0.01 and 100000000 pass. Rejected amounts send what 0, which
                // has no case in handleQrCodeMessage, so only requesting is cleared.
                if (totalAmount < 0.01 || totalAmount > 1.0E8) {
                    msg.what = 0;
                    qrCodeHandler.sendMessage(msg);
                } else if (!NetworkUtil.isConnected(context)) {
                    msg.what = -1;
                    qrCodeHandler.sendMessage(msg);
                } else {
                    // 获取店铺名称
                    ShopDataStore shopDataStore = null;
                    // A failure to open ShopDataStore is only printed; the code then goes on with
                    // no shop info.
                    try {
                        shopDataStore = new ShopDataStore(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String shopName = "";
                    ShopDataStore.ShopInfo shop = shopDataStore == null ? null : shopDataStore.getShopInfo();
                    if (shop != null && !TextUtils.isEmpty(shop.shopName)) {
                        shopName = shop.shopName;
                    }
                    // When no stored shop name is found, the nus_noti_title resource is used
                    // instead.
                    if (shopName == null || "".equals(shopName)) {
                        shopName = context.getString(R.string.nus_noti_title);
                    }
                    
                    // The same formatted string is used in the request parameters and stored as
                    // total_amount_pay on the reply map.
                    String amount = AmountFormatter.format(totalAmount, 2);
                    HashMap params = PayUtil.instance.buildPayParams(payEntity.getOrderNo(), amount,
                        payEntity.getUseType(), PayUtil.instance.toPayType((int) payEntity.getPayment()), true, true);
                    
                    // An entity type of 1 tags the request as a VIP recharge.
                    if (payEntity.getEntityType() == 1) {
                        params.put("business_type", "vip_recharge");
                    }
                    
                    ResourceLog.logResources(R.string.pay_log_tag_request, R.string.pay_log_msg_initiate_qrcode_order_request);
                    // get() waits for the post to finish, so this runnable blocks until the reply
                    // arrives.
                    String jsonData = (String) HttpRequestUtils.post(AppUtil.getPayRequestUrl(), params).get();
                    
                    // An empty reply gives 4 and a "-1" reply gives -1, both sent without msg.obj.
                    if ("".equals(jsonData)) {
                        msg.what = 4;
                        qrCodeHandler.sendMessage(msg);
                    } else if ("-1".equals(jsonData)) {
                        msg.what = -1;
                        qrCodeHandler.sendMessage(msg);
                    } else {
                        HashMap hashMap1 = JsonParser.parse(jsonData);
                        // payType is set only for parsed replies. The empty and "-1" branches send
                        // arg1 as 0 from the obtained message.
                        msg.arg1 = (int) payEntity.getPayment();
                        
                        // A reply that parses without a result key gives 4, which
                        // handleQrCodeMessage reports as 90001.
                        if (hashMap1.containsKey("result")) {
                            if (hashMap1.get("result").toString().equals("true")) {
                                msg.what = 10000;
                            } else {
                                msg.what = 40004;
                            }
                            // The formatted amount is added so that handleQrCodeSuccess can go
                            // ahead on success. It is also added on the 40004 path.
                            hashMap1.put("total_amount_pay", amount);
                            msg.obj = hashMap1;
                        } else {
                            msg.what = 4;
                        }
                        qrCodeHandler.sendMessage(msg);
                    }
                }
            }
        };
        io.reactivex.i0.b.b().a(run);
    }
}
