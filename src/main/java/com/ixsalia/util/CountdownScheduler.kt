/*
 * Runs two kinds of timed work with RxJava: polling, which calls a task's load on an io thread
 * every interval and passes each result to onResult on the main thread until a time limit passes,
 * and an open-ended counter that reports tick numbers on the main thread. Both use one
 * subscription slot, so starting either one disposes whatever was running, and cancel stops it.
 */
package com.ixsalia.util

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.json.JSONException

/**
 * 通用倒计时调度器工具类
 * 提供间隔通知和定时任务执行功能
 * 使用 RxJava 实现，确保订阅者取消时停止所有操作
 */
class CountdownScheduler {
    
    /**
     * 倒计时通知监听器
     */
    interface TickListener {
        /**
         * 每个时间间隔回调一次
         * @param countdownSeconds 已经过的间隔计数
         */
        fun onTick(countdownSeconds: Long)
    }

    /**
     * 定时任务接口
     * @param <T> 返回数据类型
     */
    interface TimedTask<T> {
        /**
         * 定时任务
         */
        @Throws(JSONException::class)
        fun load(): T

        /**
         * 在ui线程执行
         */
        fun onResult(result: T)

        /**
         * 任务结束时还没有查到调用
         */
        fun onFinish()
    }

    /**
     * There is a single slot, so starting another schedule disposes the previous one first.
     */
    private var subscription: Disposable? = null
    /**
     * Epoch milliseconds that the polling time limit is measured from. It is set from
     * startPolling's argument in onSubscribe, which runs before the first interval emits, and
     * cancel resets it to 0.
     */
    private var startTime: Long = 0

    /**
     * 启动定时任务，按固定时间间隔执行任务
     * @param time 时间间隔
     * @param timeUnit 时间单位
     * @param next 定时任务
     * @param terminationTime 执行多长的时间
     */
    fun <T> startPolling(
        time: Long,
        timeUnit: TimeUnit,
        next: TimedTask<T>,
        terminationTime: Long,
        startTime: Long
    ) {
        // The first load runs one interval after subscribing, not immediately. terminationTime is
        // compared with a currentTimeMillis difference, so it is in milliseconds whatever timeUnit
        // is. For example, with time 5 seconds and terminationTime 30000, loads run at about 5,
        // 10, 15, 20 and 25 seconds, and the tick near 30 seconds ends polling.
        Observable.interval(time, timeUnit, Schedulers.io())
            .takeWhile { aLong ->
                if (System.currentTimeMillis() - this.startTime >= terminationTime) {
                    // 当轮询时间达到终止时间后结束轮询，并给出结束回调
                    next.onFinish()
                    // This onFinish runs on the io thread inside takeWhile, not on the main
                    // thread. The completion that follows reaches onComplete, which does nothing.
                    return@takeWhile false
                }
                true
            }
            .map(TimedTaskMapper(next))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : io.reactivex.Observer<T> {
                override fun onSubscribe(d: Disposable) {
                    subscription?.dispose()
                    subscription = d
                    this@CountdownScheduler.startTime = startTime
                }

                override fun onNext(t: T) {
                    next.onResult(t)
                }

                // An exception from load ends polling, and onFinish is called.
                override fun onError(e: Throwable) {
                    next.onFinish()
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * RxJava 定时任务映射
     */
    private class TimedTaskMapper<T>(
        private val timedTask: TimedTask<T>
    ) : io.reactivex.functions.Function<Long, T> {
        override fun apply(at: Long): T {
            return timedTask.load()
        }
    }

    /**
     * 启动倒计时
     * 
     * @param time 时间间隔
     * @param tickListener 回调监听器（可为null）
     */
    fun startCountdown(
        time: Long,
        timeUnit: TimeUnit,
        tickListener: TickListener?
    ) {
        Observable.interval(time, timeUnit, Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : io.reactivex.Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    subscription?.dispose()
                    subscription = d
                }

                // Tick values start at 0 on the first emission and keep rising until cancel or
                // another start disposes the stream.
                override fun onNext(tick: Long) {
                    // 倒计时回调
                    tickListener?.onTick(tick)
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * 取消所有任务（间隔通知和定时任务）
     * 当订阅者取消订阅时，所有 RxJava 操作会自动停止
     */
    fun cancel() {
        subscription?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }

        startTime = 0
    }

}
