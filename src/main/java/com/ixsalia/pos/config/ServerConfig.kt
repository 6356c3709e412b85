/*
 * Holds four @JvmField aliases of the ApiUrls object. @JvmField compiles each one into a public
 * static field of ServerConfig, so Java callers read it as a plain field instead of going through
 * ServerConfig.INSTANCE and a getter.
 */
package com.ixsalia.pos.config

/**
 * 服务器配置
 *
 * 接口地址统一放在 [com.ixsalia.pos.config.ApiUrls], 这里的 ApiUrls 就是它。
 * 调用方写作 ServerConfig.ApiUrls.getXxx()、ServerConfig.apiUrls.getXxx()、
 * ServerConfig.instance.getXxx() 或 ServerConfig.Companion.getXxx(), 都是同一组地址。
 */
object ServerConfig {

    @JvmField
    val ApiUrls: com.ixsalia.pos.config.ApiUrls = com.ixsalia.pos.config.ApiUrls

    @JvmField
    val apiUrls: com.ixsalia.pos.config.ApiUrls = com.ixsalia.pos.config.ApiUrls

    @JvmField
    val instance: com.ixsalia.pos.config.ApiUrls = com.ixsalia.pos.config.ApiUrls

    @JvmField
    val Companion: com.ixsalia.pos.config.ApiUrls = com.ixsalia.pos.config.ApiUrls
}
