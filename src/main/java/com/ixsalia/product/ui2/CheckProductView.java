/*
 * View contract: the presenter operations plus showing a message and ending editing.
 */
package com.ixsalia.product.ui2;

public interface CheckProductView extends CheckProductPresenter {
    void showMessage(String message);
    void finishEdit();
}
