/*
 * Turns RefundCallBack's four refund events into four abstract hooks. The overrides are final, so
 * subclasses implement only the hooks: failed goes to onFailed, completed to onSucceed, refunding
 * to onProcessing, and refunding with a flag to onUncertain.
 */
package com.ixsalia.report.callback;

import androidx.annotation.NonNull;

import com.ixsalia.report.refund.RefundCallBack;
import com.ixsalia.util.network.response.NetworkResponse3;

/**
 * 交易明细中线上退款的回调：成功、失败、处理中，以及查询后仍不确定（需要收银员确认）。
 */
public abstract class OnlineRefundCallback implements RefundCallBack {

    public abstract void onSucceed(@NonNull NetworkResponse3 response);

    public abstract void onFailed(@NonNull NetworkResponse3 response);

    public abstract void onProcessing(@NonNull NetworkResponse3 response);

    /**
     * @param isScanPay 为 true 时结果需要收银员确认
     */
    public abstract void onUncertain(@NonNull NetworkResponse3 response, boolean isScanPay);

    @Override
    public final void onRefundFailed(@NonNull NetworkResponse3 response) {
        onFailed(response);
    }

    @Override
    public final void onRefundCompleted(@NonNull NetworkResponse3 response) {
        onSucceed(response);
    }

    @Override
    public final void onRefunding(@NonNull NetworkResponse3 response) {
        onProcessing(response);
    }

    @Override
    public final void onRefundingWithFlag(@NonNull NetworkResponse3 response, boolean chain) {
        // The chain flag is passed on unchanged as isScanPay.
        onUncertain(response, chain);
    }
}
