/*
 * Serializable carrier for the cloud service check reply; Moshi maps each field from the JSON key
 * of the same name. Values are set once through the constructor. Getters expose phone, status,
 * expiry and server time, which the fee screen and the authorization dialog read. Both treat an
 * expiry of 0 as unknown.
 */
package com.ixsalia.cloudservicefee.entity;

import com.squareup.moshi.Json;

import java.io.Serializable;

/**
 * 云服务的授权和到期状态（云端接口返回的 JSON）
 */
public class CloudServiceCheck implements Serializable {
    @Json(name = "shopName")
    private String shopName;
    /** 授权绑定的手机号，未授权时为空 */
    @Json(name = "phone")
    private String phone;
    /** 0 未开通，1 即将到期，2 已开通待绑定，3 正常 */
    @Json(name = "status")
    private int status;
    /** 到期时间（毫秒） */
    @Json(name = "expireTime")
    private long expireTime;
    /** 服务器当前时间（毫秒） */
    @Json(name = "currentTime")
    private long currentTime;
    /** 续费金额（分） */
    @Json(name = "renewFee")
    private long renewFee;

    public CloudServiceCheck(String shopName, String phone, int status, long expireTime, long currentTime, long renewFee) {
        this.shopName = shopName;
        this.phone = phone;
        this.status = status;
        this.expireTime = expireTime;
        this.currentTime = currentTime;
        this.renewFee = renewFee;
    }

    public String getPhone() {
        return phone;
    }

    public int getStatus() {
        return status;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }
}
