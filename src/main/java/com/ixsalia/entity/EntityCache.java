/*
 * Keeps the last loaded EntityHelper in one volatile static field that any thread can read,
 * replace or clear. getPromotions returns null until a helper is set, and again after clear.
 */
package com.ixsalia.entity;

/**
 * 收银界面最近一次加载的促销活动，界面关闭时清空
 */
public final class EntityCache {
    private static volatile EntityHelper promotions;

    private EntityCache() {
    }

    public static EntityHelper getPromotions() {
        return promotions;
    }

    public static void setPromotions(EntityHelper helper) {
        promotions = helper;
    }

    public static void clear() {
        promotions = null;
    }
}
