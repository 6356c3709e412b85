/*
 * Uploads queued unsynced orders through PosActivitySettlementModel.syncDbInfo in three ways: a
 * periodic job every minute, a one-shot check that reports only pass or fail, and a one-shot pass
 * that reports progress for each order. Each pass reads rows from UnsyncedOrderDao, deletes the
 * ids that uploaded, raises the retry count of the ids that failed, and closes the DAO. Only the
 * periodic job's subscription is kept. Every entry point cancels it first, so starting a one-shot
 * upload stops the periodic job, and isStopped then returns true.
 */
package com.ixsalia.main

import com.ixsalia.basic.RootApplication
import com.ixsalia.db.chaininventory.UnsyncedOrderDao
import com.ixsalia.util.NetworkUtil
import com.ixsalia.util.log.AppLogger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

object RealTimeSync {
    /**
     * This is set only in the periodic job's doOnSubscribe. The one-shot uploads are never stored
     * here, so cancelUpload cannot stop them.
     */
    private var uploadDisposable: Disposable? = null

    fun startPeriodicUpload() {
        cancelUpload()
        // The first tick comes one minute after subscribing, and later ticks follow every minute
        // on the io scheduler.
        Observable.interval(1, TimeUnit.MINUTES, Schedulers.io())
                .filter {
                    // Ticks that arrive while offline are dropped, so no pass runs and the job
                    // keeps waiting.
                    return@filter NetworkUtil.isNetworkAvailable(RootApplication.getInstance())
                }
                .observeOn(Schedulers.io())
                .doOnSubscribe { disposable ->
                    uploadDisposable = disposable
                }
                .subscribe {
                    // The job keeps running only while it is online and the pass still leaves
                    // failures. For example, two orders still failing means the job returns and
                    // retries a minute later, while an empty queue or a clean pass cancels it.
                    // Passing false makes the fetch leave out rows that have been tried too often,
                    // unlike the one-shot passes.
                    if (NetworkUtil.isNetworkAvailable(RootApplication.getInstance()) && hasFailures(false)) {
                        return@subscribe
                    }
                    cancelUpload()
                }
    }

