/*
 * Two print toggles held as plain fields. A fresh instance carries the defaults: tag printing off
 * and the failure notice on.
 */
package com.ixsalia.print.model.settings;

/**
 * 打印设置。直接 new 出来的是默认值；店里保存的设置由 PrintSettingsLoader 读出。
 */
public class PrintSettings {
    // 结算后打印商品标签
    private boolean printTag = false;
    // 打印失败时提示
    private boolean notifyEnabled = true;

    public boolean isPrintTag() {
        return printTag;
    }

    public void setPrintTag(boolean printTag) {
        this.printTag = printTag;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }
}
