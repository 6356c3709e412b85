package com.ixsalia.ui.export;

import java.io.File;

/**
 * 可以导出成文件的数据（如报表、商品列表），由 {@link ExportDialogUtils} 选择位置后导出。
 */
public interface Exportable {
    /** 导出文件的名字（不含目录），例如 "条码秤商品.xls" */
    String getExportFileName();

    /** 把数据写进 file（在后台线程调用），出错时抛出异常 */
    void exportTo(File file) throws Exception;
}
