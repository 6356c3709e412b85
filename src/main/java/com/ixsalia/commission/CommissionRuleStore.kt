/*
 * Holds the current commission rules in a BehaviorRelayList that starts empty and is replaced with
 * freshly parsed rules on each reloadRules call.
 */
package com.ixsalia.commission

import android.content.Context
import com.ixsalia.rx.util.BehaviorRelayList

class CommissionRuleStore(cotext: Context) {

    private val ruleRelay: BehaviorRelayList<CommissionRuleInfo> =
        BehaviorRelayList.create(mutableListOf<CommissionRuleInfo>())

    fun getRules(): BehaviorRelayList<CommissionRuleInfo> = ruleRelay

    fun reloadRules() {
        ruleRelay.accept(CommissionRuleManager.loadRules())
    }

}
