/*
 * Uploads a JSON backup of the last used shop's tables at most once per calendar month per shop.
 * upload exports BACKUP_TABLES through BackupData.export into a cache file and hands it to the
 * application's uploadFile. Only after that does it record the month in shared preferences, so a
 * failed upload is tried again on the next call. The temporary file is deleted whether or not the
 * upload worked.
 */
package com.ixsalia.db.sync

import android.content.Context
import android.util.Log
import com.ixsalia.db.DbApplication
import com.ixsalia.db.base.IxsaliaConnection
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 每月一次把本店的数据备份上传到云端存储，作为换机或重装后下载数据的来源
 */
object MonthDbSync {
    private const val TAG = "MonthDbSync"
    const val BUCKET = "vendor-pos"

    /** 备份的表 */
    @JvmField
    val BACKUP_TABLES = arrayOf(
        "T_USER", "T_PRODUCT", "T_PRODUCT_EXT1", "T_PRODUCT_EXT2", "T_PRODUCT_SPECIAL", "T_STRING", "T_TAX",
        "T_BPARTNER", "T_BPARTNER_RANK", "T_BPARTNER_CHARGEDOC", "T_PRODUCTDOC", "T_PRODUCTDOC_EXT1",
        "T_PRODUCTDOC_HEADER", "T_ACCOUNTDOC", "T_ATTRIBUTE_RULE", "T_SHOP_SETTING", "T_PROMOTION", "T_PROMOTION_GIFT"
    )

    /**
     * 本月尚未上传时上传一次；未登录过店铺时不上传
     */
    fun upload() {
        val application = DbApplication.getInstance() ?: return
        val shopId = DbApplication.getIxsaliaPreferenceManager().getLastShopId()
        // Both '-1' and an empty id mean no shop has been used yet.
        if (shopId == "-1" || shopId.isEmpty()) {
            return
        }
        // The month key comes from the device clock in yyyyMM form, so the check resets when the
        // month changes.
        val month = SimpleDateFormat("yyyyMM", Locale.US).format(Date())
        val preferences = application.getSharedPreferences("month_db_sync", Context.MODE_PRIVATE)
        if (preferences.getString("uploaded_$shopId", "") == month) {
            return
        }
        val file = File(application.cacheDir, "backup_${shopId}_$month.json")
        try {
            val db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection()
            file.writeText(BackupData.export(db, shopId, BACKUP_TABLES).toString())
            application.uploadFile(BUCKET, objectName(shopId, month), file)
            preferences.edit().putString("uploaded_$shopId", month).apply()
        } catch (e: Exception) {
            Log.e(TAG, "month backup upload failed", e)
        } finally {
            file.delete()
        }
    }

    /** 备份在存储空间中的位置 */
    @JvmStatic
    fun objectName(shopId: String, month: String): String = "backup/$shopId/$month.json"
}
