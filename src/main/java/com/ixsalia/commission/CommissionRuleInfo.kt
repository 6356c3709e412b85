/*
 * Describes one commission rule, filling a new rule's name, calculation rule and ratios from
 * CommissionRuleManager defaults, and is Serializable so it can be passed as an Intent extra.
 */
package com.ixsalia.commission

import java.io.Serializable
import java.util.Objects

data class CommissionRuleInfo(
    val id: Long = -1,
    val enable: Boolean = true,
    val ruleName: String = CommissionRuleManager.getIndividualCommissionName(),
    val applicableStaffs: ApplicableStaffs = ApplicableStaffs(),
    val validateTime: ValidateTime = ValidateTime(),
    val calculateRule: CalculationRule = CommissionRuleManager.getDefaultCalculationRule(),
    val specificRatios: List<SpecificRatio> = CommissionRuleManager.getDefaultSpecificRatios(),
) : Serializable {

    /**
     * Hashes the same seven properties that the generated equals compares, so rules that are equal
     * share a hash code.
     */
    override fun hashCode(): Int =
        Objects.hash(id, enable, ruleName, applicableStaffs, validateTime, calculateRule, specificRatios)
}
