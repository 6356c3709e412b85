package com.ixsalia.product.models

import java.io.Serializable

/**
 * 尺码：名称、尺码编码（t_string 中尺码的 id）、所属尺码组
 */
data class SizeInfo(
    val name: String = "",
    val code: Long = -1L,
    val selected: Boolean = false,
    val clickable: Boolean = true,
    val groupID: Long = -1L
) : Serializable
