/*
 * Callback with a single no-argument notification that an action has completed.
 */
package com.ixsalia.product.listener;

public interface ActionCallback {
    void onComplete();
}
