/*
 * Callback contract with start, settlement, loaded, skip and finish events; implementers supply
 * every behaviour.
 */
package com.ixsalia.report.transactiondetail

import com.ixsalia.main.SettlementSyncTask

interface TransactionDetailCallback {
    fun onStart()
    fun onSettlement(settlement: SettlementSyncTask?)
    fun onLoaded(isSyncOnline: Boolean)
    fun onSkip()
    fun onFinish()
}
