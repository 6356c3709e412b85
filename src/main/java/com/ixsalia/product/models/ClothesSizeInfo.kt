package com.ixsalia.product.models

import java.io.Serializable

data class ClothesSizeInfo(
    val color: ColorInfo = ColorInfo(),
    val size: SizeInfo = SizeInfo(),
    val qty: Int = 0,
    val deletable: Boolean = true,
    val index: Long = System.currentTimeMillis(),
    val stockPrice:Double = 0.0
) :
    Serializable {
    val colorSizeNameString: String
        get() = String.format("%s/%s", color.name, size.name)

    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var isAdd = false
}
