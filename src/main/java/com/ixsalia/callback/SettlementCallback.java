package com.ixsalia.callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单据转成结算记录后的回调
 */
public interface SettlementCallback {

    /**
     * @param message 结果说明, 成功时为空
     * @param data    结果数据, 没有时为 null
     */
    void onResult(String message, JSONObject data) throws JSONException;
}
