package com.ixsalia.db;

/**
 * 数据层读取的店铺设置，与 {@link LQKConfiguration} 是同一份设置
 */
public final class DbConfiguration {
    private static final DbConfiguration instance = new DbConfiguration();

    private DbConfiguration() {
    }

    public static DbConfiguration getInstance() {
        return instance;
    }

    private static LQKConfiguration configuration() {
        return LQKConfiguration.getInstance();
    }

    /**
     * 商品分类的保存位置，即网络模式：0 本地，1 云端
     */
    public int getCloudMode() {
        return configuration().getNetwork();
    }

    /**
     * 库存的保存位置，即网络模式：0 本地，1 云端
     */
    public int getStoreMode() {
        return configuration().getNetwork();
    }

    public boolean isStockWarningPromptEnabled() {
        return configuration().isStockWarningPromptEnabled();
    }

    public boolean isTypeEditable() {
        return configuration().isTypeEditable();
    }

    public boolean isSyncLogEnabled() {
        return configuration().isSyncLogEnabled();
    }
}
