/*
 * Loads the member record for the SMS step. It reads through MemberChargeDetailRecord when the
 * member preference is on, and otherwise from the local VipDao. It then copies the charge
 * document's first-spending credits and gift amount onto the result, and returns null when no
 * member is found.
 */
package com.ixsalia.report.transactiondetail

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.chaininventory.VipDao
import com.ixsalia.db.entity.BpartnerDocEntity
import com.ixsalia.db.entity.VipEntity
import com.ixsalia.db.prefs.IxsaliaPreferenceManager
import com.ixsalia.member.report.MemberChargeDetailRecord

import java.util.concurrent.Callable

internal class FetchVipEntityCallable(val shopId: Long, val vipId: Long, val bpartnerDocEntity: BpartnerDocEntity) : Callable<VipEntity?> {
    override fun call(): VipEntity? {
        val lpm = IxsaliaPreferenceManager(RootApplication.getInstance())
        val vipEntity: VipEntity?
        if (lpm.isMemberEnabled) {
            vipEntity = MemberChargeDetailRecord.findVipEntity(
                vipId.toString() + "",
                ((if (shopId != 0L) shopId.toString() else lpm.cachedShopId) + ""))
        } else {
            val vipDao = VipDao(RootApplication.getInstance())
            vipEntity = vipDao.findById(vipId.toString() + "")
            // The DAO is closed right after the single lookup, before the preference manager is
            // closed.
            vipDao.close()
        }
        lpm.close()
        // Copies these values from the charge doc so the SMS task gets them. A missing member
        // returns null.
        if (vipEntity != null) {
            vipEntity.firstSpendingCredits = bpartnerDocEntity.firstSpendingCredits
        }
        if (vipEntity != null) {
            vipEntity.nowUseGiftAmount = bpartnerDocEntity.nowUseGiftAmount
        }
        return vipEntity
    }
}
