package com.ixsalia.cloudservice.check;

/**
 * 登录请求: 输入的账号密码, 加上本地查到的用户和店铺
 */
public class LoginRequest extends LoginInfo {

    /**
     * @param phone        输入的账号 (手机号)
     * @param password     输入的密码
     * @param userId       本地账号的用户 id
     * @param shopId       本地账号的店铺 id
     * @param localAccount 本地保存有这个账号
     */
    public LoginRequest(String phone, String password, long userId, long shopId, boolean localAccount) {
        super(phone, password, userId, shopId, localAccount);
    }
}
