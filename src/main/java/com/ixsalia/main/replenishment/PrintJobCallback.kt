/*
 * Forwards every print job status change to the monitor, first posting the failure toast to the
 * main thread when the job's own status is failed.
 */
package com.ixsalia.main.replenishment

import com.ixsalia.print.model.PrintJob
import com.ixsalia.print.monitor.PrintMonitor2
import com.ixsalia.print.util.PrintTableUtil

class PrintJobCallback(private val monitor: PrintMonitor2) : PrintJob.Callback {

    override fun onStatusChanged(job: PrintJob, status: Int) {

        if (job.status == PrintJob.STATUS_FAILED) {
            PrintTableUtil.runOnMainThread(PrintFailedToast)
        }
        monitor.onJobUpdated(job)
    }
}
