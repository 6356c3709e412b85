/*
 * Immutable flag and address. The constructor turns a null address into an empty string, so
 * getShopUrl never returns null.
 */
package com.ixsalia.db.entity;

import java.io.Serializable;

/**
 * 微店（线上点单、外卖）的开通设置
 */
public class WeshopSettings implements Serializable {
    private final boolean weshopEnabled;
    /** 微店的访问地址，没有开通时为空 */
    private final String shopUrl;

    public WeshopSettings(boolean weshopEnabled, String shopUrl) {
        this.weshopEnabled = weshopEnabled;
        this.shopUrl = shopUrl == null ? "" : shopUrl;
    }

    public boolean isWeshopEnabled() {
        return weshopEnabled;
    }

    public String getShopUrl() {
        return shopUrl;
    }
}
