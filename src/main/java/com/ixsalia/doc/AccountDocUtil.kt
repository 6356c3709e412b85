/*
 * Builds one receipt row for a single payment method from the settlement and writes it straight to
 * the local database. The same entity is returned so the caller can keep it with the other
 * documents of the settlement.
 */
package com.ixsalia.doc

import com.ixsalia.db.base.IxsaliaConnection
import com.ixsalia.db.entity.PosActivityPayTypeItem
import com.ixsalia.db.entity.TAccountDocTableEntity
import com.ixsalia.main.PosActivitySettementEntity

/**
 * 收款流水（t_accountdoc）的生成
 */
object AccountDocUtil {

    /**
     * 生成一种支付方式的收款流水并写入本地数据库
     *
     * @param extra 平台信息，写入 sPlatform
     */
    fun createAccountDoc(
        settementEntity: PosActivitySettementEntity,
        payTypeItem: PosActivityPayTypeItem,
        shopId: Long,
        userId: Long,
        extra: String
    ): TAccountDocTableEntity {
        val vipEntity = settementEntity.vipEntity
        // A settlement without a member stores member id 0, and the pay type id is widened to
        // Long.
        val accountDoc = TAccountDocTableEntity(
            settementEntity.getRecordID(),
            shopId,
            userId,
            settementEntity.orderNo,
            payTypeItem.payTypeID.toLong(),
            payTypeItem.name,
            payTypeItem.amount,
            settementEntity.isSaleOrder,
            vipEntity?.ID ?: 0L,
            settementEntity.getDateTime(),
            extra,
            payTypeItem.nSpareField1,
            settementEntity.billNumber
        )
        // CONFLICT_REPLACE means that a row with the same key replaces the stored one instead of
        // failing.
        DocRowWriter.insert(IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection(), "T_ACCOUNTDOC", accountDoc)
        return accountDoc
    }
}
