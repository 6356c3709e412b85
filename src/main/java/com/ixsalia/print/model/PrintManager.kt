/*
 * Keeps one Printer per printer identifier for the whole process and routes jobs and connection
 * checks to it. getPrinter creates the Printer on first use and hands it the newest PrinterInfo on
 * every call, so later calls carry updated settings while the queue and worker thread stay the
 * same. Connection results from every printer pass through one shared listener to the single
 * observer, if one is set.
 */
package com.ixsalia.print.model

/**
 * 打印入口：按打印机标识保存各台打印机的任务队列，任务交给对应打印机排队打印。
 */
object PrintManager {
    /**
     * Guarded by the object lock through the synchronized getPrinter and isConnected.
     */
    private val printers = HashMap<String, Printer>()

    @Volatile
    private var connectionObserver: PrinterConnectionObserver? = null

    /**
     * 打印机连接结果的观察者；printerName 为打印机标识（PrinterInfo.getIdentifier），在打印机的工作线程上回调。
     */
    interface PrinterConnectionObserver {
        fun onConnectionChanged(printerName: String, connected: Boolean)
    }

    /**
     * Reads the observer at call time, so replacing or clearing it affects the next result. The
     * observer receives the identifier, not a display name.
     */
    private val connectionListener = Printer.ConnectionListener { printerInfo, connected ->
        connectionObserver?.onConnectionChanged(printerInfo.identifier, connected)
    }

    /**
     * 取这台打印机的队列，第一次用到时创建。
     */
    @Synchronized
    fun getPrinter(printerInfo: PrinterInfo): Printer {
        val printer = printers.getOrPut(printerInfo.identifier) {
            Printer(printerInfo, connectionListener)
        }
        // Runs for existing printers too, so the stored info becomes this object while the
        // connected flag carries over.
        printer.update(printerInfo)
        return printer
    }

    /**
     * 提交任务，立即返回；结果通过任务的回调告知。
     */
    fun print(job: PrintJob) {
        getPrinter(job.printerInfo).enqueue(job)
    }

    /**
     * 依次提交几个任务。
     */
    fun print(jobs: List<PrintJob>) {
        jobs.forEach { print(it) }
    }

    /**
     * 在这台打印机的队列里试连一次，结果记在打印机信息的连接状态上。
     */
    fun checkConnection(printerInfo: PrinterInfo) {
        getPrinter(printerInfo).checkConnection()
    }

    /**
     * 试连一次，结果告知连接观察者。
     */
    fun connect(printerInfo: PrinterInfo) {
        // Same queued check as checkConnection. The result reaches the observer through the shared
        // listener.
        checkConnection(printerInfo)
    }

    /**
     * 只保留一个观察者，传 null 取消。
     */
    fun setPrinterConnectionResultObserver(observer: PrinterConnectionObserver?) {
        connectionObserver = observer
    }

    /**
     * 这台打印机最近一次连接是否成功；还没连过为 false。
     */
    @Synchronized
    fun isConnected(printerInfo: PrinterInfo): Boolean {
        // An identifier with no Printer yet gives false without creating one.
        return printers[printerInfo.identifier]?.isConnected ?: false
    }
}
