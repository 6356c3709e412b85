/*
 * Holds the credentials for one login attempt, plus the user and shop ids of a matching account
 * saved on the device. All fields are final and are set once in the constructor. The public
 * two-argument constructor marks the account as not saved locally and sets both ids to zero.
 */
package com.ixsalia.cloudservice.check;

/**
 * 登录账号信息: 账号 (手机号)、密码, 以及本地已保存账号的店铺和用户 id
 */
public class LoginInfo {
    private final String account;
    private final String password;
    private final long userId;
    private final long shopId;
    private final boolean localAccount;

    /**
     * 只有账号和密码, 本地没有这个账号的记录
     */
    public LoginInfo(String account, String password) {
        this(account, password, 0, 0, false);
    }

    /**
     * Protected, so outside this package only subclasses such as LoginRequest can supply local ids
     * and the local flag.
     */
    protected LoginInfo(String account, String password, long userId, long shopId, boolean localAccount) {
        this.account = account;
        this.password = password;
        this.userId = userId;
        this.shopId = shopId;
        this.localAccount = localAccount;
    }

    public String getAccount() {
        return account;
    }

    /**
     * 账号即手机号
     */
    public String getPhone() {
        return account;
    }

    /**
     * 登录接口的用户名即账号
     */
    public String getUserName() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public long getUserId() {
        return userId;
    }

    public long getShopId() {
        return shopId;
    }

    /**
     * 本地保存有这个账号, 联网登录失败时可以用本地账号登录
     */
    public boolean hasLocalAccount() {
        return localAccount;
    }

    /**
     * 账号已保存在本地 (可离线登录), 登录成功后不必再保存
     */
    public boolean isOfflineLogin() {
        // Returns the same flag as hasLocalAccount, so the two methods always agree.
        return localAccount;
    }
}
