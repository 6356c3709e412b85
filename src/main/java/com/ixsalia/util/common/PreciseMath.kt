/*
 * Chained division and subtraction done in BigDecimal and returned as Double, so intermediate
 * steps avoid binary rounding.
 */
package com.ixsalia.util.common

import java.math.BigDecimal

object PreciseMath {
    /**
     * 除法：用第一个数依次除以后面的各个数，保留 8 位小数
     *
     * @param os 被除数及各除数
     * @return 任一除数为0时返回0
     */
    fun divide(vararg os: Any?): Double {
        var dividend: BigDecimal = BigDecimal.valueOf(NumberConverter.parseDouble(os[0]))
        for (i in 1 until os.size) {
            val divisor = NumberConverter.parseDouble(os[i])
            // A zero divisor short-circuits the whole chain, so divide(10, 0, 5) is 0.0.
            if (divisor == 0.0) {
                return 0.0
            }
            // Each step rounds half-even to 8 places, so divide(1, 3) gives 0.33333333.
            dividend = dividend.divide(BigDecimal.valueOf(divisor), 8, BigDecimal.ROUND_HALF_EVEN)
        }
        return dividend.toDouble()
    }

    /**
     * 减法
     *
     * @param os 被减数及各减数
     * @return 第一个数依次减去其余各数的结果
     */
    fun subtract(vararg os: Any?): Double {
        // A null argument throws through !!. Example: subtract(10, 2.5, 0.5) yields 7.0.
        var subtrahend = BigDecimal.valueOf(NumberConverter.parseDouble(os[0]!!))
        for (i in 1 until os.size) {
            subtrahend = subtrahend.subtract(BigDecimal.valueOf(NumberConverter.parseDouble(os[i]!!)))
        }
        return subtrahend.toDouble()
    }
}
