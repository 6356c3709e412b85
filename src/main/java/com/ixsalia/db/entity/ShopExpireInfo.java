/*
 * Plain holder with public mutable fields and no constructor: numbers start at 0 and channel at
 * null until filled.
 */
package com.ixsalia.db.entity;

/**
 * 店铺服务的到期信息和所属服务商
 */
public class ShopExpireInfo {
    /** 到期时间（毫秒） */
    public long expiredAt;
    /** 服务器当前时间（毫秒） */
    public long currentTime;
    /** 剩余天数，已过期时小于等于 0 */
    public double remainDays;
    public ChannelInfo channel;

    /**
     * 服务商的联系方式
     */
    public static class ChannelInfo {
        public String name;
        public String phone;
        /** 微信二维码图片地址 */
        public String wechatCode;
    }
}
