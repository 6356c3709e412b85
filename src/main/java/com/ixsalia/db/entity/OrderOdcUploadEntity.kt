/*
 * Immutable order record with two order numbers, product name, received amount, time and an
 * optional physical inventory ID.
 */
package com.ixsalia.db.entity

data class OrderOdcUploadEntity constructor(
    val id: Long,
    val orderNo: String,
    val selfConversionOrderNo: String,
    val sProductName: String,
    val fReceived: Double,
    val nDateTime: Long,
    val nPhysicalInventoryID: Long?
)
