/*
 * Immutable pair of an online-pay binding status code and the address for submitting shop details,
 * built once and only read afterwards.
 */
package com.ixsalia.pos.model.onlinepay;

/**
 * 在线支付进件(电子钱包)绑定状态
 * status: 0 未提交资料, 大于 0 已提交/已开通, -1 查询失败
 * bindUrl: 扫码提交店铺资料的地址
 */
public class BindResult {
    private final int status;
    private final String bindUrl;

    public BindResult(int status, String bindUrl) {
        this.status = status;
        // A null address is stored as an empty string, so getBindUrl never returns null.
        this.bindUrl = bindUrl == null ? "" : bindUrl;
    }

    public int getStatus() {
        return status;
    }

    public String getBindUrl() {
        return bindUrl;
    }
}
