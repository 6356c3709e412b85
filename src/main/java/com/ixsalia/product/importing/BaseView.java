/*
 * Base view contract: show a message, and optionally clear inputs.
 */
package com.ixsalia.product.importing;

public interface BaseView {

    /**
     * 显示提示信息
     */
    void showMsg(String msg);

    /**
     * 清空界面上的输入；没有可清空内容的界面不需处理
     */
    default void clearView() {
    }
}
