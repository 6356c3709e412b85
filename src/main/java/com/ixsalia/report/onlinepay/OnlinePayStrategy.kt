/*
 * Lets callers create or charge a member from a pending record and receive an OperationResult for
 * each.
 */
package com.ixsalia.report.onlinepay

import android.content.Context
import com.ixsalia.entity.VipTempEntity
import com.ixsalia.util.OperationResult

/**
 * 上报策略
 */
interface OnlinePayStrategy {
    fun createMember(context: Context, vipTempEntity: VipTempEntity): OperationResult

    fun chargeMember(context: Context, vipTempEntity: VipTempEntity): OperationResult
}
