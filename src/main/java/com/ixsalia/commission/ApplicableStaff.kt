package com.ixsalia.commission

import java.io.Serializable

/**
 * 提成规则适用的一个员工（t_user 的 id、用户名、手机号）
 */
data class ApplicableStaff(
    val id: Long = 0L,
    val name: String = "",
    val phone: String = "",
) : Serializable
