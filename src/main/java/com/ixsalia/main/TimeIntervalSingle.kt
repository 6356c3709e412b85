/*
 * Runs a repeating 10-second background timer that drives periodic work: a counter ticks on an IO
 * thread, and the tick count picks which jobs run on that tick. These jobs are server-time checks,
 * settlement, return and takeout order polling, and automatic backup, followed by a login-age
 * check on the main thread. Most steps call checkExecutionNameAndTime, which first checks that the
 * message request service and its timer are alive and then stamps the last-run time. checkAllTimer
 * uses that time and the held Disposable to decide whether to rebuild the timer or only recheck
 * the service. The counter, VIP state and Disposable are shared mutable state on this singleton.
 */
package com.ixsalia.main

import android.content.Intent
import android.text.format.DateUtils
import com.ixsalia.backup.BackupManager
import com.ixsalia.basic.RootApplication
import com.ixsalia.brand.BrandManage
import com.ixsalia.db.chaininventory.UnsyncedOrderDao
import com.ixsalia.log.TrackLogger
import com.ixsalia.report.onlinepay.SearchOrderPayStateTask
import com.ixsalia.report.onlinepay.SearchReturnOrderPayStateTask
import com.ixsalia.report.onlinepay.PendingOrderPrinter
import com.ixsalia.service.ServiceUtils
import com.ixsalia.util.AliLogUtils
import com.ixsalia.util.NetworkUtil
import com.ixsalia.util.log.AppLogger
import com.ixsalia.util.logger.AliLog
import com.ixsalia.util.message.request.LqkRequestMessageService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * 定时服务
 */
object TimeIntervalSingle {

    /**
     * 最近一次执行的时间
     */
    @Volatile
    var timeIntervalSingleExecutionTime = 0L

    private val TAG = TimeIntervalSingle::class.java.simpleName

    /**
     * Ticks since the timer started or since the last daily reset. The checks read it after
     * CountTicker's post-increment, so they see values from 1 to 8640.
     */
    private var count: Long = 0

    /**
     * Tick period in seconds; every minute-based schedule divides by it.
     */
    private const val TIME = 10L

    var currentTimestamp = 0L

    /**
     * The service check happens before the timestamp is written, so a throw inside it is caught
     * there and cannot stop the stamp.
     */
    private fun checkExecutionNameAndTime(name: String, isImportant: Boolean = false) {
        //检测是否需要重启
        isNeedRestartService()


        // Moves the heartbeat that isNeedToRestart compares against its 70-second limit; each tick
        // writes it several times.
        timeIntervalSingleExecutionTime = System.currentTimeMillis()
        if (isImportant) {
            TrackLogger.trackInfoLog("TimeIntervalSingle", name)
            sendLogToAli(name)
        }
    }

    /**
     * Only logs, and only when isImportant is true; unlike checkExecutionNameAndTime it neither
     * checks the service nor updates the timestamp.
     */
    fun executionNameAndTime(name: String, isImportant: Boolean = false) {
        if (isImportant) {
            TrackLogger.trackInfoLog("TimeIntervalSingle", name)
            sendLogToAli(name)
        }
    }


    /**
     * 检测消息服务是否需要重启
     */
    private fun isNeedRestartService() {
        try {
            // Looks the service up by its fully qualified class name, so this string must follow
            // any rename of that class.
            if (!ServiceUtils.isServiceRunning("com.ixsalia.util.message.request.LqkRequestMessageService")) {
                executionNameAndTime(
                        "服务异常 ${LqkRequestMessageService.getServiceName()} ${LqkRequestMessageService.getServiceStatus()}",
                        true)
                // Stop comes before start in both restart branches, so the request loop is torn
                // down before it is created again.
                RootApplication.getApplication().messageRequest.stopRequest()
                RootApplication.getApplication().messageRequest.startRequest()
            } else if (LqkRequestMessageService.isTimerAbnormal()) {
                executionNameAndTime(
                        "服务正常,Timer异常 ${LqkRequestMessageService.getServiceName()} ${LqkRequestMessageService.getServiceStatus()}",
                        true)
                RootApplication.getApplication().messageRequest.stopRequest()
                RootApplication.getApplication().messageRequest.startRequest()
            } else {
                executionNameAndTime("服务正常,Timer正常 ${LqkRequestMessageService.getServiceName()}")
            }
        } catch (e: Exception) {
            // This failure is logged only as info, and the next heartbeat check tries again.
            if (e.message?.contains("Not allowed to start service") == true) {
                TrackLogger.trackInfoLog("isNeedRestartService", e.message ?: "")
            } else {
                TrackLogger.trackException(e)
            }
        }

    }


