/*
 * Every address is computed when it is read, either through the private api helper or from a fixed
 * string, and the object holds no state except its self-reference. Entries are either properties,
 * which Java sees as getXxx(), or functions, which Java sees as xxx(), and the two kinds can share
 * a name: the productStockUrl property gives /api/report/product-stock, while productStockUrl()
 * gives /api/inventory/product-stock. queryUrl, queryUrl() and otaUpdateUri only read reportUrl or
 * systemUpdateGuideUrl, so editing those targets changes the aliases too. colorListUrl has no
 * @JvmStatic, so Java reaches it only through the instance.
 */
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

    /**
     * Joins the current base and a path by plain concatenation and reads AppPaths.baseUrl on every
     * call, so nothing is cached and each getter built on it sees the base in force at that
     * moment. No separator is added or removed. Every path passed here starts with "/", so a base
     * B gives B + "/api/user/login", and the result has a single slash only when the base does not
     * end in "/". Because the helper is private, only members of this object can use it.
     */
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

    /** 按时间段下载交易数据 (订单) */
    @JvmStatic
    val transactionDownloadUrl: String
        get() = api("/api/sync/transactions")

    /** 库存数据升级 */
    @JvmStatic
    val stockUpgradeUrl: String
        get() = api("/api/stock/upgrade")

    /* ---------- 店铺 ---------- */

    /** 店铺设置 (会员和延迟设置) */
    @JvmStatic
    val shopSettingUrl: String
        get() = api("/api/shop/setting")

    /** 上报店铺名称和地址 */
    @JvmStatic
    val shopReportUrl: String
        get() = api("/api/shop/report")

    /** 店铺资料查询 */
    @JvmStatic
    val shopInfoQueryUrl: String
        get() = api("/api/shop/info")

    /** 店铺资料上传 */
    @JvmStatic
    val shopInfoUploadUrl: String
        get() = api("/api/shop/info/upload")

    /** 设备心跳 (收银机在线) */
    @JvmStatic
    val deviceHeartbeatUrl: String
        get() = api("/api/device/heartbeat")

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

    /** 联网模式的报表查询：在云端数据上执行报表语句 (sql, paras) */
    @JvmStatic
    val reportUrl: String
        get() = api("/api/report/query")

    /** 联网模式的员工提成报表：时间内各员工的销售单数和销售额 (start, end, employeeID) */
    @JvmStatic
    val commissionReportUrl: String
        get() = api("/api/report/commission")

    /** 同 [reportUrl] */
    @JvmStatic
    val queryUrl: String
        get() = reportUrl

    /** 联网模式的库存变化明细 (分页) */
    @JvmStatic
    val stockChangePageUrl: String
        get() = api("/api/report/stock-change")

    /** 联网模式的库存变化明细 (全部) */
    @JvmStatic
    val stockChangeAllUrl: String
        get() = api("/api/report/stock-change-all")

    /** 云端会员资料 (连锁会员) */
    @JvmStatic
    val memberInfoUrl: String
        get() = api("/api/member/info")

    /** 联网模式的商品和库存查询 (报表的商品筛选) */
    @JvmStatic
    val productStockUrl: String
        get() = api("/api/report/product-stock")

    /* ---------- 商品 ---------- */

    @JvmStatic
    val productDetailUrl: String
        get() = api("/api/product/detail")

    @JvmStatic
    val productLookupUrl: String
        get() = api("/api/product/lookup")

    /**
     * This address ends in /upload and is separate from addProductUrl and updateProductUrl, which
     * use /add and /update. Java reads it as getUploadProductsUrl(). A caller that keeps the
     * returned string keeps the base that was current when it was read, not a later one.
     */
    @JvmStatic
    val uploadProductsUrl: String
        get() = api("/api/product/upload")

    /** 新增商品 */
    @JvmStatic
    val addProductUrl: String
        get() = api("/api/product/add")

    /** 修改商品 */
    @JvmStatic
    val updateProductUrl: String
        get() = api("/api/product/update")

    /** 删除商品 */
    @JvmStatic
    val deleteProductUrl: String
        get() = api("/api/product/delete")

    /** 连锁店修改商品 */
    @JvmStatic
    val chainUpdateProductUrl: String
        get() = api("/api/chain/product/update")

    /** 连锁店删除商品 */
    @JvmStatic
    val chainDeleteProductUrl: String
        get() = api("/api/chain/product/delete")

    /** 按条码查商品库 */
    @JvmStatic
    val barcodeUrl: String
        get() = api("/api/product/barcode")

    /** 商品成本价 */
    @JvmStatic
    val productCostPriceUrl: String
        get() = api("/api/product/cost-price")

    /** 新增商品分类 */
    /** 商品分类列表 (联网模式) */
    @JvmStatic
    val productTypeUrl: String
        get() = api("/api/product-type/list")

    /**
     * This is one of five product-type entries (list, create, update, delete and check-name) that
     * share the /api/product-type prefix, each spelled out in full. Like the others it is a
     * property, so Java calls getTypeCreateUrl() and gets a freshly built string each time.
     */
    @JvmStatic
    val typeCreateUrl: String
        get() = api("/api/product-type/create")

    /** 修改商品分类 */
    @JvmStatic
    val typeUpdateUrl: String
        get() = api("/api/product-type/update")

    /** 删除商品分类 */
    @JvmStatic
    val typeDeleteUrl: String
        get() = api("/api/product-type/delete")

    /** 商品分类重名检查 */
    @JvmStatic
    val typeNameCheckUrl: String
        get() = api("/api/product-type/check-name")

    /** 服装颜色列表 (联网模式) */
    fun colorListUrl(): String = api("/api/color/list")

    /* ---------- 库存 ---------- */

    /** 库存变动 (入库、出库、盘点) */
    @JvmStatic
    val stockOperationUrl: String
        get() = api("/api/stock/operation")

    /** 库存预警状态 */
    @JvmStatic
    fun stockWarningStatusUrl(): String = api("/api/stock/warning-status")

    /** 清除库存预警 (带 productId 时只清除这个商品) */
    @JvmStatic
    fun clearStockWarningUrl(): String = api("/api/stock/clear-warning")

    /** 同 [reportUrl] (库存预警的联网查询这样调用) */
    @JvmStatic
    fun queryUrl(): String = reportUrl

    /** 服装按颜色尺码查库存 */
    @JvmStatic
    fun clothingStockQueryUrl(): String = api("/api/stock/clothing-query")

    /** 联网库存查询: 商品的库存、成本金额和售价金额, 以及合计 */
    @JvmStatic
    val onlineStockUrl: String
        get() = api("/api/stock/query")

    /** 一个商品的库存流水 */
    @JvmStatic
    fun stockDetailUrl(): String = api("/api/stock/detail")

    /* 门店库存盘点 (联网模式): 盘点单及其商品 */

    /** 进行中的盘点单 ID */
    @JvmStatic
    fun inventoryOrderIdUrl(): String = api("/api/inventory/order-id")

    /** 新建盘点单 */
    @JvmStatic
    fun createInventoryOrderUrl(): String = api("/api/inventory/create")

    /** 提交盘点单: 库存改为盘点数量 */
    @JvmStatic
    fun submitInventoryOrderUrl(): String = api("/api/inventory/submit")

    /** 已盘点的商品 */
    @JvmStatic
    fun checkedProductListUrl(): String = api("/api/inventory/checked-list")

    /** 未盘点的商品 */
    @JvmStatic
    fun uncheckedProductListUrl(): String = api("/api/inventory/unchecked-list")

    /**
     * This is the count counterpart of checkedProductListUrl(). Both live under /api/inventory and
     * are functions, so Java calls ApiUrls.checkedProductCountUrl() rather than a getter. Each
     * call builds the string again, so a caller that needs the current base must call again
     * instead of reusing an earlier result.
     */
    @JvmStatic
    fun checkedProductCountUrl(): String = api("/api/inventory/checked-count")

    /**
     * This pairs with uncheckedProductListUrl() in the same way. The checked and unchecked count
     * addresses differ only in the last path segment: /api/inventory/unchecked-count against
     * /api/inventory/checked-count.
     */
    @JvmStatic
    fun uncheckedProductCountUrl(): String = api("/api/inventory/unchecked-count")

    /** 按名称或条码搜索盘点的商品 */
    @JvmStatic
    fun inventoryProductSearchUrl(): String = api("/api/inventory/search")

    /** 改一行盘点商品的数量和原因 */
    @JvmStatic
    fun insertInventoryProductUrl(): String = api("/api/inventory/insert")

    /** 把商品加入盘点单 */
    @JvmStatic
    fun updateInventoryProductUrl(): String = api("/api/inventory/update")

    /** 把商品移出盘点单 */
    @JvmStatic
    fun deleteInventoryProductUrl(): String = api("/api/inventory/delete")

    /** 商品现在的库存 */
    @JvmStatic
    fun productStockUrl(): String = api("/api/inventory/product-stock")

    /** 商品配对（大小包装换算）列表 */
    @JvmStatic
    val productPairListUrl: String
        get() = api("/api/product-pair/list")

    /** 取消当前的商品配对 */
    @JvmStatic
    val unpairCurrentUrl: String
        get() = api("/api/product-pair/unpair-current")

    /** 保存商品配对 */
    @JvmStatic
    val updateProductPairUrl: String
        get() = api("/api/product-pair/update")

    /** 取消一个大包装商品的配对 */
    @JvmStatic
    val unpairProductUrl: String
        get() = api("/api/product-pair/unpair")

    /** 商品在配对中的角色 */
    @JvmStatic
    val checkProductOperationUrl: String
        get() = api("/api/product-pair/check")

    /* ---------- 会员与营销 ---------- */

    /** 在线会员查询 */
    @JvmStatic
    val memberUrl: String
        get() = api("/api/member/query")

    /** 在线会员充值 */
    @JvmStatic
    val memberChargeUrl: String
        get() = api("/api/member/charge")

    /** 短信优惠券码 */
    @JvmStatic
    val smsCouponCodeUrl: String
        get() = api("/api/sms/coupon-code")

    /** 会员账单页面 (网页, 参数见 MemberBillActivity) */
    @JvmStatic
    fun memberBillUrl(): String = api("/member/bill")

    /** 云端的会员等级 (等级模式 1) */
    @JvmStatic
    val memberLevelUrl: String
        get() = api("/api/member/levels")

    /** 会员卡激活 */
    @JvmStatic
    val vipActivateUrl: String
        get() = api("/api/member/activate")

    /** 短信设置: 通知开关和剩余条数, 带 settings 时保存 */
    @JvmStatic
    val smsSettingUrl: String
        get() = api("/api/sms/setting")

    /** 购买短信的支付宝付款码 */
    @JvmStatic
    val smsQrCodePayUrl: String
        get() = api("/api/sms/qrcode-pay")

    /** 会员某天收到的通知短信 */
    @JvmStatic
    fun smsDetailUrl(): String = api("/api/sms/detail")

    /** 重发一条通知短信 */
    @JvmStatic
    fun smsResendUrl(): String = api("/api/sms/resend")

    /** 零元结账 (免单) 开关 */
    @JvmStatic
    val zeroRatingUrl: String
        get() = api("/api/shop/zero-rating")

    /* ---------- 收银界面 ---------- */

    /** 挂单提醒 (挂单数量和金额) */
    @JvmStatic
    val holdOrderRemindUrl: String
        get() = api("/api/hold-order/remind")

    /** 可补打小票的订单 (从某时起、按筛选词), 返回订单的数组 */
    @JvmStatic
    fun getReprintOrderUrl(): String = api("/api/order/reprint")

    /** 漏传数据上报 */
    @JvmStatic
    val missedRecordReportUrl: String
        get() = api("/api/sync/missed-records")

    /** 按表下载压缩 (gzip) 的店铺数据包 */
    @JvmStatic
    val downloadCompressUrl: String
        get() = api("/api/sync/compressed-data")

    /** 交接班记录上传 */
    @JvmStatic
    val shiftUploadUrl: String
        get() = api("/api/shift/upload")

    /** 微店设置 */
    @JvmStatic
    val weshopSettingsUrl: String
        get() = api("/api/weshop/settings")

    /** 微店店铺信息 (店名、地址、联系电话) */
    @JvmStatic
    val weshopInfoUrl: String
        get() = api("/api/weshop/info")

    /** 外卖支付方式设置 */
    @JvmStatic
    val weshopPaymentUrl: String
        get() = api("/api/weshop/payment")

    /** 外卖营销活动设置 (起送价、折扣、优惠券) */
    @JvmStatic
    val weshopMarketingUrl: String
        get() = api("/api/weshop/marketing")

    /** 商城上架的商品 */
    @JvmStatic
    val mallProductsUrl: String
        get() = api("/api/mall/products")

    /** 外卖平台账号绑定状态 */
    @JvmStatic
    val takeawayAccountUrl: String
        get() = api("/api/takeaway/account")

    /** 已支付、未处理的外卖单 */
    @JvmStatic
    val takeawayPaidOrdersUrl: String
        get() = api("/api/takeaway/paid-orders")

    /** 外卖单结账后回报 */
    @JvmStatic
    val takeawayOrderSettledUrl: String
        get() = api("/api/takeaway/order/settled")

    /** 美团团购券撤销验券 */
    @JvmStatic
    val meituanRevokeCouponUrl: String
        get() = api("/api/meituan/coupon/revoke")

    /* ---------- 在线支付 ---------- */

    /** 在线支付发起记录上报 */
    @JvmStatic
    val onlinePayReportUrl: String
        get() = api("/api/onlinepay/report")

    /** 微信/支付宝商户实名认证状态 */
    @JvmStatic
    val merchantCertificationUrl: String
        get() = api("/api/onlinepay/certification")

    /** 商户收款账户开通: 套餐列表 */
    @JvmStatic
    val collectionAccountPackagesUrl: String
        get() = api("/api/collection-account/packages")

    /** 商户收款账户开通: 下单 */
    @JvmStatic
    val collectionAccountOrderUrl: String
        get() = api("/api/collection-account/order")

    /** 商户收款账户开通: 订单支付状态 */
    @JvmStatic
    val collectionAccountOrderStatusUrl: String
        get() = api("/api/collection-account/order-status")

    /** 加速包: 套餐列表 */
    @JvmStatic
    val accelerationPackagesUrl: String
        get() = api("/api/acceleration/packages")

    /** 加速包: 下单 */
    @JvmStatic
    val accelerationOrderUrl: String
        get() = api("/api/acceleration/order")

    /** 加速包: 订单支付状态 */
    @JvmStatic
    val accelerationOrderStatusUrl: String
        get() = api("/api/acceleration/order-status")

    /* ---------- 帮助与反馈 ---------- */

    /** 新消息数量 */
    @JvmStatic
    val newsCountUrl: String
        get() = api("/api/news/count")

    /** 最新消息的时间 */
    @JvmStatic
    val lastTimeUrl: String
        get() = api("/api/news/last-time")

    /** 消息列表 */
    @JvmStatic
    val newsListUrl: String
        get() = api("/api/news/list")

    /** 帮助页面 */
    @JvmStatic
    val helpPageUrl: String
        get() = AppPaths.resolve("https://help.vendor.example/pos/index.html")

    /** 意见反馈: 本版本是否已有反馈 */
    @JvmStatic
    val feedbackStateUrl: String
        get() = api("/api/feedback/state")

    /** 意见反馈: 本版本的反馈和回复 */
    @JvmStatic
    val feedbackListUrl: String
        get() = api("/api/feedback/list")

    /** 意见反馈: 提交 */
    @JvmStatic
    val feedbackSubmitUrl: String
        get() = api("/api/feedback/submit")

    /* ---------- 消息 ---------- */

    /** 消息标记为已读 */
    @JvmStatic
    val markMessageReadUrl: String
        get() = api("/api/message/mark-read")

    /** 推送消息列表 */
    @JvmStatic
    val queryMessageUrl: String
        get() = api("/api/message/list")

    /** 推送消息的拉取频率 */
    @JvmStatic
    val messageRateUrl: String
        get() = api("/api/message/rate")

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
