/*
 * Process-wide mutable user type and settings key prefix, both empty until login sets them.
 */
package com.ixsalia.db.constants;

/**
 * 当前登录用户的类型，登录成功后设置
 */
public final class DbConstants {
    /** 用户类型，店长为空串 */
    public static String userType = "";
    /** 按用户类型区分设置时使用的键前缀，见 DbKeyBuilder */
    public static String userTypeKey = "";

    private DbConstants() {
    }
}
