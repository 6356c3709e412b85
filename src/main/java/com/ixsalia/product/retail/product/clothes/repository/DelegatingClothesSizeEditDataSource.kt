/*
 * Wraps any ClothesSizeEditDataSource and passes each of the six calls to it with the same
 * arguments. It has no state besides the wrapped instance. Because ClothesSizeEditDelegate holds
 * this type, the source passed in here receives every request made through the delegate.
 */
package com.ixsalia.product.retail.product.clothes.repository

import com.ixsalia.db.entity.SizeGroup
import com.ixsalia.product.models.SizeInfo

class DelegatingClothesSizeEditDataSource(dataSource: ClothesSizeEditDataSource) : ClothesSizeEditDataSource {
    /**
     * This is assigned once in init from the constructor argument and never replaced.
     */
    private val delegate:ClothesSizeEditDataSource

    init{
        delegate = dataSource
    }
    override fun loadSizeGroups() {
        delegate.loadSizeGroups()
    }

    override fun updateSizeInfo(sizeGroupId: Long, sizeInfo: SizeInfo) {
        delegate.updateSizeInfo(sizeGroupId, sizeInfo)
    }

    override fun deleteSizeInfo(sizeInfo: SizeInfo) {
        delegate.deleteSizeInfo(sizeInfo)
    }

    override fun updateSizeGroup(clothesSizeGroup: SizeGroup) {
        delegate.updateSizeGroup(clothesSizeGroup)
    }

    override fun createSizeInfo(clothesSizeGroup: SizeGroup, isModeMultiSize: Boolean) {
        delegate.createSizeInfo(clothesSizeGroup, isModeMultiSize)
    }

    override fun deleteSizeGroup(clothesSizeGroup: SizeGroup) {
        delegate.deleteSizeGroup(clothesSizeGroup)
    }
}
