package com.ixsalia.kyanite.view.product.color

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ixsalia.db.entity.HandlerMessage
import com.ixsalia.product.models.ClothesColors
import com.ixsalia.product.models.ColorInfo
import com.jakewharton.rxrelay2.PublishRelay

/**
 * 服装颜色：可选的颜色为固定色板（不含“无”）。读取后同时以消息 [ColorProvider.CONFIG.colorListWhat] 发出，
 * 消息在主线程稍后发出，调用方可以先取列表再订阅。
 */
class ColorCreateRepository(private val context: Context) {

    val message: PublishRelay<HandlerMessage> = PublishRelay.create<HandlerMessage>()

    fun getColorList(): List<ColorInfo> {
        val colors = ClothesColors.values()
            .filter { it != ClothesColors.NONE }
            .map { ColorInfo(it.first, context.getString(it.second)) }
        Handler(Looper.getMainLooper()).post {
            message.accept(HandlerMessage(ColorProvider.CONFIG.colorListWhat(), colors.toMutableList()))
        }
        return colors
    }
}
