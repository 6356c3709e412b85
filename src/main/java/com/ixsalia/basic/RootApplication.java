/*
 * Application base class that keeps the process-wide singleton and wires up the app's
 * infrastructure for the database layer. onCreate stores the instance, applies the stored global
 * setting, builds version info through the subclass hook createVersionInfo, and creates a
 * main-looper Handler. The static helpers, such as getInstance, runOnMainThread and the init
 * methods, rely on that having happened. The overridden DbApplication methods mostly forward to
 * configuration singletons, backup helpers, OssUploader and the online sync client, giving the
 * database module its URLs, keys and network calls.
 */
package com.ixsalia.basic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.ixsalia.backup.BackupFileHelper;
import com.ixsalia.db.DbApplication;
import com.ixsalia.db.DbCommonMethod;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.sync.OnlineSyncRespond;
import com.ixsalia.db.util.DbFeatureConfig;
import com.ixsalia.db.util.DbLogger;
import com.ixsalia.db.util.RetrofitHolder;
import com.ixsalia.encoding.StringEncoder;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.network.HttpClients;
import com.ixsalia.network.RequestInterceptor;
import com.ixsalia.network.ResponseConverter;
import com.ixsalia.online.OnlineSyncClient;
import com.ixsalia.oss.OssUploader;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.pos.constants.PosConstants;
import com.ixsalia.config.AppSettings;
import com.ixsalia.util.GlobalConfig;
import com.ixsalia.util.common.GsonHolder;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.message.request.MessageRequest;
import com.ixsalia.util.network.HttpRequester;
import com.ixsalia.util.network.NetworkConfigurator;
import com.ixsalia.util.network.response.InterceptResult;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.ixsalia.util.network.util.ApiInterceptor;
import com.ixsalia.util.request.manager.MessageRequestManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Request;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Retrofit;

@SuppressLint("NewApi")
public abstract class RootApplication extends DbApplication {
	public static int mode = 2;
	public static int dbVersion;
	// 用来存放所有Activity的集合
	public static final ArrayList<Activity> activities = new ArrayList<>();
	/**
	 * Set in onCreate; static methods such as getCachedToken and runOnMainThread dereference it,
	 * so they must not run before then.
	 */
	private static RootApplication instance;
	/**
	 * Cleared to null by clearCachedToken and by onConfigurationChanged; getCachedToken turns that
	 * null into "" and keeps it.
	 */
	private String cachedToken;
	private LQKVersion.VersionInfo versionInfo;
	private static Typeface iconTypeface;
	/**
	 * Bound to the main looper in onCreate; runOnMainThread posts through it from other threads.
	 */
	private Handler mainHandler;

	public static void clearCachedToken() {
		instance.cachedToken = null;
	}
	
	public static String getCachedToken() {
		// Example: after clearCachedToken the field is null, so this call stores "" and every
		// later call returns that same "" until the field is cleared again.
		return null == instance.cachedToken ? (instance.cachedToken = "") : instance.cachedToken;
	}

	public static void resetDb() {
		DbCommonMethod.instance.reset();
	}

	public static Resources getAppResources() {
		return getInstance().getResources();
	}

	public static RootApplication getInstance() {
		return RootApplication.instance;
	}

	public static IxsaliaPreferenceManager getDbHelper() {
		return DbCommonMethod.instance.getPreferenceManager();
	}

	/** 同 getDbHelper() */
	public static IxsaliaPreferenceManager getPreferences() {
		return getDbHelper();
	}

	/** 同 getDbHelper() */
	public static IxsaliaPreferenceManager getPreferenceManager() {
		return getDbHelper();
	}

	public static void initNetwork() {
		// The three hosts are read once here and captured by the interceptor below, so a later
		// change in AppPaths is not seen until initNetwork runs again.
		ArrayList services = new ArrayList<>();
		services.add(AppPaths.instance.getPrimaryHost());
		services.add(AppPaths.instance.getSecondaryHost());
		services.add(AppPaths.instance.getThirdHost());
		NetworkConfigurator.instance.init(
				getInstance(),
				AppPaths.instance.getNetworkBaseUrl(),
				AppLogger.instance.getLogger(),
				new ApiInterceptor() {

					@Nullable
					@Override
					public InterceptResult intercept(@NonNull Request.Builder builder) {
						// The active shop id is read from preferences on each request, not once at
						// setup, so switching shops affects the very next call.
						return RequestInterceptor.instance.intercept(builder, services, getDbHelper().getActiveShopId());
					}
				});
		// 请求过慢时记下, 收银界面显示网络较慢的解决办法
		NetworkConfigurator.instance.setRequestTimeListener(millis -> getDbHelper().recordRequestTime(millis));
	}

