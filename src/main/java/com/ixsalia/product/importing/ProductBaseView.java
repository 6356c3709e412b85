/*
 * Subtype of BaseView that adds no members of its own.
 */
package com.ixsalia.product.importing;

public interface ProductBaseView extends BaseView {

}
