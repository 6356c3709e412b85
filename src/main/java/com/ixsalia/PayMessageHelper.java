package com.ixsalia;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 把在线支付的结果发给发起方的 Handler (OnlinePayEntity 带的 Handler, 没有时不发)
 * <p>
 * what 1: 已支付, obj 为订单号, arg1 为支付方式; what 987654: 支付前出错, obj 为说明。
 */
public class PayMessageHelper {

    public static final int MESSAGE_PAID = 1;
    public static final int MESSAGE_ERROR = 987654;

    private final Context context;
    private final Handler handler;

    public PayMessageHelper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * @return 有 Handler 接收
     */
    public boolean notifyPaid(String orderNo, int payType) {
        if (handler == null) {
            return false;
        }
        Message message = handler.obtainMessage(MESSAGE_PAID, orderNo);
        message.arg1 = payType;
        handler.sendMessage(message);
        return true;
    }

    /**
     * @return 有 Handler 接收
     */
    public boolean notifyError(String text) {
        if (handler == null) {
            return false;
        }
        handler.sendMessage(handler.obtainMessage(MESSAGE_ERROR, text));
        return true;
    }
}
