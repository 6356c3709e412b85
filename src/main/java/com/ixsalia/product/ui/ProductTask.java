/*
 * Empty interface that declares no methods or constants.
 */
package com.ixsalia.product.ui;

public interface ProductTask {
}
