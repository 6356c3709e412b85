package com.ixsalia.setting.scalesync;

import com.ixsalia.util.common.ToastUtil;

/**
 * 商品下发到条码秤的结果回调，都在主线程上：成功或失败先回调一次（默认提示 msgId 对应的文字），
 * 最后回调 onFinish。
 */
public class ScaleSendCallback {

    protected void onSuccess(int msgId) {
        ToastUtil.instance.showToast(msgId);
    }

    protected void onFail(int msgId) {
        ToastUtil.instance.showToast(msgId);
    }

    /**
     * 下发结束（成功或失败之后）。
     */
    protected void onFinish(int msgId) {
    }
}
