/*
 * Serializable colour choice whose defaults come from ClothesColors.NONE. Using the default name
 * needs the running application to resolve the string resource.
 */
package com.ixsalia.product.models

import com.ixsalia.basic.RootApplication
import java.io.Serializable

data class ColorInfo(
    val color : Int = ClothesColors.NONE.first,
    val name : String = RootApplication.getApplication().getString(ClothesColors.NONE.second),
    val selected : Boolean = false,
    val clickable : Boolean = true,
    val id :Long = -1535456833310L
) : Serializable {
}
