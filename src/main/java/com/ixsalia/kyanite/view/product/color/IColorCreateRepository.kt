/*
 * Base for color repositories: it owns a message relay and answers getColorList from the data
 * source a subclass supplies.
 */
package com.ixsalia.kyanite.view.product.color

import com.jakewharton.rxrelay2.PublishRelay
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.db.entity.HandlerMessage

abstract class IColorCreateRepository {

    val message: PublishRelay<HandlerMessage> by lazy { PublishRelay.create<HandlerMessage>() }


    open fun getColorList(): List<ColorInfo> {
        return dataSource.getColors()
    }

    protected abstract val dataSource: ColorDataSourceDelegate

}
