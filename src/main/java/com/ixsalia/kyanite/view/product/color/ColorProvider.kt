package com.ixsalia.kyanite.view.product.color

import com.ixsalia.product.models.ColorInfo

interface ColorProvider {
    public fun getColors(): List<ColorInfo>

    /**
     * Companion constants are shared by every implementation; getColors does not read them.
     */
    companion object {
        val firstLimit: Int = 2
        val secondLimit: Int = 7
        val thirdLimit: Int = 9
    }

    /**
     * HandlerMessage.what of the messages color data sources send.
     */
    object CONFIG {
        /** obj is the color list */
        fun resultCode(): Int = 1

        /** the result message, as the colour selector reads it */
        fun colorListWhat(): Int = resultCode()

        /** loading started, obj is "" */
        fun startCode(): Int = 2

        /** loading ended, obj is "" */
        fun finishCode(): Int = 3
    }
}
