/*
 * Offers two store types. A tap on either one stores its type in LQKConfiguration (0 for
 * individual, 1 for micro-business), passes the incoming "bindUrl" extra on to
 * OnlinePaySubmitInfoActivity, and closes this screen.
 */
package com.ixsalia.pos.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.pos.OnlinePaySubmitInfoActivity
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class PricesOfStoresActivity : ActivityRoot(), CoroutineScope by MainScope() {
    /**
     * Stays null when the launching intent has no "bindUrl" extra, and is forwarded unchanged in
     * either case.
     */
    var bindUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewSetCustomTitle(R.layout.activity_prices_of_stores)
        setTitleTextView("    ")

        bindUrl = intent.getStringExtra("bindUrl")

        /**
         * 个体模式
         */
        findViewById<View>(R.id.rl_individual).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            LQKConfiguration.getInstance().setStoreType(0)
            val intent = Intent(this, OnlinePaySubmitInfoActivity::class.java)
            intent.putExtra("bindUrl", bindUrl)
            startActivity(intent)
            // Because this activity finishes right after starting the next screen, pressing back
            // from there does not return here.
            finish()
        }
        /**
         * 微商模式
         */
        findViewById<View>(R.id.rl_micro_businesses).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            // Follows the same flow as the individual option, but stores type 1.
            LQKConfiguration.getInstance().setStoreType(1)
            val intent = Intent(this, OnlinePaySubmitInfoActivity::class.java)
            intent.putExtra("bindUrl", bindUrl)
            startActivity(intent)
            finish()
        }
    }
}
