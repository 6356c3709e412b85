/*
 * Runs each size operation against ClothesAutoSaleSettings on the RxJava io scheduler and reports
 * through the message relay rather than by return values. Each call posts loading, then
 * subscribed. It then posts success or error on the main thread, plus finished. The five edit
 * methods share runAndReport, which turns a Boolean result into a text message. loadSizeGroups
 * repeats that pipeline but delivers the size-group list instead.
 */
package com.ixsalia.product.retail.product.clothes.repository

import android.content.Context
import com.jakewharton.rxrelay2.PublishRelay
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings
import com.ixsalia.db.entity.HandlerMessage
import com.ixsalia.db.entity.SizeGroup
import com.ixsalia.product.models.SizeInfo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * context supplies both the database helper and the string resources. message receives every event
 * from every method, so one relay carries all operations in flight.
 */
open class ClothesSizeEditRootDataSource constructor( open val context: Context, open val message: PublishRelay<HandlerMessage>) : ClothesSizeEditDataSource {

    // Runs the database action on the io scheduler and posts its progress and result to message
    private fun runAndReport(fail:String, runnable: () -> Boolean) {
        // Posted synchronously on the caller's thread before the Single is built, so it comes
        // before subscribed.
        message.accept(
                HandlerMessage(
                        ClothesSizeEditDataSource.eventType.loading,
                        ""
                )
        )
        // A true result becomes the modify_success text. A false result becomes an error whose
        // message is the fail prefix followed by a resource string, so deleting group "Tops"
        // reports "Tops" plus that text. A throw inside runnable also reaches the error branch,
        // carrying the exception's own message.
        Single.create<String> {
            val result = runnable()
            if (result) {
                it.onSuccess(
                        context.getString(com.ixsalia.meituan.R.string.modify_success)
                )
            } else it.onError(
                    Exception(
                            fail + context.getString(com.ixsalia.vip.R.string.ud_updateMsg3)
                    )
            )
        }.subscribeOn(Schedulers.io()).doOnSubscribe {
            // This runs as subscribe is called, before the io work produces any result.
            message.accept(
                    HandlerMessage(
                            ClothesSizeEditDataSource.eventType.subscribed,
                            ""
                    )
            )
        }.doFinally {
            // doFinally sits before observeOn, so finished is posted from the io thread. It is not
            // ordered against the success or error delivered on the main thread.
            message.accept(
                    HandlerMessage(
                            ClothesSizeEditDataSource.eventType.finished,
                            ""
                    )
            )
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The payload is the localized success text, not data.
                    message.accept(
                            HandlerMessage(
                                    ClothesSizeEditDataSource.eventType.success,
                                    it
                            )
                    )
                },{
                    // The payload is the exception message.
                    message.accept(
                            HandlerMessage(
                                    ClothesSizeEditDataSource.eventType.error,
                                    it.message
                            )
                    )
                })
    }

    /**
     * The group name prefixes the failure text. A fresh helper is opened and closed within each
     * call.
     */
    override fun deleteSizeGroup(clothesSizeGroup: SizeGroup) {
        runAndReport(clothesSizeGroup.getGroupName(), {
            val db = ClothesAutoSaleSettings(context)
            val result = db.deleteSizeGroup(clothesSizeGroup)
            db.close()
            result
        })
    }

    /**
     * This repeats runAndReport's event sequence, but the success payload is the list itself.
     */
    override fun loadSizeGroups() {
        message.accept(
                HandlerMessage(
                        ClothesSizeEditDataSource.eventType.loading,
                        ""
                )
        )
        Single.create<List<SizeGroup?>?> {
            val db = ClothesAutoSaleSettings(context)
            val results = db.getAllSizeGroups()
            db.close()
            // An empty list counts as a failure and reports the send_error text, so a successful
            // load always carries at least one entry.
            if (results.isNotEmpty()) it.onSuccess(results) else it.onError(
                    Exception(
                            context.getString(com.ixsalia.meituan.R.string.send_error)
                    )
            )
        }.subscribeOn(Schedulers.io()).doOnSubscribe {
            message.accept(
                    HandlerMessage(
                            ClothesSizeEditDataSource.eventType.subscribed,
                            ""
                    )
            )
        }.doFinally {
            message.accept(
                    HandlerMessage(
                            ClothesSizeEditDataSource.eventType.finished,
                            ""
                    )
            )
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The code is queried() (4) with the list as obj, and success() (5) as the
                    // third argument. The EventType notes describe that 5 as the marker that obj
                    // is a size-group list rather than a success text.
                    message.accept(
                            HandlerMessage(
                                    ClothesSizeEditDataSource.eventType.queried(),
                                    it,
                                    ClothesSizeEditDataSource.eventType.success()

                            )
                    )
                },{
                    message.accept(
                            HandlerMessage(
                                    ClothesSizeEditDataSource.eventType.error,
                                    it.message
                            )
                    )
                })
    }

    override fun deleteSizeInfo(sizeInfo: SizeInfo) {
        runAndReport(sizeInfo.name, {
            val db = ClothesAutoSaleSettings(context)
            val result = db.deleteSizeInfo(sizeInfo)
            db.close()
            result
        })
    }

    /**
     * The prefix is empty, so a failure reports only the resource text.
     */
    override fun createSizeInfo(clothesSizeGroup: SizeGroup, isModeMultiSize: Boolean){
        runAndReport("", {
            val db = ClothesAutoSaleSettings(context)
            val result = db.createSizeInfo(clothesSizeGroup, isModeMultiSize)
            db.close()
            result
        })
    }

    override fun updateSizeGroup(clothesSizeGroup: SizeGroup){
        runAndReport(clothesSizeGroup.getGroupName(), {
            val db = ClothesAutoSaleSettings(context)
            val result = db.updateSizeGroup(clothesSizeGroup)
            db.close()
            result
        })
    }

    /**
     * sizeGroupId passes through to the database untouched, together with the edited size.
     */
    override fun updateSizeInfo(sizeGroupId: Long, sizeInfo: SizeInfo){
        runAndReport(sizeInfo.name, {
            val db = ClothesAutoSaleSettings(context)
            val result = db.updateSizeInfo(sizeGroupId, sizeInfo)
            db.close()
            result
        })
    }


}
