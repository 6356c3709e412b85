/*
 * Chooses a color data source once, at construction, from the configured source type. When listing
 * colors, it uses the inherited behaviour only while the network is up and otherwise reads through
 * a fresh context-backed source. Every source is wrapped in ColorDataSourceDelegate and given the
 * application context plus the inherited message.
 */
package com.ixsalia.kyanite.view.product.color

import android.content.Context
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.product.models.ColorInfo
import com.ixsalia.util.NetworkUtil

class DefaultColorRepository(private val context: Context) : IColorCreateRepository() {
    override val dataSource: ColorDataSourceDelegate

    init {
        // 1 selects the network source; 0 and any other value use the context source
        this.dataSource = when (LQKConfiguration.getInstance().getDataSourceType()) {
            0 -> ColorDataSourceDelegate(ContextColorDataSource(context!!.applicationContext, message))
            1 -> ColorDataSourceDelegate(NetworkColorDataSource(context!!.applicationContext, message))
            else -> ColorDataSourceDelegate(ContextColorDataSource(context!!.applicationContext, message))
        }
    }

    override fun getColorList(): List<ColorInfo> {
        // This is checked on every call, so a device that goes offline after construction still
        // gets context data even when the network source was chosen.
        if (NetworkUtil.isNetworkAvailable(context!!.applicationContext)) {
            return super.getColorList()
        } else {
            val colorListSource = ColorDataSourceDelegate(ContextColorDataSource(context!!.applicationContext, message))
            return colorListSource.getColors()
        }
    }
}
