/*
 * A list item for a multi-type adapter that pairs a product id with a color, with its view type
 * given by typeId. The companion exposes 0 as the default type and 1 as the first type.
 */
package com.ixsalia.product

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.db.entity.ProductEntity

class ColorSelectEntity(val typeId: Int, val productId: Long, val colorInfo: ColorInfo) : MultiItemEntity {

    var productEntity: ProductEntity? = null

    companion object {
        private val TYPE_DEFAULT = 0
        private var TYPE_FIRST = 0x001

        fun firstType(): Int {
            return TYPE_FIRST
        }

        fun defaultType(): Int {
            return TYPE_DEFAULT
        }
    }

    override fun getItemType(): Int {
        return typeId
    }

    /**
     * Equality uses only typeId, productId and colorInfo, and hashCode mixes the same three
     * fields. Items that differ only in the attached productEntity therefore count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ColorSelectEntity) return false

        if (this.typeId != other.typeId
            || this.productId != other.productId
            || this.colorInfo != other.colorInfo
        ) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = typeId
        result = 31 * result + productId.hashCode()
        result = 31 * result + colorInfo.hashCode()
        return result
    }

    override fun toString(): String {
        return "ColorSelectEntity(" +
                "typeID=$typeId, " +
                "productID=$productId, " +
                "colorInfo=$colorInfo" +
                ")"
    }
}
