/*
 * Chooses the size-editing data source from configuration and hands every source it creates the
 * same lazily created message relay. Observers of messageRelay therefore receive events from
 * remote and local loads alike. fetchSizeGroups checks connectivity first and falls back to the
 * local source when offline.
 */
package com.ixsalia.product.retail.product.clothes.repository

import android.content.Context

import com.jakewharton.rxrelay2.PublishRelay
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.entity.HandlerMessage
import com.ixsalia.util.NetworkUtil

class ClothesSizeEditRepository(private val context: Context) : ClothesSizeEditDelegate {

    // dataSource初始化之前初始化
    private val messageLazy: PublishRelay<HandlerMessage> by lazy {
        PublishRelay.create<HandlerMessage>()
    }

    override val messageRelay: PublishRelay<HandlerMessage>
        get() = messageLazy

    /**
     * A new DelegatingClothesSizeEditDataSource is built on each read, so a changed configuration
     * applies on the next access and no instance is kept between reads.
     */
    override val dataSource: DelegatingClothesSizeEditDataSource
        get() {
            // 1 selects the remote data source, anything else the local one
            return when (LQKConfiguration.getInstance().getSizeDataSourceType()) {
                0 -> DelegatingClothesSizeEditDataSource(
                        ContextClothesSizeEditDataSource(context, messageRelay)
                )
                1 -> DelegatingClothesSizeEditDataSource(
                        ClothesSizeEditRemoteDataSource(context, messageRelay)
                )
                else -> DelegatingClothesSizeEditDataSource(
                        ContextClothesSizeEditDataSource(context, messageRelay)
                )
            }
        }

    fun fetchSizeGroups() {
        // Offline, the local source is used whatever the configured type. It is built with the
        // application context and the same relay.
        if (NetworkUtil.isNetworkAvailable(context.applicationContext)) {
            this.loadSizeGroups()
        } else {
            // offline: load from the local data source
            val localDataSource = DelegatingClothesSizeEditDataSource(ContextClothesSizeEditDataSource(context.applicationContext, messageRelay))
            localDataSource.loadSizeGroups()
        }
    }
}
