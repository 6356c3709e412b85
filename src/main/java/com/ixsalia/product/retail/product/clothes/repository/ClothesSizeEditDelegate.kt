/*
 * Supplies default methods that pass each load or edit request unchanged to dataSource and return
 * nothing. Outcomes arrive later as HandlerMessage values, which the relay's comment describes as
 * the source's progress and results. An implementer only has to provide these two properties.
 */
package com.ixsalia.product.retail.product.clothes.repository

import com.ixsalia.db.entity.HandlerMessage
import com.ixsalia.db.entity.SizeGroup
import com.jakewharton.rxrelay2.PublishRelay
import com.ixsalia.product.models.SizeInfo

interface ClothesSizeEditDelegate {
    /**
     * The type is the forwarding wrapper, so the real source is whatever instance was wrapped when
     * it was built.
     */
    val dataSource: DelegatingClothesSizeEditDataSource

    /** 数据源发出的进度和结果 */
    val messageRelay: PublishRelay<HandlerMessage>

    fun loadSizeGroups() {
        dataSource.loadSizeGroups()
    }
    fun updateSizeInfo(sizeGroupId: Long, sizeInfo: SizeInfo){
        dataSource.updateSizeInfo(sizeGroupId, sizeInfo)
    }
    fun deleteSizeInfo(sizeInfo: SizeInfo){
        dataSource.deleteSizeInfo(sizeInfo)
    }
    fun updateSizeGroup(clothesSizeGroup: SizeGroup){
        dataSource.updateSizeGroup(clothesSizeGroup)
    }
    fun createSizeInfo(clothesSizeGroup: SizeGroup, isModeMultiSize: Boolean){
        dataSource.createSizeInfo(clothesSizeGroup, isModeMultiSize)
    }
    fun deleteSizeGroup(clothesSizeGroup: SizeGroup){
        dataSource.deleteSizeGroup(clothesSizeGroup)
    }
}
