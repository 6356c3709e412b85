package com.ixsalia.doc

import com.ixsalia.entity.ProductPromotionRecordEntity

/**
 * 生成商品单据时逐行累计的金额
 */
class SettlementAmountHolder {
    /** 各商品行的商品促销记录 */
    val promotionRecords = ArrayList<ProductPromotionRecordEntity>()

    /** 是否按商品分类的折扣计算 */
    var useProductTypeDiscount = false

    /** 当前商品行分摊的整单促销金额 */
    var orderPromotionPart = 0.0

    /** 已分摊的整单促销金额 */
    var orderPromotionTotal = 0.0

    /** 当前商品行分摊的整单折扣金额 */
    var orderDiscountPart = 0.0

    /** 已分摊的整单折扣金额 */
    var orderDiscountTotal = 0.0

    /** 是否还没写过第一个商品行，订单级的优惠和实收只记在第一个商品行 */
    var isFirstProduct = true
}
