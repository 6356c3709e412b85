package com.ixsalia.pos.api

import com.ixsalia.pos.config.server.AppPaths

/**
 * 收银台扫码支付的接口地址, 拼在当前线路 ([AppPaths.baseUrl]) 之后
 */
object PosApiUrls {

    /** 扫码支付: 提交顾客的付款码 */
    val barcodePayUrl: String
        get() = AppPaths.baseUrl + "/api/pay/barcode"

    /** 扫码支付: 查询支付结果 */
    val barcodeQueryUrl: String
        get() = AppPaths.baseUrl + "/api/pay/query"

    /** 收款账户被冻结时重新绑定的页面地址 (返回 {"url": ...}) */
    val rebindUrl: String
        get() = AppPaths.baseUrl + "/api/pay/rebind-url"
}
