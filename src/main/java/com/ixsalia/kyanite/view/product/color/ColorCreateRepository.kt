package com.ixsalia.kyanite.view.product.color

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings
import com.ixsalia.db.entity.HandlerMessage
import com.ixsalia.product.models.ColorInfo
import com.jakewharton.rxrelay2.PublishRelay

/**
 * 服装颜色：店铺的颜色（[ClothesAutoSaleSettings.getColorList]，第一次读取时存入固定色板，每种颜色有自己的 id）。
 * 读取后同时以消息 [ColorProvider.CONFIG.colorListWhat] 发出，消息在主线程稍后发出，调用方可以先取列表再订阅。
 */
class ColorCreateRepository(private val context: Context) {

    val message: PublishRelay<HandlerMessage> = PublishRelay.create<HandlerMessage>()

    fun getColorList(): List<ColorInfo> {
        val settings = ClothesAutoSaleSettings(context)
        val colors = try {
            settings.getColorList()
        } finally {
            settings.close()
        }
        Handler(Looper.getMainLooper()).post {
            message.accept(HandlerMessage(ColorProvider.CONFIG.colorListWhat(), colors.toMutableList()))
        }
        return colors
    }
}
