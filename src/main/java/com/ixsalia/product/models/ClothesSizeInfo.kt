/*
 * Serializable description of one colour-and-size variant of a garment, with quantity, prices and
 * flags. @JvmOverloads lets Java callers omit trailing defaulted arguments.
 */
package com.ixsalia.product.models

import java.io.Serializable

data class ClothesSizeInfo @JvmOverloads constructor(
    val color: ColorInfo = ColorInfo(),
    val size: SizeInfo = SizeInfo(),
    val qty: Int = 0,
    val deletable: Boolean = true,
    val index: Long = System.currentTimeMillis(),
    val stockPrice:Double = 0.0,
    /** 新增规格时带入的默认售价 */
    val price: Double = 0.0,
    /** 同一商品是否还有其他规格 */
    val hasOtherSize: Boolean = true
) :
    Serializable {
    val colorSizeNameString: String
        get() = String.format("%s/%s", color.name, size.name)

    /**
     * Declared in the body, so equals, hashCode, toString and copy ignore it.
     */
    var isAdd = false
}
