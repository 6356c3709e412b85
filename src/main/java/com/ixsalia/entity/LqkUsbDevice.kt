package com.ixsalia.entity

import java.io.Serializable

/**
 * Description: USB设备信息实体
 */
data class LqkUsbDevice(
    val _id: Long = -1L,//记录ID
    val deviceId: Int,//设备ID
    val name: String,//设备名
    val vendorId: Int,//厂商ID
    val productId: Int,//产品ID
    val deviceClass: Int,//设备类
    val protocol: Int,//协议
    val manufacturer: String = "",//厂商名称
    val productName: String = "",//产品名称
    val serialNumber: String = "",//序列号
    val deviceType: Int = 0,//设备类型
    val nState: Int = -1//设备状态
) : Serializable
