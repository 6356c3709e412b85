/*
 * Drives a shop's login screen. It builds the views, restores recent phone numbers, and on a login
 * tap runs a staged pipeline: input, storage, network and local-account checks, then either a
 * credential call through AppUpgradeManager or an online sync login on a worker thread. That
 * worker's download and merge results come back through Handlers on the main thread. Every stage
 * is reported to a LoginTraceSession opened by beginLoginTrace, and a 30-second timer logs a
 * slow-login warning while that session is active. After the account is saved, the flow runs the
 * shop-expiry check, the stock upgrade, web core loading, the LoginView cloud-service callbacks
 * and the wallet-status query, which picks the next activity and finishes this one. The worker
 * thread writes syncManager and syncResponse and the handlers read them; onStop writes the
 * listPhones history back to preferences, and onDestroy releases the receivers and the dual-screen
 * binding.
 */
package com.ixsalia.login.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixsalia.backup.BackupManager;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.cloudservice.check.AppUpgradeManager;
import com.ixsalia.cloudservice.check.CloudServiceCheckPresenter;
import com.ixsalia.cloudservice.check.LoginRequest;
import com.ixsalia.cloudservice.check.LoginView;
import com.ixsalia.cloudservicefee.CloudServiceFeeActivity;
import com.ixsalia.cloudservicefee.CloudServiceSmsActivity;
import com.ixsalia.cloudservicefee.dialog.CloudServiceFeeDialog;
import com.ixsalia.cloudservicefee.entity.CloudServiceCheck;
import com.ixsalia.crash.model.CrashApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.base.DbKeyBuilder;
import com.ixsalia.db.base.UserLoginDb;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.constants.DbConstants;
import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.db.entity.ShopExpireInfo;
import com.ixsalia.db.loginlog.LoginLogRepository;
import com.ixsalia.db.loginlog.LoginTraceSession;
import com.ixsalia.db.model.UserQueryHelper;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.sync.MonthDbSync;
import com.ixsalia.db.sync.SyncCallback;
import com.ixsalia.db.sync.SyncRegistry;
import com.ixsalia.db.sync.SyncResponse;
import com.ixsalia.db.util.DateUtil;
import com.ixsalia.db.util.DbLogger;
import com.ixsalia.deviceinfo.DeviceInfoUploader;
import com.ixsalia.doc.DatabaseSession;
import com.ixsalia.doc.SettlementUtil;
import com.ixsalia.edition.EditionConfig;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.main.LoadingDialog;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.main.X5LoadCallback;
import com.ixsalia.main.X5WebViewLoader;
import com.ixsalia.member.setting.MemberRankDiscountManager;
import com.ixsalia.milestone.HintPopup;
import com.ixsalia.network.NetworkKeys;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.network.diagnose.NetworkDiagnoseActivity;
import com.ixsalia.network.service.AppInstallReceiver;
import com.ixsalia.network.service.DownloadServiceManager;
import com.ixsalia.online.OnlineSession;
import com.ixsalia.pos.OnlinePaySubmitInfoActivity;
import com.ixsalia.pos.PosDownloaderAfterLogin;
import com.ixsalia.pos.model.onlinepay.BindResult;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.pos.settings.PricesOfStoresActivity;
import com.ixsalia.print.StartupPrinter;
import com.ixsalia.print.dualscreen.DualScreenPresentation;
import com.ixsalia.print.dualscreen.DualScreenService;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.product.LoadingWaitDialog;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.dns.ChangeDnsActivity;
import com.ixsalia.setting.dns.DnsSettings;
import com.ixsalia.sync.client.SyncManager;
import com.ixsalia.sync.client.SyncSession;
import com.ixsalia.track.TrackManager;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.ui.SimpleTextWatcher;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.QrCodeTipDialog;
import com.ixsalia.ui.keybord.KeyBoardHelper;
import com.ixsalia.ui.keybord.KeyBoardLinearlayout;
import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.AliLogUtils;
import com.ixsalia.util.CommonUtils;
import com.ixsalia.util.DataChangeNotifier;
import com.ixsalia.util.DeviceUtils;
import com.ixsalia.util.EditTextHelper;
import com.ixsalia.util.HtmlFormatter;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.SoundPlayer;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.TagTemplatePrinter;
import com.ixsalia.util.common.JsonUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.encrypt.EncryptUtil;
import com.ixsalia.util.file.StorageUtil;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.network.ApiClient;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.ixsalia.util.system.ServiceHelper;

import hugo.weaving.DebugLog;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 登录界面
 */

