/*
 * Represents one product sku told apart by color and size, created only through its Builder
 * because the constructor is private. Builder setters chain and store values that build() copies
 * into a new ProductSku; calling build() again gives a separate instance from the builder's
 * current values. After building, only quantity and count can change, and each assignment to
 * quantity refreshes quantityText. toProductEntity passes the sale price, purchasePrice, quantity
 * and barcode on to a ProductEntity.
 */
package com.ixsalia.db.entity

import com.ixsalia.product.models.ColorInfo
import com.ixsalia.product.models.SizeInfo

import com.ixsalia.util.ToastUtil

/**
 * 以颜色、尺码区分唯一性的商品
 */
class ProductSku {

    val id: Long

    val createTime: Long

    val name: String

    val barcode: String

    /**
     * 销售价
     */
    val salePrice: Double

    /**
     * 标价
     */
    val unitPrice: Double

    val unitPriceText: String

    /**
     * 进货价
     */
    val purchasePrice: Double

    val weight: Double

    /**
     * 库存
     */
    var quantity: Double = 0.0
        set(value) {
            field = value
            // Keeps quantityText in step with every later assignment, via ToastUtil.formatDecimal
            // with argument 3.
            quantityText = ToastUtil.formatDecimal(value, 3)
        }

    var quantityText: String
        private set

    val amount: Double

    val amountText: String

    /**
     * 数量
     */
    var count: Int

    /**
     * 更新时间
     */
    val updateTime: Long

    /**
     * 备注
     */
    val remark: String

    /**
     * 是否可用
     */
    val isEnabled: Boolean

    val color: ColorInfo

    val size: SizeInfo

    /**
     * Values are copied under different names: unitPrice and amount both come from
     * Builder.quantity, purchasePrice from Builder.costPrice and quantity from
     * Builder.purchasePrice, while Builder.unitPrice is never read. For example setQuantity(12.0)
     * with setPurchasePrice(4.0) gives unitPrice 12.0, amount 12.0 and quantity 4.0.
     */
    private constructor(builder: Builder) {
        id = builder.id
        createTime = builder.createTime
        name = builder.name
        barcode = builder.barcode
        salePrice = builder.salePrice
        // A stock check keeps the stock before counting here (Builder.setQuantity).
        unitPrice = builder.quantity
        unitPriceText = ToastUtil.formatDecimal(unitPrice, 3)
        purchasePrice = builder.costPrice
        weight = builder.weight
        quantity = builder.purchasePrice
        color = builder.color
        size = builder.size
        // Formats the same value given to quantity, so quantityText matches it from construction
        // on.
        quantityText = ToastUtil.formatDecimal(builder.purchasePrice, 3)
        amount = builder.quantity
        amountText = ToastUtil.formatDecimal(builder.quantity, 3)
        count = builder.count
        updateTime = builder.updateTime
        remark = builder.remark
        isEnabled = builder.isEnabled
    }

    /**
     * 转换为商品数据
     */
    fun toProductEntity(): ProductEntity {
        // ProductEntity receives purchasePrice and quantity as stored here, so a sku built with
        // setCostPrice(30.0) and setPurchasePrice(5.0) yields costPrice 30.0 and qty 5.0; the
        // third builder argument is always an empty string.
        return ProductEntity.ProductEntityBuilder(createTime, name, "")
                .price(salePrice)
                .costPrice(purchasePrice)
                .qty(quantity)
                .barcode(barcode)
                .build()
    }

    /**
     * Every field starts at zero, an empty string, false or a default ColorInfo or SizeInfo, so
     * any value left unset reaches the sku as that default; isEnabled stays false unless
     * setEnabled(true) is called.
     */
    class Builder {
        var id: Long = 0
            private set
        var createTime: Long = 0
            private set
        var name = ""
            private set
        var barcode = ""
            private set
        /**
         * 销售价
         */
        var salePrice = 0.0
            private set
        /**
         * 标价
         */
        var unitPrice = 0.0
            /**
             * weight, updateTime and remark have no setter. Every built sku therefore carries their
             * defaults.
             */
            private set

        /**
         * 进货价
         */
        var purchasePrice = 0.0
            private set

        var costPrice = 0.0
            private set

        var weight = 0.0
            private set

        var quantity = 0.0
            private set

        var count = 0
            private set

        var updateTime: Long = 0
            private set

        var remark = ""
            private set

        var isEnabled = false
            private set

        var color: ColorInfo = ColorInfo()
            private set
        var size: SizeInfo = SizeInfo()
            private set

        fun setId(id: Long): Builder {
            this.id = id
            return this
        }

        fun setBarcode(barcode: String): Builder {
            this.barcode = barcode
            return this
        }

        fun setCreateTime(createTime: Long): Builder {
            this.createTime = createTime
            return this
        }

        fun setSalePrice(salePrice: Double): Builder {
            this.salePrice = salePrice
            return this
        }

        fun setCostPrice(costPrice: Double): Builder {
            this.costPrice = costPrice
            return this
        }

        fun setQuantity(quantity: Double): Builder {
            this.quantity = quantity
            return this
        }

        fun setName(name: String): Builder {
            this.name = name
            return this
        }

        fun setCount(count: Int): Builder {
            this.count = count
            return this
        }

        fun setPurchasePrice(purchasePrice: Double): Builder {
            this.purchasePrice = purchasePrice
            return this
        }

        fun setColor(color: ColorInfo): Builder {
            this.color = color
            return this
        }

        fun setSize(size: SizeInfo): Builder {
            this.size = size
            return this
        }

        fun setEnabled(enabled: Boolean): Builder {
            isEnabled = enabled
            return this
        }

        fun build(): ProductSku {
            return ProductSku(this)
        }
    }
}
