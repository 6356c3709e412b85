/*
 * Pairs a color with its selected flag and the sizes listed under that color.
 */
package com.ixsalia.product.retail.product.clothes

import com.ixsalia.product.models.ColorInfo
import com.ixsalia.product.models.SizeInfo

data class ColorGroup(
    val colorInfo: ColorInfo,
    val selected: Boolean,
    val data: List<SizeInfo>
)