    fun sendLogToAli(info: String) {
        AliLogUtils.sendLog(AliLog.Project2LogStore.ANDROID_CLIENT,
                AliLogUtils.TOPICS.POS_ABNORMAL_LOG, info
        )
    }


    /**
     * 转换分钟对应的时间
     */
    private fun convertMinutesByTime(minutes: Long) = minutes * 60 / TIME


    /**
     * 是否需要执行
     * @count 定时任务执行的次数
     * @executeMinute 多久执行一次
     */
    private fun isShouldExecute(count: Long, executeMinute: Long) = count % convertMinutesByTime(executeMinute) == 0L

    /**
     * Read once, when the object is first initialized.
     */
    var isUpgradeTemplate = RootApplication.getIxsaliaPreferenceManager().isUpgradeTemplate()

    /**
     * 是否是商盟
     */
    var isShopVip = false

    /**
     * 商盟VIP过期时间
     * 便于判断 -2 代表未更新 -1 永久有效
     */
    var shopVipExpireTime: Long = -2

    /**
     * 最小延迟
     */
    var minDelay = 1

    /**
     * 最大延迟
     */
    var maxDelay = 10



    /**
     * 当前定时器是否被回收 如app被回收,陷入Doze模式(长时间不进行操作,锁屏陷入待机状态)
     */
    fun isDisposed() = mDisposable?.isDisposed ?: true


    /**
     * 是否需要重新开启定时器
     */
    fun isNeedToRestart(): Boolean {
        if (isDisposed()) {
            executionNameAndTime("Timer Interval isDisposed ${isDisposed()}", true)
            return true
        }

        // The heartbeat is stamped several times every 10 seconds, so more than 70 seconds of
        // silence means about seven ticks were missed.
        val result = System.currentTimeMillis() - timeIntervalSingleExecutionTime > 70 * 1000
        executionNameAndTime("Timer Interval isNeedToRestart ${result} $timeIntervalSingleExecutionTime", result)

        return result
    }


    /**
     * The only handle to the running subscription; interval replaces it and timerCancel disposes
     * it.
     */
    var mDisposable: Disposable? = null //timer的句柄

    var isUploadedTransactionDataNow = false

    /**
     * 是否输出定时任务调试日志
     */
    var timeIntervalDebug = false

    /**
     * 定时任务
     */
    fun interval(): Disposable? {

        checkExecutionNameAndTime("interval 开始 $timeIntervalSingleExecutionTime", true)

        timerCancel()

        timeIntervalDebug = RootApplication.getIxsaliaPreferenceManager().isTimeIntervalDebug()

        // interval first cancels any earlier subscription, so this object holds at most one of its
        // own timers at a time.
        return Observable.interval(TIME, TimeUnit.SECONDS, Schedulers.io())
                .subscribeOn(Schedulers.io())
                .map(CountTicker)
                .retry { e: Throwable ->
                    TrackLogger.trackException(e)
                    // Resubscribing upstream restarts Observable.interval from 0, but count is a
                    // field and keeps its value. An exception thrown in PeriodicIoTask is below
                    // this retry, so it goes to ErrorLogConsumer and ends the subscription, which
                    // isDisposed then reports.
                    true
                }
                .map(PeriodicIoTask)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(MainTaskConsumer, ErrorLogConsumer)
                .also { mDisposable = it }
    }


    /**
     * 重启timeIntervalSingle
     */
    fun restartTimeIntervalSingle() {
        // interval already runs checkExecutionNameAndTime, so the later call here checks the
        // service a second time and stamps the time again.
        executionNameAndTime("restartTimeIntervalSingle $timeIntervalSingleExecutionTime", true)
        interval()
        checkExecutionNameAndTime("restartTimeIntervalSingle $timeIntervalSingleExecutionTime")
    }


    /**
     * 计时器 累加计数,满一天后归零
     */
    private object CountTicker : io.reactivex.functions.Function<Long, Long> {
        override fun apply(t: Long): Long {

            // Once a full day of ticks (8640) has been counted, the next tick resets to 0. It
            // returns 0 and leaves count at 1.
            if (count == convertMinutesByTime(24 * 60)) {
                count = 0
            }

            return count++
        }
    }