public class LoginActivity extends ActivityRoot implements LoginView, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Delay before the slow-login warning runs. beginLoginTrace posts slowLoginRunnable with this
     * value, so the warning fires 30 seconds after a login tap unless cancelSlowLoginTimer removes
     * it first.
     */
    private static final long SLOW_LOGIN_TIMEOUT_MS = 30_000L;
    private static String TAG = LoginActivity.class.getSimpleName();

    /**
     * Set to this in onCreate. Inner callbacks use it where they need the activity as a Context,
     * such as the stock-upgrade wait dialog, the local-login error text and the colour lookup in
     * showPayInfoTip.
     */
    private Context mContext;
    /**
     * Links the on-screen keypad to the account and password fields; init builds it with the
     * shared sound player, which onDestroy releases.
     */
    private KeyBoardHelper keyboard;
    private SoundPlayer sound = null;

    /**
     * 向左
     */
    private static final int TOLEFT = 1;
    /**
     * 向右
     */
    private static final int TORINGHT = 2;
    /**
     * Counts credential callbacks that report accountUpdated. Once it reaches 2, a failed server
     * result no longer stops the login and the local account is used instead.
     */
    private int loginTimes = 0;
    /**
     * 确认退出后置为true，销毁时结束进程
     */
    private boolean exist = false;

    /**
     * 客服热线 显示提示
     */
    String sCustomerCalls;
    /**
     * 客服热线 长度
     */
    int nCustomerCallsLength;
    /**
     * 客服热线 向左
     */
    int toLeftCount = 0;
    /**
     * 客服热线 向右
     */
    int toRinghtCount = -1;

    /**
     * Holder for every view of the inflated login layout. onCreate builds it before any listener
     * or resource setup, and all later methods read it without a null check.
     */
    protected LoginContent content;

    /**
     * Makes one session's slow-login warning fire at most once; beginLoginTrace resets it for each
     * new tap.
     */
    private boolean slowLoginNotified;
    /**
     * Set when the slow-login timer fires while the page is not resumed. onResume then shows the
     * deferred prompt, and cancelSlowLoginTimer clears the flag.
     */
    private boolean slowLoginPromptPending;
    /**
     * True between onResume and onPause. Decides whether the slow-login prompt is shown at once or
     * deferred.
     */
    private boolean loginPageResumed;

    /**
     * The pending warning task, kept so cancelSlowLoginTimer can remove exactly this runnable from
     * loginTraceHandler.
     */
    private Runnable slowLoginRunnable;
    /**
     * Created on the main thread with the no-argument constructor, so the slow-login runnable runs
     * there. onDestroy removes all its callbacks.
     */
    private final Handler loginTraceHandler = new Handler();
    /**
     * Current login trace. It stays null until the first tap, so stage calls made before that,
     * such as the automatic phone login in init, record nothing.
     */
    private LoginTraceSession loginTraceSession;
    /**
     * Backs the help popup. It holds the network channel names first, then the diagnose entry,
     * then the login log entry; the item click handler in initNetworkChannel relies on this order.
     */
    private final List<String> helpMenuItems = new ArrayList<>();
    private ArrayAdapter<String> helpMenuAdapter;
    private ListPopupWindow helpPopupWindow;

    /**
     * Read from preferences in onCreate. It enables the automatic phone login in init and makes
     * onDestroy mark the user as logged out.
     */
    private boolean isNeedLogin = false;

    /**
     * Stays true until uploadMonthDb finds a connection, so login retries the month upload once if
     * the first attempt in onCreate had no network.
     */
    private boolean isNeedUploadMonthDb = true;

    /**
     * Low-storage dialog, built on the first failed space check and reused on later checks.
     */
    ConfirmDialog backPcd;
    /**
     * Progress dialog for the web core download. It is created on the first progress callback and
     * set back to null when closed, so a later download builds a new one.
     */
    private LoadingDialog x5LoadDialog;

    /**
     * 多屏异显服务
     */
    private DualScreenService dualScreenService;
    private DualScreenPresentation presentation;
    /**
     * Records that bindService was called, so unbindDualScreenService unbinds only once and skips
     * when no binding was made.
     */
    private boolean dualScreenServiceBounded = false;

    /**
     * On connect it takes the presentation from the local binder, hides the VIP and member panels,
     * and puts the start-screen image behind the second screen. On disconnect both references are
     * cleared.
     */
    private ServiceConnection dualScreenConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            dualScreenService = ((DualScreenService.LocalBinder)service).getService();
            presentation = dualScreenService.getPresentation();
            presentation.setVipPanelVisible(false);
            presentation.setMemberPanelVisible(false);
            presentation.getController().setBackground(getResources().getDrawable(R.drawable.startscreen_bg_image));
        }

        public void onServiceDisconnected(ComponentName name) {
            presentation = null;
        	dualScreenService = null;
        }
    };

    /**
     * Login phone history, newest first. showLoginHistory fills it, saveSettings reorders it, and
     * onStop joins it back into preferences.
     */
    ArrayList<String> listPhones = null;
    
    /**
     * Toggles the hotline text: a hidden text starts the typing-in animation, and a visible one
     * starts the erasing animation.
     */
    View.OnClickListener l_info_Lsn = new View.OnClickListener() {

        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
        	if (content.customerCallsText.getVisibility() != View.VISIBLE) {
            	showServicePhone();
            } else {
            	hideServicePhone();
            }
        }
    };
    private final long animationTime = 2000L;
    /**
     * Start time of the progress animation, recorded by showProgress.
     */
    private long animationStartTime = -1L;

    private long startLoginTime = 0;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            "android.permission-group.STORAGE"
    };

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * True until the first update check has run in onResume. It is passed to checkUpdate and
     * cleared right after, so only that first call receives true.
     */
    private boolean isFirstEntry = true;
    /**
     * Handles update checks, credential login, the automatic phone login and the splitting and
     * joining of the phone history. init creates it before showLoginHistory, which needs it.
     */
    private AppUpgradeManager loginController;

    private AppInstallReceiver apkInstallReceiver;

    /**
     * Listens for APK download progress and unregisters itself at 100 percent. That is why
     * onDestroy unregisters it inside a try block.
     */
    private DownloadProgressReceiver receiver;

    /**
     * Timestamps for the sync-login durations logged by mergeDataResultHand and LoginResult.
     */
    private long nLoginServerEndTime;
    private long nLoginServerStartTime;
    private long nLoginOverTime;

    /**
     * Runs the cloud service check. Its outcome arrives through the LoginView methods
     * cloudServiceCheckPass, cloudServiceBindPhone, cloudServiceAuthDialog and cloudServiceFee.
     */
    private CloudServiceCheckPresenter loginPresenter;
    /** 数据同步管理 */
    private SyncManager syncManager;
    /** 同步登陆返回数据 */
    SyncResponse syncResponse;
    /**
     * Receives the backup-server download result posted by the worker thread in
     * verifyPasswordOnline. The handler is created during construction on the main thread, so the
     * merge below runs on the main thread.
     */
    Handler balanceServerDownloadHandler = new Handler() {
    	/**
    	 * 接收处理消息。
    	 * 
    	 * @param msg 被处理的消息
    	 */
    	@Override
    	public void handleMessage(Message msg) {
    	    // msg.obj is the Boolean returned by downloadBackup. msg.what is copied unchanged into
    	    // the message for the merge or failure handler.
    	    boolean sync_result = (Boolean) msg.obj;
    	    if (sync_result) {
                finishLoginStage("BACKUP_DOWNLOAD", "RESPONSE", 1, getString(R.string.login_log_backup_success));
                startLoginStage("DATABASE_MERGE", "PROCESS", 0, getString(R.string.login_log_merge_start));
    	        AppLogger.info("直接从下载服务器下载文件成功.");
    	        // The merge reads the syncResponse field the worker stored, so that field must be
    	        // set before this message is posted.
    	        boolean merge = syncManager.mergeData(syncResponse);
	            // A fresh Message is built because the one being dispatched is still in use and
	            // cannot be sent again.
	            Message mmsg = new Message();
	            mmsg.obj = merge;
	            mmsg.what = msg.what;
	            mergeDataResultHand.sendMessage(mmsg);
    	    } else {
                finishLoginStage("BACKUP_DOWNLOAD", "RESPONSE", 3, getString(R.string.login_log_backup_failed));
    	        AppLogger.info("直接从下载服务器下载文件失败.");
    	        Message mmsg = new Message();
                mmsg.what = msg.what;
                failUIHandler.sendMessage(mmsg);
    	    }
    	}
    };
    /**
     * 同步下载oss 
     */
    Handler MultithreadOSSDownloadHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    	    // msg.what carries the OSS outcome: 1 continues to the merge, 0 marks a forced reload
    	    // and restarts online verification, and any other value is ignored.
    	    int totalResult = msg.what;
    	    AppLogger.debug(TAG, "MultithreadOSSDownloadHandler = " + msg.what);
    	    if (1 == totalResult) {// 下载文件成功.
                finishLoginStage("OSS_DOWNLOAD", "RESPONSE", 1, getString(R.string.login_log_oss_success));
                startLoginStage("DATABASE_MERGE", "PROCESS", 0, getString(R.string.login_log_merge_start));
                AppLogger.info("OSS下载文件成功.开始合并下载文件. ");

                boolean merge = syncManager.mergeData(syncResponse);
                Message mmsg = new Message();
                mmsg.obj = merge;
                mmsg.what = msg.what;
    	        mergeDataResultHand.sendMessage(mmsg);
            } else if (0 == totalResult) {// 下载文件失败.
                finishLoginStage("OSS_DOWNLOAD", "RESPONSE", 2, getString(R.string.login_log_oss_failed));
                AppLogger.info("OSS下载文件失败. " +
                        "重新开始验证过程，并从下载服务器下载文件. ");
                // The preference manager is closed at once; the retry in verifyPasswordOnline
                // opens its own instance.
                IxsaliaPreferenceManager mIxsaliaPreferenceManager = new IxsaliaPreferenceManager(LoginActivity.this);
		        mIxsaliaPreferenceManager.setForceReload(true);
				mIxsaliaPreferenceManager.close();
				// Reruns the whole sync login on a new worker thread with hasAccount false, so a
				// successful retry goes through the download-source choice again.
				verifyPasswordOnline(false);
    	    }
    	}
    };
    
    /**
     * 数据合并完成
     */
    Handler mergeDataResultHand = new Handler() {
    	/**
    	 * 接收处理消息。
    	 * 
    	 * @param msg 被处理的消息
    	 */
    	@Override
    	public void handleMessage(Message msg) {
        	// Cleared before either branch, so both the success and the failure path start with no
        	// merge marked as running.
        	syncManager.getMergeState().setMerging(false);
    	    boolean mergeSuccess = (Boolean) msg.obj;
    	    if (mergeSuccess) {
                finishLoginStage("DATABASE_MERGE", "RESULT", 1, getString(R.string.login_log_merge_success));
    	        AppLogger.info("合并下载文件成功. ");
    	        nLoginOverTime = System.currentTimeMillis();
    	        AppLogger.debug("_Login", "下载时长：" + (nLoginOverTime - nLoginServerEndTime) + "毫秒");
    	        AppLogger.debug("_Login", "登陆总时长：" + (nLoginOverTime - nLoginServerStartTime) + "毫秒");
                // LoginResult records the server end time and continues into onDownLoadOver(true).
                LoginResult();
    	    } else {
                finishLoginStage("DATABASE_MERGE", "RESULT", 3, getString(R.string.login_log_merge_failed));
    	        AppLogger.info("合并下载文件失败. ");
    	        // Message.obtain(msg) copies what and obj into a new message, so the one being
    	        // handled is not resent.
    	        failUIHandler.sendMessage(Message.obtain(msg));
    	    }
    	}
	};

    /**
     * Creates the QR tip dialog only on first access.
     */
    private LazyHolder<QrCodeTipDialog> qrCodeTipDialog = new LazyHolder<QrCodeTipDialog>() {
        @Override
        protected QrCodeTipDialog create() {
            return new QrCodeTipDialog(LoginActivity.this.getActivity());
        }
    };
    
    /**
     * Shared end point for sync-login failures from the worker thread, the backup and merge
     * handlers and the merge result. It closes the trace, shows the error text and finally
     * restores the login button.
     */
    Handler failUIHandler = new Handler() {	
    	/**
    	 * 接收处理消息。
    	 * 
    	 * @param msg 被处理的消息
    	 */
    	@Override
    	public void handleMessage(Message msg) {
            // Blames the stage the trace was in when the failure arrived. It falls back to
            // SYNC_LOGIN when there is no session or no current stage.
            String failureStage = loginTraceSession == null
                    ? "SYNC_LOGIN"
                    : loginTraceSession.getCurrentStage();
            finishLoginTraceFailure(TextUtils.isEmpty(failureStage) ? "SYNC_LOGIN" : failureStage);
            DbLogger.INSTANCE.logError("failUIHandler", "登录过程失败.开始更新失败界面的UI ");
    	    // The error text and the OSS and backup resets happen only when no sync is running;
    	    // the progress is hidden either way.
    	    if (!syncManager.isSyncing()) {
    	    	syncManager.getMergeState().setMerging(false);

            	Object responseObj = msg.obj;

            	// obj is the SyncResponse when the server answered. It is null when no response
            	// was stored before the failure.
            	if(responseObj != null && responseObj instanceof SyncResponse){
            		SyncResponse response = (SyncResponse)responseObj;
            		// For the account-expired code (-7) the body is parsed for shop expiry details
            		// and shown in the expiry dialog. If that parse returns null, the usual
            		// code-to-text mapping is shown instead.
            		if(ACCOUNT_EXPIRED.equals("" + response.getCode())){//判断返回对象
            			String body= response.body;
            			if(!StringUtil.isEmpty(body)){
            				JSONObject loginjsonObject;
							try {
								loginjsonObject = new JSONObject(body);
							} catch (JSONException e) {
								// A body that is not valid JSON becomes an unchecked exception
								// thrown out of this handler.
								throw new RuntimeException(e);
							}
            				ShopExpireInfo shopExpireInfo=parseLoginResponse(loginjsonObject);
            				if(shopExpireInfo!=null){
            					showShopExpireTimeDialog(shopExpireInfo);
            				}else{
            					content.errorLogText.setText(getUserVerifiedMessage("" + response.getCode(),
                					response.getMessage()));
            				}
            			}
            		}else {
            			content.errorLogText.setText(getUserVerifiedMessage("" + response.getCode(),
            					response.getMessage()));
            		}        		
            	} else {
            		// With no response object, the generic no-server-response text is shown.
            		content.errorLogText.setText(getString(R.string.pos_login_no_server_response));
            	}
    			// Resets the OSS and backup flags to the same starting state that
    			// verifyPasswordOnline sets at the start of each attempt.
    			syncManager.getOssState().reset();
    			syncManager.getBackupState().clear();
            }
    	    hideProgress();
    	}
    };

    public LoginActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before any Rx chain is added to it; onDestroy disposes it.
        compositeDisposable = new CompositeDisposable();
        AppPaths.instance.setEnabled(false);

        mContext = this;

        // Inflates the login layout into the window's root view. Every later setup step uses these
        // holders.
        content = LoginContent.fromActivity(this);
        // Posted, so it runs after onCreate has finished and init has restored the account text.
        // An empty account field gets the focus, otherwise the password field does.
        content.rootView.post(() -> {
            if (StringUtil.isEmpty(content.accountInput.getText().toString())) {
                content.accountInput.requestFocus();
            } else {
                content.passwordInput.requestFocus();
            }
        });
        isNeedLogin = RootApplication.getIxsaliaPreferenceManager().isLoginRequired();
        // Registered first. It is unregistered either in toStartActivity or in onDestroy.
        registerBroadcastReceiver();
        //加载需要根据条件改变的控件
        setupViewResources();
        setViewListeners();

        initDnsButtonVisibility();
        init();
        // Tries the month database upload as soon as the screen opens; login retries it if there
        // was no network here.
        uploadMonthDb();
    }

    /**
     * Acts only with a connection. It clears the retry flag and schedules the upload on the io
     * scheduler, so the UI thread is not blocked and login does not start a second upload.
     */
    private void uploadMonthDb() {
        if (NetworkUtil.isNetworkConnected(this)) {
            isNeedUploadMonthDb = false;
            Schedulers.io().scheduleDirect(MonthDbSync.INSTANCE::upload);
        }
    }

    /**
     * Decides whether the agreement screen comes before the next page. It returns true only when
     * the agreement is unsigned, a network is present, and the edition is neither custom nor
     * phone-login. Example: unsigned, online, standard edition gives true; the same shop offline
     * gives false.
     */
    private boolean checkJumpAgreement(){
        // 是否跳转到服务协议
        ClothesAutoSaleSettings clothesAutoSaleSettings = new ClothesAutoSaleSettings(this);
        boolean isAgree = clothesAutoSaleSettings.isAgreementSigned();
        clothesAutoSaleSettings.close();
        boolean isTraceLog = EditionConfig.getInstance().isCustomEdition() || EditionConfig.getInstance().isPhoneLogin();
        return !isAgree && CommonUtils.hasNetwork(RootApplication.getInstance()) && !isTraceLog;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Hardware scan keys act as the login button. The click fires on key up, and both down and
        // up events are consumed so they never reach the focused field.
        if(CommonUtils.isScanKey(event.getKeyCode())){
            if (event.getAction() == KeyEvent.ACTION_UP) {
                content.loginButton.performClick();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * 初始化
     */
    private void init() {

        // Builds the help popup first; showSlowLoginPrompt and the help button expect
        // helpPopupWindow to exist.
        initNetworkChannel();

        Pair<String, Integer> curLanguage = getCurLanguage();
        content.topBar.tvLanguage.setText(curLanguage.first);
        content.topBar.ivLanguage.setImageResource(curLanguage.second);

        // Language picker. Choosing an entry stores its code and relaunches this activity in a
        // cleared task, so every view is rebuilt in the new language.
        final ListPopupWindow languagePopupWindow = new ListPopupWindow(getActivity());
        languagePopupWindow.setWidth(300);
        String[] languageCode = getResources().getStringArray(com.ixsalia.vip.R.array.language_code);
        String[] languageStrings = getResources().getStringArray(com.ixsalia.vip.R.array.language_strings);
        final ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getActivity(),
                com.ixsalia.db.R.layout.item_language_simple_text, languageStrings);
        // The clicked position indexes the code array, the image array and the adapter alike, so
        // the three resources must list languages in the same order.
        languagePopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            TrackViewHelper.trackViewOnClick(parent, view, position);
            content.topBar.tvLanguage.setText(languageAdapter.getItem(position));
            content.topBar.ivLanguage.setImageResource(languageImageArr[position]);
            languagePopupWindow.dismiss();

            selectLanguage(languageCode[position]);
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(com.ixsalia.db.R.anim.fading_in, com.ixsalia.db.R.anim.fading_out);
        });
        languagePopupWindow.setAdapter(languageAdapter);
        
        content.topBar.flLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                languagePopupWindow.setAnchorView(v);
                languagePopupWindow.show();
            }
        });

        // These three objects must exist before showLoginHistory, onResume and any login attempt,
        // all of which use them.
        loginController = new AppUpgradeManager(this);
        loginPresenter = new CloudServiceCheckPresenter(this);
        syncManager = new SyncManager(this);
        // When a sync finishes, DataChangeNotifier tells its listeners that data changed.
        syncManager.setCallback(() -> DataChangeNotifier.notifyChanged(getApplicationContext()));

        // The download button is hidden for retail, single-shop and lite-shop editions.
        if (EditionConfig.getInstance().isRetail()) {
            content.topBar.btnDownload.setVisibility(View.GONE);
        }
        if (EditionConfig.getInstance().isSingleShop() || EditionConfig.getInstance().isLiteShop()) {
            content.topBar.btnDownload.setVisibility(View.GONE);
        }
        // SharePreference中获取最新的登录手机号
        showLoginedPhone();
        // Runs after showLoginedPhone, so when a history exists its newest entry replaces the
        // last-phone text.
        showLoginHistory();
        
        // 清除preference文件当前内容
        cleanPreference(this);
        // cleanPreference removes the stored shop and user keys before application state is reset,
        // so no earlier session's identity stays active on the login page.
        RootApplication.resetState();

        // When this resource switch is off, the two integration flags set on the next lines are
        // turned off in preferences.
        if (!getResources().getBoolean(com.ixsalia.db.R.bool.pos_switch_meituandazhongdianping)) {
            getIxsaliaPreferenceManager().setMeituanEnabled(false);
            getIxsaliaPreferenceManager().setDianpingEnabled(false);
        }

        if (sound == null) {
            sound = new SoundPlayer();
        }
        // The keypad is bound to exactly the two input fields, in account-then-password order.
        keyboard = new KeyBoardHelper(this, new EditText[]{content.accountInput, content.passwordInput}, content.keyBoard, sound);

        receiver = new DownloadProgressReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.DOWNLOAD_RECEIVER");
        // Registers for the APK download broadcast; the receiver unregisters itself when progress
        // reaches 100.
        registerReceiver(receiver, filter);

        registerSDCardListener();

        startDualscreenServiceChecked();

        // Phone-login editions that require login try an automatic login. With a connection or
        // offline mode allowed, the controller fetches credentials and login runs; with neither,
        // only the tip dialog appears. No trace session exists yet, so these stages are not
        // recorded.
        if (EditionConfig.getInstance().isPhoneLogin()) {
            if (isNeedLogin) {
                if ((LQKVersion.isOfflineAllowed() || NetworkUtil.isNetworkConnected(this))) {
                    showProgress();
                    EditTextHelper.hideKeyboard(this);
                    clearErrorLog();
                    // The fetched phone and password are written into the fields before login,
                    // because verifyPasswordOnline and onDownLoadOver read the credentials back
                    // from those views.
                    loginController.chinaMobileLogin((result, value) -> {
                        if (result.isSuccess()) {
                            content.accountInput.setText(value.getPhone());
                            content.passwordInput.setText(value.getPassword());
                            login(value.getPhone(), value.getPassword());
                        } else {
                            setErrorLog(result.getMessage());
                            hideProgress();
                        }
                    });
                } else if (!LQKVersion.isOfflineAllowed() && !NetworkUtil.isNetworkConnected(this)) {
                    loginController.showTipDialog();
                }
            }
        }
        
	}

    private void startDualscreenServiceChecked() {
        // The service is started and bound only when a second display is available; otherwise no
        // binding is made.
        if (DualScreenService.isDualScreenAvailable(this)) {
            // 开启异显屏服务
            CommonUtils.startService(this, new Intent(this, DualScreenService.class));
            bindDualScreenService();
        }
    }

    private void setupViewResources() {
        // The register link follows a boolean resource, so builds can turn it on or off.
        if (!getResources().getBoolean(R.bool.register_account)) {
            content.registerText.setVisibility(View.GONE);
        } else {
            content.registerText.setVisibility(View.VISIBLE);
        }
        IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(this);
        // The animated shake image is shown once: the flag is cleared right after. A failed GIF
        // load keeps the image already set.
        if (ixsaliaPreferenceManager.shouldShowShake()) {
            try {
                GifDrawable shakeGifDrawable = new GifDrawable(getResources(), R.drawable.shake_phone);
                content.topBar.btnDownload.setImageDrawable(shakeGifDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ixsaliaPreferenceManager.setShakeAnimShown(false);
        } else {
            content.topBar.btnDownload.setImageResource(R.drawable.still_phone);
        }
        ixsaliaPreferenceManager.close();
    }


    /**
     * Looks up the top-bar views under the given root. The two LinearLayout lookups are local and
     * not kept.
     */
    public static class TopBarHolder {
        public ImageView ivTop;
        public TextView tvTitle;
        public TextView vRegister;
        public GifImageView btnDownload;
        public ImageView ivTopAuto;
        public View btnHint;
        FrameLayout flLanguage;
        ImageView ivLanguage;
        TextView tvLanguage;
        FrameLayout flNetworkChannel;
        TextView tvNetworkChannel;

        public TopBarHolder(View rootView) {
            ivTop = (ImageView) ViewFinder.find(rootView, R.id.ivTop);
            tvTitle = (TextView) ViewFinder.find(rootView, com.ixsalia.db.R.id.tv_title);
            vRegister = (TextView) ViewFinder.find(rootView, R.id.vRegister);
            btnDownload = (GifImageView) ViewFinder.find(rootView, R.id.btn_download);
            ivTopAuto = (ImageView) ViewFinder.find(rootView, R.id.ivTopAuto);
            btnHint = ViewFinder.find(rootView, R.id.btn_hint);
            flLanguage = (FrameLayout) ViewFinder.find(rootView, R.id.fl_language);
            LinearLayout llLanguage = (LinearLayout) ViewFinder.find(rootView, R.id.ll_language);
            ivLanguage = (ImageView) ViewFinder.find(rootView, R.id.iv_language);
            tvLanguage = (TextView) ViewFinder.find(rootView, R.id.tv_language);

            flNetworkChannel = (FrameLayout) ViewFinder.find(rootView, R.id.fl_network_channel);
            LinearLayout llNetworkChannel = (LinearLayout) ViewFinder.find(rootView, R.id.ll_network_channel);
            tvNetworkChannel = (TextView) ViewFinder.find(rootView, R.id.tv_network_channel);
        }
    }

    /**
     * View holder for the whole login layout. Instances come from fromActivity, fromWindow and
     * fromViewGroup, which inflate the layout into the window root.
     */
    public static class LoginContent {
        public View rootView;
        public TopBarHolder topBar;
        public AutoCompleteTextView accountInput;
        public KeyBoardLinearlayout keyBoard;
        public EditText passwordInput;
        public View loginButton;
        View iconTitleLayout;
        public ImageCheckBox passwordCheckBox;
        public TextView errorLogText;
        public TextView loginMsgText;
        public View progressView;
        public TextView loginLabel;
        public View wifiIcon;
        public TextView customerCallsText;
        public TextView infoButton;
        TextView registerText;
        public TextView dnsSettingButton;

        public LoginContent(View rootView) {
            this.rootView = rootView;
            topBar = new TopBarHolder(ViewFinder.find(rootView, R.id.llTop));
            accountInput = (AutoCompleteTextView) ViewFinder.find(rootView, R.id.actv_l_phone);
            keyBoard = (KeyBoardLinearlayout) ViewFinder.find(rootView, com.ixsalia.db.R.id.myKeyBoard);
            passwordInput = (EditText) ViewFinder.find(rootView, R.id.l_password);
            loginButton = ViewFinder.find(rootView, R.id.l_login);
            // The lookup result is not stored.
            ViewFinder.find(rootView, R.id.rlContent);
            iconTitleLayout = ViewFinder.find(rootView, R.id.ll_icon_title);
            passwordCheckBox = (ImageCheckBox) ViewFinder.find(rootView, R.id.icbPassword);
            errorLogText = (TextView) ViewFinder.find(rootView, R.id.tvErrorLog);
            loginMsgText = (TextView) ViewFinder.find(rootView, R.id.tvLoginMsg);
            progressView = ViewFinder.find(rootView, com.ixsalia.db.R.id.ivProgress);
            loginLabel = (TextView) ViewFinder.find(rootView, R.id.tvLoginLable);
            wifiIcon = ViewFinder.find(rootView, R.id.iv_wifi);
            customerCallsText = (TextView) ViewFinder.find(rootView, R.id.tvCustomerCalls);
            infoButton = (TextView) ViewFinder.find(rootView, R.id.l_info);
            registerText = (TextView) ViewFinder.find(rootView, R.id.tv_register);
            dnsSettingButton = (TextView) ViewFinder.find(rootView, R.id.btn_dns_setting);
        }

        public static LoginContent fromActivity(Activity activity) {
            return fromWindow(activity.getWindow());
        }

        public static LoginContent fromWindow(Window window) {
            return fromViewGroup(ViewFinder.findRoot(window));
        }

        public static LoginContent fromViewGroup(ViewGroup rootView) {
            // View.inflate with a parent attaches the layout to that parent and returns the
            // parent, so rootView ends up as the window's root view.
            return new LoginContent(View.inflate(rootView.getContext(), R.layout.login_10900, rootView));
        }
    }

    /**
     * The DNS button shows only when a non-empty active server is stored; any exception while
     * loading the settings hides it.
     */
    private void initDnsButtonVisibility() {
        try {
            // 检查是否配置了活动DNS服务器
            String activeServer = (String) DnsSettings.INSTANCE.load(this).getFirst();
            if (activeServer != null && !activeServer.isEmpty()) {
                content.dnsSettingButton.setVisibility(View.VISIBLE);
            } else {
                content.dnsSettingButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            content.dnsSettingButton.setVisibility(View.GONE);
        }
    }

    
    /** 
     * 清除preference文件当前内容
     * @param context 
     */
    public static void cleanPreference(Context context){
    	// Removes the shop, user, password, phone and service-return keys from the settings file.
    	// commit writes synchronously, so reloadUserInfo reads the cleared values.
    	SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.remove("shop_id");
        editor.remove("user_id");
        editor.remove("user_password");
        editor.remove("user_phone");
        editor.remove("SERVICE_RETURN");
        editor.commit();

        RootApplication.reloadUserInfo();

    }

    
    /** 
     * 绑定多屏异显服务
     */
    private void bindDualScreenService() {
        // BIND_AUTO_CREATE creates the service if needed. The bound flag is set right away, so
        // teardown unbinds even if the connection callback never arrived.
        Intent intent = new Intent(this, DualScreenService.class);
        bindService(intent, dualScreenConnection, BIND_AUTO_CREATE);
        dualScreenServiceBounded = true;
    }

    /**
     * 解绑多屏异显服务
     */
    private void unbindDualScreenService() {
        if (dualScreenServiceBounded) {
            unbindService(dualScreenConnection);
            dualScreenServiceBounded = false;
        }
    }


    /**
     * 断网监听器
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Listens for the app's own network-disconnection action. It then closes the web core dialog
     * and jumps straight to the next page through toStartActivity, which picks the offline target
     * when no network is present.
     */
    private void registerBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "pos_activity_network_disconnection": {
                        //断网了
                        ToastUtil.instance.showToast(R.string.pos_um_save_no_network);

                        closeX5Dialog();

                        toStartActivity();
                        break;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pos_activity_network_disconnection");
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

    }
    
    /**
     * 界面相应动作设置
     */
    private void setViewListeners() {
        // Wires the hotline toggle, the login button, the text watchers, the download and help
        // buttons, the register link and the DNS settings button.
        content.infoButton.setOnClickListener(l_info_Lsn);

        content.loginButton.setOnClickListener(new LoginClickListener());

        // 输入手机号码默认显示
        content.accountInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        addEditTextListener();
        
        // Clears the shake flag, opens the login dialog of a new AppUpgradeManager, and switches
        // to the still icon so the animation does not return.
        content.topBar.btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(getActivity());
                ixsaliaPreferenceManager.setShakeAnimShown(false);
                ixsaliaPreferenceManager.close();
                new AppUpgradeManager(getActivity()).showLoginDialog();
            	content.topBar.btnDownload.setImageResource(R.drawable.still_phone);
            }
        });

        // Without the industry display, the top image and title are hidden and the auto image is
        // shown instead.
        if (!getResources().getBoolean(com.ixsalia.util.R.bool.is_ShowingIndustry)) {
            content.topBar.ivTop.setVisibility(View.GONE);
            content.topBar.tvTitle.setVisibility(View.GONE);
            content.topBar.ivTopAuto.setVisibility(View.VISIBLE);
           
        }
        content.topBar.btnHint.setOnClickListener(new View.OnClickListener() {

        	/**
        	 * <p>Called when a view has been clicked.</p>
        	 *
        	 * @param v The view that was clicked.
        	 */
        	@Override
        	public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                showHelpMenu(v);
        	}
        });

        //注册
        content.registerText.setOnClickListener(new ActivityStartClickListener(this, RegisterAccountActivity.class));
        
        // DNS设置按钮点击监听器
        content.dnsSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                Intent intent = new Intent(LoginActivity.this, ChangeDnsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Both watchers clear the error text on every edit and colour the login label: gray when the
     * edited field is empty, the active colour only when both fields have text. Example: with the
     * account filled and the password empty, typing one password character turns the label active.
     */
    private void addEditTextListener() {
        content.accountInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // 清空错误日志中的提示信息
                clearErrorLog();
                String textPhone = content.accountInput.getText().toString().trim();
                //用户名为空，“登录”字体为灰色
                if (TextUtils.isEmpty(textPhone)) {
                    content.loginLabel.setTextColor(getResources().getColor(com.ixsalia.db.R.color.setting_text_color1));
                } else {
                    //验证密码
                    String password = content.passwordInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(password)) {
                        content.loginLabel.setTextColor(getResources().getColor(com.ixsalia.db.R.color.setting_text_color3));
                    }
                }
            }
        });
        content.passwordInput.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // 清空错误日志中的提示信息
                clearErrorLog();
                // Line breaks are stripped before the empty test, so a password made only of
                // newlines counts as empty and hides the show-password box.
                String textPassword = content.passwordInput.getText().toString().trim().replace("\n","");
                if (TextUtils.isEmpty(textPassword)) {
                    content.passwordCheckBox.setVisibility(View.GONE);
                    //密码为空，“登录”字体为灰色
                    content.loginLabel.setTextColor(getResources().getColor(com.ixsalia.db.R.color.setting_text_color1));
                } else {
                    //验证用户名
                    String user = content.accountInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(user)) {
                        content.loginLabel.setTextColor(getResources().getColor(com.ixsalia.db.R.color.setting_text_color3));
                    }

                    content.passwordCheckBox.setVisibility(View.VISIBLE);
                }
            }
        });

        ///设置显示、隐藏密码
        content.passwordCheckBox.setOnCheckedChangeListener(new ImageCheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(ImageCheckBox mImageCheckBox, boolean isChecked) {
                // Switches between plain and masked display, then moves the caret to the end of
                // the text.
                if (isChecked) {//显示密码
                    content.passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {//隐藏密码
                    content.passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                content.passwordInput.setSelection(content.passwordInput.getText().length());
            }
        });
    }

    /**
     * Registers AppInstallReceiver for package added, removed and replaced broadcasts. The package
     * data scheme is needed for these actions to match the filter.
     */
    public void registerSDCardListener() {
        apkInstallReceiver = new AppInstallReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        registerReceiver(apkInstallReceiver, intentFilter);
    }

    /**
     * 显示显示历史登录手机号列表
     */
    private void showLoginHistory() {
        // Splits the stored history string into the phone list, puts the newest entry in the
        // account field and moves focus to the password.
        IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(this);
        String phoneHistory = ixsaliaPreferenceManager.getPhoneHistory();
        ixsaliaPreferenceManager.close();

        listPhones = loginController.splitList(phoneHistory);
        if (listPhones.size() > 0) {
            content.accountInput.setText(listPhones.get(0));
            //密码框获得焦点
            content.passwordInput.requestFocus();
        }
        content.accountInput.setDropDownBackgroundResource(com.ixsalia.db.R.color.transparent);
        PhoneListAdapter adapter = new PhoneListAdapter(this, this, R.layout.login_user_phone_list_item, R.id.tvUserPhone, listPhones);
        content.accountInput.setAdapter(adapter);
        // Up to three entries, the dropdown wraps its content; beyond that it is capped at 120 dp
        // and scrolls.
        if (adapter.getCount() <= 3) {
            content.accountInput.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            content.accountInput.setDropDownHeight(DensityUtil.INSTANCE.dpToPx(this, 120.0F));
        }
    }

    private void showLoginedPhone() {
    	// Hides the wifi icon and restores the last login phone; an empty stored phone gives the
    	// account field the focus.
    	content.wifiIcon.setVisibility(View.GONE);
        IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(this);
        String phone = ixsaliaPreferenceManager.getLastPhone();
        ixsaliaPreferenceManager.close();
        // 获取上次登录手机号，在手机号输入框中显示
        content.accountInput.setText(phone);
        if (phone.equals("")) {
            content.accountInput.requestFocus();
        }
        // Except on the evako build, the password hint pops up once, posted so it is anchored
        // after the window is laid out. The flag is cleared after showing, so it does not repeat.
        if (!getResources().getBoolean(com.ixsalia.db.R.bool.is_evako)) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(getActivity());
                    if (ixsaliaPreferenceManager.shouldShowPasswordHint()) {
                        showPasswordHint();
                        ixsaliaPreferenceManager.setPasswordHintShown(false);
                    }
                    ixsaliaPreferenceManager.close();
                }
            });
        }
    }

    private void showPasswordHint() {
        final boolean isLoginByPhone = EditionConfig.getInstance().isPhoneLogin();
        // Builds five segments joined by line breaks: label and account hint, label and password
        // hint, then the steps. Labels use the main text colour and values the red colour.
        // Phone-login editions swap in phone-based hints for the fixed account hint and 123456.
        Spanned spanned = HtmlFormatter.format(
                "%s:%s<br>" +
                        "%s:%s<br>" +
                        "%s",
                new String[]{
                        getString(R.string.password_hint_id_label),
                        getString(isLoginByPhone ? R.string.mobile_phone_number_for_opening_business : R.string.password_hint_id),
                        getString(R.string.password_hint_pass_label),
                        isLoginByPhone ? getString(R.string.the_last_6_digits_of_the_phone_number) : "123456",
                        getString(R.string.password_hint_steps)
                },
                new HtmlFormatter.ColorSpanSpec[]{
                        HtmlFormatter.ColorSpanSpec.of(getResources().getColor(com.ixsalia.db.R.color.text_main_black)),
                        HtmlFormatter.ColorSpanSpec.of(getResources().getColor(com.ixsalia.db.R.color.red_color_10500)),
                        HtmlFormatter.ColorSpanSpec.of(getResources().getColor(com.ixsalia.db.R.color.text_main_black)),
                        HtmlFormatter.ColorSpanSpec.of(getResources().getColor(com.ixsalia.db.R.color.red_color_10500)),
                        HtmlFormatter.ColorSpanSpec.of(getResources().getColor(com.ixsalia.db.R.color.text_main_black)),
                }
        );
        HintPopup hintPopup = new HintPopup(this, spanned, 159, 329, R.drawable.hint_popup_background);
        // Shown below the help button and shifted 260 dp to the left.
        hintPopup.showAsDropDown(content.topBar.btnHint, -DensityUtil.INSTANCE.dpToPx(this, 260.0F), 0);
    }

    /**
     * Does nothing until initNetworkChannel has built the popup, or when the anchor is missing or
     * off screen. It does not call show again on a popup that is already showing.
     */
    private void showHelpMenu(View anchor) {
        if (helpPopupWindow == null || anchor == null || !anchor.isShown()) {
            return;
        }
        helpPopupWindow.setAnchorView(anchor);
        if (!helpPopupWindow.isShowing()) {
            helpPopupWindow.show();
        }
    }

    private void initNetworkChannel() {
        // The stored channel index picks the hint text directly, so it must fall within the hint
        // array.
        String[] networkChannelStrings = getResources().getStringArray(R.array.network_channel_strings);
        String[] networkChannelHintStrings = getResources().getStringArray(R.array.network_channel_hint_strings);
        int currentChannel = RootApplication.getIxsaliaPreferenceManager().getNetworkChannel();
        content.topBar.tvNetworkChannel.setText(networkChannelHintStrings[currentChannel]);

        final ListPopupWindow networkChannelPopupWindow = new ListPopupWindow(getActivity());
        networkChannelPopupWindow.setWidth(DensityUtil.INSTANCE.dpToPx(this, 240.0F));
        helpMenuItems.clear();
        for (String str : networkChannelStrings) {
            helpMenuItems.add(str);
        }
        helpMenuItems.add(getString(com.ixsalia.db.R.string.network_diagnose));
        helpMenuItems.add(getString(R.string.login_log_title));
        helpMenuAdapter = new ArrayAdapter<>(getActivity(), com.ixsalia.db.R.layout.item_language_simple_text, helpMenuItems);
        // Positions below the channel count select a channel, store it and reset AppPaths. The
        // first extra entry opens network diagnose and the second opens the login log. Example
        // with three channels: positions 0 to 2 switch the channel, 3 opens diagnose, 4 opens the
        // log.
        networkChannelPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            TrackViewHelper.trackViewOnClick(parent, view, position);
            if (position < networkChannelStrings.length) {
                RootApplication.getIxsaliaPreferenceManager().setNetworkChannel(position);
                AppPaths.instance.reset();
                content.topBar.tvNetworkChannel.setText(networkChannelHintStrings[position]);
            } else if (position == networkChannelStrings.length + 1) {
                startActivity(new Intent(this, LoginLogActivity.class));
            } else {
                startActivity(new Intent(this, NetworkDiagnoseActivity.class));
            }
            networkChannelPopupWindow.dismiss();
        });
        helpPopupWindow = networkChannelPopupWindow;
        helpPopupWindow.setAdapter(helpMenuAdapter);

        // The separate channel box stays hidden; channel choice is reached through the help menu
        // on btnHint.
        content.topBar.flNetworkChannel.setVisibility(View.GONE);
        content.topBar.btnHint.setVisibility(View.VISIBLE);

    }

    /**
     * 显示电话
     */
    private void showServicePhone() {
        // 清空错误日志中的提示信息
        clearErrorLog();


        content.customerCallsText.setVisibility(View.VISIBLE);

        // The hotline text and its length are read once and reused by both animations.
        if (sCustomerCalls == null) {
        	sCustomerCalls = getString(R.string.pos_login_customer_calls);
        	nCustomerCallsLength = sCustomerCalls.length();
        }

        // Starting at 1 shows the first character at once; each TOLEFT step adds one more.
        toLeftCount = 1;
        customerCallsHandler.sendEmptyMessage(TOLEFT);//显示客服热线
    }
    
    /** 客服热线 显示Handler */
    Handler customerCallsHandler = new Handler() {

    	/**
    	 * 接收处理消息。
    	 * 
    	 * @param msg 被处理的消息
    	 */
    	@Override
    	public void handleMessage(Message msg) {
    		// Types the hotline out and erases it one character every 20 ms. Example: a
    		// 10-character text reveals through lengths 1 to 10 in about 200 ms. Hiding counts
    		// down from 10 to 1, and one more message hides the view.
    		switch (msg.what) {
            // 向左移动显示客服热线
    		case TOLEFT:
                if (toLeftCount <= nCustomerCallsLength) {
                	content.customerCallsText.setText(sCustomerCalls.substring(0,
            				toLeftCount));
            		toLeftCount++;
            		customerCallsHandler.sendEmptyMessageDelayed(TOLEFT,
                        20);
            	}
    			break;
            // 向右移动隐藏客服热线
    		case TORINGHT:
                // The erase stops at length 1; the next message falls to the else branch and hides
                // the view.
                if (toRinghtCount >= 1 && toRinghtCount <= nCustomerCallsLength) {
                	content.customerCallsText.setText(sCustomerCalls.substring(0,
                			toRinghtCount));
            		toRinghtCount--;
            		customerCallsHandler.sendEmptyMessageDelayed(TORINGHT,
                        20);
            	} else {
            		content.customerCallsText.setVisibility(View.GONE);
            	}
    			break;
    		}
    	}
    	
    };

    /**
     * 隐藏客服电话
     */
    private void hideServicePhone() {
    	// Counts down from the full length. If the text was never shown, the length is 0, so the
    	// first message hides the view at once.
    	toRinghtCount = nCustomerCallsLength;
    	customerCallsHandler.sendEmptyMessage(TORINGHT);
    }
    
    /**
     * 显示登录错误信息
     * @param errorLog 错误信息
     */
    protected void setErrorLog(String errorLog) {
    	// Hides a visible hotline text before writing the error, so the two messages are not on
    	// screen together.
    	if (content.customerCallsText.getVisibility() == View.VISIBLE) {
    		content.customerCallsText.setVisibility(View.INVISIBLE);
    	}
        content.errorLogText.setText(errorLog);
    }

    /**
     * 清空登录错误信息
     */
    protected void clearErrorLog() {
    	content.errorLogText.setText("");
    }

    /**
     * 显示对话框
     */
    protected void showProgress() {
        // 禁用登入按钮
        content.loginButton.setClickable(false);

        // The button is disabled first, so a second tap cannot start another login while one runs;
        // hideProgress enables it again.
        animationStartTime = System.currentTimeMillis();
    	
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500L);
    	
        // Scales the label 1.5 times around its centre while fading it out over 500 ms; the
        // spinner then takes its place.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, content.loginLabel.getWidth()/2, content.loginLabel.getHeight()/2);
        scaleAnimation.setDuration(500L);
        
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        
        content.loginLabel.startAnimation(animationSet);
        
        content.loginLabel.setVisibility(View.GONE);
        content.progressView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏对话框
     */
    protected void hideProgress() {
        // Reverses showProgress: it stops the label animation, hides the spinner and message,
        // shows the label and makes the button clickable again.
        content.loginLabel.clearAnimation();

        content.progressView.setVisibility(View.GONE);
        content.loginMsgText.setVisibility(View.GONE);
        content.loginLabel.setVisibility(View.VISIBLE);
   		
    	content.loginButton.setClickable(true);
    }

    /**
     * Exit confirmation. Its onCancel callback finishes the activity and sets exist, so onDestroy
     * then ends the whole process.
     */
    private void showTips() {
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
                finish();
                exist = true;
            }

            @Override
            public void onNeutral() {
            }
        });
        dialog.setTitle(getString(com.ixsalia.db.R.string.lqj_exit_all));
        dialog.setMessage(getString(R.string.lqj_exit_confirm));
        dialog.setNegativeText(getString(com.ixsalia.db.R.string.lqj_cancel));
        dialog.setPositiveText(getString(com.ixsalia.db.R.string.lqj_ok));
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back without repeat opens the exit confirmation and is not passed on. Every other key
        // returns true and is treated as handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showTips();
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the slow-login timer and any pending trace callbacks before the base class
        // teardown.
        cancelSlowLoginTimer();
        loginTraceHandler.removeCallbacksAndMessages(null);
        if (helpPopupWindow != null) {
            helpPopupWindow.dismiss();
        }

        super.onDestroy();
        if (sound != null) {
            sound.release();
        }
        // May already be null when toStartActivity has unregistered it.
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        
        unbindDualScreenService();

        stopService(new Intent(getActivity(),
                DualScreenService.class));

        // Receivers may already be unregistered (the download receiver does this itself at 100
        // percent), so exceptions here are only printed.
        try {
            // 未注册或者异显不支持时不解绑
            if (dualScreenConnection != null && getPresentationDisplay() != null){
                unbindService(dualScreenConnection);
            }
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
            if(apkInstallReceiver != null){
                unregisterReceiver(apkInstallReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isNeedLogin) {
            RootApplication.getIxsaliaPreferenceManager().setLoggedIn(false);
        }

        compositeDisposable.dispose();
        // 确认退出后结束进程
        if (exist) {
            // After the exit confirmation, the application is terminated and the process exits.
            RootApplication.getInstance().onTerminate();
            System.exit(0);
        }
    }

    @Override
    public void onPause() {
        loginPageResumed = false;
        super.onPause();
        if (CommonUtils.isInBackground(this)) {
        }
    }

    /**
     * Shows any slow-login prompt deferred while the page was in the background, and clears the
     * login flag on the first resume. It checks for updates only when the APK download service is
     * not running, clearing isFirstEntry after that check. The startup printer runs on every
     * resume.
     */
    @Override
    public void onResume() {
        loginPageResumed = true;
        if (slowLoginPromptPending) {
            showSlowLoginPrompt();
        }
        if (isFirstEntry) {
            IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(this);
            ixsaliaPreferenceManager.setLoginFlag(false);
            ixsaliaPreferenceManager.close();
        }
        if (!DeviceUtils.isServiceRunning(this, "com.ixsalia.network.service.DownloadApkService")) {
            DownloadServiceManager.resetState();
            loginController.checkUpdate(isFirstEntry);
            isFirstEntry = false;
        }
        StartupPrinter startupPrinter = new StartupPrinter(this);
        startupPrinter.execute();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the phone history on every stop, so the reordering done by saveSettings survives
        // the activity, then drops pending OSS download messages.
        IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(this);
        ixsaliaPreferenceManager.setPhoneHistory(loginController.joinList(listPhones));
        ixsaliaPreferenceManager.close();
        MultithreadOSSDownloadHandler.removeCallbacksAndMessages(null);
    }
    @DebugLog
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 定义用户验证返回值常量
     */
    // 用户手机号码不存在
    public static final String PHONE_NOT_EXIST = "-1";
    // 用户登录密码错误或者加密错误
    public static final String PASSWORD_NOT_RIGHT = "-2";
    /**
     * 新增服务器返回消息
     * 只有服务器返回该结果时并且返回的消息不是空的情况下，才显示服务器返回消息
     */
    public static final String SERVER_MESSAGE = "-3";

    // 账户过期
    public static final String ACCOUNT_EXPIRED = "-7";
    public static int nStatusCode = 0;

    /**
     * 返回登录验证信息
     *
     * @param errorcode
     * @param errorBody
     * @return
     */
    public String getUserVerifiedMessage(String errorcode, String errorBody) {
        // Maps a server code string to the text shown. Example: "-1" gives the not-activated text
        // on phone-login editions and the phone-not-exist text otherwise; "-2" gives the
        // wrong-password text; "-3" with a body such as "Shop closed" shows that body; "-3" with
        // an empty body, or any other code, gives the server-exception text.
        if (errorcode.equals(PHONE_NOT_EXIST)) {
            if (EditionConfig.getInstance().isPhoneLogin()) {
                return getString(R.string.cashier_service_not_activated);
            } else {
                return getString(R.string.login_phone_not_exist);
            }
        } else if (errorcode.equals(PASSWORD_NOT_RIGHT)) {
            return getString(R.string.login_password_not_right);
        }else if(errorcode.equals(SERVER_MESSAGE)){
            if (!StringUtil.isEmpty(errorBody)) {
                return errorBody;
            } else {
                return getString(R.string.pos_login_server_exception);
            }
        } else {
            return getString(R.string.pos_login_server_exception);
        }
    }

    public void showShopExpireTimeDialog(ShopExpireInfo shopExpireInfo) {
        // Logs a warning, stops the slow-login timer, fills a full-screen dialog with the expiry
        // text and the channel's name, phone and image code, then waits for the confirm button.
        traceLogin("SHOP_SETTING", "WARNING", 2, getString(R.string.login_log_shop_action_required));
        cancelSlowLoginTimer();
        View topView = LayoutInflater.from(this).inflate(R.layout.dialog_shop_expire_check, null);

        TextView tvTitleTips = (TextView)topView.findViewById(androidx.media.R.id.title);
        TextView tvSellerValue = (TextView)topView.findViewById(R.id.seller_value);
        TextView tvPhoneValue = (TextView)topView.findViewById(R.id.phone_value);
        ImageView ivWeChatValue = (ImageView)topView.findViewById(R.id.wechat_value);
        TextView tvSure = (TextView)topView.findViewById(com.ixsalia.db.R.id.sure);

        Dialog shopExpireDialog = new Dialog(this, com.ixsalia.db.R.style.dialog_fullscreenTranslucent);
        shopExpireDialog.setContentView(topView);

        SpannableString titleTipsSpannableStr = getShopExpireMessage(shopExpireInfo.expiredAt);

        tvTitleTips.setText(titleTipsSpannableStr);
        tvSellerValue.setText(shopExpireInfo.channel.name);
        // Groups each run of 11 digits as 3-4-4, so 12345678901 becomes 123-4567-8901; text
        // without 11 consecutive digits stays unchanged.
        tvPhoneValue.setText(shopExpireInfo.channel.phone.replaceAll("(\\d{3})(\\d{4})(\\d{4})", "$1-$2-$3"));


        // The image is loaded only when a code URL is present, and it is fetched with both memory
        // and disk caching turned off.
        if (!shopExpireInfo.channel.wechatCode.isEmpty()) {
            Glide.with(this).load(shopExpireInfo.channel.wechatCode)
                    .skipMemoryCache(true).dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE).into(ivWeChatValue);
        }

        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                //要判断是否过期，如果没过期，则再次初始化页面
                if (shopExpireInfo.remainDays<=0) {
                    // Zero or fewer remaining days ends the trace as failed and restores the
                    // button; a positive count continues to goNextPage. Example: remainDays 3
                    // proceeds, and remainDays 0 stops here.
                    finishLoginTraceFailure("SHOP_SETTING");
                    hideProgress();
                } else {
                    goNextPage();
                }
                shopExpireDialog.dismiss();
            }
        });

        shopExpireDialog.show();
    }

    /**
     * 获取账户剩余天数，用于判断是否提示账户到期
     *
     * @return
     */
    public double getExpireDays() {
        // With no stored expiry time (0 or less) it returns 9999, which keeps checkShopExpireTime
        // from making its request. Otherwise it returns the day difference from now to the stored
        // expiry.
        long expireTime = RootApplication.getIxsaliaPreferenceManager().getExpireTime();

        if (expireTime <= 0) {
            return 9999;
        }
        return DateUtil.diffDays(System.currentTimeMillis(), expireTime, false);
    }

    /**
     * 显示账户过期信息
     *
     * @return
     */
    public SpannableString getShopExpireMessage(long expiredAt) {
        // Puts the formatted date between the two tip parts and colours the date red. The span is
        // placed with indexOf, so it covers the first spot where the date text appears.
        String expiredAtString = getString(R.string.pos_shop_expire_time_tip_day, DateUtil.formatDate(new Date(expiredAt)));
        String titleTipsStr = getString(R.string.pos_shop_expire_time_tip_1) + expiredAtString + getString(R.string.pos_shop_expire_time_tip_2);
        SpannableString titleTipsSpannableStr = new SpannableString(titleTipsStr);
        int start = titleTipsStr.indexOf(expiredAtString);
        int end = start + expiredAtString.length();
        titleTipsSpannableStr.setSpan(new ForegroundColorSpan(0xFFFF0000), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return titleTipsSpannableStr;
    }

    /**
     * 点击登录按钮处理类
     */
    class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            String phone = content.accountInput.getText().toString().trim();
            String password = content.passwordInput.getText().toString().trim();
            // Opens a fresh trace before any check, so even a storage failure is logged. A
            // low-storage result shows the cleanup dialog and returns without showing progress.
            beginLoginTrace(phone);
            // The free space is read here only for the success log entry.
            long sdFreeSpace = StorageUtil.INSTANCE.getFreeSpace();
            if (checkSdFreeSpace()) {
                traceLogin("STORAGE_CHECK", "CHECK", 3, getString(R.string.login_log_storage_failed));
                finishLoginTraceFailure("STORAGE_CHECK");
                return;
            }

            traceLogin("STORAGE_CHECK", "CHECK", 1, getString(R.string.login_log_storage_success, sdFreeSpace));
            // 显示对话框
            showProgress();
            // 隐藏键盘
            EditTextHelper.hideKeyboard(LoginActivity.this);
            // 清空错误日志中的提示信息
            clearErrorLog();
            // 进行登录验证
            login(phone, password);
        }
    }

    protected boolean autoComplete(){
        return true;
    }

    /**
     * Runs the checks in order: empty input, network, then the local account. A matching local
     * account goes through loginWithCredentials; otherwise the online sync login runs. Each early
     * exit ends the trace and hides progress, so the button is usable again.
     */
    public void login(String phone, String password) {

        startLoginStage("INPUT_CHECK", "CHECK", 0, getString(R.string.login_log_input_success));
        /*
         * 判断输入的手机号码和密码是否为空
         */
        if (phone.equals("")
                || password.equals("")) {
            finishLoginStage("INPUT_CHECK", "RESULT", 3, getString(R.string.login_log_input_failed));
            finishLoginTraceFailure("INPUT_CHECK");
            setErrorLog(getString(R.string.l_loginAlertInfo));
            hideProgress();// 隐藏对话框，否则会一直显示
        } else {
            finishLoginStage("INPUT_CHECK", "RESULT", 1, getString(R.string.login_log_input_success));
            String channelName = content.topBar.tvNetworkChannel.getText().toString();
            startLoginStage("NETWORK_CHECK", "CHECK", 0, getString(R.string.login_log_network_success, channelName));
            AppLogger.info("去服务器检查密码.");
            if (!NetworkUtil.isNetworkConnected(LoginActivity.this)) {
                finishLoginStage("NETWORK_CHECK", "RESULT", 3, getString(R.string.login_log_network_failed));
                finishLoginTraceFailure("NETWORK_CHECK");
                loginController.showTipDialog();
                hideProgress();
                return;
            }

            finishLoginStage("NETWORK_CHECK", "RESULT", 1, getString(R.string.login_log_network_success, channelName));
            if (isNeedUploadMonthDb){
                uploadMonthDb();
            }
            // The typed password is cached in preferences before the account lookup.
            getIxsaliaPreferenceManager().setUserPasswordCache(password);
            startLoginStage("LOCAL_ACCOUNT_QUERY", "PROCESS", 0, getString(R.string.login_log_local_query_start));
            UserLoginDb o = new UserLoginDb(this);
            // nTemp[0] greater than 0 means a local account matched. nTemp[1] and nTemp[0] go into
            // the LoginRequest, together with whether the status query's first value is positive.
            final long[] nTemp = o.queryAccount(phone, password);
            long[] userDocumentStatus = o.queryAccountStatus(phone, password);
            o.close();
            final boolean hasAccount = nTemp[0] > 0;
            finishLoginStage("LOCAL_ACCOUNT_QUERY", "RESULT", 1,
                    getString(hasAccount ? R.string.login_log_local_query_exists : R.string.login_log_local_query_missing));
            if (hasAccount) {
                startLoginStage("AUTH_REQUEST", "REQUEST", 0, getString(R.string.login_log_auth_request));
                loginController.loginWithCredentials(new LoginRequest(phone, password, nTemp[1], nTemp[0], userDocumentStatus[0] > 0),
                        (result, response, accountUpdated, localAccountInfo) -> {
                    if (accountUpdated) {
                        loginTimes++;
                    }
                    // A failed result stops the login only while fewer than two accountUpdated
                    // callbacks have been counted. From the second one on, a failure falls through
                    // to the local path. Example: loginTimes 1 with a failure shows the error;
                    // loginTimes 2 with a failure continues with the local account if one exists.
                    boolean enoughLoginError = loginTimes >= 2;
                    if (!result.isSuccess() && !enoughLoginError) {
                        finishLoginStage("AUTH_REQUEST", "RESPONSE", 3,
                                getString(R.string.login_log_auth_failed, result.getCode(), "--"));
                        finishLoginTraceFailure("AUTH_RESPONSE");
                        hideProgress();
                        // The expired-account code is handled as in failUIHandler, but here the
                        // JSON comes straight from the callback's response.
                        if (ACCOUNT_EXPIRED.equals("" + result.getCode())) {//判断返回对象
                            ShopExpireInfo shopExpireInfo = parseLoginResponse(response);
                            if (shopExpireInfo != null) {
                                showShopExpireTimeDialog(shopExpireInfo);
                            } else {
                                setErrorLog(result.getMessage());
                            }
                        }else{
                            setErrorLog(result.getMessage());
                        }
                    } else {
                        // When the server result was not a success, the stage is logged with the
                        // fallback state and text instead of the success ones.
                        boolean localFallback = !result.isSuccess();
                        finishLoginStage("AUTH_REQUEST", "RESPONSE", localFallback ? 2 : 1,
                                getString(localFallback ? R.string.login_log_auth_local_fallback : R.string.login_log_auth_success, result.getCode(), LoginLogRepository.normalizeMessage(result.getMessage())));
                        TrackLogger.INSTANCE.trackInfoLog(TAG, "[登录] 二次登录账号密码验证成功. 当前时间: " + DateUtil.formatNow() + ". 耗时:"
                                + DateUtil.elapsedTime(startLoginTime, DateUtil.nowMillis()));

                        // The fallback needs a local account; without one, the login ends with the
                        // local-login error.
                        if (enoughLoginError && !localAccountInfo.hasLocalAccount()) {
                            finishLoginTraceFailure("AUTH_RESPONSE");
                            setErrorLog(mContext.getString(R.string.pos_local_login_error));
                            hideProgress();
                            return;
                        }
                        // Rewrites the shop and user keys of the settings file from the local
                        // account. A password that is not 32 characters long is first passed
                        // through EncryptUtil.encrypt, and if that throws, the raw value is
                        // stored.
                        SharedPreferences sf = getSharedPreferences("settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sf.edit();
                        //先清除之前的数据，再重新设置
                        editor.remove("shop_id");
                        editor.remove("user_id");
                        editor.putString("shop_id", localAccountInfo.getShopId() + "");
                        editor.putString("user_id", localAccountInfo.getUserId() + "");
                        String temPass = localAccountInfo.getPassword();
                        try {
                            if (temPass.length() != 32) {
                                temPass = EncryptUtil.encrypt(temPass);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        editor.putString("user_password", temPass);
                        editor.putString("user_phone",localAccountInfo.getPhone());
                        editor.apply();

                        // reloadUserInfo reads the keys just applied. saveSettings then updates
                        // the phone history and user type before the shop-expiry check continues
                        // the flow.
                        RootApplication.reloadUserInfo();
                        RootApplication.getIxsaliaPreferenceManager().setNeedRelogin(false);
                        saveSettings();
                        checkShopExpireTime();
                    }
                });
            } else {
                checkUserPasswordOnline(hasAccount);
            }
        }
    }

    /**
     * 确认登入
     */
    private void checkUserPasswordOnline(final boolean hasAccount) {
        // Called only from login when no local account matched, so hasAccount is false here.
        verifyPasswordOnline(hasAccount);
    }

    /**
     * SD卡剩余空间小于多少M提醒用户
     */
    public boolean checkSdFreeSpace() {
        //判断SD卡剩余空间
        final int LeaseSd = 100;

        // Below 100 in the units StorageUtil.getFreeSpace returns, the cleanup dialog is shown and
        // true stops the login; otherwise it returns false. The dialog is built once and not shown
        // again while it is already visible.
        if (StorageUtil.INSTANCE.getFreeSpace() < LeaseSd) {
            if (backPcd == null) {
                backPcd = new ConfirmDialog(this, 1, new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Backs up the data and clears the backup only when the backup succeeds;
                        // on failure the dialog stays open.
                        if (BackupManager.tryBackup(RootApplication.getInstance(), false)) {
                            BackupManager.clearBackup(RootApplication.getInstance());
                            backPcd.setPositiveText(getString(R.string.i_have_cleaned_up));
                            backPcd.dismiss();
                        }
                    }

                    @Override
                    public void onCancel() {
                        backPcd.dismiss();
                    }

                    @Override
                    public void onNeutral() {
                    }
                }, false);
                backPcd.setNegativeText(getString(R.string.clean_data));
                backPcd.setMessage(getString(R.string.insufficient_space_100));
            }
            if (backPcd.isShowing()) {

            } else {
                backPcd.setPositiveText("我已清理\r\n重试登录");
                backPcd.getPositiveButton().setTextColor(getResources().getColor(com.ixsalia.db.R.color.new_pos_dialog_button_text));

                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Sized to the full screen from the display metrics.
                backPcd.setWidth(dm.widthPixels);
                backPcd.setHeight(dm.heightPixels);
                backPcd.setOffsetY(dm.widthPixels / 2);
                backPcd.show();
            }
            // 登录中断
            return true;
        }

        return false;
    }

    /**
     * 在线验证密码
     *
     * @param hasAccount
     */
    public void verifyPasswordOnline(final boolean hasAccount) {
    	// Runs the sync login on a new thread. Results reach the UI through the main-thread
    	// handlers, except in the no-download case, where this thread calls onDownLoadOver
    	// directly.
    	new Thread() {
    		@Override
            public void run() {
    			Message msg = new Message();
    			try {
    			    // 初始化同步（清除OSS和备份标记，设置oss使能）
    			    syncManager.getOssState().reset();
    			    syncManager.getBackupState().clear();
    			    // 检查oss是否被禁止
                    IxsaliaPreferenceManager mIxsaliaPreferenceManager = new IxsaliaPreferenceManager(LoginActivity.this);
                    if (mIxsaliaPreferenceManager.isSyncDisabled()) {
                        syncManager.getOssState().setOssEnabled(false);
                    } else {// 默认启用oss
                        syncManager.getOssState().setOssEnabled(true);
                    }

                    // The credentials are read back from the input fields, which is why the
                    // automatic phone login writes them there first.
                    String phone = content.accountInput.getText().toString().trim();
                    String password = content.passwordInput.getText().toString().trim();
                    startLoginStage("SYNC_LOGIN", "REQUEST", 0, getString(R.string.login_log_sync_request));
                    // The response goes into the shared field before any handler is posted,
                    // because the OSS and backup handlers merge from that field.
                    syncResponse = syncManager.syncLogin(phone, password, ApiUrls.INSTANCE.getSyncLoginUrl());
                    AppLogger.info("syncResponse value is: " + syncResponse);
                    msg.obj = syncResponse;
                    if (syncResponse != null) {
                        boolean success = syncResponse.isSuccess();
                        if (success) {
                            AppLogger.info("服务器账号和密码验证通过 ");
                            finishLoginStage("SYNC_LOGIN", "RESPONSE", 1,
                                    getString(syncResponse.needDownload()
                                            ? R.string.login_log_sync_success_download
                                            : R.string.login_log_sync_success_no_download,
                                            syncResponse.getCode(), LoginLogRepository.normalizeMessage(syncResponse.getMessage())));
                            mIxsaliaPreferenceManager.setUserId(syncResponse.getUserId());

                            // Picks the data source. With no download needed (or hasAccount true),
                            // it goes straight to onDownLoadOver. Otherwise it uses OSS when
                            // enabled, with the result arriving in MultithreadOSSDownloadHandler,
                            // or else the backup server, downloaded synchronously here and handed
                            // to balanceServerDownloadHandler.
                            if (hasAccount || !syncResponse.needDownload()) {
                                onDownLoadOver(true);
                            } else if (syncManager.getOssState().isOssEnabled()) {
                                //优先从oss下载数据
                                AppLogger.info("开始从OSS下载文件 ");
                                startLoginStage("OSS_DOWNLOAD", "REQUEST", 0, getString(R.string.login_log_oss_request));
                                syncManager.startOssDownload(MultithreadOSSDownloadHandler);
                            } else {
                                AppLogger.info("不走oss 服务器下载, 直接从下载服务器下载.");
                                startLoginStage("BACKUP_DOWNLOAD", "REQUEST", 0, getString(R.string.login_log_backup_request));
                                // The same Message is reused, with obj replaced by the Boolean
                                // download result.
                                msg.obj = syncManager.downloadBackup(true);
                                balanceServerDownloadHandler.sendMessage(msg);
                            }
                        } else {
                            // A server refusal goes to failUIHandler with the SyncResponse as obj,
                            // so its code and message can be shown.
                            finishLoginStage("SYNC_LOGIN", "RESPONSE", 3,
                                    getString(R.string.login_log_sync_failed, syncResponse.getCode(), LoginLogRepository.normalizeMessage(syncResponse.getMessage())));
                            // 如果验证失败，直接发消息显示错误界面
                            failUIHandler.sendMessage(Message.obtain(msg));// 这种msg不能复用
                        }
                    } else {
                        AppLogger.info("服务器返回空. 验证出错 ");
                        finishLoginStage("SYNC_LOGIN", "RESPONSE", 3,
                                getString(R.string.login_log_sync_failed, 0, "--"));
                        failUIHandler.sendMessage(Message.obtain(msg));
                    }
    			} catch (Exception e) {
    				// Any exception, including one from the download or the preference calls, logs
    				// the sync stage as failed. The message is sent as it stood when the exception
    				// occurred.
    				e.printStackTrace();
                    finishLoginStage("SYNC_LOGIN", "EXCEPTION", 3,
                            getString(R.string.login_log_sync_failed, 0, LoginLogRepository.normalizeMessage(e.getMessage())));
                    failUIHandler.sendMessage(Message.obtain(msg));
                }
            }
    	}.start();
    }

    public void showWaitLoading() {
    }

    public void hideWaitLoading() {
    }

    /**
     * Reads info.expiredAt and info.current as seconds and multiplies them by 1000, so 86400
     * becomes 86400000 ms. It then takes their day difference and reads the channel's name, phone
     * and code. A missing key or wrong type, including an info.expired that is not an int, returns
     * null.
     */
    private ShopExpireInfo parseLoginResponse(JSONObject loginResultJson) {
        try {

            ShopExpireInfo shopExpireInfo = new ShopExpireInfo();

            JSONObject shopInfoJson = (JSONObject) loginResultJson.get("info");
            shopExpireInfo.expiredAt = shopInfoJson.getLong("expiredAt") * 1000;
            shopExpireInfo.currentTime = (shopInfoJson.getLong("current")) * 1000;
            shopExpireInfo.remainDays = DateUtil.diffDays(shopExpireInfo.currentTime, shopExpireInfo.expiredAt, false);
            shopInfoJson.getInt("expired");


            JSONObject channelJson = (JSONObject) loginResultJson.get("channel");
            shopExpireInfo.channel = new ShopExpireInfo.ChannelInfo();
            shopExpireInfo.channel.name = channelJson.getString("name");
            shopExpireInfo.channel.phone = channelJson.getString("phone");
            shopExpireInfo.channel.wechatCode = channelJson.getString("wechatCode");

            return shopExpireInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    final static class LoginInfo {

    }


    /**
     * Checks that the expected fields exist with the right types but keeps none of them; every
     * path returns an empty LoginInfo.
     */
    public LoginInfo parseLoginResult(JSONObject loginResultJson) {
        try {
            if (loginResultJson == null) {
                return new LoginInfo();
            }
            LoginInfo loginInfo = new LoginInfo();
            if (loginResultJson.has("info")) {
                JSONObject shopInfoJson = (JSONObject) loginResultJson.get("info");
                JSONObject channelJson = (JSONObject) loginResultJson.get("channel");

                shopInfoJson.getInt("expired");
                shopInfoJson.getLong("expiredAt");
                shopInfoJson.getLong("current");
                channelJson.getString("name");
                channelJson.getString("phone");
                channelJson.getString("wechatCode");
            }
            return loginInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LoginInfo();

    }

    /**
     * 登录，显示登录信息
     */
    public void LoginResult() {

        // Stamps the server end time, clears the merging flag again and continues the flow through
        // onDownLoadOver(true).
        nLoginServerEndTime = System.currentTimeMillis();
        AppLogger.info("服务器反馈时间" + (nLoginServerEndTime - nLoginServerStartTime) + "毫秒");
        syncManager.getMergeState().setMerging(false);
        onDownLoadOver(true);
        //流程会继续到OnDownLoadOver 该方法
    }

    private void onDownLoadOver(boolean success) {
        onDownLoadOver(success, null);
    }

    /**
     * Saves the login into preferences from the local database after the sync. A first status
     * value of -3 aborts with the login error tip. Otherwise the ids, phone and password are
     * stored, and a password that is not 32 characters long goes through EncryptUtil.encrypt. Any
     * exception turns success off, so ShopInfoAsyncTask is not started.
     */
    private void onDownLoadOver(boolean success, String jsonString) {
        String phone = content.accountInput.getText().toString().trim();
        String password = content.passwordInput.getText().toString().trim();
        if (success) {
            startLoginStage("LOGIN_INFO_SAVE", "PROCESS", 0, getString(R.string.login_log_info_saved));
            IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(LoginActivity.this);
            try {
                UserLoginDb o = new UserLoginDb(LoginActivity.this);
                long[] nTemp = o.queryAccountStatus(phone, password);
                o.close();

                if (nTemp[0] == -3) {
                    finishLoginStage("LOGIN_INFO_SAVE", "RESULT", 3, getString(R.string.login_log_info_save_failed));
                    finishLoginTraceFailure("LOGIN_INFO_SAVE");
                    onLoginOverUI(false);
                    hideProgress();
                    setErrorLog(getString(R.string.pos_login_error_tip_4));
                    return;
                }

                // Index 0 feeds setServerShopId and setServerUserId; index 1 feeds setUserId and
                // setServerShopIdRaw.
                ixsaliaPreferenceManager.setServerShopId(nTemp[0] + "");

                ixsaliaPreferenceManager.setUserId(nTemp[1] + "");


                try {
                    if (password.length() != 32) {
                        password = EncryptUtil.encrypt(password);
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                ixsaliaPreferenceManager.setUserPhone(phone);
                ixsaliaPreferenceManager.setUserPassword(password);
                ixsaliaPreferenceManager.setServerUserId(nTemp[0] + "");
                ixsaliaPreferenceManager.setServerShopIdRaw(nTemp[1] + "");
                ixsaliaPreferenceManager.setLocalPhone(phone);
                ixsaliaPreferenceManager.setLocalPassword(password);
                ixsaliaPreferenceManager.close();

                // Runs after close, so it sees the values just written.
                RootApplication.reloadUserInfo();

                finishLoginStage("LOGIN_INFO_SAVE", "RESULT", 1, getString(R.string.login_log_info_saved));
            } catch (Exception e) {
                e.printStackTrace();
                finishLoginStage("LOGIN_INFO_SAVE", "EXCEPTION", 3, getString(R.string.login_log_info_save_failed));
                finishLoginTraceFailure("LOGIN_INFO_SAVE");
                success = false;
            }
        }
        if (success) {
            AppLogger.debug("GetShopInfoTask", "1");
            // Shop info is fetched in the background; onPostExecute then continues on the main
            // thread with onLoginOverUI(true).
            new ShopInfoAsyncTask().execute();
        }
    }

    private class ShopInfoAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            getShopInfo();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onLoginOverUI(true);
        }
    }

    private void getShopInfo() {
        ShopSyncHelper.requestOpenLogSetting();
    }
    
    /**
     * 登录时初始化多店会员级别
     */
    private void initMemberRank() {
        // When a member upgrade is pending, the member discount pair is reset to 1 and 1 before
        // the ranks are refreshed.
        if (RootApplication.getIxsaliaPreferenceManager().isMemberUpgradeNeeded()) {//如果需要升级
            LQKConfiguration.getInstance().setMemberDiscount(new Pair<>((double) 1, (double) 1));//设置原始会员折扣为1
        }
        //获取其他所有的多店会员级别，并刷新
        Observable.create((ObservableOnSubscribe<Boolean>) e -> {
            MemberRankDiscountManager.getInstance().refresh();
            e.onNext(true);
        }).subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe();

        //检查是否已经初始化默认数据
        final IxsaliaPreferenceManager mIxsaliaPreferenceManager = new IxsaliaPreferenceManager(this);
        // Runs only until default data is marked initialized. It syncs the member ranks and, when
        // there are not exactly three, adds the missing standard ones and saves the list.
        if(!mIxsaliaPreferenceManager.isDataInitialized()){//如果未初始化

            final ClothesAutoSaleSettings clothesAutoSaleSettings = new ClothesAutoSaleSettings(this);
            clothesAutoSaleSettings.syncMemberRanks();
            List<MemberRankDiscount> memberRankDiscounts =  clothesAutoSaleSettings.getMemberRankDiscounts();

            if (memberRankDiscounts.size() != 3) {//没有标准的3个等级
                //开始初始化等级
                double max_discount = clothesAutoSaleSettings.getMaxDiscount();//最大折扣
                // The loop runs over rankName and uses the same index into rankNO and
                // level_discount, so rankName must not have more entries than either of them.
                int level_discount[] = getResources().getIntArray(R.array.member_upgrade_amount);//初始化的等级
                String rankName[] = getResources().getStringArray(R.array.member_rank_name);
                String rankNO[] = {"001", "002", "003"};
                // Rank ids are built as text: the shop id, then the literal 26, then 001 to 003.
                // Example: shop id 123 gives 12326001, 12326002 and 12326003, and an id already
                // present is not added again.
                String serverUserID = mIxsaliaPreferenceManager.getShopId()+"26";
                List<Long> rankIDsExist = new ArrayList<>();//已经存在的会员级别
                if (memberRankDiscounts.size() > 0) {
                    for (int i=0; i< memberRankDiscounts.size(); i++) {
                        rankIDsExist.add(memberRankDiscounts.get(i).getId());
                    }
                }

                for (int i=0; i< rankName.length ; i++) {
                    long id = Long.valueOf(serverUserID + rankNO[i]);
                    if (!(rankIDsExist.size() > 0 && rankIDsExist.contains(id))) {//如果对应的会员等级不存在
                        //初始化会员级别
                        memberRankDiscounts.add(new MemberRankDiscount(id, i, level_discount[i], max_discount, rankName[i]));//创建对应的ID等级
                    }
                }

                //保存
                clothesAutoSaleSettings.saveMemberRankDiscounts(memberRankDiscounts);

            }
            clothesAutoSaleSettings.close();

            // The first rank in the list becomes the default VIP rank, and the id returned by
            // saveDefaultRank is stored in preferences.
            VipDao vipDao = new VipDao(this);
            //保存默认的会员级别
            if (memberRankDiscounts.size() != 0) {
                mIxsaliaPreferenceManager.setDefaultMemberRankId(vipDao.saveDefaultRank(memberRankDiscounts.get(0).getId(), memberRankDiscounts.get(0).getRankName()));
            }
            vipDao.close();
            mIxsaliaPreferenceManager.close();
        }

    }

    /**
     * 保存登录手机号及用户信息
     */
    private void saveSettings() {
        // Moves the current phone to the front of the history without duplicates, copies the user
        // details into the settings file and recomputes the user type key. Example: history A, B,
        // C and a login with B gives B, A, C.
        IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(this);
        String phone = content.accountInput.getText().toString().trim();
        if (listPhones.contains(phone)) {
            listPhones.remove(phone);
        }
        listPhones.add(0, phone);
        savaNetworkParameters();
        ixsaliaPreferenceManager.setLoginFlag(true);
        ixsaliaPreferenceManager.close();
        UserQueryHelper userQueryHelper = new UserQueryHelper(getActivity());
        DbConstants.userTypeKey = DbKeyBuilder.buildKey(DbConstants.userType = userQueryHelper.getUserType());
        userQueryHelper.close();
    }

    /**
     * 将当前用户信息写入settings配置
     */
    private void savaNetworkParameters() {
        // Copies the password, phone, mail and name of the user whose id is in preferences from
        // the login database into the settings file, or removes those keys when no row is found.
        // Long.parseLong throws when the stored user id is not numeric.
        UserLoginDb userLoginDb = new UserLoginDb(this);
        IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(this);
        long userId = Long.parseLong(ixsaliaPreferenceManager.getUserId());
        ixsaliaPreferenceManager.close();
        Cursor cursor = userLoginDb.queryUser(userId);
        SharedPreferences.Editor editor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            editor.putString(NetworkKeys.USER_PASSWORD, cursor.getString(cursor.getColumnIndex("sUserPassword")));
            editor.putString(NetworkKeys.USER_PHONE, cursor.getString(cursor.getColumnIndex("sUserPhone")));
            editor.putString(NetworkKeys.USER_MAIL, cursor.getString(cursor.getColumnIndex("sMail")));
            editor.putString(NetworkKeys.USER_NAME, cursor.getString(cursor.getColumnIndex("sUserName")));
        } else {
            editor.remove(NetworkKeys.USER_PASSWORD);
            editor.remove(NetworkKeys.USER_PHONE);
            editor.remove(NetworkKeys.USER_MAIL);
            editor.remove(NetworkKeys.USER_NAME);
        }
        editor.commit();
        if (cursor != null) {
            cursor.close();
        }
        userLoginDb.close();
    }

    /**
     * On success, continues with saveSettings and the shop-expiry check; on failure, ends the
     * trace and clears the stored identity. The sync manager is closed in both cases.
     */
    private void onLoginOverUI(boolean isSuccess) {
        if (isSuccess) {

            saveSettings();

            checkShopExpireTime();
        } else {
            finishLoginTraceFailure("LOGIN_INITIALIZATION");
            cleanPreference(LoginActivity.this);
        }

        if (syncManager != null) {
            syncManager.close();
        }
    }

    private void goNextPage() {
        // Starts post-login setup: it records the login time, flushes pending configuration
        // writes, refreshes upgrade info in the background, prepares member ranks and uploads
        // device info when online. When stock data still needs upgrading, upgradeStock runs and
        // calls jumpNextPage on success; otherwise jumpNextPage runs now.
        startLoginStage("LOGIN_INITIALIZATION", "PROCESS", 0, getString(R.string.login_log_init_start));

        StartupPrinter startupPrinter = new StartupPrinter(this);
        startupPrinter.execute();
        RootApplication.getIxsaliaPreferenceManager().setLoginTime(System.currentTimeMillis());

        LQKConfiguration.getInstance().flushPendingWrites();

        Schedulers.io().scheduleDirect(() -> ShopSyncHelper.refreshUpgradeInfo());

        TrackLogger.INSTANCE.trackLoginInfo(this);

        initMemberRank();

        if (NetworkUtil.isNetworkConnected(mContext)) {
            uploadDeviceInfo();
        }

        if (!LQKConfiguration.getInstance().isStockUpgraded()) {
            upgradeStock();
        } else {
            finishLoginStage("LOGIN_INITIALIZATION", "RESULT", 1, getString(R.string.login_log_init_success));
            jumpNextPage();
        }
    }

    private void jumpNextPage() {
        // Starts the message request and uploads the default tag template when needed, then loads
        // the web core. Only the loader's success callback starts the cloud service check, so the
        // LoginView callbacks come after the web core is ready.
        RootApplication.getInstance().getMessageRequest().init();
        RootApplication.getInstance().getMessageRequest().start();
        initDefaultTagTemplate();

        startLoginStage("WEB_CORE_INIT", "PROCESS", 0, getString(R.string.login_log_x5_start));
        X5WebViewLoader.init(RootApplication.getInstance(), new X5LoadCallback() {
            @Override
            public void loadSuccess() {
                // The loader's callbacks are moved to the main thread before they touch dialogs or
                // start the check.
                PrintTableUtil.runOnMainThread(() -> {
                    closeX5Dialog();//关闭x5加载对话框
                    finishLoginStage("WEB_CORE_INIT", "RESULT", 1, getString(R.string.login_log_x5_success));
                    startLoginStage("CLOUD_SERVICE_CHECK", "REQUEST", 0, getString(R.string.login_log_cloud_request));
                    loginPresenter.checkCloudService();
                });
            }

            @Override
            public void onDownloadProgress(int downloadProgress) {
                PrintTableUtil.runOnMainThread(() -> showX5LoadDialog(downloadProgress));


            }
        });

        AliLogUtils.init();

        Runnable getShopInfoTask = new Runnable() {
            @Override
            public void run() {
                LoginActivity.this.getShopInfo();
            }

        };

        // Shop info is fetched again on the io scheduler, independent of the web core callback.
        Schedulers.io().scheduleDirect(getShopInfoTask);
    }

    @SuppressLint("CheckResult")
    private void newCheckOnlinePay() {

        // On an io thread it sends the startup and success reports, syncs pending records,
        // requests the shop settings, resets the cached settlement entity and queries the wallet
        // binding. The result is handled on the main thread.
        startLoginStage("POST_LOGIN_INITIALIZATION", "LOGIN_INITIALIZATION", "PROCESS", 0, getString(R.string.login_log_init_start));

        Observable.fromCallable(() -> {
            if (RootApplication.getIxsaliaPreferenceManager().getStartupTime() > 0) {
                ShopSyncHelper.uploadClothesReport("cashier_app_startup_duration");
            }
            ShopSyncHelper.uploadClothesReport("cashier_app_successlogin");
            ShopSyncHelper.syncPendingRecords();

            // 获取门店基础配置
            startLoginStage("SHOP_SETTING", "REQUEST", 0, getString(R.string.login_log_shop_setting_request));
            ShopSyncHelper.requestShopSetting(RootApplication.getIxsaliaPreferenceManager().getShopId());
            finishLoginStage("SHOP_SETTING", "RESPONSE", 1, getString(R.string.login_log_shop_setting_success));

            ShopSyncHelper.syncIdsIfNeeded();
            // The cached entity is set to null and read again only after the shop settings request
            // has finished above.
            SettlementUtil.INSTANCE.setCachedSettingEntity((DatabaseSession) null);
            SettlementUtil.INSTANCE.getCachedSettingEntity();



            finishLoginStage("POST_LOGIN_INITIALIZATION", "LOGIN_INITIALIZATION", "RESULT", 1, getString(R.string.login_log_init_success));
            // 查询电子钱包是否已开通
            startLoginStage("WALLET_STATUS", "REQUEST", 0, getString(R.string.login_log_wallet_request));
            return newCheckOnlinePayBind();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bindResult -> {

                    // A status of 0 or more is logged as success and a negative one as failed;
                    // only status 0 goes on to the pages below. Example: a network error yields
                    // BindResult(-1) and goes to toStartActivity; status 1 is logged as success
                    // and also goes to toStartActivity.
                    boolean toStart = bindResult != null && bindResult.getStatus() >= 0;
                    finishLoginStage("WALLET_STATUS", "RESPONSE", toStart ? 1 : 2,
                            getString(toStart ? R.string.login_log_wallet_success : R.string.login_log_wallet_failed));

                    if (bindResult == null || bindResult.getStatus() != 0) {
                        toStartActivity();
                        return;
                    }

                    // With status 0, the agreement comes first when needed. Otherwise a configured
                    // shop goes to the submit-info page unless the stock upgrade status is 1, and
                    // an unconfigured shop goes to the store prices page.
                    if(checkJumpAgreement()){
                        Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                        intent.putExtra("jumpType", "onlinePaySubmitInfoActivity");
                        startToOtherActivity(intent,bindResult);
                        return;
                    }
                    if (LQKConfiguration.getInstance().isShopConfigured()) {
                        if (LQKConfiguration.getInstance().getStockUpgradeStatus() == 1) {
                            toStartActivity();
                        } else {
                            startToOtherActivity(new Intent(LoginActivity.this, OnlinePaySubmitInfoActivity.class), bindResult);
                        }
                    } else {
                        startToOtherActivity(new Intent(LoginActivity.this, PricesOfStoresActivity.class), bindResult);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    // The error is blamed on the wallet stage when that stage was reached, and on
                    // the initialization stage otherwise.
                    boolean walletStage = loginTraceSession != null && loginTraceSession.hasStage("WALLET_STATUS");
                    finishLoginStage(
                            walletStage ? "WALLET_STATUS" : "POST_LOGIN_INITIALIZATION",
                            walletStage ? "WALLET_STATUS" : "LOGIN_INITIALIZATION",
                            "EXCEPTION",
                        3,
                        getString(walletStage ? R.string.login_log_wallet_failed : R.string.login_log_init_failed));
                    finishLoginTraceFailure(walletStage ? "WALLET_STATUS" : "LOGIN_INITIALIZATION");
                    hideProgress();
                });
    }

    /**
     * Same query as newCheckOnlinePayBind: a failed response or any exception yields status -1
     * with an empty URL.
     */
    private BindResult checkOnlinePayBind() {
        NetworkRequester requester = new NetworkRequester();
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("brand", LQKVersion.getBrand());
            NetworkResponse3 response = ApiClient.INSTANCE.post(requester.buildParams(params), ApiUrls.INSTANCE.getOnlinePayStatusUrl(), Integer.valueOf(1));
            TrackManager.INSTANCE.track("检查进件状态[店铺资料扫码]", new JSONObject(JsonUtil.toJsonString(response)));
            if (response.isSuccess()) {
                JSONObject responseJsonObject = new JSONObject(response.getMessage());
                JSONObject messageObject = new JSONObject(responseJsonObject.getString("message"));
                int status = messageObject.getInt("status");
                boolean canChangeCdn = messageObject.optInt("canChangeCdn", 0) == 1;
                RootApplication.getIxsaliaPreferenceManager().setCanChangeCdn(canChangeCdn);
                String url = messageObject.getString("bindUrl");
                return new BindResult(status, url);
            } else {
                return new BindResult(-1, "");
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            return new BindResult(-1, "");
        }
    }

    public void startToOtherActivity(Intent intent, BindResult bindResult) {
        // Passes the bind URL, closes the trace as successful, starts the target and finishes the
        // login page.
        intent.putExtra("bindUrl", bindResult.getBindUrl());
        finishLoginTraceSuccess();
        startActivity(intent);
        finish();
    }

    private BindResult newCheckOnlinePayBind() {
        // Posts the brand to the online-pay status URL. On success, the response message is JSON
        // whose message field is itself a JSON string; status, canChangeCdn (1 means true, and it
        // is stored in preferences) and bindUrl are read from it.
        NetworkRequester requester = new NetworkRequester();
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("brand", LQKVersion.getBrand());
            NetworkResponse3 response = ApiClient.INSTANCE.post(requester.buildParams(params), ApiUrls.INSTANCE.getOnlinePayStatusUrl(), Integer.valueOf(1));
            TrackManager.INSTANCE.track("检查进件状态[店铺资料扫码]", new JSONObject(JsonUtil.toJsonString(response)));
            if (response.isSuccess()) {
                JSONObject responseJsonObject = new JSONObject(response.getMessage());
                JSONObject messageObject = new JSONObject(responseJsonObject.getString("message"));
                int status = messageObject.getInt("status");
                boolean canChangeCdn = messageObject.optInt("canChangeCdn", 0) == 1;
                RootApplication.getIxsaliaPreferenceManager().setCanChangeCdn(canChangeCdn);
                String url = messageObject.getString("bindUrl");
                return new BindResult(status, url);
            } else {
                return new BindResult(-1, "");
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            return new BindResult(-1, "");
        }
    }

    public void updateWifiIconVisibility(){
        content.wifiIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void cloudServiceCheckPass() {
        // A passed cloud check continues straight into the wallet and shop-setting step.
        finishLoginStage("CLOUD_SERVICE_CHECK", "RESPONSE", 1, getString(R.string.login_log_cloud_success));
        newCheckOnlinePay();
    }

    /**
     * Held so the stock-upgrade callable can pass its disposed state to migrateStock; the same
     * disposable is added to compositeDisposable.
     */
    private Disposable subscribe;
    private CompositeDisposable compositeDisposable;
    private LoadingWaitDialog loadingWaitDialog;

    /**
     * Shows a wait dialog and runs the stock upgrade on io. A migration in progress migrates
     * locally and marks the upgrade done; an unfinished upgrade asks the server and marks it done
     * on success; otherwise nothing is needed. The result also requires CommonUtils.isDataReady.
     */
    private void upgradeStock() {
        loadingWaitDialog = new LoadingWaitDialog(mContext);
        loadingWaitDialog.setMessage(getString(R.string.pos_data_update_wait));
        loadingWaitDialog.show();

        subscribe = Observable
                .fromCallable(() -> {
                    boolean success;

                    if (LQKConfiguration.getInstance().isStockMigrating()) {
                        RetailProductBusinessModel retailProductBusinessModel = new RetailProductBusinessModel(getApplication()
                                .getApplicationContext());
                        retailProductBusinessModel.migrateStock(subscribe.isDisposed());
                        retailProductBusinessModel.close();
                        LQKConfiguration.getInstance().setUpgradeStep(0);
                        LQKConfiguration.getInstance().setStockUpgradeDone(true);
                        success = true;

                    } else if (!LQKConfiguration.getInstance().isStockUpgraded()) {//如果未升级
                        success = new NetworkRequester().send(new NetworkRequester().buildParams(new HashMap<>()),
                                ApiUrls.INSTANCE.getStockUpgradeUrl(), 1).isSuccess();
                        if (success) {
                            LQKConfiguration.getInstance().setStockUpgradeDone(true);
                        }
                    } else {
                        success = true;
                    }

                    // The data version becomes 1 unless a migration is still marked.
                    if (!LQKConfiguration.getInstance().isStockMigrating()) {
                        LQKConfiguration.getInstance().setDataVersion(1);
                    } else if (LQKConfiguration.getInstance().getDataVersion() == 0) {
                        LQKConfiguration.getInstance().setDataVersion(0);
                    }

                    boolean dataReady = CommonUtils.isDataReady();
                    success = success && dataReady;

                    return success;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> {
                    loadingWaitDialog.dismiss();
                    // Success continues to jumpNextPage. Failure or an error shows the re-login
                    // toast and leaves the user on the login page.
                    if (success) {
                        //跳转页面
                        finishLoginStage("LOGIN_INITIALIZATION", "RESULT", 1, getString(R.string.login_log_init_success));
                        if (LQKConfiguration.getInstance().isBatchVersion()) {
                            CommonUtils.showToast(R.string.upgrade_to_batch_version_title);
                        }
                        jumpNextPage();
                    } else {
                        finishLoginStage("LOGIN_INITIALIZATION", "RESULT", 3, getString(R.string.login_log_init_failed));
                        finishLoginTraceFailure("LOGIN_INITIALIZATION");
                        CommonUtils.showToast(R.string.pos_updata_fail_re_login);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    finishLoginStage("LOGIN_INITIALIZATION", "EXCEPTION", 3, getString(R.string.login_log_init_failed));
                    finishLoginTraceFailure("LOGIN_INITIALIZATION");
                    CommonUtils.showToast(R.string.pos_updata_fail_re_login);
                    loadingWaitDialog.dismiss();
                });
        compositeDisposable.add(subscribe);
    }

    @Override
    public void cloudServiceBindPhone() {
        // The cloud check needs a bound phone: progress is hidden and the SMS activity opens with
        // the last login phone.
        finishLoginStage("CLOUD_SERVICE_CHECK", "RESPONSE", 2, getString(R.string.login_log_cloud_bind_phone));
        cancelSlowLoginTimer();
        hideProgress();
        String phone = RootApplication.getIxsaliaPreferenceManager().getLastPhone();
        CloudServiceSmsActivity.Companion.start(LoginActivity.this, phone, true);
    }

    @Override
    public void cloudServiceAuthDialog(@NotNull CloudServiceCheck check) {
        // Shows the fee dialog. Its continue callback resumes with newCheckOnlinePay, and any
        // dismissal restores the login button.
        finishLoginStage("CLOUD_SERVICE_CHECK", "RESPONSE", 2, getString(R.string.login_log_cloud_auth_required));
        cancelSlowLoginTimer();
        CloudServiceFeeDialog dialog = new CloudServiceFeeDialog(LoginActivity.this, check, () -> {
            newCheckOnlinePay();
            return Unit.INSTANCE;
        });
        dialog.setOnDismissListener(dialog1 -> hideProgress());
        dialog.show();

    }

    @Override
    public void cloudServiceFee(@NonNull CloudServiceCheck check) {
        // Stops the timer, restores the button and shows the payment tip, which decides whether
        // login continues.
        finishLoginStage("CLOUD_SERVICE_CHECK", "RESPONSE", 2, getString(R.string.login_log_cloud_fee_required));
        cancelSlowLoginTimer();
        hideProgress();
        showPayInfoTip(check);
    }

    public void showPayInfoTip(CloudServiceCheck cloudServiceCheck) {
        // Status 1 shows the days left, rounded up to whole days, in the highlighted low-days
        // text; any other status uses the expired text with dialog type 3.
        String message = getString(R.string.pos_taost_cloud_service_status_expire);
        int dialogType = 1;

        if (cloudServiceCheck.getStatus() == 1) {
            long diffTime = cloudServiceCheck.getExpireTime() - cloudServiceCheck.getCurrentTime();
            // Integer division gives the whole days, and any remainder adds one. Example: 1.5 days
            // is 129600000 ms, giving 1 plus 1 for the remainder, so 2; exactly 2 days gives 2.
            int expireDays = (int) (diffTime / (1000 * 60 * 60 * 24)) + (diffTime % (1000 * 60 * 60 * 24) == 0 ? 0 : 1);
            // The red colour attribute in the resource string is replaced by a quoted colour value
            // before the day count is formatted in.
            message = String.format(getString(R.string.pos_taost_cloud_service_low_seven_dayse)
                            .replace("color=red", String.format("color=\"%s\"", HtmlFormatter.ColorSpanSpec.of(mContext.getResources().getColor(com.ixsalia.db.R.color.azure_radiance_101)))),
                    expireDays
            );
        } else {
            dialogType = 3;
        }
        ConfirmDialog confirmDialog = new ConfirmDialog(this, dialogType, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Confirm on status 0 opens the fee page; on other statuses it continues the
                // login. Cancel always opens the fee page.
                if (cloudServiceCheck.getStatus() == 0) {
                    CloudServiceFeeActivity.Companion.start(LoginActivity.this, cloudServiceCheck);
                } else {
                    newCheckOnlinePay();
                }
            }

            @Override
            public void onCancel() {
                CloudServiceFeeActivity.Companion.start(LoginActivity.this, cloudServiceCheck);
            }

            @Override
            public void onNeutral() {

            }
        });
        confirmDialog.setTitle(getString(com.ixsalia.db.R.string.crash_m_dialog_t));
        confirmDialog.getNegativeButton().setText(getString(R.string.later_processing_cloud_service_1));
        confirmDialog.getPositiveButton().setText(getString(R.string.to_pay_cloud_service));
        if (cloudServiceCheck.getStatus() == 0) {
            confirmDialog.getNeutralButton().setText(getString(R.string.to_pay_cloud_service));
        }
        confirmDialog.setTips(message);
        confirmDialog.show();
    }

    private void uploadDeviceInfo() {
        // Uploads device information on io; errors are only printed.
        Observable.fromCallable((Callable<Boolean>) () -> {
            DeviceInfoUploader uploader = new DeviceInfoUploader();
            uploader.upload(getActivity());
            return true;
        }).subscribeOn(Schedulers.io())
                .subscribe(aBoolean -> {

                }, throwable -> throwable.printStackTrace());
    }

    private void closeX5Dialog() {
        // Dismisses the dialog and drops the reference, so the next download builds a new one.
        if (x5LoadDialog != null) {
            x5LoadDialog.dismiss();
            x5LoadDialog = null;
        }
    }

    private void showX5LoadDialog(int progress) {
        // Creates a non-cancelable dialog on the first progress value and updates its percentage
        // on each later one.
        if (x5LoadDialog == null) {
            x5LoadDialog = new LoadingDialog(this);
            x5LoadDialog.setCancelable(false);
            x5LoadDialog.show();

        }
        x5LoadDialog.setPrecent(progress);
    }

    @SuppressLint("CheckResult")
    public void checkShopExpireTime() {
        // The login check is requested only when seven or fewer days remain per getExpireDays;
        // otherwise an empty response is built in its place. A response with data is parsed into
        // the expiry dialog, one without data goes on to goNextPage, and a parse failure or error
        // ends the trace.
        startLoginStage("SHOP_SETTING", "REQUEST", 0, getString(R.string.login_log_shop_setting_request));
        TrackLogger.INSTANCE.trackSyncLogUnconditional("checkShopExpireTime", "start");

        TrackLogger.INSTANCE.trackInfoLog(TAG, "[登录] 开始checkShopExpireTime. 当前时间: " + DateUtil.formatNow() + ". 耗时:"
                + DateUtil.elapsedTime(startLoginTime, DateUtil.nowMillis()));

        Observable.fromCallable((Callable<NetworkResponse3>) () -> {
            double expireDays = getExpireDays();
            if (expireDays <= 7) {
                return ShopSyncHelper.requestLoginCheck();
            }
            return new NetworkResponse3(false, 0, "");
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            finishLoginStage("SHOP_SETTING", "RESPONSE", 1, getString(R.string.login_log_shop_setting_success));
                            TrackLogger.INSTANCE.trackSyncLogUnconditional("checkShopExpireTime", "end");
                            if (response.hasData()) {
                                ShopExpireInfo shopExpireInfo = parseDealerResponse(response);
                                if (shopExpireInfo != null) {
                                    showShopExpireTimeDialog(shopExpireInfo);
                                } else {
                                    finishLoginTraceFailure("SHOP_SETTING");
                                    hideProgress();
                                }
                            } else {
                                TrackLogger.INSTANCE.trackInfoLog(TAG, "[登录] 结束checkShopExpireTime. 当前时间: " + DateUtil.formatNow() + ". 耗时:"
                                        + DateUtil.elapsedTime(startLoginTime, DateUtil.nowMillis()));
                                goNextPage();
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            finishLoginStage("SHOP_SETTING", "EXCEPTION", 3, getString(R.string.login_log_shop_setting_failed));
                            finishLoginTraceFailure("SHOP_SETTING");
                            hideProgress();
                        });
    }

    /**
     * Needs result true and a data object. The expiry time and remaining days then come from local
     * preferences, not from the response, while the channel fields come from data. A null response
     * or a JSON error returns null.
     */
    public ShopExpireInfo parseDealerResponse(NetworkResponse3 response) {
        if (response == null) {
            return null;
        }
        try {
            ShopExpireInfo shopExpireInfo = new ShopExpireInfo();

            JSONObject loginResultJson = new JSONObject(response.getMessage());
            if (loginResultJson.getBoolean("result") && loginResultJson.has("data")) {
                JSONObject shopInfoJson = loginResultJson.getJSONObject("data");
                shopExpireInfo.expiredAt = RootApplication.getIxsaliaPreferenceManager().getExpireTime();
                shopExpireInfo.currentTime = System.currentTimeMillis();
                shopExpireInfo.remainDays = getExpireDays();

                final double remainDays = shopExpireInfo.remainDays;
                final int remainDaysSign = remainDays < 0.0 ? -1 : remainDays == 0.0 ? 0 : 1;

                shopExpireInfo.channel = new ShopExpireInfo.ChannelInfo();
                shopExpireInfo.channel.name = shopInfoJson.getString("name");
                shopExpireInfo.channel.phone = shopInfoJson.getString("phone");
                shopExpireInfo.channel.wechatCode = shopInfoJson.getString("wechatCode");
            }
            return shopExpireInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every trace helper does nothing without a session, so they can be called before the first
     * tap.
     */
    private void startLoginStage(String flow, String stage, int state, String message) {
        if (loginTraceSession != null) {
            loginTraceSession.start(flow, stage, state, message);
        }
    }

    /**
     * Five-argument form: records a stage under a parent stage name, as post-login initialization
     * does.
     */
    private void startLoginStage(String flow, String flowStage, String stage, int state, String message) {
        if (loginTraceSession != null) {
            loginTraceSession.startStageDetailed(flow, flowStage, stage, state, message);
        }
    }

    private void finishLoginStage(String flow, String stage, int state, String message) {
        if (loginTraceSession != null) {
            loginTraceSession.finish(flow, stage, state, message);
        }
    }

    private void finishLoginStage(String flow, String flowStage, String stage, int state, String message) {
        if (loginTraceSession != null) {
            loginTraceSession.finishStageDetailed(flow, flowStage, stage, state, message);
        }
    }

    private void traceLogin(String flow, String stage, int state, String message) {
        if (loginTraceSession != null) {
            loginTraceSession.trace(flow, stage, state, message);
        }
    }

    private void beginLoginTrace(String phone) {
        // Cancels any earlier timer, resets the slow flags and opens a new session whose start
        // text carries the masked phone, the version (or -- when empty) and the channel name. It
        // then schedules the slow-login warning.
        cancelSlowLoginTimer();
        slowLoginNotified = false;
        slowLoginPromptPending = false;
        String version = RootApplication.getIxsaliaPreferenceManager().getVersion();
        loginTraceSession = LoginTraceSession.create(
                getString(R.string.login_log_start_content,
                        LoginLogRepository.maskPhone(phone),
                        TextUtils.isEmpty(version) ? "--" : version,
                        getCurrentNetworkChannelName()));
        // The runnable captures this session in a local, so a warning that fires late belongs to
        // the session it was created for, even if a new tap has replaced the field.
        LoginTraceSession traceSession = loginTraceSession;
        slowLoginRunnable = () -> {
            // Fires only for an active session and only once. It logs the elapsed time and current
            // stage, then shows the prompt now or defers it until onResume.
            if (traceSession.isActive() && !slowLoginNotified) {
                slowLoginNotified = true;
                traceSession.trace("SLOW_LOGIN_WARNING", "WARNING", 2,
                        getString(R.string.login_log_slow_content,
                                traceSession.getElapsedTime(),
                                getLoginStageDisplayName(traceSession.getCurrentStage())));
                if (loginPageResumed) {
                    showSlowLoginPrompt();
                } else {
                    slowLoginPromptPending = true;
                }
            }
        };
        loginTraceHandler.postDelayed(slowLoginRunnable, SLOW_LOGIN_TIMEOUT_MS);
    }

    private void cancelSlowLoginTimer() {
        // Removes the pending warning and clears the deferred prompt, so a finished or interrupted
        // login shows no late warning.
        if (slowLoginRunnable != null) {
            loginTraceHandler.removeCallbacks(slowLoginRunnable);
            slowLoginRunnable = null;
        }
        slowLoginPromptPending = false;
    }

    private void finishLoginTraceSuccess() {
        // Does nothing without an active session; the timer is stopped before the success entry is
        // written.
        if (loginTraceSession != null && loginTraceSession.isActive()) {
            cancelSlowLoginTimer();
            loginTraceSession.success(
                    getString(R.string.login_log_success_content, loginTraceSession.getElapsedTime()));
        }
    }

    private void finishLoginTraceFailure(String stage) {
        // Does nothing without an active session. Otherwise it stops the timer and records the
        // failed stage with its display name and the elapsed time.
        if (loginTraceSession != null && loginTraceSession.isActive()) {
            cancelSlowLoginTimer();
            loginTraceSession.fail(stage,
                    getString(R.string.login_log_failed_content,
                            getLoginStageDisplayName(stage), loginTraceSession.getElapsedTime()));
        }
    }

    private void showSlowLoginPrompt() {
        // Clears the pending flag and shows a long toast. When the help button is on screen, it
        // also opens the help menu with its channel and diagnose entries.
        slowLoginPromptPending = false;
        Toast toast = ToastUtil.instance.makeToast(
                getString(R.string.login_log_slow_toast));
        if (toast != null) {
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
        if (helpPopupWindow != null && content.topBar.btnHint.isShown()) {
            showHelpMenu(content.topBar.btnHint);
        }
    }

    private String getCurrentNetworkChannelName() {
        // An out-of-range stored index falls back to the first channel name. Example: with three
        // names, index 5 or -1 gives name 0.
        String[] networkChannelStrings = getResources().getStringArray(R.array.network_channel_strings);
        int currentChannel = RootApplication.getIxsaliaPreferenceManager().getNetworkChannel();
        if (currentChannel < 0 || currentChannel >= networkChannelStrings.length) {
            return networkChannelStrings[0];
        }
        return networkChannelStrings[currentChannel];
    }

    private String getLoginStageDisplayName(String stage) {
        // Maps stage keys to display text. AUTH_REQUEST and AUTH_RESPONSE share one text, and any
        // other key, null included, gets the unknown text.
        if ("INPUT_CHECK".equals(stage)) {
            return getString(R.string.login_log_stage_input);
        }
        if ("STORAGE_CHECK".equals(stage)) {
            return getString(R.string.login_log_stage_storage);
        }
        if ("NETWORK_CHECK".equals(stage)) {
            return getString(R.string.login_log_stage_network);
        }
        if ("LOCAL_ACCOUNT_QUERY".equals(stage)) {
            return getString(R.string.login_log_stage_local_account);
        }
        if ("AUTH_REQUEST".equals(stage) || "AUTH_RESPONSE".equals(stage)) {
            return getString(R.string.login_log_stage_auth);
        }
        if ("SYNC_LOGIN".equals(stage)) {
            return getString(R.string.login_log_stage_sync);
        }
        if ("OSS_DOWNLOAD".equals(stage)) {
            return getString(R.string.login_log_stage_oss);
        }
        if ("BACKUP_DOWNLOAD".equals(stage)) {
            return getString(R.string.login_log_stage_backup);
        }
        if ("DATABASE_MERGE".equals(stage)) {
            return getString(R.string.login_log_stage_merge);
        }
        if ("LOGIN_INFO_SAVE".equals(stage)) {
            return getString(R.string.login_log_stage_save);
        }
        if ("SHOP_SETTING".equals(stage)) {
            return getString(R.string.login_log_stage_shop_setting);
        }
        if ("WEB_CORE_INIT".equals(stage)) {
            return getString(R.string.login_log_stage_web_core);
        }
        if ("CLOUD_SERVICE_CHECK".equals(stage)) {
            return getString(R.string.login_log_stage_cloud_service);
        }
        if ("LOGIN_INITIALIZATION".equals(stage)) {
            return getString(R.string.login_log_stage_initialization);
        }
        if ("WALLET_STATUS".equals(stage)) {
            return getString(R.string.login_log_stage_wallet);
        }
        return getString(R.string.login_log_stage_unknown);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 10012 with a data URI starts cropping of that image.
        if (resultCode == 10012) {
            Uri mUri = data.getData();
            if (mUri != null) {
                DeviceUtils.cropImage(mUri, this, 10012);
            }
        } else if (resultCode == 10012) {
            if (DeviceUtils.pendingUri == null) {
                DeviceUtils.startCamera(this);
            } else {
                DeviceUtils.cropImage(DeviceUtils.pendingUri, this, 10012);
            }
        }
    }

    private Display getPresentationDisplay() {
        // Returns the presentation display of the selected live-video route, or null below API
        // level 17 or when there is no route or display. onDestroy uses it to decide whether to
        // unbind the dual-screen connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Get the media router service.
            MediaRouter mediaRouter = (MediaRouter) ServiceHelper.getService(this, Context.MEDIA_ROUTER_SERVICE);

            // Get the route selected for live video playback.

            MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);

            if (route != null) {
                // Get the preferred presentation display from the route.

                Display presentationDisplay = route.getPresentationDisplay();

                if (presentationDisplay != null) {
                    return presentationDisplay;
                }

            }

        }
        return null;
    }

    private class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the progress extra. At 100, it unregisters itself and posts "1" to
            // downloadAPKHandler, which starts the install.
            Bundle bundle = intent
                    .getExtras();
            int progress = bundle.getInt("progress");
            AppLogger.info("Activity中的进度" + progress + "%");
            if (progress == 100) {
                if (receiver != null) {
                    unregisterReceiver(receiver);
                }
                Message msg = new Message();
                msg.obj = "1";
                downloadAPKHandler.sendMessage(msg);
            }
        }
    }

    Handler downloadAPKHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // "1" clears the pending-install flag and installs the APK; any other value shows the
            // download-failed toast.
            String result = (String) msg.obj;

            AppLogger.debug("_Upgrade", " Landi install interface feedback result is " + result);

            if ("1".equals(result)) {
                IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(LoginActivity.this);
                ixsaliaPreferenceManager.setApkInstallPending(false);
                ixsaliaPreferenceManager.close();
                DeviceUtils.installApk(LoginActivity.this);
                AppLogger.info(TAG, "downloadAPKHandler install apk");
            } else {
                ToastUtil.instance.showToast(LoginActivity.this, "升级包下载失败.");
            }
        }
    };

    private void initDefaultTagTemplate() {
        // Uploads the default tag template only while the configuration reports the template as
        // not ready.
        if (!LQKConfiguration.getInstance().isTemplateReady()) {
            TagTemplatePrinter.INSTANCE.uploadDefaultTemplate(LQKConfiguration.getInstance().getTemplateId());
        }
    }

    /**
     * 登录完成后跳转到下一个页面
     */
    private void toStartActivity() {
        // Closes the trace as successful and resets the startup time and first-launch flag.
        // Online, the sync and online listeners are registered and the next page is the agreement
        // or PosDownloaderAfterLogin; offline it is the main activity class.
        finishLoginTraceSuccess();
        RootApplication.getIxsaliaPreferenceManager().setStartupTime(0L);
        RootApplication.getIxsaliaPreferenceManager().setFirstLaunch(false);
        Intent intent = new Intent();
        boolean checkJumpAgreement = checkJumpAgreement();
        if (NetworkUtil.isNetworkConnected(this)) {
            SyncRegistry.registerSyncListener(SyncSession.getInstance());
            SyncRegistry.registerUploadListener(SyncSession.getInstance());
            SyncRegistry.registerOnlineListener(OnlineSession.getInstance());
            SyncRegistry.registerOnlineUploadListener(OnlineSession.getInstance());
            if (checkJumpAgreement) {
                intent.setClass(this, AgreementActivity.class);
                intent.putExtra("jumpType", "posDownloaderAfterLogin");
            } else {
                intent.setClass(this, PosDownloaderAfterLogin.class);
            }
        } else {
            intent.setClass(this, CrashApplication.mainActivityClass);
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        overridePendingTransition(com.ixsalia.db.R.anim.activity_in_right, com.ixsalia.db.R.anim.activity_out_left);
        finish();
        // Unregistered and nulled here, so onDestroy does not unregister the same receiver again.
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void downloadDataIfNecessary() {
        // Creates its own SyncManager on the main thread in onPreExecute and downloads from time 0
        // to now in the background. It then fetches shop info and continues with goNextPage on the
        // main thread.
        new AsyncTask<Void, Void, Void>() {
            SyncManager downloadSyncManager = null;

            @Override
            protected Void doInBackground(Void... voids) {
                downloadSyncManager.download(0L, System.currentTimeMillis());
                LoginActivity.this.getShopInfo();
                AppLogger.debug("GetShopInfoTask", "2");
                return null;
            }

            @Override
            protected void onPreExecute() {
                downloadSyncManager = new SyncManager(LoginActivity.this.getActivity());
                downloadSyncManager.setCallback(new SyncCallback() {
                    @Override
                    public void onSyncFinished() {
                        DataChangeNotifier.notifyChanged(LoginActivity.this.getApplicationContext());
                    }
                });
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                LoginActivity.this.goNextPage();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 去掉链接中的 ?id= 参数部分
     */
    private String recoveryToPlainUrl(String url) {
        // Cuts at the last ?id=, so a/b?id=5 becomes a/b; a URL without the marker is returned as
        // is.
        int lastIndexOf = url.lastIndexOf("?id=");
        if (lastIndexOf == -1) {
            return url;
        }
        return url.substring(0, lastIndexOf);
    }

    public String getDefaultInputMethod() {
        // Reads the default input method id from secure settings; the result is null when the
        // setting is absent.
        return Settings.Secure.getString(getContentResolver(), "default_input_method");
    }

    @Override
    public void onError(int messageId) {
        // Shows the message resource the presenter reports as a toast.
        ToastUtil.instance.showToast(messageId);
    }
}
