package com.ixsalia.print.type.net;

/**
 * 修改网络打印机 IP 的页面，由 ChangeIpPresenter 回调；除注明的以外可在任何线程调用。
 */
public interface ChangeIpView {
    /** 主线程 */
    void showModifyProgress();

    /** 主线程 */
    void hideModifyProgress();

    void setNewAddress(String ip);

    /** 主线程 */
    void setOldAddress(String ip);

    /** 主线程 */
    void notifyModifySuccess();

    /** 主线程 */
    void notifyModifyFailed();

    void setErrorInfo(String error);

    /** 主线程 */
    void showGenerateProgress();

    void hideGenerateProgress();
}
