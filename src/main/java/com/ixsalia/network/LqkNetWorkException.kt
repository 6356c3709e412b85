package com.ixsalia.network

/**
 * 服务器拒绝了请求：code 为服务器的错误号，message 为给用户看的说明，cause 为服务器的原文
 */
class LqkNetWorkException(val code: Int, message: String, cause: Throwable) : Exception(message, cause)
