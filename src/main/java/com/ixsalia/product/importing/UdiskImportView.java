/*
 * Callbacks for a USB-drive import screen: lookup states keyed by drive name, on/off flags for
 * Excel and backup processing, plus inherited outcome messages.
 */
package com.ixsalia.product.importing;

import android.widget.TextView;

/**
 * 接口：检测是否有u盘，导入成功提示，和导入失败提示
 */
public interface UdiskImportView extends ImportStatusView {

    /**
     * 查询中
     */
    void queryUdiskView();

    /**
     * 无可用U盘
     */
    void noUdiskView(String udiskName);

    /**
     * 查询成功
     */
    void queryUdiskSuccess(String udiskName);

    /**
     * 正在处理Excel表格文件
     */
    void excelProcessingView(boolean processing);

    /**
     * 正在读取备份文件
     */
    void lqkProcessingView(boolean processing);

    /**
     * Exposes the TextView itself rather than a setter, so callers change that widget directly.
     */
    TextView getCountView();
}
