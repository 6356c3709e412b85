/*
 * Key strings for the current user's password, phone, mail and name; the private constructor
 * prevents instances.
 */
package com.ixsalia.network;

/**
 * "settings" 配置中当前用户信息的键
 */
public final class NetworkKeys {
    public static final String USER_PASSWORD = "user_password";
    public static final String USER_PHONE = "user_phone";
    public static final String USER_MAIL = "user_mail";
    public static final String USER_NAME = "user_name";

    private NetworkKeys() {
    }
}
