/*
 * Callbacks for a file-import screen: stages of the file lookup, which file kind is being
 * processed, end of import and a progress string, plus the inherited outcome messages.
 */
package com.ixsalia.product.importing;

/**
 * 接口：检测是否有excel导入文件，有，提示，并显示文件名；无，提示
 * 导入进度提示
 */
public interface FileImportView extends ImportStatusView{

    /**
     * 查询状态
     */
    void queryFilesView();

    /**
     * 无可导入文件
     */
    void noFilesView(String path);

    /**
     * 查询成功 ,显示文件列表
     */
    void queryFilesSuccess(String path);

    /**
     * 正在处理Excel表格文件
     */
    void excelProcessingView();

    /**
     * 正在读取备份文件
     */
    void lqkProcessingView();

    void endImport();

    /**
     * Progress arrives as ready-made text, not as a number.
     */
    void updateWaitingDialogProgress(String progress);
}
