/*
 * Returns fixed service settings through the ServerConfig getters: base URLs and hosts for object
 * storage, CDNs, login, ordering, wallet, news, push and partner services, plus a numeric platform
 * id and an app key. The class holds no state. Every getter returns a literal, except
 * getTransactionIndexUrl, which builds its value from getOnlineUrl.
 */
package com.ixsalia.pos.server

class ProdServerConfig : ServerConfig {
    override fun getApkBucketName() = "vendor-apk"

    override fun getOssUrl() = "http://oss-cn-qingdao.aliyuncs.com"

    /**
     * getOssUrl and getOssEndpoint return the same string, and getOssHost below is that string
     * without the scheme.
     */
    override fun getOssEndpoint() = "http://oss-cn-qingdao.aliyuncs.com"

    override fun getOssHost() = "oss-cn-qingdao.aliyuncs.com"

    /**
     * Trailing slashes differ between getters: this value and getInterfaceUrl, getAccountUrl and
     * others have none, while URLs such as getImageCdnUrl end in '/'. Any path joined to a value
     * must match its form.
     */
    override fun getBucketUrl() = "http://bucket.vendor.example"

    override fun getImageCdnUrl() = "http://cdn-image.vendor.example/"

    override fun getCdnUrl() = "https://cdn.vendor-cn.example/"

    override fun getQrcodeLoginUrl() = "http://qrcode-login.vendor-app.example/"

    override fun getOnlineUrl() = "https://online.vendor.example/"

    override fun getOpenTableUrl() = "http://open-table.vendor.example/"

    override fun getFileUrl() = "http://file.vendor.example/"

    override fun getInterfaceUrl() = "http://interface.vendor.example"

    override fun getAccountUrl() = "http://account.vendor-app.example"

    override fun getNewsSystemUrl() = "http://news-system.vendor.example"

    override fun getNewsSystemNginxUrl() = "http://news-system-nginx.vendor.example"

    override fun getMerchantHairUrl() = "http://merchant-hair.vendor-app.example/"

    override fun getWmbUrl() = "http://wmb.vendor.example/"

    /**
     * Unlike every other getter, this one returns an Int rather than a String.
     */
    override fun getPlatformId() = 100114

    override fun getAppKey() = "YOUR_APP_KEY"

    override fun getMnsUrl() = "http://mns.vendor.example/"

    override fun getHotpatchUrl() = "http://hotpatch.vendor.example"

    override fun getDownloadUrl() = "http://download.vendor.example"

    override fun getAdsUrl() = "http://ads.adnetwork.example/"

    override fun getChannelUrl() = "http://channel.vendor.example"

    override fun getOrderUrl() = "https://order.vendor.example/"

    /**
     * Returns the same string as getOrderUrl.
     */
    override fun getOrderWebUrl() = "https://order.vendor.example/"

    override fun getPartnerOrderUrl(): String = "http://order.partner-shop.example/"

    override fun getMessagePushUrl() = "http://apk.vendor.example/message_push_by_channel"

    override fun getTransactionIndexUrl() = getOnlineUrl() + "new/transaction/index"

    override fun getMeituanDeveloperUrl() = "http://developer.waimai.meituan.com"

    override fun getClientDomainConfigUrl() = "https://cdn.vendor-cn.example/client_domain/prod.json"

    override fun getSwooleUrl() = "http://swoole.vendor.example/"

    override fun getWalletUrl() = "https://wallet-cdn.vendor.example/"

    /**
     * Returns the same string as getWalletUrl.
     */
    override fun getWalletCdnUrl() = "https://wallet-cdn.vendor.example/"

    override fun getXiaoBaseUrl() = "https://app.partner.example"

    override fun getOauthUrl() = "https://app-oauth.partner.example/xpj"
}