	public static void initRetrofit() {
		// Builds two Retrofit instances that differ only in their OkHttp client, the default one
		// and the file client, stored in RetrofitHolder.retrofit and RetrofitHolder.fileRetrofit.
		Retrofit.Builder mBuilderDefault = new Retrofit.Builder().client(HttpClients.defaultClient);
		// Callbacks run on the main thread, as on Android, also on hosts where Retrofit does not
		// detect Android (its check is the VM name).
		mBuilderDefault.callbackExecutor(RootApplication::runOnMainThread);
		mBuilderDefault.baseUrl(AppPaths.instance.getRetrofitBaseUrl());
		// Retrofit asks converter factories in the order they are added, so ResponseConverter gets
		// first pick of each type and Gson handles the rest.
		mBuilderDefault.addConverterFactory(new ResponseConverter());
		mBuilderDefault.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(GsonHolder.defaultGson));
		RetrofitHolder.retrofit = mBuilderDefault.build();

		Retrofit.Builder mBuilderApk = new Retrofit.Builder().client(HttpClients.getFileClient());
		mBuilderApk.callbackExecutor(RootApplication::runOnMainThread);
		mBuilderApk.baseUrl(AppPaths.instance.getRetrofitBaseUrl());
		mBuilderApk.addConverterFactory(new ResponseConverter());
		mBuilderApk.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(GsonHolder.defaultGson));
		RetrofitHolder.fileRetrofit = mBuilderApk.build();
	}

	public static void initUploadTracker() {
		MessageRequestManager.getInstance().setServerUrl(AppPaths.instance.getMessageServerUrl());
		MessageRequestManager.getInstance().setApiUrl(ApiUrls.instance.getMessageApiUrl());
		MessageRequestManager.getInstance().setUploadUrl(ApiUrls.instance.getMessageUploadUrl());
		MessageRequestManager.getInstance().setQueryUrl(ApiUrls.instance.getMessageQueryUrl());
	}

	/**
	 * 在主线程执行，已在主线程时直接执行
	 */
	public static void runOnMainThread(Runnable runnable) {
		if (Looper.getMainLooper() == Looper.myLooper()) {
			runnable.run();
		} else {
			// Off the main thread the runnable is only queued, so it runs later rather than before
			// this method returns; mainHandler must already have been set by onCreate.
			getInstance().mainHandler.post(runnable);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			// Installs the policy as built at this point, replacing the VM policy in effect; the
			// detectFileUriExposure call below changes only the builder.
			StrictMode.setVmPolicy(builder.build());
			builder.detectFileUriExposure();
		}

		// Assigned before GlobalConfig and createVersionInfo run, so code they call can already
		// use getInstance().
		RootApplication.instance = this;
		GlobalConfig.instance.init(this);
		GlobalConfig.instance.applySetting(getDbHelper().getGlobalSetting());

		versionInfo = createVersionInfo();
		// Created last, so mainHandler is still null while createVersionInfo runs, and a post from
		// another thread at that point would fail.
		mainHandler = new Handler(getMainLooper());
	}

	protected LQKVersion.VersionInfo getVersionInfo() {
		return versionInfo;
	}

	@Override
	public void setOldDbVersion(int oldDbVersion) {
		// Stores the old database version statically in dbVersion for other classes to read.
		dbVersion = oldDbVersion;
	}

	@Override
	public boolean checkAndClearBackup() {
		// The second argument is passed as true; the backup files are cleared only when this check
		// reports a change, and that flag is what gets returned.
		boolean bChanged = BackupFileHelper.checkBackupFiles(getInstance(), true);
		if(bChanged) {
			BackupFileHelper.clearBackupFiles(getInstance());
		}
		return bChanged;
	}

	@Override
	public boolean isDbFeatureEnabled(){
		return DbFeatureConfig.getInstance().isEnabled();
	}

	@Override
	public boolean isCustomVersion() {
		return LQKVersion.isCustomVersion();
	}

	@Override
	public int getVersionCode() {
		return LQKVersion.getVersionCode();
	}

	@Override
	@NonNull
	public String getVersionName() {
		return LQKVersion.getVersionName();
	}

	@NonNull
	@Override
	public String getFileReceiverUrl() {
		// Appends a fixed script name to the file server base without adding a separator, so a
		// base of "srv/" gives "srv/fileReciever.php".
		return AppPaths.instance.getFileServerUrl() + "fileReciever.php";
	}

	@NonNull
	@Override
	public String getUploadUrl() {
		return ApiUrls.instance.getUploadUrl();
	}

	@NonNull
	@Override
	public String getFileSenderUrl() {
		return AppPaths.instance.getFileServerUrl() + "fileSender.php";
	}

	@NonNull
	@Override
	public String getAppKey() {
		return PosConstants.APP_KEY;
	}

	@NonNull
	@Override
	public String getAppSecret() {
		return PosConstants.APP_SECRET;
	}

	@NonNull
	@Override
	public String getAppId() {
		return PosConstants.APP_ID;
	}

	@NonNull
	@Override
	public String encodeString(@NonNull String username) {
		return StringEncoder.encode(username);
	}

	@NonNull
	@Override
	public String getSettingText() {
		return AppSettings.getInstance().getSettingText();
	}

	@Override
	public boolean isSettingEnabled() {
		return AppSettings.getInstance().isSettingEnabled();
	}

	@Override
	public boolean isOptionEnabled() {
		return AppSettings.getInstance().isOptionEnabled();
	}

	@NonNull
	public MessageRequest getMessageRequest() {
		return MessageRequestManager.getMessageRequest();
	}

	@NonNull
	@Override
	public String getSyncUrl() {
		return ApiUrls.instance.getSyncUrl();
	}

	@NonNull
	@Override
	public String getBackupPath() {
		// Returns "" when BackupFileHelper says the backup is not ready, so callers get a non-null
		// string either way.
		return BackupFileHelper.isBackupReady() ? BackupFileHelper.getBackupPath() : "";
	}

	@Override
	@NonNull
	public boolean checkTable(@NonNull String tableName) {
		return NetworkRequester.checkTable(tableName);
	}

	@Override
	public void uploadFile(@NonNull String bucket, @NonNull String fileName, @NonNull File file) throws ServiceException, ClientException, IOException {
		OssUploader.uploadFile(bucket, fileName, file);
	}

	@Override
	public void uploadObject(@NonNull String bucket, @NonNull String fileName, @NonNull File file) throws ServiceException, ClientException {
		OssUploader.uploadObject(bucket, fileName, file);
	}

	@NonNull
	@Override
	public String getDownloadUrl() {
		return ApiUrls.instance.getDownloadUrl();
	}

	@Override
	public OnlineSyncRespond syncOnline(@NonNull String data, boolean bReTryAgain) {
		OnlineSyncClient onlineSyncClient = OnlineSyncClient.instance;
		try {
			// Any Exception from the sync is logged and turned into a failed OnlineSyncRespond
			// carrying the exception message, so callers get a result instead of a throw.
			return onlineSyncClient.sync(data, bReTryAgain);
		} catch (Exception e) {
			DbLogger.logger.logError(e);
			DbLogger.logger.logMessage("请求实时同步失败", e.getMessage());
			e.printStackTrace();
			return new OnlineSyncRespond( false, 0, e.getMessage());
		}
	}

	@Override
	@NotNull
	public NetworkResponse3 queryTables(@NotNull JSONArray uuids) {
		// Sends the active shop id, the stored user name and password, and the table uuids, with
		// both query flags set to false.
		JSONObject jsonReq = new JSONObject();
		try {
			jsonReq.put("shop_id", getDbHelper().getActiveShopId());
			jsonReq.put("username", getDbHelper().getUserName());
			jsonReq.put("password", getDbHelper().getPassword());
			jsonReq.put("tables", uuids);
			jsonReq.put("isQueryReturn", false);
			jsonReq.put("isQueryDeletion", false);
		} catch (Exception e) {
			TrackLogger.ErrorLogger.logError(e);
		}
		return HttpRequester.instance.post(
				jsonReq.toString(),
				ApiUrls.instance.getSyncQueryUrl(),
				1);
	}

	@NonNull
	protected abstract LQKVersion.VersionInfo createVersionInfo();

	/**
	 * 获取字体包
	 */
	public static Typeface getIconTypeface(@NonNull Context context) {
		// Loaded on the first call from the application's assets under a class lock; later calls
		// return the cached Typeface.
		if (iconTypeface == null) {
			synchronized (RootApplication.class) {
				if (iconTypeface == null) {
					iconTypeface = Typeface.createFromAsset(getInstance().getAssets(), "iconfont/iconfont.ttf");
				}
			}
		}
		return iconTypeface;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Drops the cached token on any configuration change, so the next getCachedToken call
		// returns "".
		cachedToken = null;
	}

}
