/*
 * Two callbacks reporting an import's outcome, each carrying a message to show.
 */
package com.ixsalia.product.importing;

public interface ImportStatusView {

    /**
     * 导入成功提示
     */
    void successfulView(String msg);

    /**
     * 导入失败提示
     */
    void failureView(String msg);

}