    /**
     * The callback runs on the main thread. It gets true only when the device is online and the
     * pass leaves no failed ids. Being offline, or an exception rethrown by uploadPendingOrders,
     * gives false.
     */
    fun checkPendingAsync(callback: ResultListener) {
        cancelUpload()
        Observable.fromCallable(Callable<Boolean> {
            if (!NetworkUtil.isNetworkAvailable(RootApplication.getInstance())) {
                false
            } else {
                val uploadPendingOrders = uploadPendingOrders(true)
                AppLogger.instance.info("RealTimeSyncSingle", "快速上传:$uploadPendingOrders")
                uploadPendingOrders.isEmpty()

            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    callback.onResult(it)
                }, {
                    callback.onResult(false)
                })
    }

    /**
     * One upload pass with progress. onItem runs on the io thread; onResult runs on the main
     * thread with the failed ids and whether the pass completed with the list empty. Offline gives
     * (empty, false).
     */
    fun uploadPendingAsync(callback: ProgressListener) {
        cancelUpload()
        // The result pair holds whether the pass finished with no failures, and the failed ids.
        Observable.fromCallable(Callable<Pair<Boolean, ArrayList<Long>>> {
            if (!NetworkUtil.isNetworkAvailable(RootApplication.getInstance())) {
                false to arrayListOf()
            } else {
                val unsyncedOrderDao = UnsyncedOrderDao(RootApplication.getInstance())
                var syncedList: ArrayList<Long> = arrayListOf()
                val unsyncedList: ArrayList<Long> = arrayListOf()
                try {
                    val models = unsyncedOrderDao.fetchNotUploaded(true)

                    if (models.isEmpty()) {
                        AppLogger.instance.info("RealTimeSyncSingle", "上传数据为空")
                    } else {

                        for (model in models) {
                            if (PosActivitySettlementModel.syncDbInfo(
                                            model.orderNo,
                                            model.selfConversionOrderNo,
                                            true,
                                            true).response.isSuccess()) {
                                syncedList.add(model.id)
                                // The counts are running totals. For example, with three orders
                                // where the second fails, the calls are (true,1,0), (false,1,1),
                                // (true,2,1), and the result is one failed id with success false.
                                callback.onItem(true, syncedList.size, unsyncedList.size)
                                AppLogger.instance.info("RealTimeSyncSingle", "上传成功id:${model.id} 订单号:${model.orderNo} ")
                            } else {
                                unsyncedList.add(model.id)
                                callback.onItem(false, syncedList.size, unsyncedList.size)
                                AppLogger.instance.info("RealTimeSyncSingle", "上传失败id:${model.id} 订单号:${model.orderNo} ")
                            }
                        }

                        if (syncedList.isNotEmpty()) {
                            val uploadSuccessCount = unsyncedOrderDao.deleteUploaded(syncedList)
                            AppLogger.instance.info("RealTimeSyncSingle", "删除成功的订单号 :$uploadSuccessCount ")
                        }

                        if (unsyncedList.isNotEmpty()) {
                            val uploadFailList = unsyncedOrderDao.increaseRetryCount(unsyncedList)
                            AppLogger.instance.info("RealTimeSyncSingle", "更新请求失败的次数 :$uploadFailList ")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // On an exception the ids that failed so far are returned with false. If the
                    // exception comes from inside the loop, neither the deletion nor the retry
                    // update runs, but the DAO is still closed.
                    return@Callable false to unsyncedList
                } finally {
                    unsyncedOrderDao.close()
                }
                AppLogger.instance.info("RealTimeSyncSingle", "快速上传:$unsyncedList")
                // An empty queue reaches this line with nothing failed, giving (true, empty).
                unsyncedList.isEmpty() to unsyncedList
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The pair is given in reverse order to match the order of
                    // ProgressListener.onResult's parameters.
                    callback.onResult(it.second, it.first)

                }
    }

    /**
     * Returns true when the periodic job was never started, or after it has cancelled itself or
     * been cancelled.
     */
    fun isStopped() = uploadDisposable?.isDisposed ?: true

    fun cancelUpload() {
        uploadDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * Returns the ids that failed in this pass. Exceptions are rethrown after the DAO is closed,
     * so callers must handle them.
     */
    private fun uploadPendingOrders(includeOverTried: Boolean): ArrayList<Long> {
        val unsyncedOrderDao = UnsyncedOrderDao(RootApplication.getInstance())
        var unsyncedList = arrayListOf<Long>()
        val syncedList: ArrayList<Long> = arrayListOf()
        try {
            val models = unsyncedOrderDao.fetchNotUploaded(includeOverTried)

            if (models.isEmpty()) {
                AppLogger.instance.info("RealTimeSyncSingle", "上传数据为空")
            } else {

                for (model in models) {
                    if (PosActivitySettlementModel.syncDbInfo(
                                    model.orderNo,
                                    model.selfConversionOrderNo,
                                    true,
                                    true).response.isSuccess()) {
                        syncedList.add(model.id)
                        AppLogger.instance.info("RealTimeSyncSingle", "上传成功id:${model.id} 订单号:${model.orderNo} ")
                    } else {
                        unsyncedList.add(model.id)
                        AppLogger.instance.info("RealTimeSyncSingle", "上传失败id:${model.id} 订单号:${model.orderNo} ")
                    }
                }

                if (syncedList.isNotEmpty()) {
                    val uploadSuccessCount = unsyncedOrderDao.deleteUploaded(syncedList)
                    AppLogger.instance.info("RealTimeSyncSingle", "删除成功的订单号 :$uploadSuccessCount ")

                }
                if (unsyncedList.isNotEmpty()) {
                    val uploadFailList = unsyncedOrderDao.increaseRetryCount(unsyncedList)
                    AppLogger.instance.info("RealTimeSyncSingle", "更新请求失败的次数 :$uploadFailList ")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            unsyncedOrderDao.close()
        }
        return unsyncedList
    }

    /**
     * Any exception counts as a failure, which keeps the periodic job retrying instead of
     * stopping.
     */
    private fun hasFailures(includeOverTried: Boolean): Boolean = try {
        uploadPendingOrders(includeOverTried).isNotEmpty()
    } catch (e: Exception) {
        true
    }

    interface ResultListener {
        fun onResult(success: Boolean)
    }

    interface ProgressListener {
        fun onResult(unsyncedList: ArrayList<Long>, success: Boolean)
        /**
         * The third parameter is a count of failed orders, not a list.
         */
        fun onItem(success: Boolean, syncedListSize: Int, unsyncedList: Int)
    }

}
