/*
 * Same certification check as AlipayWechatCheckCertificationDialog, except the request sends chain
 * 1.
 */
package com.ixsalia

import android.content.Context

/**
 * 连锁店收款商户实名认证检查 (收款商户由总部开通, 见 [AlipayWechatCheckCertificationDialog])
 */
class ChainMobileCertificationDialog(context: Context, callback: (Boolean) -> Unit) :
    AlipayWechatCheckCertificationDialog(context, callback) {

    override val isChainShop: Boolean
        get() = true
}
