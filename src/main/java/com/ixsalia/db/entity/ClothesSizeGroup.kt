/*
 * Holds a named group of SizeInfo children; groupID defaults to -1.
 */
package com.ixsalia.db.entity

import com.ixsalia.product.models.SizeInfo

data class ClothesSizeGroup constructor(
    val groupID: Long = -1L,
    val groupName: String = "",
    val children: List<SizeInfo> = mutableListOf()
)
