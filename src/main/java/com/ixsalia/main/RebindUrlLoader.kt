/*
 * Performs a blocking GET on the rebind URL with the shop id and isRebind=1 and returns the
 * response text; loadRebindQrCode runs it on an IO thread.
 */
package com.ixsalia.main

import com.ixsalia.basic.RootApplication
import com.ixsalia.pos.api.PosApiUrls
import com.ixsalia.util.network.ApiClient
import java.util.concurrent.Callable

internal object RebindUrlLoader : Callable<String> {
    override fun call(): String {
        val pos_rebindUrl = PosApiUrls.rebindUrl
        val preferenceManager = RootApplication.getIxsaliaPreferenceManager()
        return ApiClient.requestGet(
            "$pos_rebindUrl?shop_id=" + preferenceManager.getShopId() + "&isRebind=1"
        )
    }
}
