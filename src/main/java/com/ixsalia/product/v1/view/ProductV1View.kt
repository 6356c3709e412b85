/*
 * A view interface adding nothing beyond ProductSaveListener's callbacks.
 */
package com.ixsalia.product.v1.view

import com.ixsalia.product.listener.ProductSaveListener

interface ProductV1View : ProductSaveListener {
}
