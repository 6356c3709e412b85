/*
 * Holds two constant Long bounds, with startTime below endTime.
 */
package com.ixsalia.db.entity

object TimestampRange {
    val startTime = 1534749074000L
    val endTime = 1536558119001L
}
