package com.ixsalia.pos.config.server

import com.ixsalia.basic.RootApplication

/**
 * 服务器地址
 *
 * 接口服务器有三条线路 (主线路和两条备用线路), 顺序固定, 与登录页"网络线路"的选项一一对应。
 * 当前线路取自偏好设置里保存的网络线路, reset() 后重新读取。
 *
 * 系统属性 [SERVER_PROPERTY] (例如 http://127.0.0.1:8080/) 设置后, 这里给出的每个地址
 * 以及经 [resolve] 处理的任何地址都改指向这台服务器, 路径保持不变; 不设置时使用下面的正式地址。
 */
object AppPaths {

    /** 把所有服务器地址改指向另一台服务器 (测试和启动器用它指向本地的服务器替身) */
    const val SERVER_PROPERTY = "ixsalia.server"

    @JvmField
    val instance: AppPaths = this

    /** 三条线路, 顺序与网络线路选项一致 */
    private val HOSTS = arrayOf(
        "http://interface.vendor.example",
        "http://interface-b.vendor.example",
        "http://interface-c.vendor.example"
    )
    private const val FILE_SERVER = "http://file.vendor.example/"
    private const val MESSAGE_SERVER = "http://mns.vendor.example/"

    /** 当前线路, -1 表示尚未从偏好设置读取 */
    @Volatile
    private var channel = -1

    /**
     * 请求失败时是否允许换到其他线路重试。登录页关闭它, 让用户选的线路就是实际使用的线路。
     */
    @Volatile
    var isEnabled = true

    val primaryHost: String
        get() = resolve(HOSTS[0])

    val secondaryHost: String
        get() = resolve(HOSTS[1])

    val thirdHost: String
        get() = resolve(HOSTS[2])

    /** 当前线路的接口地址, 末尾没有 "/" */
    val baseUrl: String
        get() = resolve(HOSTS[currentChannel()])

    /** 网络请求的基础地址, 以 "/" 结尾 */
    val networkBaseUrl: String
        get() = "$baseUrl/"

    /** Retrofit 的基础地址, Retrofit 要求以 "/" 结尾 */
    val retrofitBaseUrl: String
        get() = "$baseUrl/"

    /** 文件服务器, 以 "/" 结尾, 调用方直接拼脚本名 */
    val fileServerUrl: String
        get() = resolve(FILE_SERVER)

    /** 消息服务器, 以 "/" 结尾 */
    val messageServerUrl: String
        get() = resolve(MESSAGE_SERVER)

    /**
     * 重新读取网络线路
     */
    fun reset() {
        channel = -1
    }

    private fun currentChannel(): Int {
        var current = channel
        if (current < 0) {
            current = readChannel()
            channel = current
        }
        return current
    }

    private fun readChannel(): Int {
        // 应用尚未创建时 (没有偏好设置可读) 用主线路
        if (RootApplication.getInstance() == null) {
            return 0
        }
        val saved = RootApplication.getDbHelper().getNetworkChannel()
        return if (saved in HOSTS.indices) saved else 0
    }

    /**
     * 系统属性 [SERVER_PROPERTY] 设置时, 把地址的协议和主机换成它, 保留路径和参数;
     * 未设置时原样返回。
     */
    @JvmStatic
    fun resolve(url: String): String {
        val server = System.getProperty(SERVER_PROPERTY)
        if (server.isNullOrBlank()) {
            return url
        }
        val target = server.trim().trimEnd('/')
        if (url.startsWith(target)) {
            return url
        }
        val schemeEnd = url.indexOf("://")
        if (schemeEnd < 0) {
            return url
        }
        // 主机部分到第一个 "/" "?" "#" 为止
        var pathStart = url.length
        for (i in schemeEnd + 3 until url.length) {
            if (url[i] == '/' || url[i] == '?' || url[i] == '#') {
                pathStart = i
                break
            }
        }
        return target + url.substring(pathStart)
    }
}
