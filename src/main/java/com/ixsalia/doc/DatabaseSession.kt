/*
 * Carries one settlement's shop, user, device and connection, plus hooks that settlement code can
 * replace. The material_deduct setting is read once, at construction. The default sold-out handler
 * looks up productChecker each time it runs, so a checker assigned later still takes effect.
 * getSessionKey and getSessionToken supply the shop and device identifiers that
 * DocumentSender.send takes.
 */
package com.ixsalia.doc

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.ixsalia.db.util.DbSettingUtil

/**
 * 一次结算使用的店铺、用户、设备信息和数据库连接
 *
 * @param extra     单据附带的平台信息（JSON）
 * @param network   网络模式
 * @param memberShop 会员是否在连锁店间共享
 * @param vipMode   会员模式
 */
data class DatabaseSession(
    val shopId: Long,
    val userId: Long,
    val deviceId: String,
    val extra: String,
    val version: Double,
    val network: Int,
    val memberShop: Boolean,
    val vipMode: Int,
    val connection: SQLiteDatabase
) {
    /**
     * 售出商品时扣减材料库存，取店铺设置 material_deduct
     */
    var materialDeductEnabled: Boolean = DbSettingUtil.getSetting(shopId, "material_deduct", "0", connection) == "1"

    /**
     * 售完商品按设置删除时的处理，默认把商品标记为已删除（600003）
     */
    var soldOutHandler: SoldOutHandler? = SoldOutHandler { productId ->
        // 设置了商品检查时，只处理仍在商品资料中的商品
        if (productChecker?.hasProduct(productId) == false) {
            // With a null checker the comparison is false, so products are updated without a
            // check.
            return@SoldOutHandler false
        }
        val values = ContentValues()
        values.put("nProductStatus", 600003)
        values.put("nIsUpdated", 0)
        values.put("nOperationTime", System.currentTimeMillis())
        // Returns true only when a matching product row for this shop was changed.
        connection.update("T_PRODUCT", values, "_id=? and nShopID=?", arrayOf(productId.toString(), shopId.toString())) > 0
    }

    /**
     * 处理售完商品前用来确认商品仍然存在，为空时不检查
     */
    var productChecker: ProductChecker? = null

    /**
     * 本次结算使用的数据库连接
     */
    fun getDatabase(): SQLiteDatabase = connection

    /**
     * 会员在连锁店间共享，结算时需要同步更新云端会员
     */
    fun isChainMemberEnabled(): Boolean = memberShop

    /**
     * Declared as a fun interface, so the default handler above can be written as a lambda.
     */
    fun interface SoldOutHandler {
        fun deleteProduct(productId: Long): Boolean
    }

    /**
     * 上传单据时用于标识店铺
     */
    fun getSessionKey(): String = shopId.toString()

    /**
     * 上传单据时用于标识设备
     */
    fun getSessionToken(): String = deviceId
}
