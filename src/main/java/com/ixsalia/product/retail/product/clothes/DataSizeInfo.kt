/*
 * Ties a SizeInfo to a group ID; the defaults are -1 and SizeInfo().
 */
package com.ixsalia.product.retail.product.clothes

import com.ixsalia.product.models.SizeInfo

data class DataSizeInfo(val groupID: Long = -1, val sizeInfo: SizeInfo = SizeInfo())
