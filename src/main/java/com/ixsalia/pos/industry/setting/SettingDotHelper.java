package com.ixsalia.pos.industry.setting;

/**
 * 收银界面设置按钮上的红点: 设置里还有没确认的新功能红点 (见 {@link SettingRedDotHelper}) 时显示
 */
public class SettingDotHelper {

    /** 收银界面的设置按钮 */
    public static final String ENTRY_SETTINGS = "100001";

    public interface VisibleCallback {
        void onResult(boolean visible);
    }

    private SettingDotHelper() {
    }

    /**
     * @param entryId 显示红点的入口, 目前只有设置按钮 {@link #ENTRY_SETTINGS}
     */
    public static void queryDotVisible(String entryId, VisibleCallback callback) {
        callback.onResult(ENTRY_SETTINGS.equals(entryId) && SettingRedDotHelper.hasUnconfirmed());
    }
}
