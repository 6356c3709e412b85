package com.ixsalia.main;

/**
 * "更多"菜单中需要收银界面处理的操作
 */
public interface MoreMenuCallback {
    /** 技术支持：打开帮助网页 */
    void onHelp();

    /** 重打小票 */
    void onRePrint();

    /** 用户反馈 */
    void onFeedback();

    /** 长按销售单：直接进入退货模式 */
    void onFreeReturn();

    void onOpenCashBox();

    /** 没有交接班权限时：退出即交接班 */
    void onShift();

    /** 长按销售单（连锁）：先填写退货的原单信息 */
    void onSaveReturnedInfo();

    /** 注销登录 */
    void onQuit();
}
