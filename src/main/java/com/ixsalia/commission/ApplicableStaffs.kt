package com.ixsalia.commission

import java.io.Serializable

/**
 * 适用员工：all 为全部员工，否则为 staffs 中的员工
 */
data class ApplicableStaffs(
    val all: Boolean = true,
    val staffs: List<ApplicableStaff> = ArrayList(),
) : Serializable
