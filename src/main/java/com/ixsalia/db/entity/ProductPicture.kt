package com.ixsalia.db.entity

import java.io.Serializable

/**
 * 商品图片, 包括不同尺寸的图片
 * */
data class ProductPicture (
        /**
         * 商品id
         */
        val productId: Long = 0,
        val index: Long = -1,
        /**
         * 宽度约为160左右
         */
        val p160: String = "",
        /**
         * 宽度约为320左右
         */
        val p320: String = "",
        /**
         * 宽度约为800左右
         */
        val p800: String = ""
): Serializable
