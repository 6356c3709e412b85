package com.ixsalia.db;

import androidx.multidex.MultiDexApplication;
import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.ixsalia.db.constants.DbConstants;
import com.ixsalia.db.model.UserQueryHelper;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.sync.OnlineSyncRespond;
import com.ixsalia.util.message.request.MessageRequest;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;

/**
 * 数据层的 Application 基类。打开本地数据库，并把同步、上传、地址等需要应用层提供的内容声明为抽象方法。
 */
public abstract class DbApplication extends MultiDexApplication {

    private static DbApplication instance;

    /**
     * Java 调用方按 Kotlin 伴生对象的写法 {@code DbApplication.Companion.getInstance()} 取实例。
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public DbApplication getInstance() {
            return instance;
        }
    }

    public static DbApplication getInstance() {
        return instance;
    }

    public static DbApplication getApplication() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static IxsaliaPreferenceManager getIxsaliaPreferenceManager() {
        return DbCommonMethod.instance.getPreferenceManager();
    }

    /**
     * 重新读取当前登录的店铺和用户
     */
    public static void reloadUserInfo() {
        DbCommonMethod.instance.reloadUserInfo();
    }

    /**
     * 恢复上次登录信息后调用：重新读取店铺、用户以及用户类型
     */
    public static void reloadLoginInfo() {
        DbCommonMethod.instance.reloadUserInfo();
        UserQueryHelper userQueryHelper = new UserQueryHelper(instance);
        DbConstants.userType = userQueryHelper.getUserType();
        userQueryHelper.close();
    }

    /**
     * 回到未登录状态：清空用户类型并重新读取店铺和用户
     */
    public static void resetState() {
        DbConstants.userType = "";
        DbConstants.userTypeKey = "";
        DbCommonMethod.instance.reloadUserInfo();
    }

    public static String getCurrencySymbol() {
        return getIxsaliaPreferenceManager().getCurrencySymbol();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DbCommonMethod.instance.init(this);
        // 金额小数位数（RootApplication.dbVersion）
        setOldDbVersion(LQKConfiguration.getInstance().getDecimals());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 单据附加信息（T_PRODUCTDOC_EXT1.nExtendType）的类型：订单附加信息
     */
    public String getDocExtendType() {
        return "1";
    }

    /**
     * 单据附加信息的类型：分税种的税额
     */
    public int getTaxExtendType() {
        return 5;
    }

    /**
     * 商品唯一性校验的方式：1 按条码加名称，2 按条码
     */
    public String getActivationModel() {
        return getIxsaliaPreferenceManager().getActivationModel();
    }

    /**
     * 告知金额的小数位数
     */
    public abstract void setOldDbVersion(int oldDbVersion);

    public abstract boolean checkAndClearBackup();

    public abstract boolean isDbFeatureEnabled();

    public abstract boolean isCustomVersion();

    public abstract int getVersionCode();

    @NonNull
    public abstract String getVersionName();

    @NonNull
    public abstract String getFileReceiverUrl();

    @NonNull
    public abstract String getUploadUrl();

    @NonNull
    public abstract String getFileSenderUrl();

    @NonNull
    public abstract String getAppKey();

    @NonNull
    public abstract String getAppSecret();

    @NonNull
    public abstract String getAppId();

    @NonNull
    public abstract String encodeString(@NonNull String username);

    @NonNull
    public abstract String getSettingText();

    public abstract boolean isSettingEnabled();

    public abstract boolean isOptionEnabled();

    @NonNull
    public abstract MessageRequest getMessageRequest();

    @NonNull
    public abstract String getSyncUrl();

    @NonNull
    public abstract String getBackupPath();

    public abstract boolean checkTable(@NonNull String tableName);

    public abstract void uploadFile(@NonNull String bucket, @NonNull String fileName, @NonNull File file) throws ServiceException, ClientException, IOException;

    public abstract void uploadObject(@NonNull String bucket, @NonNull String fileName, @NonNull File file) throws ServiceException, ClientException;

    @NonNull
    public abstract String getDownloadUrl();

    /**
     * 实时同步一条数据，失败时返回失败的响应而不抛出
     */
    public abstract OnlineSyncRespond syncOnline(@NonNull String data, boolean bReTryAgain);

    /**
     * 向云端查询指定的表数据
     */
    @NonNull
    public abstract NetworkResponse3 queryTables(@NonNull JSONArray uuids);
}
