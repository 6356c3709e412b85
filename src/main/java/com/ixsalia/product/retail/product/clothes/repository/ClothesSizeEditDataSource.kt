/*
 * Declares the six load and edit operations for size groups and size infos, plus one shared
 * EventType whose integer codes implementations put into HandlerMessage to report progress and
 * results. The codes are loading 0, subscribed 1, finished 2, error 3, success 4 and data 5, and
 * the alias functions return these same values. Note that the success property is 4, while the
 * success() function is 5.
 */
package com.ixsalia.product.retail.product.clothes.repository

import com.ixsalia.db.entity.SizeGroup
import com.ixsalia.product.models.SizeInfo

interface ClothesSizeEditDataSource {
    /**
     * The private constructor leaves the companion's instance as the only EventType. Each public
     * getter only reads a private constant, so callers can read the codes but cannot change them.
     */
    class EventType private constructor(){
        val subscribed: Int
            get() {
                return subscribedCode
            }
        private val subscribedCode = 1
        val finished: Int
            get() {
                return finishedCode
            }
        private val finishedCode = 2
        val error: Int
            get() {
                return errorCode
            }
        private val errorCode = 3
        val success: Int
            get() {
                return successCode
            }
        private val successCode = 4

        val data: Int
            get() {
                return dataCode
            }
        private val dataCode = 5
        val loading: Int
            get() {
                return loadingCode
            }
        private val loadingCode = 0

        /** 开始请求（同 loading） */
        fun loadingStart(): Int = loadingCode
        /**
         * requestStart, requestSubscribed, requestFinished and requestError return the same codes
         * 0, 1, 2 and 3 as the properties.
         */
        fun requestStart(): Int = loadingCode
        fun requestSubscribed(): Int = subscribedCode
        /** 请求结束（同 finished） */
        fun loadingEnd(): Int = finishedCode
        fun requestFinished(): Int = finishedCode
        /** 操作失败（同 error），obj 为提示 */
        fun failed(): Int = errorCode
        fun requestError(): Int = errorCode
        /** 修改开始（同 subscribed）：界面关掉还开着的弹窗 */
        fun saved(): Int = subscribedCode
        /** 成功（同 success）：type 为 [success] 时 obj 为尺码组列表，否则为修改成功的提示 */
        fun queried(): Int = successCode
        fun loadSuccess(): Int = successCode
        fun sizeGroupsWhat(): Int = successCode
        /** 查询成功的 type（同 data） */
        fun success(): Int = dataCode
        /**
         * sizeGroupType and sizeGroupsType also return 5, not the 4 of the success property.
         */
        fun sizeGroupType(): Int = dataCode
        fun sizeGroupsType(): Int = dataCode

        companion object {
            val instance: EventType = EventType()
        }
    }

    fun loadSizeGroups()
    fun updateSizeInfo(sizeGroupId: Long , sizeInfo: SizeInfo)
    fun deleteSizeInfo(sizeInfo: SizeInfo)
    fun updateSizeGroup(clothesSizeGroup: SizeGroup)
    fun createSizeInfo(clothesSizeGroup: SizeGroup, isModeMultiSize: Boolean)
    fun deleteSizeGroup(clothesSizeGroup: SizeGroup)

    companion object{
        // Lets callers write ClothesSizeEditDataSource.eventType.loading without going through
        // EventType.instance.
        val eventType = EventType.instance
    }
}
