package com.ixsalia.pos.config

/**
 * 服务器配置
 *
 * 接口地址统一放在 [com.ixsalia.pos.config.ApiUrls], 这里的 ApiUrls 就是它,
 * 调用方写作 ServerConfig.ApiUrls.getLoginUrl()。
 */
object ServerConfig {

    @JvmField
    val ApiUrls: com.ixsalia.pos.config.ApiUrls = com.ixsalia.pos.config.ApiUrls
}
