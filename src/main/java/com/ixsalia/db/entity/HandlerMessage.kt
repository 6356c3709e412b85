package com.ixsalia.db.entity

/**
 * 数据源发给界面的一条消息：what 为事件码，obj 为数据或提示文字，type 区分同一事件的不同结果
 */
data class HandlerMessage @JvmOverloads constructor(
    val what: Int,
    val obj: Any?,
    val type: Int = 0
)
