/*
 * Callback that receives a TitleBar through attachContainer; implementers decide how to use it.
 */
package com.ixsalia.product.importing;

import com.ixsalia.ui.container.TitleBar;

public interface ContainerCallback {
    void attachContainer(TitleBar mTitleBar);
}
