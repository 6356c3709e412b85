/*
 * Singleton that reads the chain-member mode from LQKConfiguration; any vip mode other than 1
 * counts as not using chain members.
 */
package com.ixsalia.db.util;

import com.ixsalia.db.LQKConfiguration;

/**
 * 上传单据时用到的店铺设置
 */
public final class SyncSettings {
    private static final SyncSettings instance = new SyncSettings();

    private SyncSettings() {
    }

    public static SyncSettings getInstance() {
        return instance;
    }

    /**
     * 使用连锁共享会员（会员模式为 1）：会员的余额和积分变动需要立即上传
     */
    public boolean isUseChainMember() {
        return LQKConfiguration.getInstance().getVipMode() == 1;
    }
}
