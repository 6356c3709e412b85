package com.ixsalia.cloudservice.check;

import com.ixsalia.util.network.response.NetworkResponse3;

/**
 * 运营商一键登录结果, 在主线程回调
 */
public interface ChinaMobileLoginCallback {

    /**
     * @param result 结果
     * @param value  成功时为换到的账号和密码, 失败时为 null
     */
    void onResult(NetworkResponse3 result, LoginInfo value);
}
