package com.ixsalia.pos.config

import com.ixsalia.pos.config.server.AppPaths

/**
 * 接口地址
 *
 * 接口服务器上的地址都拼在当前线路 ([AppPaths.baseUrl]) 之后, 切换线路后立即生效;
 * 其他服务器的地址经 [AppPaths.resolve], 同样随服务器设置改变。
 * 消息服务的三个地址是相对消息服务器 ([AppPaths.messageServerUrl]) 的路径。
 * 调用方写作 ApiUrls.getXxx()、ApiUrls.instance.getXxx() 或 ApiUrls.INSTANCE.getXxx(), 都是同一组地址。
 */
object ApiUrls {

    @JvmField
    val instance: ApiUrls = this

    private fun api(path: String) = AppPaths.baseUrl + path

    /* ---------- 账号与登录 ---------- */

    /** 账号密码登录 */
    @JvmStatic
    val loginUrl: String
        get() = api("/api/user/login")

    /** 运营商一键登录 (用 token 换账号密码) */
    @JvmStatic
    val chinaMobileLoginUrl: String
        get() = api("/api/user/token-login")

    /** 注册账号 */
    @JvmStatic
    val registerUrl: String
        get() = api("/api/user/register")

    /** 同步服务登录 (首次登录时校验账号并决定是否需要下载数据) */
    @JvmStatic
    val syncLoginUrl: String
        get() = api("/api/sync/login")

    /** 店铺到期检查 (返回代理商联系方式) */
    @JvmStatic
    val loginCheckUrl: String
        get() = api("/api/shop/login-check")

    /** 账号信息 (是否需要升级、商户类型、是否付费) */
    @JvmStatic
    val checkAccountInfoUrl: String
        get() = api("/api/account/check-info")

    /** 云服务状态检查 */
    @JvmStatic
    fun cloudServiceCheckUrl(): String = api("/api/cloud-service/check")

    /* ---------- 数据同步与备份 ---------- */

    /** 实时同步 */
    @JvmStatic
    val syncUrl: String
        get() = api("/api/sync/online")

    /** 查询云端表数据 */
    @JvmStatic
    val syncQueryUrl: String
        get() = api("/api/sync/query-tables")

    /** 备份上传 */
    @JvmStatic
    val uploadUrl: String
        get() = api("/api/backup/upload")

    /** 备份下载 */
    @JvmStatic
    val downloadUrl: String
        get() = api("/api/backup/download")

    /** 库存数据升级 */
    @JvmStatic
    val stockUpgradeUrl: String
        get() = api("/api/stock/upgrade")

    /* ---------- 店铺 ---------- */

    /** 店铺设置 (会员和延迟设置) */
    @JvmStatic
    val shopSettingUrl: String
        get() = api("/api/shop/setting")

    /** 当前店铺和设备需要更新的数据 */
    @JvmStatic
    val shopDeviceInfoUrl: String
        get() = api("/api/shop/device-info")

    /** 日志开关设置 */
    @JvmStatic
    val openLogSettingUrl: String
        get() = api("/api/setting/open-log")

    /** 在线支付进件状态 */
    @JvmStatic
    val onlinePayStatusUrl: String
        get() = api("/api/onlinepay/status")

    /** 服装报表上报 */
    @JvmStatic
    val clothesReportUrl: String
        get() = api("/api/report/clothes-event")

    /* ---------- 商品 ---------- */

    @JvmStatic
    val productDetailUrl: String
        get() = api("/api/product/detail")

    @JvmStatic
    val productLookupUrl: String
        get() = api("/api/product/lookup")

    @JvmStatic
    val uploadProductsUrl: String
        get() = api("/api/product/upload")

    /* ---------- 消息 ---------- */

    /** 消息标记为已读 */
    @JvmStatic
    val markMessageReadUrl: String
        get() = api("/api/message/mark-read")

    /** 消息服务: 设备登记 (相对消息服务器) */
    @JvmStatic
    val messageApiUrl: String
        get() = "api/message/register"

    /** 消息服务: 回执上传 (相对消息服务器) */
    @JvmStatic
    val messageUploadUrl: String
        get() = "api/message/ack"

    /** 消息服务: 拉取新消息 (相对消息服务器) */
    @JvmStatic
    val messageQueryUrl: String
        get() = "api/message/query"

    /* ---------- 升级 ---------- */

    /** 系统 (OTA) 升级检查 */
    @JvmStatic
    val otaCheckUrl: String
        get() = api("/interface/check-ota")

    /** 增量补丁检查 */
    @JvmStatic
    val patchCheckUrl: String
        get() = AppPaths.resolve("http://hotpatch.vendor.example/interface/check-patch")

    /** 安装包和系统升级包的下载服务器, 末尾没有 "/" */
    @JvmStatic
    val downloadHost: String
        get() = AppPaths.resolve("http://download.vendor.example")

    /** 系统升级指引页面 */
    @JvmStatic
    val systemUpdateGuideUrl: String
        get() = AppPaths.resolve("https://cdn.vendor-cn.example/pos/system-update-guide.html")

    /** 系统升级包下载完成后交给升级程序打开的指引页面 */
    @JvmStatic
    val otaUpdateUri: String
        get() = systemUpdateGuideUrl
}
