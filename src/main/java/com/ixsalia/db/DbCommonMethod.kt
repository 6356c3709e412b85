package com.ixsalia.db

import android.content.Context
import com.ixsalia.basic.LQKVersion
import com.ixsalia.db.base.BaseModel
import com.ixsalia.db.base.DatabaseHelper
import com.ixsalia.db.prefs.IxsaliaPreferenceManager
import com.ixsalia.util.NetworkUtil

/**
 * 数据层的公共状态：共享的数据库连接、偏好设置，以及当前登录的店铺和用户。
 */
class DbCommonMethod private constructor() {

    private var context: Context? = null
    private var databaseHelper: DatabaseHelper? = null
    private var preferenceManager: IxsaliaPreferenceManager? = null

    /** 当前店铺 ID，登录信息变化后由 reloadUserInfo 刷新 */
    @Volatile
    var shopId: String = "-1"
        private set

    /** 当前用户 ID */
    @Volatile
    var userId: String = "-1"
        private set

    @Synchronized
    fun init(context: Context) {
        val appContext = context.applicationContext ?: context
        this.context = appContext
        preferenceManager = IxsaliaPreferenceManager(appContext)
        openDatabase(appContext)
        reloadUserInfo()
    }

    fun getPreferenceManager(): IxsaliaPreferenceManager {
        return preferenceManager ?: throw IllegalStateException("DbCommonMethod.init has not run")
    }

    /**
     * 关闭并重新打开数据库，用于数据库文件被替换（恢复备份、切换账号）之后
     */
    @Synchronized
    fun reset() {
        val appContext = context ?: return
        databaseHelper?.close()
        databaseHelper = null
        openDatabase(appContext)
        reloadUserInfo()
    }

    fun reloadUserInfo() {
        val manager = preferenceManager ?: return
        shopId = manager.getShopId()
        userId = manager.getUserId()
    }

    private fun openDatabase(context: Context) {
        val helper = DatabaseHelper(context)
        databaseHelper = helper
        BaseModel.attach(helper.writableDatabase)
    }

    companion object {
        @JvmField
        val instance = DbCommonMethod()

        /** 服装版：商品带颜色、尺码 */
        @JvmStatic
        fun isClothingMode(): Boolean = LQKVersion.isClothingVersion()

        /** 零售版：不是服装版即为零售版 */
        @JvmStatic
        fun isRetailMode(): Boolean = !isClothingMode()

        /** 当前登录的店铺和账号 */
        @JvmStatic
        fun getPreferences(): IxsaliaPreferenceManager = instance.getPreferenceManager()

        /** 是否有可用的网络连接 */
        @JvmStatic
        fun isNetworkAvailable(context: Context): Boolean = NetworkUtil.isNetworkAvailable(context)

        /** 保存在店铺设置中的一个值，没有时为空串（如商品列表的查询关键字 "tp"） */
        @JvmStatic
        fun getValue(key: String): String = getPreferences().getValue(key)
    }
}
