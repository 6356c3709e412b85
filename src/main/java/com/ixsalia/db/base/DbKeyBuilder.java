/*
 * Builds settings-key prefixes from user types.
 */
package com.ixsalia.db.base;

/**
 * 生成按用户类型区分的设置键
 */
public final class DbKeyBuilder {
    private DbKeyBuilder() {
    }

    /**
     * 用户类型对应的键前缀，店长（空类型）为 "user_type_owner"
     */
    public static String buildKey(String userType) {
        // Null or blank input gives the owner key; " A " is trimmed to "user_type_A".
        if (userType == null || userType.trim().isEmpty()) {
            return "user_type_owner";
        }
        return "user_type_" + userType.trim();
    }
}
