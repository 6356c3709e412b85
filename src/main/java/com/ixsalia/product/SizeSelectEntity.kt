/*
 * A size row for a multi-type adapter, tied to a product, its parent product and the
 * ColorSelectEntity it sits under. It holds a list price and a current price. The companion offers
 * three view types: 0 as the default, then 1 and 2.
 */
package com.ixsalia.product

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ixsalia.db.entity.ProductEntity
import com.ixsalia.product.models.SizeInfo

class SizeSelectEntity(
    val typeId: Int,
    private val productId: Long,
    val productParentId: Long,
    val color: ColorSelectEntity,
    val sizeInfo: SizeInfo,
    private var price: Double = 0.0,
    var nowPrice: Double = 0.0,
) : MultiItemEntity {

    /**
     * productEntity and selectedCount are left out of equals and hashCode, so changing the
     * selected count does not alter an item's identity in lists or sets.
     */
    var productEntity: ProductEntity? = null
    var selectedCount = 0

    companion object {
        private val TYPE_DEFAULT = 0
        private var TYPE_FIRST = 0x001
        private var TYPE_SECOND = 0x002

        fun firstType(): Int {
            return TYPE_FIRST
        }

        fun secondType(): Int {
            return TYPE_SECOND
        }

        fun defaultType(): Int {
            return TYPE_DEFAULT
        }
    }

    override fun getItemType(): Int {
        return typeId
    }

    /**
     * Doubles are compared with compareTo, which matches Double.hashCode. For example, 0.0 and
     * -0.0 are unequal in both, while NaN equals NaN. The color comparison defers to
     * ColorSelectEntity.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is SizeSelectEntity) return false

        if (this.typeId != other.typeId
            || this.productId != other.productId
            || this.productParentId != other.productParentId
            || this.color != other.color
            || this.sizeInfo != other.sizeInfo
            || this.price.compareTo(other.price) != 0
            || this.nowPrice.compareTo(other.nowPrice) != 0
        ) {
            return false
        }

        return true
    }

    /**
     * nowPrice is mutable and feeds this hash, so keep it unchanged while the item serves as a key
     * in a hash-based collection.
     */
    override fun hashCode(): Int {
        var result = typeId
        result = 31 * result + productId.hashCode()
        result = 31 * result + productParentId.hashCode()
        result = 31 * result + color.hashCode()
        result = 31 * result + sizeInfo.hashCode()
        result = 31 * result + price.hashCode()
        result = 31 * result + nowPrice.hashCode()
        return result
    }

    override fun toString(): String {
        return "SizeSelectEntity(" +
                "typeID=$typeId, " +
                "productID=$productId, " +
                "productParentID=$productParentId, " +
                "color=$color, " +
                "sizeInfo=$sizeInfo, " +
                "price=$price, " +
                "nowPrice=$nowPrice" +
                ")"
    }
}
