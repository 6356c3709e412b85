/*
 * Holds the color editor's state in relays and derives the editable record from them. Each change
 * to colorName or colorValue is copied onto the current originColorInfo to produce
 * editableColorInfo. Messages from the repository are forwarded to message so the screen can
 * observe them, and color lists are requested through DefaultColorRepository.
 */
package com.ixsalia.kyanite.view.product.color

import androidx.lifecycle.ViewModel
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.ixsalia.basic.RootApplication
import com.ixsalia.product.models.ClothesColors
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.db.entity.HandlerMessage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction

class ColorCreateViewModel : ViewModel() {

    private val productEditRepository: DefaultColorRepository by lazy { DefaultColorRepository(RootApplication.getApplication()) }
    val message: PublishRelay<HandlerMessage> by lazy { PublishRelay.create<HandlerMessage>() }
    val colorName: BehaviorRelay<String> by lazy { BehaviorRelay.createDefault<String>("") }
    val colorValue: BehaviorRelay<Int> by lazy { BehaviorRelay.createDefault<Int>(ClothesColors.NONE.first) }
    /*
     * 原始记录，初始值、编辑记录
     */
    val originColorInfo: BehaviorRelay<ColorInfo> by lazy { BehaviorRelay.createDefault<ColorInfo>(ColorInfo()) }
    val editableColorInfo: BehaviorRelay<ColorInfo> by lazy { BehaviorRelay.createDefault<ColorInfo>(ColorInfo()) }

    fun getColorList(): List<ColorInfo> {
        return productEditRepository.getColorList()
    }

    init {
        productEditRepository.message.subscribe(message)
        // Both inputs are BehaviorRelays with defaults, so combineLatest emits at once a copy of
        // the original with name "" and the NONE color. originColorInfo is read only when name or
        // value changes, so setting it later has no effect until the next edit.
        Observable
                .combineLatest(colorName,
                        colorValue,
                        BiFunction<String, Int, ColorInfo> { t1, t2 ->
                            originColorInfo.value!!.copy(color = t2, name = t1)
                        })
                .distinctUntilChanged { colorInfo1: ColorInfo, colorInfo2: ColorInfo ->
                    colorInfo1 == colorInfo2
                }
                .subscribe(editableColorInfo)
    }


    override fun onCleared() {
        super.onCleared()
    }

}
