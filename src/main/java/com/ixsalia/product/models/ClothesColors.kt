/*
 * Fixed palette of clothing colours, each pairing a colour int with the string resource for its
 * display name. ColorInfo takes its default colour and name from the NONE entry.
 */
package com.ixsalia.product.models

import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import com.ixsalia.infrastructure.R

enum class ClothesColors(@ColorInt val first: Int, @StringRes val second: Int) {
    /**
     * Hex literals above Int.MAX_VALUE are typed Long in Kotlin, so toInt() keeps the same 32 bits
     * as a negative Int. For example, 0xff000000 becomes -16777216, with the leading ff as the
     * alpha byte.
     */
    BLACK(0xff000000.toInt(), R.string.black),
    DARK_GRAY(0xff666666.toInt(), R.string.dark_gray),
    LIGHT_GRAY(0xffdddddd.toInt(), R.string.light_gray),
    WHITE(0xffffffff.toInt(), R.string.white),
    RED(0xffff0000.toInt(), R.string.red),
    PURPLISH_RED(0xffaa0000.toInt(), R.string.purplish_red),
    WINE_RED(0xff660000.toInt(), R.string.wine_red),
    COFFEE(0xff996633.toInt(), R.string.coffee),
    ORANGE(0xffff9900.toInt(), R.string.orange),
    KHAKI(0xffeebb77.toInt(), R.string.khaki),
    BRIGHT_YELLOW(0xffffff00.toInt(), R.string.bright_yellow),
    DARK_YELLOW(0xffddcc00.toInt(), R.string.dark_yellow),
    LIGHT_YELLOW(0xffeeeeaa.toInt(), R.string.light_yellow),
    BEIGE_LIGHT(0xfff7f0e0.toInt(), R.string.beige_light),
    GREEN(0xffb4eeb4.toInt(), R.string.green),
    FRUIT_GREEN(0xffb3ee3a.toInt(), R.string.fruit_green),
    ARMY_GREEN(0xff016625.toInt(), R.string.army_green),
    DARK_GREEN(0xff006666.toInt(), R.string.dark_green),
    LIGHT_BLUE(0xff87cefa.toInt(), R.string.light_blue),
    SKY_BLUE(0xff00bfff.toInt(), R.string.sky_blue),
    LAKE_BLUE(0xff1e90ff.toInt(), R.string.lake_blue),
    DARK_BLUE(0xff0000ff.toInt(), R.string.dark_blue),
    NAVY_BLUE(0xff000080.toInt(), R.string.navy_blue),
    DEEP_PURPLE(0xff9b658b.toInt(), R.string.deep_purple),
    VIOLET(0xff8a2be2.toInt(), R.string.violet),
    BRIGHT_PURPLE(0xffda70d6.toInt(), R.string.bright_purple),
    LIGHT_PURPLE(0xffcc99ff.toInt(), R.string.light_purple),
    ROSE_POWDER(0xffff1493.toInt(), R.string.rose_powder),
    PINK(0xffff82ab.toInt(), R.string.pink),
    PEACH_POWDER(0xffff9999.toInt(), R.string.peach_powder),
    LIGHT_POWDER(0xffffdddd.toInt(), R.string.light_powder),
    /**
     * NONE uses 0 instead of an ff-prefixed value and closes the list.
     */
    NONE(0, R.string.none);


}
