/*
 * Forwards getColors unchanged to the wrapped ColorProvider, so repositories hold one type
 * whatever the source.
 */
package com.ixsalia.kyanite.view.product.color

import com.ixsalia.product.models.ColorInfo

class ColorDataSourceDelegate(private val dataSource: ColorProvider) : ColorProvider {
    override fun getColors(): List<ColorInfo> {
        return dataSource.getColors()
    }
}
