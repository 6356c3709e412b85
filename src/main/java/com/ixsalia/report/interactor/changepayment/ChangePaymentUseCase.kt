/*
 * Rewrites a finished sale's payment methods by reversing its local stock, account and
 * member-charge rows and re-recording them under a freshly generated order number, all inside one
 * SQLite transaction. execute rejects orders whose origin-number lookup is empty, then runs
 * productDocAffairs (which yields the new order number and change time), accountDocAffairs,
 * optionally memberAffairs, and finally onlineSync before committing. Every inserted row takes its
 * _id from nextSequence, and all writes share one timestamp, currentMillis, fixed when the
 * instance is built. Rows left with nIsUpdated = 0 are then picked up by the onlineSync* queries,
 * which split them into changed rows (nUpdateFlag not 0) and new rows (nUpdateFlag 0) for upload.
 */
package com.ixsalia.report.interactor.changepayment

import android.database.DatabaseUtils
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.base.BaseUseCase
import com.ixsalia.db.base.DaoTraits
import com.ixsalia.db.chaininventory.AccountDocModel
import com.ixsalia.db.chaininventory.BPartnerChargeDocTableModel
import com.ixsalia.db.chaininventory.ProductDocExtModel
import com.ixsalia.db.chaininventory.ProductDocModel_V2
import com.ixsalia.db.chaininventory.VipDao
import com.ixsalia.db.model.SqlModel
import com.ixsalia.db.sync.OnlineSyncRequest
import com.ixsalia.models.ShopSessionUtil
import com.ixsalia.online.OnlineSyncClient
import com.ixsalia.util.Optional
import com.ixsalia.util.ToastUtil
import java.util.Date
import kotlin.math.abs

/**
 * 交易记录的修改
 * 执行后，生成新的订单号
 */
class ChangePaymentUseCase(override val database: SQLiteDatabase) : BaseUseCase<ChangePaymentUseCase.ChangeRequest, ChangePaymentUseCase.ChangeResult>(), DaoTraits, ShopSession {
    /**
     * Reused on every execute call to look up the order's origin number before any write happens.
     */
    private val getOriginOrderNoUseCase = GetOriginOrderNoUseCase(database)
    /**
     * Read once when the instance is created; when true, a failed member upload makes execute
     * throw and roll back, and both the local member balance update and the member-row upload are
     * skipped.
     */
    private val syncEnabled = RootApplication.getIxsaliaPreferenceManager().isOnlineSyncRequired()


    /**
     * Evaluated while the instance is built, because the sequence initializer reads it, so every
     * timestamp, every id and the new order number of one instance derive from the same
     * millisecond value.
     */
    private val currentMillis by lazy {
        System.currentTimeMillis()
    }

    // 新插入记录的主键，从 currentMillis 开始递增
    private var sequence = currentMillis


    /**
     * @param orderNo 交易号
     * @param orderTime 交易时间
     * @param payments 支付方式
     * @param optMemberId 会员id
     * **/
    class ChangeRequest(var orderNo: String, var orderTime: Long, var payments: List<PayTypeItem>, var optMemberId: Optional<Long>) : BaseUseCase.RequestValue

    /**
     * Carries the order number created by productDocAffairs and the currentMillis value used as
     * the change time.
     */
    class ChangeResult(val newOrderNo: String, val changeTime: Long) : BaseUseCase.ResponseValue

    /**
     * Thrown by execute when the origin-order-number lookup returns an empty value.
     */
    class HasModifyOnceException : Exception()
    /**
     * Thrown by memberAffairs when the extra balance the new payments need is more than the
     * member's balance.
     */
    class BalanceNotEnoughException : Exception()
    /**
     * Thrown by execute when onlineSync reports failure while online sync is required.
     */
    class OnlineSyncFailException : Exception()

