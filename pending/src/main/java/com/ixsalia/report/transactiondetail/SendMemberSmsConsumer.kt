/*
 * Takes the member loaded by FetchVipEntityCallable and starts a consumption SMS for the returned
 * order. Nothing is sent unless both SMS settings are enabled and totalAmount is nonzero. Without
 * a network it only shows a toast, and a null member sends nothing.
 */
package com.ixsalia.report.transactiondetail

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.R
import com.ixsalia.db.entity.VipEntity
import com.ixsalia.main.PosActivitySettlementModel
import com.ixsalia.member.setting.MemberRankDiscountManager
import com.ixsalia.util.NetworkUtil
import com.ixsalia.util.common.ToastUtil

import io.reactivex.d0.g_2

internal class SendMemberSmsConsumer(
    val totalAmount: Double,
    val orderNo: String?
): g_2<VipEntity?> {
    override fun accept(vipEntity: VipEntity?) {
        if (MemberRankDiscountManager.getInstance().isEnabled("isOpenSMSNotice")
            && MemberRankDiscountManager.getInstance().isEnabled("isMemberConsumeNoticed")
            && totalAmount != 0.0
        ) {
            if (!NetworkUtil.isNetworkAvailable(RootApplication.getInstance())) {
                ToastUtil.instance.showToast(R.string.please_check_network)
            } else {
                if (vipEntity != null) {
                    // The order number, member and amount come from this consumer; "5" and false
                    // are fixed arguments, and forceLoad starts the task.
                    PosActivitySettlementModel.SendSmsTask(
                        RootApplication.getInstance(),
                        orderNo,
                        vipEntity,
                        totalAmount,
                        "5",
                        false
                    ).forceLoad()
                }
            }
        }
    }
}
