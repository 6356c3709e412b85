/*
 * Holds one mutable point total, starting at 0, which callers read and add to.
 */
package com.ixsalia.doc

/**
 * 生成会员交易单据时累计的积分：每张单据记录交易前的积分，之后加上该单据的积分
 */
class PointHolder {
    var point: Long = 0L
}
