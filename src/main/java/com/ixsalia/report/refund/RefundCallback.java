/*
 * Turns the four RefundCallBack results into three abstract handlers: failures go to onFailed,
 * completion goes to onSuccess, and both in-progress results go to onProgress. The adapter methods
 * are final, so subclasses react only through these handlers. None of the adapters calls onCancel.
 */
package com.ixsalia.report.refund;

import androidx.annotation.NonNull;

import com.ixsalia.util.network.response.NetworkResponse3;

/**
 * 线上支付报表中退款的回调：把 {@link RefundCallBack} 的四种结果转成失败、成功、进度三种。
 * 退款仍在处理中时 onProgress 的 isSuccess 为 false；查询几次仍没有结果、需要收银员确认时为 true。
 */
public abstract class RefundCallback implements RefundCallBack {

    public abstract void onFailed(@NonNull NetworkResponse3 networkResponse3);

    public abstract void onSuccess(@NonNull NetworkResponse3 networkResponse3);

    public abstract void onProgress(@NonNull NetworkResponse3 networkResponse3, boolean isSuccess);

    /**
     * 退款被取消
     */
    public abstract void onCancel(@NonNull NetworkResponse3 networkResponse3);

    @Override
    public final void onRefundFailed(@NonNull NetworkResponse3 response) {
        onFailed(response);
    }

    @Override
    public final void onRefundCompleted(@NonNull NetworkResponse3 response) {
        onSuccess(response);
    }

    @Override
    public final void onRefunding(@NonNull NetworkResponse3 response) {
        // A plain in-progress reply always passes false.
        onProgress(response, false);
    }

    @Override
    public final void onRefundingWithFlag(@NonNull NetworkResponse3 response, boolean chain) {
        // chain is passed straight through as isSuccess, so true means the cashier must confirm
        // the result, not that the refund succeeded.
        onProgress(response, chain);
    }
}
