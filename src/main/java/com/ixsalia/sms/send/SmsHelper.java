package com.ixsalia.sms.send;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.HashMap;
import java.util.Map;

/**
 * 发送会员通知短信：由服务器按短信类型生成内容并发出，扣减店铺的短信条数。
 * <p>
 * 接口 api/sms/send（表单，带店铺公共参数）：mobile、pay_amount、balance_amount、gift_amount、
 * service_type、times_info；返回 {"result":bool,"nSMSQuantityLeft":剩余条数}。
 */
public class SmsHelper {
    private final NetworkRequester requester = new NetworkRequester();

    public SmsHelper(Context context) {
    }

    /**
     * 发送一条短信，在后台线程调用
     *
     * @param withTimesInfo 是否带次卡使用明细
     * @return 服务器返回的原文；请求失败时为 null
     */
    @WorkerThread
    @Nullable
    public String sendSms(Context context, SmsParams params, boolean withTimesInfo) {
        Map<String, Object> values = new HashMap<>();
        values.put("mobile", params.mobilenum);
        values.put("service_type", params.service_type);
        if (withTimesInfo) {
            values.put("times_info", params.times_info);
        } else {
            values.put("pay_amount", params.payamount);
            values.put("balance_amount", params.balanceamount);
            values.put("gift_amount", params.giftamount);
        }
        NetworkResponse3 response = requester.request(requester.buildParams(values), AppPaths.instance.getBaseUrl() + "/api/sms/send", 1);
        return response.isSuccess() ? response.getBody() : null;
    }
}
