/*
 * Maps an extra discount to its value, signed by whether it is income.
 */
package com.ixsalia.pos

import com.ixsalia.db.entity.ExtraDiscount
import com.ixsalia.util.CollectionUtil

internal object ExtraDiscountValueMapper : CollectionUtil.Mapper<ExtraDiscount, Double> {
    override fun apply(p: ExtraDiscount): Double {
        return getSignedValue(p)
    }

    /**
     * 获取带有优惠、收费标志的金额。即收入为正值，支出为负值
     */
    fun getSignedValue(para: ExtraDiscount): Double {
        // A value of 5.0 gives 5.0 for income and -5.0 otherwise.
        return para.value * if(para.isIncome()) 1.0 else -1.0
    }
}
