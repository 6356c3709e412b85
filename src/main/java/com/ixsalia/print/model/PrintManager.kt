package com.ixsalia.print.model

/**
 * 打印入口：按打印机标识保存各台打印机的任务队列，任务交给对应打印机排队打印。
 */
object PrintManager {
    private val printers = HashMap<String, Printer>()

    /**
     * 取这台打印机的队列，第一次用到时创建。
     */
    @Synchronized
    fun getPrinter(printerInfo: PrinterInfo): Printer {
        val printer = printers.getOrPut(printerInfo.identifier) {
            Printer(printerInfo)
        }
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
     * 在这台打印机的队列里试连一次，结果记在打印机信息的连接状态上。
     */
    fun checkConnection(printerInfo: PrinterInfo) {
        getPrinter(printerInfo).checkConnection()
    }
}
