/*
 * Immutable message record with id, creation time, content, type fields and notes.
 */
package com.ixsalia.db.entity

data class DbMessageEntity constructor(
        val id: Long,
        val createTime: Long,
        val content: String,
        val type: String,
        val subtypeOperateType: String,
        val notes: String
)