    /**
     * Runs the whole change in one transaction: endTransaction in finally commits only if
     * setTransactionSuccessful was reached, so any exception from the steps, including one from
     * the network upload inside onlineSync, discards every local write. The upload runs before the
     * commit, reading rows from the still-open transaction.
     */
    @Throws(HasModifyOnceException::class, BalanceNotEnoughException::class, OnlineSyncFailException::class, Exception::class)
    override fun execute(request: ChangeRequest): ChangeResult {
        /**
         * The lookup is keyed by order number plus order time as a string. An order that has an
         * origin order number was made by an earlier change, so it cannot be changed again.
         */
        val originOrderNo = getOriginOrderNoUseCase.execute(GetOriginOrderNoUseCase.OrderNoRequest(request.orderNo, request.orderTime.toString())).value
        /**
         * Checked before beginTransaction, so a rejected order leaves the database untouched.
         */
        if (!originOrderNo.isPresent) {
            //已经修改过一次 不能再修改
            throw HasModifyOnceException()
        }

        try {
            database.beginTransaction()

            // first 为新订单号，second 为修改时间
            val productBeforeChange = productDocAffairs(request)

            // Needs the new order number from the product step so the account rows it renames and
            // inserts join the same new order.
            accountDocAffairs(request, productBeforeChange.first)

            if (!request.optMemberId.isPresent) {
                // May throw BalanceNotEnoughException, which rolls back the product and account
                // writes already made in this transaction.
                memberAffairs(request, productBeforeChange.first)
            }



            // onlineSync returns true whenever sync is not required, so this throw can only happen
            // when syncEnabled is true.
            if (!onlineSync(request, productBeforeChange.first) && syncEnabled) {
                throw OnlineSyncFailException()
            }

            database.setTransactionSuccessful()

            // Returning from inside try still runs the finally block, which commits because the
            // transaction was marked successful.
            return ChangeResult(productBeforeChange.first, productBeforeChange.second)
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Uploads the changed rows in two batches: product, extension and account rows, whose failure
     * is ignored, and member charge rows, whose result decides the return value when sync is
     * required. After a successful batch the local rows are marked as synced so later uploads skip
     * them. The five table models opened here are closed in the finally block however the method
     * ends.
     */
    private fun onlineSync(request: ChangeRequest, newOrderNo: String): Boolean {
        val application = RootApplication.getInstance()
        val productDocModel = ProductDocModel_V2(application)
        val productDocExt1Model = ProductDocExt1Writer()
        val accountDocModel = AccountDocModel(application)
        val bpartnerDoc = BPartnerChargeDocTableModel(application)
        val bpartner = VipDao(application)


        return try {
            // Holds rows whose upload may fail without affecting the change.
            val omitableBuilder = OnlineSyncRequest.Builder()
            // Holds member charge rows, plus the member row when sync is not required; this
            // batch's result is what onlineSync returns when sync is required.
            val onlineMemberNessaseryBuilder = OnlineSyncRequest.Builder()

            onlineSyncProductDocs(request, newOrderNo, omitableBuilder)
            onlineSyncProductDocExts(request, newOrderNo, omitableBuilder)
            onlineSyncAccountDocs(request, newOrderNo, omitableBuilder)

            if (!request.optMemberId.isPresent) {
                onlineSyncMemberCharges(request, newOrderNo, onlineMemberNessaseryBuilder)

                // The member row is uploaded only when sync is not required, the same case in
                // which memberAffairs updates the local member balance.
                if (!syncEnabled) {
                    onlineSyncMember(request, onlineMemberNessaseryBuilder)
                }
            }


            // Both batches need the same user, company and shop ids before build is called.
            omitableBuilder.setUserId(userId)
            omitableBuilder.setCompanyId(companyId)
            omitableBuilder.setShopId(shopId.toLong())

            onlineMemberNessaseryBuilder.setUserId(userId)
            onlineMemberNessaseryBuilder.setCompanyId(companyId)
            onlineMemberNessaseryBuilder.setShopId(shopId.toLong())

            try {
                // Marks both the original and the new order number, since the batch held rows of
                // both.
                if (OnlineSyncClient.instance.sync(omitableBuilder.build(), true).isSuccess) {
                    productDocModel.markSynced(request.orderTime, request.orderNo)
                    productDocModel.markSynced(request.orderTime, newOrderNo)
                    productDocExt1Model.markUpdated(newOrderNo, request.orderTime)
                    accountDocModel.markSynced(request.orderTime, request.orderNo)
                    accountDocModel.markSynced(request.orderTime, newOrderNo)
                }
            } catch (e: Exception) {
                //流水同步失败不影响结果
            }

            // Wrapped in a lambda so the same upload can run either with exceptions escaping (sync
            // required) or swallowed (sync optional).
            val onlineMemberSync = {
                val respond = OnlineSyncClient.instance.sync(onlineMemberNessaseryBuilder.build(), true)
                if (respond.isSuccess && !request.optMemberId.isPresent) {
                    bpartnerDoc.markSynced(request.orderTime, request.orderNo)
                    bpartnerDoc.markSynced(request.orderTime, newOrderNo)
                    if (!syncEnabled) {
                        bpartner.markSynced(true, request.optMemberId.get()!!.toString())
                    }
                }
                respond.isSuccess
            }

            //必须要进行线上同步
            if (syncEnabled) {
                // Its exceptions escape onlineSync and execute, rolling back the transaction; a
                // false result makes execute throw OnlineSyncFailException.
                onlineMemberSync()
            } else {
                try {
                    onlineMemberSync()
                } catch (e: Exception) {
                    //不参与线上同步
                }
                // Sync is optional here, so the change counts as done whatever the member upload
                // did.
                true
            }
        } finally {
            // Closed even when an upload throws, since this finally covers building and sending
            // both batches.
            productDocModel.close()
            productDocExt1Model.close()
            accountDocModel.close()
            bpartnerDoc.close()
            bpartner.close()
        }
    }

    /**
     * Selects not-yet-uploaded product rows of both order numbers. Rows whose nUpdateFlag was
     * raised by an UPDATE in productDocAffairs (the deleted originals and the renamed 100015 rows)
     * are added with 2; the copies inserted with nUpdateFlag 0 are added with 1.
     */
    private fun onlineSyncProductDocs(request: ChangeRequest, newOrderNo: String, omitableBuilder: OnlineSyncRequest.Builder) {
        val updateRows = rawQuery {
            "SELECT * FROM T_PRODUCTDOC WHERE nShopID = " + shopId + " AND nIsUpdated = 0 AND sOrderNo IN (" + DatabaseUtils.sqlEscapeString(request.orderNo) + ", " + DatabaseUtils.sqlEscapeString(newOrderNo) + ") AND nUpdateFlag != 0"
        }.use { cursor ->
            cursor.yieldList { c ->
                val row = ProductDocModel_V2.Row()
                SqlModel.fillRow(c, row)
                row
            }
        }

        val insertRows = rawQuery {
            "SELECT * FROM T_PRODUCTDOC WHERE nShopID = " + shopId + " AND nIsUpdated = 0 AND sOrderNo IN (" + DatabaseUtils.sqlEscapeString(request.orderNo) + ", " + DatabaseUtils.sqlEscapeString(newOrderNo) + ") AND nUpdateFlag = 0"
        }.use { cursor ->
            cursor.yieldList { c ->
                val row = ProductDocModel_V2.Row()
                SqlModel.fillRow(c, row)
                row
            }
        }

        omitableBuilder.addRows(updateRows, 2)
        omitableBuilder.addRows(insertRows, 1)
    }

    /**
     * The extension row written by productDocAffairs carries the original order number in
     * sSpareField5, so it lands in the second query and is added with 1; rows referencing the new
     * number with a non-zero nUpdateFlag are added with 2.
     */
    private fun onlineSyncProductDocExts(request: ChangeRequest, newOrderNo: String, omitableBuilder: OnlineSyncRequest.Builder) {
        val updateRows = rawQuery {
            "SELECT * FROM T_PRODUCTDOC_EXT1 WHERE nShopID = " + shopId + " AND nIsUpdated = 0 AND (sSpareField5 = " + DatabaseUtils.sqlEscapeString(newOrderNo) + " OR sSpareField4 = " + DatabaseUtils.sqlEscapeString(newOrderNo) + ") AND nUpdateFlag != 0"
        }.use { cursor ->
            cursor.yieldList {
                val row = ProductDocExtModel.Row()
                SqlModel.fillRow(it, row)
                row
            }
        }

        val insertRows = rawQuery {
            "SELECT * FROM T_PRODUCTDOC_EXT1 WHERE nShopID = " + shopId + " AND nIsUpdated = 0 AND sSpareField5 = " + DatabaseUtils.sqlEscapeString(request.orderNo)
        }.use { cursor ->
            cursor.yieldList {
                val row = ProductDocExtModel.Row()
                SqlModel.fillRow(it, row)
                row
            }
        }

        omitableBuilder.addRows(updateRows, 2)
        omitableBuilder.addRows(insertRows, 1)
    }

    /**
     * Update set: the original debit rows that accountDocAffairs marked deleted, plus new-order
     * rows with non-zero nUpdateFlag, which are the renamed credit rows. Insert set: the deleted
     * credit reversal copies still under the original number, plus new-order rows with nUpdateFlag
     * 0, which are the new payment rows.
     */
    private fun onlineSyncAccountDocs(request: ChangeRequest, newOrderNo: String, omitableBuilder: OnlineSyncRequest.Builder) {
        val sql = ("SELECT * FROM ( SELECT * FROM T_ACCOUNTDOC WHERE nShopID = " + this.shopId + " AND nIsUpdated = 0 AND sText = " + DatabaseUtils.sqlEscapeString(request.orderNo) + " AND nDeletionFlag = 1 AND nAccountTransacType = " + AccountDocModel.DEBIT_TYPE + " AND nMoneyDirection = " + AccountDocModel.DEBIT_DIRECTION
                + " UNION ALL SELECT * FROM T_ACCOUNTDOC WHERE nShopID = " + this.shopId + " AND nIsUpdated = 0 AND sText = " + DatabaseUtils.sqlEscapeString(newOrderNo) + " AND nUpdateFlag != 0 )")
        // 已经获取到删除或者修改的记录
        val updateRows = rawQuery { sql }.use { cursor ->
            cursor.yieldList {
                val row: AccountDocModel.Row = AccountDocModel.Row()
                SqlModel.fillRow(it, row)
                row
            }
        }

        val insertSql = "SELECT * FROM ( SELECT * FROM T_ACCOUNTDOC WHERE nShopID = " + this.shopId + " AND nIsUpdated = 0 AND sText = " + DatabaseUtils.sqlEscapeString(request.orderNo) + " " +
                "AND nDeletionFlag = 1 AND nAccountTransacType = " + AccountDocModel.CREDIT_TYPE + " AND nMoneyDirection = " + AccountDocModel.CREDIT_DIRECTION + " UNION ALL SELECT * FROM T_ACCOUNTDOC WHERE" +
                " nShopID = " + this.shopId + " AND nIsUpdated = 0 AND sText = " + DatabaseUtils.sqlEscapeString(newOrderNo) + " AND nUpdateFlag = 0 )"

        // 已经获取到插入了
        val insertRows = rawQuery { insertSql }.use { cursor ->
            cursor.yieldList {
                val row: AccountDocModel.Row = AccountDocModel.Row()
                SqlModel.fillRow(it, row)
                row
            }
        }

        omitableBuilder.addRows(updateRows, 2)
        omitableBuilder.addRows(insertRows, 1)
    }

    /**
     * Every unsent charge row of either order number is added with 1, whether it reverses an old
     * charge or records a new one, since memberAffairs only inserts charge rows.
     */
    private fun onlineSyncMemberCharges(request: ChangeRequest, newOrderNo: String, onlineMemberNessaseryBuilder: OnlineSyncRequest.Builder) {
        val insertVipSql = "SELECT * FROM T_BPARTNER_CHARGEDOC WHERE nShopID = " + this.shopId + " AND nIsUpdated = 0 AND sText IN (" + DatabaseUtils.sqlEscapeString(request.orderNo) + ", " + DatabaseUtils.sqlEscapeString(newOrderNo) + ")"
        val insertRows = rawQuery { insertVipSql }.use { cursor ->
            cursor.yieldList {
                val row = BPartnerChargeDocTableModel.Row()
                SqlModel.fillRow(it, row)
                row
            }
        }

        onlineMemberNessaseryBuilder.addRows(insertRows, 1)
    }

    /**
     * Reads the member row by the id in optMemberId and adds it with 2.
     */
    private fun onlineSyncMember(request: ChangeRequest, onlineMemberNessaseryBuilder: OnlineSyncRequest.Builder) {
        val updateVipSql = "SELECT * FROM T_BPARTNER WHERE nShopID = " + this.shopId + " AND _id = " + request.optMemberId.get()

        val rows = rawQuery { updateVipSql }.use { cursor ->
            cursor.yieldList {
                val row = VipDao.Row()
                SqlModel.fillRow(it, row)
                row
            }
        }

        onlineMemberNessaseryBuilder.addRows(rows, 2)
    }

    /**
     * Rewrites the order's stock rows and returns the new order number with the change time. Rows
     * of type 100015 are handled apart: they are neither reversed nor copied, only moved to the
     * new order number at the end. Every other row ends up three ways: the original marked
     * deleted, a deleted reversal copy under the old number (type 100031, direction 300001), and a
     * live copy under the new number (direction 300002).
     */
    private fun productDocAffairs(request: ChangeRequest): Pair<String, Long> {
        val salesRecords = rawQuery {
            "SELECT * FROM T_PRODUCTDOC WHERE nShopID = " + shopId + " AND sOrderNo = " + DatabaseUtils.sqlEscapeString(request.orderNo)
        }.use { cursor ->
            cursor.yieldList { c -> c.contentValues() }
        }.filter {
            // A null type from a missing column also passes, since null differs from 100015.
            it.getAsLong(ProductDocModel_V2.nProductTransacType.name) != 100015L
        }

        // 删除原流水
        execSql {
            "UPDATE T_PRODUCTDOC SET nOperationTime = " + currentMillis + ", nDeletionFlag = 1, nUpdateFlag = nUpdateFlag + 2, nIsUpdated = 0 WHERE sOrderNo = " + DatabaseUtils.sqlEscapeString(request.orderNo) + " AND nShopID = " + shopId + " AND nProductTransacType != 100015"
        }

        // INSERT需要删除的记录
        salesRecords.map { it.copy() }.forEach {
            // The reversal copies keep the original sOrderNo and the other columns read before the
            // delete update, so they stay under the old order.
            it["_id"] = nextSequence()
            it["nProductTransacType"] = 100031L
            it["nStcokDirection"] = 300001L
            it["nOperationTime"] = currentMillis
            it["nDeletionFlag"] = 1L
            // nUpdateFlag 0 is what makes onlineSyncProductDocs add this row as new rather than
            // changed.
            it["nUpdateFlag"] = 0L
            it["nIsUpdated"] = 0L
            database.insert("T_PRODUCTDOC", null, it)
        }

        // Built from the same currentMillis used for every timestamp in this change.
        val newOrderNo = ToastUtil.createOrderNo(true, Date(currentMillis))
        val changeTime = currentMillis

        // INSERT需要添加的记录
        val sessionID = ShopSessionUtil.getSessionId()

        // A second copy list, so these rows get their own ids and values apart from the reversal
        // copies; its last element supplies the id of the extension row.
        val productRecordsForInsert = salesRecords.map { it.copy() }

        productRecordsForInsert.forEach {
            // Ids continue after the reversal inserts: with currentMillis 1000 and two sale rows,
            // the reversals get 1000 and 1001 and these copies 1002 and 1003.
            it["_id"] = nextSequence()
            it["sOrderNo"] = newOrderNo
            it["nDateTime"] = currentMillis
            // The !! throws when ShopSessionUtil returns null, aborting the change through the
            // outer transaction.
            it["sSpareField1"] = sessionID!!
            it["nStcokDirection"] = 300002L
            it["nOperationTime"] = currentMillis
            it["nDeletionFlag"] = 0L
            it["nUpdateFlag"] = 0L
            it["nIsUpdated"] = 0L

            database.insert("T_PRODUCTDOC", null, it)
        }

        // The extension row reuses the id of the last new-order row as both its _id and
        // nProductDocID; for an order whose only rows are type 100015, last() throws
        // NoSuchElementException and the transaction is rolled back.
        val ext1Written = ProductDocExt1Writer().use {
            it.writeExt1(currentMillis, productRecordsForInsert.last()["_id"] as Long, request.orderNo)
        }
        // A false commit result aborts the change, rolling back the product rows written above.
        if (!ext1Written) {
            throw Exception("插入 T_PRODUCTDOC_EXT1  失败。")
        }

        // 其余流水改为新订单号
        execSql {
            "UPDATE T_PRODUCTDOC SET sOrderNo = " + DatabaseUtils.sqlEscapeString(newOrderNo) + ", nOperationTime = " + currentMillis + ", nUpdateFlag = nUpdateFlag + 2, nIsUpdated = 0 WHERE sOrderNo = " + DatabaseUtils.sqlEscapeString(request.orderNo) + " AND nShopID = " + shopId + " AND nProductTransacType = 100015"
        }

        return Pair(newOrderNo, changeTime)
    }

    /**
     * 只允许减少支付方式 或者 更改支付方式的金额
     **/
    private fun accountDocAffairs(request: ChangeRequest, newOrderNo: String) {

        // The count check uses every row of the original order, credit rows included, before the
        // filter; two original rows and three requested payments throw IllegalStateException. Only
        // the non-credit rows go on to be reversed and to serve as the template.
        val salesRecords = rawQuery {
            "SELECT * FROM T_ACCOUNTDOC WHERE nShopId = " + shopId + " AND sText = " + DatabaseUtils.sqlEscapeString(request.orderNo)
        }.use { cursor ->
            //只允许更改支付方式 不允许增加其他支付方式 只允许减少其他支付方式
            if (cursor.count < request.payments.size) {
                throw IllegalStateException("支付方式过多。原支付方式数量：${cursor.count}，修改后支付方式数量：${request.payments.size}")
            }
            cursor.yieldList { it.contentValues() }
        }.filter {
            it.getAsLong(AccountDocModel.nAccountTransacType.name) != AccountDocModel.CREDIT_TYPE.toLong()
        }


        /**
         * account delete
         *
         **/
        execSql {
            "UPDATE T_ACCOUNTDOC SET nOperationTime = " + currentMillis + ", nDeletionFlag = 1, nUpdateFlag = nUpdateFlag + 2, nIsUpdated = 0 WHERE sText = " + DatabaseUtils.sqlEscapeString(request.orderNo) + " AND nShopId = " + shopId + " AND nAccountTransacType = " + AccountDocModel.DEBIT_TYPE + " "
        }

        /**
         * account update
         *
         **/
        execSql {
            "UPDATE T_ACCOUNTDOC SET sText = " + DatabaseUtils.sqlEscapeString(newOrderNo) + ", nOperationTime = " + currentMillis + ", nUpdateFlag = nUpdateFlag + 2, nIsUpdated = 0 WHERE sText = " + DatabaseUtils.sqlEscapeString(request.orderNo) + " AND nShopId = " + shopId + " AND nAccountTransacType = " + AccountDocModel.CREDIT_TYPE
        }

        /**
         * INSERT需要删除的记录
         *
         **/
        salesRecords.map { it.copy() }.forEach {
            // Each non-credit row becomes a deleted credit row still under the old order number,
            // which onlineSyncAccountDocs later adds as a new row.
            it["_id"] = nextSequence()
            it["nAccountTransacType"] = AccountDocModel.CREDIT_TYPE
            it["nMoneyDirection"] = AccountDocModel.CREDIT_DIRECTION
            it["nOperationTime"] = currentMillis
            it["nDeletionFlag"] = 1L
            it["nUpdateFlag"] = 0L
            it["nIsUpdated"] = 0L

            database.insert("t_accountdoc", null, it)
        }


        /**
         * INSERT需要添加的记录
         *
         **/
        val lastRecord = salesRecords.last().copy()


        // The last non-credit row is the template for every new payment row, so its other columns
        // carry over; an order with no such row makes last() throw NoSuchElementException and
        // rolls back the change.
        lastRecord["sText"] = newOrderNo
        lastRecord["nDateTime"] = currentMillis
        lastRecord["nOperationTime"] = currentMillis
        lastRecord["nDeletionFlag"] = 0L
        lastRecord["nUpdateFlag"] = 0L
        lastRecord["nIsUpdated"] = 0L


        // One ContentValues object is reused: each pass overwrites _id and the payment columns
        // before the insert, so two payments give two rows with consecutive ids. After two debit
        // reversals, a single payment of 80 becomes one live row of 80 under the new order number.
        request.payments.forEach { payment ->
            lastRecord["_id"] = nextSequence()
            lastRecord["nAccountID"] = payment.accountId
            lastRecord["sAccountName"] = payment.accountName
            lastRecord["fAccountAmount"] = payment.amount.get()

            lastRecord["nSpareField1"] = if (payment.detailId.isPresent) 0L else payment.detailId.get()
            database.insert("t_accountdoc", null, lastRecord)
        }

    }

    /******
     * 需要操作
     * BpartnerChargeDoc
     * VipEntity
     */
    private fun memberAffairs(request: ChangeRequest, newOrderNo: String) {
        // Reverses the member's charge rows for the old order and writes new ones for the
        // requested payments, keeping a running balance and point total on vipEntity so each
        // inserted row's after-values build on the row before. Payments with account id 10006
        // change the balance column; all others change the received column.
        val bpartnerDocEntities = BPartnerChargeDocTableModel(RootApplication.getInstance()).use {
            it.getBpartnerDocEntities(request.orderNo, request.orderTime)
        }
        // The negated sum of the old non-zero charge amounts: old charges of -30 and -10 give 40.
        val balanceRemain = bpartnerDocEntities.filter { it.chargeAmount != 0.0 }.map { -it.chargeAmount }.sum()
        val usePayType = request.payments.firstOrNull {
            it.accountId == 10006L
        }?.amount?.get() ?: 0.0

        val getVipUseCase = GetVipUseCase()
        val vipEntity = getVipUseCase.execute(GetVipUseCase.GetVipRequest(request.optMemberId.get()!!)).vip!!
        // Positive when the new account 10006 payment exceeds balanceRemain: 40 before and 60 now
        // give 20, which needs a member balance of at least 20 to pass.
        val balanceChange = usePayType - balanceRemain
        if (balanceChange > 0.0 && vipEntity.balance < balanceChange) {
            //如果修改后会员实际支出 大于 会员余额，且 原先会员支付的金额不足以付款，抛出异常
            throw BalanceNotEnoughException()
        }

        //修改BpartnerChargeDoc：
        BPartnerChargeDocTableModel(RootApplication.getInstance()).use { bpartnerChargeDocModelUpdate ->
            bpartnerDocEntities.forEach {
                val amount = it.chargeAmount
                val received = it.received
                val pointCharge = it.changePoint.toLong()

                // A non-zero old amount flips sign into the balance change, a zero amount reverses
                // the received value instead, and points are always negated; amount -30 with
                // balance 100 writes a change of 30 and a balance after of 130.
                val changeBalance = if (amount == 0.0) 0.0 else -amount
                val changeReceived = if (amount == 0.0) -received else 0.0
                val changePoint = -pointCharge
                val inserted = bpartnerChargeDocModelUpdate.insertChargeDoc(
                        nextSequence(), vipEntity, 370005L, changeBalance, vipEntity.balance + changeBalance, System.currentTimeMillis(),
                        request.orderNo, changeReceived, changePoint, vipEntity.point + changePoint, it.chageType, 0L
                )
                // Keeps the running total in memory so the next row's after-value starts from this
                // one; the stored member record changes only through the SQL update below.
                vipEntity.balance += changeBalance
                vipEntity.point += changePoint
                if (!inserted) throw SQLException("Opps")
            }
        }

        //插入：
        BPartnerChargeDocTableModel(RootApplication.getInstance()).use { docModel ->
            var inserted = true
            // An account 10006 payment of 50 gives balance change -50, received 0 and 50 points;
            // another payment of 20.7 gives balance change 0, received 20.7 and 20 points, since
            // toLong truncates.
            request.payments.forEach { payment ->
                val partnerAmount = if (payment.accountId == 10006L) -payment.amount.get()!! else 0.0
                val changeAmount = if (payment.accountId != 10006L) payment.amount.get()!! else 0.0
                val pointCharge = abs(partnerAmount - changeAmount).toLong()
                inserted = docModel.insertChargeDoc(
                        nextSequence(), vipEntity, 370005L, partnerAmount, vipEntity.balance + partnerAmount, System.currentTimeMillis(),
                        newOrderNo, changeAmount, pointCharge, vipEntity.point + pointCharge,
                        payment.accountId, payment.detailId.get() ?: 0L
                )
                vipEntity.balance += partnerAmount
                vipEntity.point += pointCharge
                if (!inserted) throw SQLException("Opps")
            }
            if (!inserted) throw SQLException("Opps")
        }

        // 本地更新会员余额
        if (!request.optMemberId.isPresent && !syncEnabled) {
            // Applies the net balanceChange to the stored amount: a balanceChange of 20 lowers
            // fAmount by 20, and a negative one raises it.
            execSql {
                "UPDATE T_BPARTNER SET fAmount = fAmount - " + balanceChange + ", nUpdateFlag = nUpdateFlag + 2, nIsUpdated = 0 WHERE _id = " + request.optMemberId.get() + " AND nShopID = " + shopId
            }
        }

    }


    /**
     * Returns the current value and then increments, so the first id handed out equals
     * currentMillis.
     */
    private fun nextSequence() = sequence++

    private class ProductDocExt1Writer : ProductDocExtModel(RootApplication.getInstance()) {
        // Writes one extension row linking the new product row by id and holding the original
        // order number in sSpareField5.
        fun writeExt1(originOrderTime: Long, newId: Long, originOrderNo: String): Boolean {
            this.setField(ProductDocExtModel._id.name, newId.toString())
            this.setField(ProductDocExtModel.nProductDocID.name, newId.toString())
            this.setField(ProductDocExtModel.sSpareField5.name, originOrderNo)
            this.setField(ProductDocExtModel.nShopID.name, this.shopId)
            this.setField(ProductDocExtModel.nUserID.name, this.userId)

            return this.commit()
        }

        fun markUpdated(newOrderNo: String, orderTime: Long) {
            // A null nUpdateFlag counts as 0 and becomes 2; setting nIsUpdated = 1 keeps these
            // rows out of the nIsUpdated = 0 queries of later uploads.
            val sql = "UPDATE t_productdoc_ext1 SET nIsUpdated = 1,nUpdateFlag = case when nUpdateFlag is null then 2 else nUpdateFlag+2 end WHERE (sSpareField5 = ? or sSpareField4 = ?) and nShopID = " + this.shopId
            database.execSQL(sql, arrayOf<Any>(newOrderNo, newOrderNo))
        }
    }


}
