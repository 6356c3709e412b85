/*
 * Supplies a new, empty, mutable set of strings on each call.
 */
package com.ixsalia.pos

/**
 * 创建空的已结账单集合
 */
object SettleOrderSetFactory : (() -> HashSet<String>) {
    override fun invoke(): HashSet<String> {
        return HashSet<String>()
    }
}