    private object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            TrackLogger.trackException(e)
        }
    }


    /**
     * 主线程执行的消耗
     */
    private object MainTaskConsumer : Consumer<Long> {
        override fun accept(t: Long) {
            // Runs on the main thread after the IO stage, so checkLoginTime reads count as
            // PeriodicIoTask left it.
            checkExecutionNameAndTime("单次Main开始执行定时任务")
            checkLoginTime()
            checkExecutionNameAndTime("单次Main结束执行定时任务")

        }
    }


    /**
     * IO线程执行的定时任务
     */
    private object PeriodicIoTask : io.reactivex.functions.Function<Long, Long> {
        override fun apply(t: Long): Long {
            AppLogger.log(TAG, "开始执行定时任务")
            checkExecutionNameAndTime("单次IO开始执行定时任务")

            // The debug flag is read from preferences only when interval() starts, so changes take
            // effect after a restart.
            if (timeIntervalDebug) {
              TrackLogger.trackInfoLog("TimeIntervalSingle","开始执行定时任务")
            }
            //连接网络才做一些在线操作，如更新服务器时间、提交订单结算状态
            if (NetworkUtil.isConnected(RootApplication.getApplication())) {


                executeGetServerTime()
                executeAutoOrderPayStateTask()
                executeAutoReturnOrderPayStateTask()
                executeAutoTakeOrderPayStateTask()

            }

            // Backup runs even without a network, unlike the four calls above.
            executeAutoBackup()

            checkExecutionNameAndTime("单次IO结束执行定时任务")

            AppLogger.log(TAG, "结束执行定时任务")

            // The tick value passes through unchanged, so MainTaskConsumer receives the same tick.
            return t
        }
    }


    /**
     * 轮流结算订单提交请求
     */
    private val orderPayStateTask: SearchOrderPayStateTask by lazy {
        // Created on first use with the application context; the ignore-list methods below reach
        // the same instance the timer polls.
        SearchOrderPayStateTask(RootApplication.getApplication().applicationContext)
    }


    /**
     * 外卖订单轮询
     */
    private val takeOrderPayStateTask: PendingOrderPrinter by lazy {
        PendingOrderPrinter(RootApplication.getApplication().applicationContext)
    }

    /**
     * 退货订单提交请求
     */
    private val returnOrderPayStateTask: SearchReturnOrderPayStateTask by lazy {
        SearchReturnOrderPayStateTask(RootApplication.getApplication().applicationContext)
    }


    /**
     * 添加需要忽略的外卖订单号
     */
    fun addIgnoreTakeOrderNo(orderNo: String) {
      takeOrderPayStateTask.addPendingOrder(orderNo)
    }

    /**
     * 添加需要忽略的结算订单号
     */
    fun addIgnoreSettlementOrderNo(orderNo: String) {
      orderPayStateTask.addIgnoreOrderNo(orderNo)
    }

    /**
     * 添加需要忽略的退货订单号
     */
    fun addIgnoreReturnOrderNo(orderNo: String) {
        returnOrderPayStateTask.addIgnoreOrderNo(orderNo)
    }


    /**
     * 清除需要忽略的退货订单号
     */
    fun clearIgnoreReturnOrderNo() {
      returnOrderPayStateTask.clearIgnoreOrderNos()
    }

    /**
     * 清除需要忽略的外卖订单号
     */
    fun clearIgnoreTakeOrderNo() {
      takeOrderPayStateTask.clearPendingOrders()
    }

    /**
     * 清除需要忽略的结算订单号
     */
    fun clearIgnoreSettlementOrderNo() {
      orderPayStateTask.clearIgnoreOrderNos()
    }



    /**
     * 1分钟(一个循环)执行一次
     */
    private fun executeAutoOrderPayStateTask() {
        if (isShouldExecute(count, 1)) {
            if (timeIntervalDebug) {
                TrackLogger.trackInfoLog("TimeIntervalSingle","开始执行订单轮询任务")
            }
            // Unlike the two polls below, this call is not wrapped in try/catch, so an exception
            // here goes to ErrorLogConsumer and ends the timer.
            orderPayStateTask.execute()
        }
    }

    /**
     * 1分钟(一个循环)执行一次
     */
    private fun executeAutoReturnOrderPayStateTask() {

        if (isShouldExecute(count, 1)) {
            checkExecutionNameAndTime("执行退货订单轮询")
            try {
                returnOrderPayStateTask.execute()
            } catch (e: Exception) {
                TrackLogger.trackException(e)
            }

        }

    }



    /**
     * 1分钟(一个循环)执行一次
     */
    private fun executeAutoTakeOrderPayStateTask() {

        if (isShouldExecute(count, 1)) {
            checkExecutionNameAndTime("执行结算订单轮询")
            try {
              takeOrderPayStateTask.printFirstOrder()
            } catch (e: Exception) {
                TrackLogger.trackException(e)
            }

        }

    }


    /**
     * 开启自动备份时按设置的小时间隔执行备份
     */
    private fun executeAutoBackup() {
        if (RootApplication.getIxsaliaPreferenceManager().isAutoBackupEnabled()) {
            // Recorded on every tick while auto backup is enabled, not only when a backup runs.
            FeatureStats.record("cashier_data_auto_backup")
            val backupIntervalHours = RootApplication.getIxsaliaPreferenceManager().getAutoBackupIntervalHours()
            // The interval is given in hours and converted to minutes, for example 2 hours gives
            // 120 minutes and 720 ticks.
            if (isShouldExecute(count, backupIntervalHours * 60L)) {
                BackupManager.autoBackup()
            }
        }
    }


    /**
     * 5分钟执行一次
     */
    private fun executeGetServerTime() {

        val brandManage = BrandManage.getInstance()

        //是否品牌店
        if (!brandManage.isBrandShop) {
            return
        }

        //5分钟一次 或者 到期状态不确定的情况下
        if (isShouldExecute(count, 5) || shopVipExpireTime == 0L) {
            // -2 means the values have not been loaded yet, so preferences are read once and later
            // ticks reuse the cached values.
            if (shopVipExpireTime == -2L) {
                shopVipExpireTime = RootApplication.getIxsaliaPreferenceManager().getShopVipExpireTime()
                minDelay = RootApplication.getIxsaliaPreferenceManager().getMinDelay()
                maxDelay = RootApplication.getIxsaliaPreferenceManager().getMaxDelay()
            }

            // A negative expiry, for example -1 for permanent, grants VIP without asking for the
            // server time.
            if (shopVipExpireTime < 0) {
                isShopVip = true
                return
            }

            com.alibaba.sdk.android.oss.common.utils.DateUtil.getFixedSkewedTimeMillis()?.let { serverTime ->
                RootApplication.getIxsaliaPreferenceManager().setServerTime(serverTime)
                // Expiry is inclusive: with expiry 1000, server time 1000 still counts as VIP and
                // 1001 does not.
                isShopVip = serverTime <= shopVipExpireTime

            }
        }
    }




    /**
     * 删除超过两次查询的数据
     */
    fun deleteSendError() {
        // The DAO is closed in finally, so it is released even if the delete throws.
        val db = UnsyncedOrderDao(RootApplication.getApplication())
        try {
            val i = db.deleteOverQueriedTimes()
            AppLogger.log(TAG, "删除超过两次查询的数据$i")
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.close()
        }
    }




    private fun checkLoginTime() {

        // Checked once a minute, when count is a multiple of 6.
        if (isShouldExecute(count, 1)) {
            val nowTime = System.currentTimeMillis()
            val oldTime = RootApplication.getIxsaliaPreferenceManager().getLastLoginTime()
            //时间差

            val intervalTime = nowTime - oldTime
            // A gap of more than seven days since the last login sends the pos_shut_down
            // broadcast, and it is sent again every minute while the gap lasts.
            if (intervalTime > 7 * DateUtils.DAY_IN_MILLIS) {
                //一周无操作则登出
                RootApplication.getApplication().sendBroadcast(Intent("pos_shut_down"))
            }

        }

    }



    /**
     * 停止定时任务
     */
    fun timerCancel() {
        // Does nothing when there is no handle or it is already disposed, so it can be called
        // repeatedly.
        if (null != mDisposable && !mDisposable!!.isDisposed) {
            mDisposable!!.dispose()
        }
    }


    /**
     * 进行定时检测
     */
    fun checkAllTimer(){
        //定时器需要重启则重启定时器,否则检测消息服务是否需要重启
        if(isNeedToRestart()){
            // Rebuilding the timer also checks the service through interval's first call, so the
            // else branch covers only a healthy timer.
            interval()
        }else{
            isNeedRestartService()
        }

    }
}
