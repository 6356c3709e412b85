/*
 * Holds one employee's row of a commission report, with every figure kept as text plus an optional
 * report filter, and is Serializable.
 */
package com.ixsalia.commission

import com.ixsalia.report.models.ReportInitValueEntity
import java.io.Serializable

data class EmployeeCommissionReportEntity(
    val name: String = "",
    val account: String = "",
    val commissionName: String = "",
    val orderCount: String = "",
    val saleAmount: String = "",
    val commissionAmount: String = "",
    val filter: ReportInitValueEntity? = null,
) : Serializable
