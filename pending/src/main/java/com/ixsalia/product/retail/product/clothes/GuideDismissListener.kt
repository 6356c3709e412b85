/*
 * Clears the stored show-guide flag when a guide view is dismissed; the shown event does nothing.
 */
package com.ixsalia.product.retail.product.clothes

import com.ixsalia.db.LQKConfiguration
import com.ixsalia.guideview.listener.GuideVisibilityListener

class GuideDismissListener internal constructor() : GuideVisibilityListener {
    override fun onShown() {
    }
    override fun onDismiss() {
        LQKConfiguration.getInstance().setShowGuide(false)
    }
}
