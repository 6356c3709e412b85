package com.ixsalia.cloudservice.check;

import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONObject;

/**
 * 账号密码登录结果, 在主线程回调
 */
public interface LoginCallback {

    /**
     * @param result              登录结果, 失败时 code 为服务器返回的 msg_no 或 HTTP 状态码
     * @param data                登录失败时服务器返回的 data (如店铺到期信息), 其他情况为 null
     * @param offlineLoginRequest 服务器要求改用本地账号登录, 或服务器无法访问
     * @param credentials         本次登录的账号信息
     */
    void onLoginResult(NetworkResponse3 result, JSONObject data, boolean offlineLoginRequest, LoginInfo credentials);
}
