/*
 * Receives loaded colours, and loaded sizes for one colour id, so the dialog can show them.
 */
package com.ixsalia.main.replenishment

import com.ixsalia.product.SizeSelectEntity
import com.ixsalia.product.ColorSelectEntity

interface ReplenishmentCallback {
    fun onColorsLoaded(colors: ArrayList<ColorSelectEntity>)
    fun onSizesLoaded(colorId: Long, sizes: ArrayList<SizeSelectEntity>)
}
