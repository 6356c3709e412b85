/*
 * Pairs a SizeGroup with a flag saying whether it is selected.
 */
package com.ixsalia.product.retail.product.clothes

import com.ixsalia.db.entity.SizeGroup

data class DataGroup(val selected: Boolean, val data: SizeGroup)
