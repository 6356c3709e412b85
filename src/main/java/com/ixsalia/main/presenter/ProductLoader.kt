package com.ixsalia.main.presenter

/**
 * Contract for starting an asynchronous load of one product by its ID.
 */
interface ProductLoader {
    fun loadProduct(productID: String)
}
