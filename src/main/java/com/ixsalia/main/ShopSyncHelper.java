/*
 * Groups the static helpers that sync shop data between the POS and its server and rebuild local
 * records. The network helpers build a JSON or form body from ShopPreferenceManager or the helper
 * returned by RootApplication.getDbHelper(). They post it through ApiClient, HttpRequestUtils or
 * SyncClient, then write the parsed fields back to the db helper, TimeIntervalSingle or config
 * singletons. The stock helpers form a chain: sumSalesVolumesById totals cart quantities,
 * parseStockInfo or applyStockQuantities fill ProductStockInfoEntity objects, and
 * updateStockSufficiency marks each cart line. buildSettleOrderDetail reads a stored order's head,
 * payments, settlement rows and extra discounts and assembles a SettleOrderDetail flagged as a
 * reprint. Several steps run once per install or once per day, guarded by flags and timestamps
 * kept in local storage.
 */
package com.ixsalia.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;

import com.ixsalia.auth.PermissionChecker;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.R;
import com.ixsalia.db.AppConfiguration;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.chaininventory.LocalReportDb;
import com.ixsalia.db.chaininventory.PayTypeDao;
import com.ixsalia.db.chaininventory.ProductModel;
import com.ixsalia.db.chaininventory.TaxDao;
import com.ixsalia.db.chaininventory.BpartnerChargeDocModel;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.db.entity.ExtraDiscount;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ReprintInfo;
import com.ixsalia.db.entity.TaxEntity;
import com.ixsalia.db.entity.TaxInSettementEntity;
import com.ixsalia.db.entity.UserEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.preference.ShopPreferenceManager;
import com.ixsalia.db.model.UserQueryHelper;
import com.ixsalia.db.model.GuiderUserDao;
import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.db.util.SyncClient;
import com.ixsalia.doc.DatabaseSession;
import com.ixsalia.doc.DocumentSender;
import com.ixsalia.doc.SettlementUtil;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.entity.OrderPromotionRecordEntity;
import com.ixsalia.entity.PermissionEntity;
import com.ixsalia.entity.ProductPermissionEntity;
import com.ixsalia.entity.ProductPromotionRecordEntity;
import com.ixsalia.entity.ProductStockInfoEntity;
import com.ixsalia.entity.OrderListItem;
import com.ixsalia.SyncStatusManager;
import com.ixsalia.WalletInitializer;
import com.ixsalia.member.setting.MemberRankDiscountManager;
import com.ixsalia.models.ProductDocHeaderModel;
import com.ixsalia.pending.PendingOrder;
import com.ixsalia.pos.model.PendingOrderDao;
import com.ixsalia.pos.model.ProductDocQuery2;
import com.ixsalia.pos.model.orders.SettleOrderDetail;
import com.ixsalia.util.common.StringUtil;
import com.ixsalia.util.CollectionUtil;
import com.ixsalia.util.network.ApiClient;
import com.ixsalia.util.network.response.NetworkResponse2;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.ixsalia.util.network.util.NetworkCallback;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.HttpRequestUtils;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.logging.report.ErrorReporter;
import com.ixsalia.util.lang.ObjectUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.config.AppSettings;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.pos.industry.IndustryConfig;
import com.ixsalia.print.dualscreen.DualScreenImageEntity;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.version.ProVersionChecker;
import com.ixsalia.encrypt.core.digest.util.HashUtil;
import com.ixsalia.wallet.WalletService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺数据同步Helper
 */
public class ShopSyncHelper {

    /**
     * When isOwner is true, returns a PermissionEntity with every flag set to true. Otherwise it
     * reads the stored permission for the saved user id and shop id from PendingOrderDao. The
     * preference manager is closed before the branch because only the two ids are needed from it.
     * The DAO is opened on both paths and closed after the branch, so the owner path also opens
     * and releases it.
     */
    private static PermissionEntity buildPermissionEntity(boolean isOwner) {
        PendingOrderDao pendingOrderDao = new PendingOrderDao(RootApplication.getInstance());
        ShopPreferenceManager preferenceManager = new ShopPreferenceManager(RootApplication.getInstance());
        String user_id = preferenceManager.getUserId();
        String shopId = preferenceManager.getShopId();
        preferenceManager.close();
        final PermissionEntity permissionEntity;
        if (isOwner) {
            permissionEntity = new PermissionEntity(true, true, true, new ProductPermissionEntity(true, true, true), true, true, true, true);
        } else {
            permissionEntity = pendingOrderDao.getPermission(user_id, shopId, false);
        }
        pendingOrderDao.close();
        return permissionEntity;
    }

    /**
     * 读取本地的尺码数据
     */
    public static ClothesSizeInfo getClothesSizeInfo(long productID) {
        // Delegates the lookup to ProductDocQuery2. buildSettleOrderDetail treats a null result as
        // "no size or color" and then writes empty names for both.
        ProductDocQuery2 query2 = new ProductDocQuery2(RootApplication.getInstance());
        return query2.getClothesSizeInfo(productID);
    }

    /**
     * 是否有应用权限
     */
    public static boolean hasWriteStoragePermission(Context context) {
        // Goes through hasPermission, so an exception thrown by the permission check gives false
        // instead of propagating to the caller.
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Truncates the current local time to midnight by zeroing every time-of-day field. For
     * example, 14:35:20.500 becomes 00:00:00.000 of the same day. shouldShowExpiryReminder uses
     * this value as its day boundary, and it matches what getDayStartMillis computes.
     */
    private static long getTodayStartMillis() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * 从本地数据库中读取当前用户，当前机器的权限信息
     */
    static PermissionSnapshot loadShopConfig() {
        // Fills a PermissionSnapshot from boolean flags read at fixed indexes of
        // PermissionChecker.getPermissionFlags. The array must hold at least twelve entries
        // because index 11 is read. Each element is a Boolean that is unboxed on assignment or in
        // the constructor, so a null element throws NullPointerException. The checker is released
        // right after the flags are read, before any other database helper is opened.
        PermissionSnapshot snapshot = new PermissionSnapshot();
        final PermissionChecker permissionChecker = new PermissionChecker(RootApplication.getInstance());
        final Boolean[] permissions = permissionChecker.getPermissionFlags();
        permissionChecker.release();

        snapshot.posEnabled = permissions[1];
        // Indexes 9, 10 and 11 become the three product rights. The entity built here later
        // replaces the product rights inside snapshot.permission.
        snapshot.productPermission = new ProductPermissionEntity(permissions[9], permissions[10], permissions[11]);
        snapshot.printEnabled = permissions[2];

        snapshot.canSettle = permissions[5];
        snapshot.canDiscount = permissions[8];
        snapshot.canRefund = "".equals(RootApplication.getDbHelper().getUserType());
        // The canRefund flag is passed as the isOwner argument. When it is true, the snapshot gets
        // the all-true permission set instead of the stored one.
        snapshot.permission = buildPermissionEntity(snapshot.canRefund);
        // Runs on both branches of buildPermissionEntity. In the owner branch, the all-true
        // product rights built there are therefore overwritten by flags 9 to 11.
        snapshot.permission.setProductPermission(snapshot.productPermission);
        return snapshot;
    }

    /**
     * 上传服饰报表数据
     */
    public static void uploadClothesReport(String reportName) {
        // Locking on the class keeps two threads from both passing the once-a-day check and
        // uploading twice. Four gates come before any network work: sync must be enabled, a report
        // setting must be stored, no successful upload may have happened today, and the network
        // must be connected.
        synchronized (ShopSyncHelper.class) {
            if (!AppSettings.getInstance().isSyncEnabled()) {
                return;
            }

            if (StringUtil.isBlankOrNull(RootApplication.getDbHelper().getReportSetting())) {
                return;
            }
            // Uses an equality test against today's midnight. A stored value equal to today's
            // midnight means today is already done. Any other stored value, earlier or later,
            // allows an upload.
            final long lastUploadTime = RootApplication.getDbHelper().getLastReportUploadTime();
            final long latestUploadTime = getDayStartMillis();
            if (latestUploadTime == lastUploadTime) {
                return;
            }

            if (!NetworkUtil.isConnected(RootApplication.getInstance())) {
                return;
            }

            try {
                ShopPreferenceManager preferenceManager = new ShopPreferenceManager(RootApplication.getInstance());
                String userName = preferenceManager.getUserName();
                String shopId = preferenceManager.getShopId();
                preferenceManager.close();

                JSONObject dataJson = new JSONObject();
                dataJson.put("user_name", userName);
                dataJson.put("version", 1.0);
                dataJson.put("shop_id", shopId);
                if (RootApplication.getDbHelper().isCloudDesktop()) {
                    dataJson.put("device_type", "cloud_desktop");
                }
                dataJson.put("industry", IndustryConfig.industryCode);
                // reportName becomes the eventId in buildStartupEventJson. When it equals
                // "cashier_app_startup_duration", that call also resets both stored startup times
                // to 0, before the server response is known.
                dataJson.put("reportParams", buildStartupEventJson(shopId, reportName, "clothes"));

                NetworkResponse3 response = ApiClient.INSTANCE.request(
                        dataJson.toString(), ApiUrls.INSTANCE.getClothesReportUrl(), 1, false);
                // The upload time is saved only when the response parses and its "result" is true.
                // A blank response, a false result or a parse error leaves the old value, so the
                // next call tries again.
                if (!StringUtil.isBlankOrNull(response.getData())) {
                    JSONObject jsonObject = new JSONObject(response.getData());
                    if (jsonObject.getBoolean("result")) {
                        // 记录上次上传时间
                        RootApplication.getDbHelper().setLastReportUploadTime(latestUploadTime);
                    }
                }
            } catch (Exception e) {
                // Exceptions from building the JSON, the request or the response parsing all end
                // here. Because the upload time is not saved on this path, the upload is retried
                // on a later call.
                e.printStackTrace();
            }
        }
    }

    /**
     * 刷新升级信息
     */
    public static void refreshUpgradeInfo() {
        // 判断网络是否连接
        if (!NetworkUtil.isConnected(RootApplication.getInstance())) {
            return;
        }

        // Posts the saved account name, password, auth type and shop id. It then copies the
        // server's upgrade flag, merchant type, paid state and three upgrade strings into the db
        // helper. Nothing is requested when the network is down, and a blank response changes
        // nothing.
        try {
            ShopPreferenceManager preferenceManager = new ShopPreferenceManager(RootApplication.getInstance());
            String userId = preferenceManager.getUserName();
            String password = preferenceManager.getAccountPassword();
            int authType = preferenceManager.getAuthType();
            String shopId = preferenceManager.getShopId();
            preferenceManager.close();


            JSONObject dataJson = new JSONObject();
            dataJson.put("user_name", userId);
            dataJson.put("password", password);
            dataJson.put("auth_type", authType);
            dataJson.put("version", 1.0);
            dataJson.put("shop_id", shopId);
            String rLog = ApiClient.INSTANCE.requestString(
                    dataJson.toString(), ApiUrls.INSTANCE.getCheckAccountInfoUrl(), 1);
            if (!StringUtil.isBlankOrNull(rLog)) {
                TrackLogger.INSTANCE.trackInfoLog("CHECK_ACCOUNT_INFO", rLog);
                JSONObject jsonObject = new JSONObject(rLog);
                // getBoolean, getInt and getJSONObject throw JSONException when their key is
                // missing. The catch below then stops the run, so values written before the
                // missing key stay updated and later ones keep their previous contents.
                boolean needUpgrade = jsonObject.getBoolean("needUpgrade");
                RootApplication.getDbHelper().setNeedUpgrade(needUpgrade);
                int merchantType = jsonObject.getInt("merchantType");
                RootApplication.getDbHelper().setMerchantType(merchantType);
                boolean isPaid = jsonObject.getBoolean("isPaid");
                // Stored as the inverse. An isPaid of true saves unpaid as false.
                RootApplication.getDbHelper().setUnpaid(!isPaid);
                JSONObject upgradeInfo = jsonObject.getJSONObject("upgradeInfo");
                // Each optional upgradeInfo key that is absent is cleared to an empty string, so a
                // value from an earlier response does not linger. isMerchantUpgradeNeeded depends
                // on the url entry being non-blank.
                if (upgradeInfo.has("time")) {
                    RootApplication.getDbHelper().setUpgradeTime(upgradeInfo.getString("time"));
                } else {
                    RootApplication.getDbHelper().setUpgradeTime("");
                }
                if (upgradeInfo.has("url")) {
                    RootApplication.getDbHelper().setUpgradeUrl(upgradeInfo.getString("url"));
                } else {
                    RootApplication.getDbHelper().setUpgradeUrl("");
                }
                if (upgradeInfo.has("tips")) {
                    RootApplication.getDbHelper().setUpgradeTips(upgradeInfo.getString("tips"));
                } else {
                    RootApplication.getDbHelper().setUpgradeTips("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 收款账户需要由对公户升级为个人户，并且有升级地址
     */
    public static boolean isMerchantUpgradeNeeded() {
        // True only when refreshUpgradeInfo stored a needUpgrade of true and also a non-blank
        // upgrade URL. A response with needUpgrade set but no url gives false.
        return RootApplication.getDbHelper().isNeedUpgrade()
                && !StringUtil.isBlankOrNull(RootApplication.getDbHelper().getUpgradeUrl());
    }

    /**
     * 校验登录信息
     *
     * @return 两个登录标识同为空或者相同时返回 true
     */
    public static boolean hasLoginInfo() {
        // In local mode the stored login ids are not consulted, and the answer is whether this is
        // the pro version.
        if (AppSettings.getInstance().isLocalMode()) {
            return isProVersion();
        }
        ShopPreferenceManager preferenceManager = new ShopPreferenceManager(RootApplication.getInstance());
        String userId = preferenceManager.getLoginUserId();
        String phone = preferenceManager.getLoginPhone();
        preferenceManager.close();
        // True when both ids are blank, or both are non-blank and equal. For example, "138" and
        // "138" give true, "138" and "" give false, and "138" and "139" give false.
        return (StringUtil.isBlankOrNull(userId) && StringUtil.isBlankOrNull(phone))
                || ((!StringUtil.isBlankOrNull(userId) && !StringUtil.isBlankOrNull(phone)) && ObjectUtil.equals(userId, phone));
    }


    /**
     * 是否是专业版
     */
    public static boolean isProVersion() {
        // Delegates to ProVersionChecker. hasLoginInfo and getProductId both branch on this
        // result.
        return ProVersionChecker.isPro();
    }


    /**
     * 判断是否弹出到期提醒
     *
     * @return true  会弹  false 不会弹
     */
    public static boolean shouldShowExpiryReminder() {
        // Returns false at once when the reminder feature is switched off in the db helper.
        if (!RootApplication.getDbHelper().isExpiryReminderEnabled()) {
            return false;
        }
        // A start time of 0 or less means the reminder has never been shown. That case falls to
        // the block at the end, which records today's midnight as the start, schedules the next
        // check for tomorrow's midnight and returns true. So the first call after enabling shows
        // the reminder.
        final long expiryReminderDate = RootApplication.getDbHelper().getExpiryReminderStartTime();
        if (expiryReminderDate > 0) {
            final long lastShowingTime = RootApplication.getDbHelper().getNextExpiryReminderTime();
            // Both tests must pass: the current time must have reached the start, and it must be
            // strictly past the next allowed time. Otherwise the method returns false at the end
            // of this block.
            if (System.currentTimeMillis() >= expiryReminderDate && System.currentTimeMillis() > lastShowingTime) {
                final long nextSleepTime = getTodayStartMillis();
                // Whole days between the start midnight and today's midnight, by integer division
                // of milliseconds. For example, a start at midnight three days ago gives 259200000
                // / 86400000 = 3. The 86400000 product of int literals fits in int.
                long days = (nextSleepTime - expiryReminderDate) / (1000 * 60 * 60 * 24);
                boolean isDay = false;
                // The stored value is a JSON array of day counts. The reminder shows only when
                // days equals one of its entries. For example, with ["1","3","7"] and days = 3 the
                // loop stops at the second entry.
                String expiryDays = RootApplication.getDbHelper().getExpiryReminderDays();
                if (!StringUtil.isBlankOrNull(expiryDays)) {
                    try {
                        JSONArray jsonArray = new JSONArray(expiryDays);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String day = jsonArray.getString(i);
                            isDay = days == StringUtil.parseIntOrZero(day);
                            if (isDay) {
                                break;
                            }
                        }
                        if (isDay) {
                            // Moving the next allowed time to tomorrow's midnight makes later
                            // calls today fail the strict "greater than" test, so the reminder
                            // appears at most once per matching day.
                            RootApplication.getDbHelper().setNextExpiryReminderTime(nextSleepTime + (24 * 60 * 60 * 1000));
                            return true;
                        }
                        return false;
                    } catch (JSONException e) {
                        // Malformed JSON in the stored day list falls through to the return false
                        // below. A blank day list does the same.
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }
        final long lastShowingTime = getTodayStartMillis();
        // Reached only when no start time was stored yet. It saves today's midnight as the start
        // and blocks further shows until tomorrow's midnight.
        RootApplication.getDbHelper().setExpiryReminderStartTime(lastShowingTime);
        RootApplication.getDbHelper().setNextExpiryReminderTime(lastShowingTime + (24 * 60 * 60 * 1000));
        return true;
    }

    /**
     * 请求当前店铺和设备需要更新的数据
     */
    public static NetworkResponse2<String> requestDeviceShopInfo() {
        // Sends the shop id and device id through requestNetworkData. On success, the returned
        // data string holds what syncIdsIfNeeded later passes to uploadProducts.
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("shop_id", RootApplication.getDbHelper().getShopId());
            jsonObject.put("device_id", DeviceIdHelper.getDeviceId());
            return requestNetworkData(jsonObject.toString(), ApiUrls.INSTANCE.getShopDeviceInfoUrl());
        } catch (Exception e) {
            ErrorReporter.report(e);
            // Builds a failure with code -200 and the exception message, in the same shape that
            // requestNetworkData returns. Callers can therefore check getResponse().getResult()
            // the same way in every case.
            return new NetworkResponse2<>(new NetworkResponse3(false, -200, e.getMessage()), "");
        }
    }

    /**
     * 刷新钱包和账户状态
     */
    public static void refreshAccountState() {
        // Takes one of two paths. With wallet init enabled, the wallet refresh runs from the init
        // callback on both success and failure, and the sync status updates and refreshUpgradeInfo
        // are not called on this path. Otherwise all four steps run in order on an RxJava io
        // scheduler thread, off the calling thread.
        if (AppSettings.getInstance().isWalletInitEnabled()) {
            WalletInitializer.init(RootApplication.getInstance(), new WalletInitializer.Callback() {
                @Override
                public void onSuccess() {
                    WalletService.refresh();
                }

                @Override
                public void onFailure() {
                    WalletService.refresh();
                }
            });
        } else {
            io.reactivex.schedulers.Schedulers.io().scheduleDirect(() -> {
                WalletService.refresh();
                // Sync status is updated with true first and then with false, in that order.
                SyncStatusManager.INSTANCE.update(true);
                SyncStatusManager.INSTANCE.update(false);
                refreshUpgradeInfo();
            });
        }
    }


    /**
     * 请求授权
     */
    public static NetworkResponse3 requestLoginCheck() {
        // Returns a success response carrying the raw server text whenever the request completes
        // without throwing; the server's own result field is not inspected. On an exception the
        // method returns responseCheck, which is still null, so callers must check for null. The
        // shop id is sent under both "shop_id" and "shopid".
        NetworkResponse3 responseCheck = null;
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("shop_id", RootApplication.getDbHelper().getShopId());
            dataJson.put("username", RootApplication.getDbHelper().getUserName());
            dataJson.put("password", RootApplication.getDbHelper().getPassword());
            dataJson.put("version", "1");
            dataJson.put("shopid", RootApplication.getDbHelper().getShopId());

            String rlog = ApiClient.INSTANCE.requestString(
                    dataJson.toString(), ApiUrls.INSTANCE.getLoginCheckUrl(), 1);
            return new NetworkResponse3(true, 0, rlog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseCheck;
    }


    /**
     * 请求日志开关设置，并保存取到的值
     */
    @WorkerThread
    public static void requestOpenLogSetting() {
        // Annotated WorkerThread because HttpRequestUtils.post runs on the calling thread here.
        // The form sends the shop id and the user name under two key spellings each, with
        // auth_type "0" and version "2".
        try {
            String shopId = RootApplication.getDbHelper().getShopId();
            HashMap<String, String> requestMap = new HashMap<>();
            AppLogger.log("request_shopid", shopId);
            requestMap.put("shopid", shopId);
            requestMap.put("shop_id", shopId);
            requestMap.put("user_name", RootApplication.getDbHelper().getUserName());
            requestMap.put("username", RootApplication.getDbHelper().getUserName());
            requestMap.put("password", RootApplication.getDbHelper().getPassword());
            requestMap.put("auth_type", "0");
            requestMap.put("version", "2");

            String url = ApiUrls.INSTANCE.getOpenLogSettingUrl();
            String sResultLog = HttpRequestUtils.post(url, RootApplication.getInstance().getApplicationContext(), requestMap);
            AppLogger.log("sResultLog", sResultLog);
            HashMap map = JsonParser.parseMap(sResultLog);
            // Nothing is stored unless the parsed map exists and holds "open_log".
            if (map != null && map.containsKey("open_log")) {
                // Logging is switched on only when ToastUtil.parseFlag returns 1 for the open_log
                // value.
                boolean isOpenLog = 1 == ToastUtil.parseFlag(map.get("open_log") + "");
                RootApplication.getDbHelper().setOpenLog(isOpenLog);

                String minNumberText = map.get("min_number") + "";
                // The value goes through string concatenation, so a missing min_number becomes
                // "null" and parseLong throws NumberFormatException. The catch then leaves
                // open_log saved but the minimum number unchanged. For example, "0" stores the
                // zero flag as true and the number as 0.
                Long min_number = Long.parseLong(minNumberText);
                RootApplication.getDbHelper().setMinNumberZero(min_number == 0 ? true : false);
                RootApplication.getDbHelper().setMinNumber(min_number);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求需要更新的ID并上传
     */
    public static void syncIdsIfNeeded() {
        // Once the setting is marked as uploaded, the method only logs and returns.
        if (AppConfiguration.getInstance().isSettingUploaded()) {
            TrackLogger.INSTANCE.trackInfoLog("isExistSetting", true);
            return;
        }

        AppConfiguration.getInstance().setUpdateIdsTime(AppConfiguration.getInstance().getUpdateIdsTime());
        // A failed request or blank data ends the run quietly. Otherwise the data must be a JSON
        // object with an "updateIds" array, which uploadProducts reads; the upload result is not
        // checked here.
        final NetworkResponse2<String> response = requestDeviceShopInfo();
        if (!response.getResponse().getResult()) {
            return;
        }
        final String data = response.getData();
        if (StringUtil.isBlankOrNull(data)) {
            return;
        }
        uploadProducts(data, "updateIds");
    }

    /**
     * 为查询到的每个ID插入记录，只执行一次
     */
    public static void syncPendingRecords() {
        // Runs at most once per install. The initialized flag is set only after the scan and
        // insert finish without an exception, so a failure leaves it false and a later call tries
        // again.
        if (AppConfiguration.getInstance().isErrorRecordsInitialized()) {
            return;
        }
        PermissionChecker permissionChecker = null;
        Cursor cursor = null;
        try {
            permissionChecker = new PermissionChecker(RootApplication.getInstance());
            cursor = permissionChecker.queryPendingErrors();
            // The HashSet removes duplicate ids, so each error id gets exactly one group of four
            // records from insertErrorRecords.
            final HashSet<Long> nsErrorInfoIDs = new HashSet<>();
            while (cursor.moveToNext()) {
                final long nsErrorInfoID = cursor.getLong(cursor.getColumnIndex(""));
                nsErrorInfoIDs.add(nsErrorInfoID);
            }
            if (!nsErrorInfoIDs.isEmpty()) {
                insertErrorRecords(nsErrorInfoIDs, permissionChecker);
            }

            AppConfiguration.getInstance().setErrorRecordsInitialized(true);
        } catch (Exception e) {
            TrackLogger.INSTANCE.trackException(e);
        } finally {
            // The cursor is closed before the checker that produced it is released, and both
            // happen even when the scan or insert throws.
            if (cursor != null) {
                cursor.close();
            }
            if (permissionChecker != null) {
                permissionChecker.release();
            }
        }
    }

    /**
     * 保存VIP到期时间和延迟设置
     */
    private static void applyVipAndDelaySetting(String data1) {
        // Parses the "base" section of the shop setting response. Values go both to
        // TimeIntervalSingle, which sleepRandomDelay reads in memory, and to the db helper for
        // persistence. A missing required key throws, and the catch tracks it; values set before
        // that key stay applied.
        try {
            JSONObject jsonObject = new JSONObject(data1);
            long expiryTime = jsonObject.getLong("vip_expire_time");
            long currentTimestamp = jsonObject.getLong("current_timestamp");
            TimeIntervalSingle.INSTANCE.setCurrentTimestamp(currentTimestamp);//当前时间
            TimeIntervalSingle.INSTANCE.setShopVipExpireTime(expiryTime);   //VIP会员到期时间
            // VIP status is judged against the server's timestamp, not the device clock. A
            // negative expiry counts as VIP without end. Otherwise VIP holds while current <=
            // expiry; for example, expiry 1000 gives VIP at current 999 and not at 1001.
            if (expiryTime < 0) {
                TimeIntervalSingle.INSTANCE.setShopVip(true);
            } else {
                TimeIntervalSingle.INSTANCE.setShopVip(currentTimestamp <= expiryTime);
            }
            RootApplication.getDbHelper().setShopVipExpireTime(expiryTime);
            RootApplication.getDbHelper().setServerTimestamp(currentTimestamp);

            JSONObject delayTime = jsonObject.getJSONObject("delay_time");
            int minDelay = delayTime.getInt("minDelay");
            int maxDelay = delayTime.getInt("maxDelay");
            TimeIntervalSingle.INSTANCE.setMinDelay(minDelay);
            TimeIntervalSingle.INSTANCE.setMaxDelay(maxDelay);
            RootApplication.getDbHelper().setMinDelay(minDelay); //最小延迟时间
            RootApplication.getDbHelper().setMaxDelay(maxDelay); //最大延迟时间
            //店铺能否升级为网络模式
            LQKConfiguration.getInstance().setNetworkModeSupported(jsonObject.optBoolean("network_mode_supported", false));
        } catch (Exception e) {
            TrackLogger.INSTANCE.trackException(e);
        }
    }

    /**
     * 启动结算线程
     */
    public static void startSettlementThread(PosActivitySettementEntity posActivitySettementEntity) {
        // Does nothing unless settlement printing is enabled in the db helper.
        if (!RootApplication.getDbHelper().isSettlementPrintEnabled()) {
            return;
        }
        Thread thread;
        // The pending-order printer is used only when at least one product came from a pending
        // order and the table numbers are set. The order is looked up by those table numbers and
        // the DAO is closed before the thread starts. hasPendingOrderProduct needs a non-null
        // productList.
        if (hasPendingOrderProduct(posActivitySettementEntity) && posActivitySettementEntity.tableNumbers != null) {
            final PendingOrderDao pendingOrderDao = new PendingOrderDao(RootApplication.getInstance());
            final PendingOrder pendingOrder = pendingOrderDao.queryPendingOrder(posActivitySettementEntity.tableNumbers);
            pendingOrderDao.close();
            thread = new SettlementPrinter(RootApplication.getInstance(), posActivitySettementEntity, pendingOrder);
        } else {
            thread = new SettlementPrinter(RootApplication.getInstance(), posActivitySettementEntity);
        }
        // SettlementPrinter runs as its own thread, so printing does not block the caller.
        thread.start();
    }

    /**
     * 请求指定的商品详情
     *
     * @param productId 指定的商品ID
     * @return 响应结果
     */
    public static NetworkResponse3 requestProductDetail(String productId) {
        // Sends the saved user name, password and shop id with the product id. It returns
        // ApiClient's response unchanged; any exception yields a failure with code 0 and empty
        // data.
        try {

            /*---------拼接接受的数据---------------*/
            ShopPreferenceManager preferenceManager = new ShopPreferenceManager(RootApplication.getInstance());
            String userName = preferenceManager.getUserName();
            String password = preferenceManager.getPassword();
            String shopId = preferenceManager.getShopId();
            preferenceManager.close();

            /*------拼接发送的数据----------------------*/
            JSONObject dataJson = new JSONObject();
            dataJson.put("username", userName);
            dataJson.put("password", password);
            dataJson.put("version", 1.0);
            dataJson.put("shop_id", shopId);
            dataJson.put("product_id", productId);
            String url = ApiUrls.INSTANCE.getProductDetailUrl();
            return ApiClient.INSTANCE.requestResponse(dataJson.toString(), url, 1);
        } catch (Exception e) {
            TrackLogger.INSTANCE.trackException(e);
        }

        return new NetworkResponse3(false, 0, "");
    }


    /**
     * 判断当前用户是不是店长
     */
    public static boolean isCurrentUserOwner(Context context) {
        // The user counts as owner only when exactly one user row matches the current user id and
        // that row's ID equals the same id converted to long. No rows or several rows give false.
        // For example, id "25" with a single row of ID 25 gives true, and a single row of ID 3
        // gives false.
        boolean isOwner = false;
        UserQueryHelper userQueryHelper = new UserQueryHelper(context);
        String posName = RootApplication.getDbHelper().getUserId();//当前账号
        ArrayList<UserEntity> userEntityArrayList = userQueryHelper.queryUsers(posName);
        if (userEntityArrayList.size() == 1) {//用户账号，在数据库有且只有一条信息
            UserEntity cashierEntity = userEntityArrayList.get(0);
            long userID = com.ixsalia.util.StringUtil.toLong(posName);
            isOwner = cashierEntity.getID() == userID;//数据库的账号id跟当前账号不同，则当前账号不是店长
        }
        userQueryHelper.close();
        return isOwner;
    }

    /**
     * 下载延迟配置文件
     */
    public static void downloadNetworkDelayConfig() {
        // Only a successful download changes anything: the body replaces the stored network delay
        // config. Failures and errors are ignored, so the previously stored config stays in use.
        ApiClient.INSTANCE.download("https://cdn.example/posinform/networkdelay.txt", new NetworkCallback() {
            @Override
            public void onSuccess(@NonNull String body) {
                RootApplication.getDbHelper().setNetworkDelayConfig(body);
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onError(int errCode, @NonNull String errMessage, @NonNull Throwable exception) {
            }
        });
    }

    /**
     * 更新商品的库存状态
     */
    public static boolean updateStockSufficiency(HashMap<Long, ProductStockInfoEntity> mapStockInfo, ArrayList<PosActivityProductEntity> productList) {
        // A null map returns false and leaves every product's stock flag untouched.
        if (mapStockInfo == null) {
            return false;
        }
        // Despite its name, this flag ends up true when any product lacks stock, which matches the
        // return described for applyStockQuantities.
        boolean isStockSufficient = false;

        for (PosActivityProductEntity productEntity : productList) {
            long productId = productEntity.getID();
            // A product with no entry in the map, or a null entry, is treated as having enough
            // stock. Every product's flag is rewritten, so marks from an earlier check are
            // cleared. For example, product A missing and product B short leaves A sufficient and
            // B not, and returns true.
            boolean isProductStockSufficient = true;

            if (mapStockInfo.containsKey(productId)) {
                final ProductStockInfoEntity stockInfoEntity = mapStockInfo.get(productId);
                if (stockInfoEntity != null) {
                    isProductStockSufficient = stockInfoEntity.isProductStockSufficient();
                }
            }
            if (!isProductStockSufficient) {
                isStockSufficient = true;
            }
            productEntity.setProductStockSufficient(isProductStockSufficient);
        }

        return isStockSufficient;
    }

    /**
     * 发送结算的文档信息
     * @param context               上下文
     * @param orderNumber           订单编号
     * @param tableNumber           桌台号码
     */
    public static void sendSettlementDocument(Context context, String orderNumber, String tableNumber) {
        try {
            // Uses the session key and token cached by SettlementUtil. Any exception, including
            // one from a null session, is tracked instead of thrown.
            final DatabaseSession session = SettlementUtil.INSTANCE.getCachedSettingEntity();
            DocumentSender.instance.send(orderNumber, tableNumber, false, session.getSessionKey(), session.getSessionToken());
        } catch (Exception e) {
            TrackLogger.INSTANCE.trackException(e);
        }
    }

    /**
     * 请求商铺设置信息
     */
    @WorkerThread
    public static NetworkResponse3 requestShopSetting(final String shopId) {
        // Annotated WorkerThread because the request runs on the calling thread. On success the
        // data is a JSON object holding two string sections. "base" is applied first; if "member"
        // is then missing, getString throws after the base values were stored, and the catch
        // returns a failure response carrying the exception message.
        try {
            JSONObject dataJson = new JSONObject();
            dataJson.put("shop_id", shopId);
            dataJson.put("username", RootApplication.getDbHelper().getUserName());
            dataJson.put("password", RootApplication.getDbHelper().getPassword());
            dataJson.put("version", "1");
            final NetworkResponse3 listResponse = ApiClient.INSTANCE.requestResponse(dataJson.toString(), ApiUrls.INSTANCE.getShopSettingUrl(), 1);
            if (listResponse.isSuccess()) {
                // The response is logged on both branches, so failures also leave a trace.
                TrackLogger.INSTANCE.trackInfoLog("requestShopSetting", listResponse.toString());
                final JSONObject data = new JSONObject(listResponse.getData());
                applyVipAndDelaySetting(data.getString("base"));
                MemberRankDiscountManager.getInstance().saveConfig(data.getString("member"));
            } else {
                TrackLogger.INSTANCE.trackInfoLog("requestShopSetting", listResponse.toString());
            }
            return listResponse;
        } catch (Exception e) {
            TrackLogger.INSTANCE.trackException(e);
            return new NetworkResponse3(false, 0, e.getMessage());
        }
    }


    /**
     * Stops at the first product taken from a pending order. An empty list gives false.
     */
    private static boolean hasPendingOrderProduct(PosActivitySettementEntity posActivitySettementEntity) {
        for (PosActivityProductEntity productEntity : posActivitySettementEntity.productList) {
            if (productEntity.isFromPendingOrder()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解析广告图片数据
     *
     * @param jsonInfo 存储广告数据
     * @return first : idleImageList 是否有图片     second : orderImageList 是否有图片
     */
    public static Pair<Boolean, Boolean> parseAdImageFlags(String jsonInfo) {
        // Each flag becomes true when its list holds at least one entry with a non-blank url, and
        // the scan of that list stops there. A missing list keeps its flag false. For example,
        // {"idleImageList":[{"url":""},{"url":"a.jpg"}]} gives (true, false).
        boolean hasIdleImage = false;
        boolean hasOrderImage = false;
        try {
            if (!StringUtil.isBlankOrNull(jsonInfo)) {
                final JSONObject jsonObject = new JSONObject(jsonInfo);
                if (jsonObject.has("idleImageList")) {
                    final JSONArray jsonArray = jsonObject.getJSONArray("idleImageList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject entity = jsonArray.getJSONObject(i);
                        if (entity.has("url") && !StringUtil.isBlankOrNull(entity.getString("url"))) {
                            hasIdleImage = true;
                            break;
                        }
                    }
                }
                if (jsonObject.has("orderImageList")) {
                    final JSONArray jsonArray2 = jsonObject.getJSONArray("orderImageList");
                    for (int i = 0; i < jsonArray2.length(); i++) {
                        final JSONObject entity = jsonArray2.getJSONObject(i);
                        if (entity.has("url") && !StringUtil.isBlankOrNull(entity.getString("url"))) {
                            hasOrderImage = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On a parse error the flags found before the error are kept. For example, a valid
            // idle list followed by a malformed order list still reports true for idle images.
            TrackLogger.INSTANCE.trackException(e);
        }
        return Pair.create(hasIdleImage, hasOrderImage);
    }

    /**
     * 检查机器是否有权限
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean result = false;
        try {
            // Wraps ContextCompat.checkSelfPermission. Anything other than PERMISSION_GRANTED, or
            // an exception during the check, gives false.
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取产品ID
     */
    public static long getProductId() {
        // A stored channel product id wins, read with 10001 passed as the fallback. Without one,
        // isProVersion chooses between the two constants.
        return RootApplication.getDbHelper().hasChannelProductId() ? RootApplication.getDbHelper().getChannelProductId(10001) : (isProVersion() ? 10022 : 10001);
    }

    /**
     * 修改消息为已读
     *
     * @param messageId 消息的ID
     * @return true : 修改成功    false : 修改失败
     */
    public static boolean markMessageRead(long messageId) {
        // Posts the stored credentials with the message id. It returns true only when the parsed
        // response contains both "message" and "result" and each parses as true. An empty
        // response, a parse failure or an exception gives false.
        try {
            HashMap<String, String> requestMap = new HashMap<>();
            final ShopPreferenceManager preferenceManager = RootApplication.getDbHelper();
            String userName = preferenceManager.getUserName();
            String password = preferenceManager.getPassword();
            String shopId = preferenceManager.getShopId();
            preferenceManager.close();
            requestMap.put("user_name", userName);
            requestMap.put("password", password);
            requestMap.put("auth_type", "0");
            requestMap.put("shop_id", shopId);
            requestMap.put("version", "1");
            requestMap.put("message_id", messageId + "");
            final String url = ApiUrls.INSTANCE.getMarkMessageReadUrl();
            final String response = HttpRequestUtils.post(url, RootApplication.getInstance(), requestMap);
            if (!TextUtils.isEmpty(response)) {
                final HashMap result = JsonParser.parseMap(response);
                if (result != null && result.containsKey("message") && result.containsKey("result")
                        && com.ixsalia.util.StringUtil.parseBoolean(result.get("message") + "")
                        && com.ixsalia.util.StringUtil.parseBoolean(result.get("result") + "")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 获取今天零点的毫秒数
     */
    public static long getDayStartMillis() {
        // Today's local midnight from Calendar.getInstance(). uploadClothesReport stores it as the
        // once-a-day marker, so the day changes at local midnight in the device time zone.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }


    /**
     * 取网络数据
     */
    public static NetworkResponse2<String> requestNetworkData(final String jsonData, final String url) {
        // Logs the request and the response, then maps the outcome into a NetworkResponse2. A
        // blank response gives code -100. An exception, including non-JSON text or a missing key,
        // gives -200 with the exception message. A false result keeps the server's msg_no and
        // message with empty data. For example,
        // {"result":true,"msg_no":0,"message":"ok","data":"x"} gives success, code 0 and data "x".
        try {
            TrackLogger.INSTANCE.trackInfoLog("requestNetwork request", "data ->" + jsonData + " " + url);
            final String response = ApiClient.INSTANCE.requestString(jsonData, url, 1);
            TrackLogger.INSTANCE.trackInfoLog("requestNetwork response", "result ->" + response);
            if (StringUtil.isBlankOrNull(response)) {
                return new NetworkResponse2<>(new NetworkResponse3(false, -100, ""), "");
            }
            final JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("result")) {
                return new NetworkResponse2<>(new NetworkResponse3(true, jsonObject.getInt("msg_no"), jsonObject.getString("message")), jsonObject.getString("data"));
            } else {
                return new NetworkResponse2<>(new NetworkResponse3(false, jsonObject.getInt("msg_no"), jsonObject.getString("message")), "");
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
            return new NetworkResponse2<>(new NetworkResponse3(false, -200, e.getMessage()), "");
        }
    }

    /**
     * 解析云端取得的库存数据
     *
     * @param response      包含网络响应数据
     * @param mapSalesUnit  以productId和productQty构成的键值对
     */
    public static HashMap<Long, ProductStockInfoEntity> parseStockInfo(NetworkResponse3 response, HashMap<Long, Double> mapSalesUnit) throws JSONException {
        // The response data must be a JSON array whose rows carry product_id, parent_id, quantity,
        // parent_quantity and convert_ratio; a missing key throws JSONException to the caller.
        // Only products present in mapSalesUnit are kept, and the first row for a product wins
        // while later duplicates are skipped. Each entry starts with its sufficiency flag false
        // and takes the cart quantity from mapSalesUnit.
        final JSONArray dataArray = new JSONArray(response.getData());
        HashMap<Long, ProductStockInfoEntity> mapStockInfo = new HashMap<>();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject jsonObject = dataArray.getJSONObject(i);
            long productId = jsonObject.getLong("product_id");
            long parentId = jsonObject.getLong("parent_id");
            if (!mapStockInfo.containsKey(productId) && mapSalesUnit.containsKey(productId)) {
                double useProductQty = mapSalesUnit.get(productId);
                mapStockInfo.put(productId, new ProductStockInfoEntity(productId, parentId, jsonObject.getDouble("quantity"), jsonObject.getDouble("parent_quantity"), jsonObject.getDouble("convert_ratio"), false, useProductQty, 0));
            }
        }
        return mapStockInfo;
    }

    /**
     * 更新库存信息到本地
     *
     * @param mapStockInfo 库存数据
     * @param productList  商品数据
     * @return true : 存在库存不足的商品
     */
    public static boolean applyStockQuantities(HashMap<Long, ProductStockInfoEntity> mapStockInfo, ArrayList<PosActivityProductEntity> productList) {
        // Recomputes cart quantities from productList and writes them into every stock entry.
        // Entries for products no longer in the cart get 0, and the parent quantity is reset to 0
        // for all entries. The sufficiency marks are then refreshed through
        // updateStockSufficiency.
        HashMap<Long, Double> mapSalesUnit = sumSalesVolumesById(productList);
        for (Long productId : mapStockInfo.keySet()) {
            ProductStockInfoEntity productStockInfoEntity = mapStockInfo.get(productId);
            if (productStockInfoEntity == null) {
                continue;
            }
            final double useProductQty = mapSalesUnit.containsKey(productId) ? mapSalesUnit.get(productId) : 0;
            productStockInfoEntity.setUseProductQty(useProductQty);
            productStockInfoEntity.setUseParentProductQty(0);
        }
        return ShopSyncHelper.updateStockSufficiency(mapStockInfo, productList);
    }

    /**
     * 计算商品产品Id与产品对应的数量
     */
    @NonNull
    public static HashMap<Long, Double> sumSalesVolumesById(ArrayList<PosActivityProductEntity> productList) {
        // Totals quantities per product id, with negative sales volumes counted as 0 so return
        // lines do not reduce a total. For example, lines (5, 2), (5, -1) and (7, 3) give {5: 2.0,
        // 7: 3.0}. An empty list gives an empty map.
        HashMap<Long, Double> mapSalesUnit = new HashMap<>();
        for (PosActivityProductEntity product : productList) {
            double salesVolumes = product.getSalesVolumes() < 0 ? 0 : product.getSalesVolumes();
            long productId = product.getID();
            if (mapSalesUnit.containsKey(productId)) {
                double currentProductQty = mapSalesUnit.get(productId);
                mapSalesUnit.put(productId, currentProductQty + salesVolumes);
            } else {
                mapSalesUnit.put(productId, salesVolumes);
            }
        }
        return mapSalesUnit;
    }

    /**
     * 拼接产品的Id字符串, FORMAT: productId,productId,productId....
     * @param mapSalesUnit 以productId和数量构成的键值对
     */
    @NonNull
    public static String joinIds(HashMap<Long, Double> mapSalesUnit) {
        // Joins the keys with commas in HashMap iteration order, which need not match insertion
        // order. For example, keys 5 and 7 give "5,7" or "7,5". An empty map gives "".
        StringBuilder joinedProductIds = new StringBuilder();
        for (Long productId : mapSalesUnit.keySet()) {
            if (joinedProductIds.length() > 0) {
                joinedProductIds.append(",");
            }
            joinedProductIds.append(productId);
        }
        return joinedProductIds.toString();
    }

    /**
     * 拼接上报事件参数
     * @param shopId        店铺ID
     * @param eventId       事件Id
     * @param businessType  业务类型
     * @return  json对象
     */
    private static JSONObject buildStartupEventJson(String shopId, String eventId, String businessType) throws Exception {
        // The uuid is a lowercase hash of device id, shop id and the current time, so each call
        // produces a new value.
        final JSONObject params = new JSONObject();
        params.put("deviceType", "POS");
        final String uuid = HashUtil.hash(DeviceIdHelper.getDeviceId() + shopId + System.currentTimeMillis()).toLowerCase(Locale.ROOT);
        params.put("uuid", uuid);
        params.put("eventId", eventId);
        params.put("businessType", businessType);
        // For the startup-duration event, the duration is sent in seconds. For example, a begin of
        // 1000 and an end of 3500 give 2.5. Both stored times are then reset to 0 so the same
        // measurement is not sent again.
        if (eventId.equals("cashier_app_startup_duration")) {
            long appStartAt = RootApplication.getDbHelper().getAppStartupBeginTime();
            long appEndAt = RootApplication.getDbHelper().getAppStartupEndTime();
            long diff = (appEndAt - appStartAt);

            params.put("duration", (double) diff / 1000);
            params.put("unit", "");
            RootApplication.getDbHelper().setAppStartupBeginTime(0);
            RootApplication.getDbHelper().setAppStartupEndTime(0);
        }
        return params;
    }

    /**
     * 如果开启了延迟且当前店铺不是VIP，则随机休眠
     */
    public static void sleepRandomDelay() {
        // Skipped entirely when the delay setting is off or TimeIntervalSingle reports the shop as
        // VIP. TimeIntervalSingle is filled by applyVipAndDelaySetting.
        if (!AppSettings.getInstance().isDelayEnabled() || TimeIntervalSingle.INSTANCE.isShopVip()) {
            return;
        }
        try {
            Random random = new Random();
            // Sleeps minDelay seconds plus a random whole number of seconds from 0 to max - min. A
            // range of zero or less is clamped to 1 so nextInt does not throw. For example, min 2
            // and max 5 give a range of 4 and a sleep of 2000 to 5000 ms. The calling thread is
            // blocked for that time.
            int range = TimeIntervalSingle.INSTANCE.getMaxDelay() - TimeIntervalSingle.INSTANCE.getMinDelay() + 1;
            int num = random.nextInt(range <= 0 ? 1 : range) * 1000;
            Thread.sleep(TimeIntervalSingle.INSTANCE.getMinDelay() * 1000 + num);
        } catch (Exception e) {
            TrackLogger.INSTANCE.trackInfoLog("submit ", e.getMessage());
            TrackLogger.INSTANCE.trackException(e);
        }
    }

    /**
     * 解析并返回双屏幕的广告信息
     * @param jsonInfo  指定的Json信息
     */
    @NonNull
    public static ArrayList<DualScreenImageEntity> parseDualScreenImages(String jsonInfo) {
        // Builds one entry per non-empty url. Idle images are numbered 0.jpg, 1.jpg and so on;
        // order images are numbered half_0.jpg and up, with their counter restarting at 0. The
        // counter advances only for kept entries, so numbers stay contiguous. For example, idle
        // urls "a", "" and "b" give (0, "0.jpg", "a") and (1, "1.jpg", "b").
        final ArrayList<DualScreenImageEntity> list = new ArrayList<DualScreenImageEntity>();
        try {
            // 取出idleImageList和orderImageList的图片地址
            if (!com.ixsalia.util.StringUtil.isNullOrEmpty(jsonInfo)) {
                final JSONObject jsonObject = new JSONObject(jsonInfo);
                int idleImageId = 0;
                if (jsonObject.has("idleImageList")) {
                    final JSONArray jsonArray = jsonObject.getJSONArray("idleImageList");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject entity = jsonArray.getJSONObject(i);
                        if (entity.has("url")) {
                            final String imageName = entity.getString("url");
                            if (!com.ixsalia.util.StringUtil.isNullOrEmpty(imageName)) {
                                list.add(new DualScreenImageEntity(idleImageId, idleImageId + ".jpg", imageName));
                                idleImageId++;
                            }
                        }
                    }
                }

                idleImageId = 0;
                if (jsonObject.has("orderImageList")) {
                    final JSONArray jsonArray2 = jsonObject.getJSONArray("orderImageList");
                    for (int i = 0; i < jsonArray2.length(); i++) {
                        JSONObject entity = jsonArray2.getJSONObject(i);
                        if (entity.has("url")) {
                            String imageName = entity.getString("url");
                            if (!com.ixsalia.util.StringUtil.isNullOrEmpty(imageName)) {
                                list.add(new DualScreenImageEntity(idleImageId, "half_" + idleImageId + ".jpg", imageName));
                                idleImageId++;
                            }
                        }
                    }
                }
            }
            return list;
        } catch (Exception e) {
            // On a parse error the entries collected so far are returned instead of an empty list.
            TrackLogger.INSTANCE.trackException(e);
            return list;
        }
    }

    /**
     * 构建结算单详情
     */
    @NotNull
    public static SettleOrderDetail buildSettleOrderDetail(@NotNull OrderListItem cashierOrderItem) {
        // Rebuilds a reprint view of a stored order. It loads the order head for promotion data,
        // the returned info and the remark, the payment lines, the settlement rows, the extra
        // discounts and the rounding. It then walks the rows once to build item maps and totals.
        // When no settlement rows exist, only the head fields are filled.
        final SettleOrderDetail settleOrderDetail = new SettleOrderDetail();
        final OrderPromotionRecordEntity promotionRecordEntity;
        final ProductDocHeaderModel productDocSqlite = new ProductDocHeaderModel(RootApplication.getInstance());
        final OrderHeadEntity orderHeadEntity = productDocSqlite.loadOrderHead(cashierOrderItem.orderNo, cashierOrderItem.entityId);
        productDocSqlite.close();

        // When the head is missing, the promotion record stays null, which skips the promotion
        // markers and the whole-order promotion block later on.
        if (orderHeadEntity != null) {
            promotionRecordEntity = orderHeadEntity.getOrderPromotionRecordEntity();
            settleOrderDetail.returnedInfoEntity = orderHeadEntity.getReturnedInfoEntity();
            settleOrderDetail.orderRemark = orderHeadEntity.getText();
        } else {
            promotionRecordEntity = null;
        }

        final ArrayList<HashMap<String, Object>> disProductItems = new ArrayList<>();
        String orderNo = cashierOrderItem.orderNo;
        String tableNumber = cashierOrderItem.tableNumber;
        if (tableNumber == null) {
            tableNumber = null;
        }
        double orderAmount = cashierOrderItem.orderAmount;
        PayTypeDao payTypeDao = new PayTypeDao(RootApplication.getInstance());
        ArrayList<PosActivityPayTypeItem> arrayListPayType = payTypeDao.queryPayTypes(orderNo, cashierOrderItem.entityId);
        payTypeDao.close();
        LocalReportDb localReportDb = new LocalReportDb(RootApplication.getInstance());//报表数据库
        Cursor cursorSettlementItem = localReportDb.querySettlementItems(orderNo, com.ixsalia.util.StringUtil.toLong(cashierOrderItem.entityId));
        ArrayList<ExtraDiscount> extraDiscount = localReportDb.queryExtraDiscounts(orderNo, com.ixsalia.util.StringUtil.toLong(cashierOrderItem.entityId));
        Double m_dRounding = localReportDb.queryRounding(orderNo, com.ixsalia.util.StringUtil.toLong(cashierOrderItem.entityId));
        // Everything up to the cursor close runs only when the settlement query returns at least
        // one row. The bill number and the member partner id come from the first row.
        if (cursorSettlementItem != null && cursorSettlementItem.moveToFirst()) {
            String billNumber = cursorSettlementItem.getString(cursorSettlementItem.getColumnIndex("sSpareField1"));
            // The operator user id is the order item's serial number as text, and the operator
            // display text is derived from it.
            String operatorUserID = String.valueOf(cashierOrderItem.serialNumber);
            String operator = ToastUtil.formatCurrency(operatorUserID, RootApplication.getInstance());
            Long vipId = cursorSettlementItem.getLong(cursorSettlementItem.getColumnIndex("nBPartnerID"));
            VipEntity vipEntity = null;
            // A partner id of 0 means no member, and vipEntity stays null. Otherwise the member's
            // charge record is read; a lookup error is printed and also leaves vipEntity null.
            if (!vipId.equals(0L)) {
                VipEntity chargeVip = null;
                try {
                    BpartnerChargeDocModel docModel = new BpartnerChargeDocModel(RootApplication.getInstance());
                    try {
                        chargeVip = docModel.queryVipEntity(Long.valueOf(cashierOrderItem.entityId), orderNo);
                    } finally {
                        docModel.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (null != chargeVip) {
                    vipEntity = new VipEntity();
                    // The printed balance adds the first-spending credits to the new amount; for
                    // example, 50 plus 10 gives 60. The usable gift amount gets the same credits
                    // added.
                    vipEntity.balance = (chargeVip.newAmount + chargeVip.firstSpendingCredits);
                    vipEntity.card = chargeVip.card;
                    vipEntity.name = chargeVip.name;
                    vipEntity.phone = chargeVip.phone;
                    vipEntity.point = chargeVip.point;
                    settleOrderDetail.pointsDeduction = (chargeVip.changePoint);

                    vipEntity.nowUseGiftAmount = chargeVip.nowUseGiftAmount;
                    vipEntity.canUseGiftAmount = (chargeVip.canUseGiftAmount + chargeVip.firstSpendingCredits);
                    vipEntity.firstSpendingCredits = (chargeVip.firstSpendingCredits);
                }
            }

            ShopPreferenceManager manager = new ShopPreferenceManager(RootApplication.getInstance());
            // An empty table number is turned into null, so empty and missing values print the
            // same way.
            if ("".equals(tableNumber) || null == tableNumber) {
                tableNumber = null;
            }
            ReprintInfo reprintInfo = manager.getReprintInfo(orderNo);//多次打印
            manager.close();

            String name;
            double price;
            String barcode;

            ProductModel productModel = new ProductModel(RootApplication.getInstance());
            long id_product = 0;
            long id_product_transac = 0;
            Double totalPaid = 0d;
            ArrayList<TaxInSettementEntity> gstItems = new ArrayList<TaxInSettementEntity>();
            Boolean isReturnOrder = false;
            Date orderTime = null;
            double feeService = 0;
            double originPrice;
            double totalTaxAmount = 0;
            // Visits every settlement row. The first row also supplies the guider's phone and the
            // transaction time.
            do {
                id_product_transac = cursorSettlementItem.getLong(cursorSettlementItem.getColumnIndex(""));
                if (cursorSettlementItem.isFirst()) {
                    String guiderNickName = cursorSettlementItem.getString(cursorSettlementItem.getColumnIndex("sSpareField5"));
                    GuiderUserDao guiderUserDao = new GuiderUserDao(RootApplication.getInstance());
                    if (com.ixsalia.util.StringUtil.isNullOrEmpty(guiderNickName)) {
                        guiderNickName = "";
                    }
                    // A null or empty guider nickname is replaced with "" before the phone lookup.
                    settleOrderDetail.guiderUserPhone = guiderUserDao.getPhone(guiderNickName);
                    guiderUserDao.close();
                    try {
                        //获取交易时间
                        String dateTime = cursorSettlementItem.getString(cursorSettlementItem.getColumnIndex("nDateTime"));
                        // nDateTime holds epoch milliseconds as text. A parse failure leaves the
                        // order time null.
                        long dateTimeMillis = Long.parseLong(dateTime);
                        orderTime = new Date(dateTimeMillis);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The return flag takes its value from the last row whose type is 100001 (not a
                // return) or 100015 (a return); rows of other types leave it unchanged. The flag
                // later decides the sign of the order amount.
                Long productTransacType = cursorSettlementItem.getLong(cursorSettlementItem.getColumnIndex("nProductTransacType"));//交易类型
                if (100001L == productTransacType) {
                    isReturnOrder = false;
                } else if (100015L == productTransacType) {
                    isReturnOrder = true;
                }
                int isCombinationChild = cursorSettlementItem.getInt(cursorSettlementItem.getColumnIndex("nSpareField3"));
                // Rows whose nSpareField3 equals 1 are skipped completely. Their received amount,
                // tax and service charge are never added.
                if (isCombinationChild != 1) {
                    double productDiscount = cursorSettlementItem.getDouble(cursorSettlementItem.getColumnIndex("fDiscount"));
                    // A discount of 0, NaN or infinity is treated as 100. The value handed to
                    // setDiscountRate is the discount minus 100; for example, 90 gives -10.
                    if (Double.isInfinite(productDiscount) || Double.isNaN(productDiscount) || productDiscount == 0) {
                        productDiscount = 100D;
                    }
                    ToastUtil.setDiscountRate(productDiscount - 100);
                    String info = cursorSettlementItem.getString(cursorSettlementItem.getColumnIndex("productInfo"));
                    String fOrigPrice = null;
                    String attributeAmount = null;
                    String productDiscountStr = null;
                    String changePriceAmount = null;
                    // productInfo is an optional JSON object. When it is missing or malformed, the
                    // four extras stay null and the defaults further down are used.
                    if (!com.ixsalia.util.StringUtil.isNullOrEmpty(info)) {
                        try {
                            JSONObject infoJson = new JSONObject(info);
                            if (infoJson.has("fOrigPrice")) {
                                fOrigPrice = infoJson.getString("fOrigPrice");
                            }
                            if (infoJson.has("fAttributeAmount")) {
                                attributeAmount = infoJson.getString("fAttributeAmount");
                            }
                            if (infoJson.has("productDiscount")) {
                                productDiscountStr = infoJson.getString("productDiscount");
                            }
                            if (infoJson.has("changePriceAmount")) {
                                changePriceAmount = infoJson.getString("changePriceAmount");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    name = cursorSettlementItem.getString(cursorSettlementItem.getColumnIndex("sProductName"));
                    id_product = cursorSettlementItem.getLong(cursorSettlementItem.getColumnIndex(LocalReportDb.PRODUCT_ID.getName()));
                    double productQty = cursorSettlementItem.getDouble(cursorSettlementItem.getColumnIndex("nProductQty"));
                    price = cursorSettlementItem.getDouble(cursorSettlementItem.getColumnIndex("fPrice"));
                    double m_dRecivable = cursorSettlementItem.getDouble(cursorSettlementItem.getColumnIndex("fReceived"));
                    // Every row that is not a combination child adds its fReceived to the total,
                    // whatever its transaction type, so tax and service rows count as well.
                    totalPaid += m_dRecivable;
                    // 获取单个产品的原价
                    originPrice = cursorSettlementItem.getDouble(cursorSettlementItem.getColumnIndex("fSpareField1"));

                    barcode = cursorSettlementItem.getString(cursorSettlementItem.getColumnIndex("sBarcode"));
                    Long id_product_transac_type = cursorSettlementItem.getLong(cursorSettlementItem.getColumnIndex("nProductTransacType"));
                    long id_product_taxInfo = 0;

                    // Type 100060 rows are looked up by product id in TaxDao. Each row whose tax
                    // exists adds one tax line and its amount to the tax total; an unknown tax id
                    // adds nothing.
                    if (id_product_transac_type.equals(100060L)) {
                        id_product_taxInfo = cursorSettlementItem.getLong(cursorSettlementItem.getColumnIndex(LocalReportDb.PRODUCT_ID.getName()));
                        TaxDao taxDao = new TaxDao(RootApplication.getInstance());
                        TaxEntity taxEntity = taxDao.getTax(id_product_taxInfo);
                        if (null != taxEntity) {
                            double taxPriceCount = cursorSettlementItem.getDouble(cursorSettlementItem.getColumnIndex("fAmount"));
                            gstItems.add(new TaxInSettementEntity(id_product_taxInfo, taxEntity.getsName(), taxEntity.getfValue(), taxPriceCount, cursorSettlementItem.getDouble(cursorSettlementItem.getColumnIndex("fSpareField4")), cursorSettlementItem.getDouble(cursorSettlementItem.getColumnIndex("fSpareField1"))));
                            totalTaxAmount += taxPriceCount;
                        }
                        taxDao.close();
                    } else if (id_product_transac_type.equals(100068L)) {//100068商品服务费
                        // When several service-charge rows exist, each one overwrites the last, so
                        // the last row's value is kept.
                        feeService = cursorSettlementItem.getDouble(cursorSettlementItem.getColumnIndex(LocalReportDb.SERVICE_CHARGE.getName()));
                    } else if (id_product_transac_type.equals(100001L) || id_product_transac_type.equals(100015L) || id_product_transac_type.equals(100047L)) {
                        HashMap<String, Object> value = new HashMap<String, Object>();
                        value.put("nSpareField3", isCombinationChild);
                        // Only types 100001, 100015 and 100047 become printed item lines. When the
                        // product still exists, the name is rebuilt as the current product name
                        // plus whatever followed the product name or the category in the stored
                        // name. For example, a stored name "LatteLarge" and a product name "Latte"
                        // give the suffix "Large".
                        Cursor cursorProduct = productModel.queryProduct(id_product, true);
                        String productName;
                        if (cursorProduct.moveToFirst()) {
                            long productType = cursorProduct.getLong(cursorProduct.getColumnIndex(ProductModel.PRODUCT_TYPE.getName()));
                            value.put("nProductType", Long.valueOf(productType).toString());
                            String dbProductName = cursorProduct.getString(cursorProduct.getColumnIndex("sProductName"));
                            String nfoodCategory = cursorProduct.getString(cursorProduct.getColumnIndex("sSpareField5"));
                            if (nfoodCategory == null) {
                                nfoodCategory = "";
                            }
                            String dbProductNameExceptFood = "";
                            if (name.contains(dbProductName)) {
                                if (name.length() > dbProductName.length()) {
                                    dbProductNameExceptFood = name.substring(dbProductName.length());
                                }
                            } else if (name.contains(nfoodCategory)) {
                                if (name.length() > nfoodCategory.length()) {
                                    dbProductNameExceptFood = name.substring(nfoodCategory.length());
                                }
                            }
                            value.put("sSpareField5", nfoodCategory);
                            productName = dbProductName + dbProductNameExceptFood;
                            value.put("nFoodCategory", isCombinationChild);

                            // 获取原价
                            if (!com.ixsalia.util.StringUtil.isNullOrEmpty(fOrigPrice) && !com.ixsalia.util.StringUtil.isNullOrEmpty(attributeAmount)) {
                                double fOrigPriceDouble = com.ixsalia.util.StringUtil.parseDoubleOrZero(fOrigPrice);
                                double attributeAmountDouble = com.ixsalia.util.StringUtil.parseDoubleOrZero(attributeAmount);
                                if (!(attributeAmountDouble >= 0)) {
                                    attributeAmountDouble = 0;
                                }
                                value.put("fDbOrigPrice", ToastUtil.toAmountString(fOrigPriceDouble + attributeAmountDouble));
                            } else {
                                value.put("fDbOrigPrice", cursorProduct.getDouble(cursorProduct.getColumnIndex("fSalePrice")));
                            }
                        } else {
                            productName = name;
                        }
                        cursorProduct.close();

                        // A product id of 0 gets the item type 500000 and keeps the stored name. A
                        // non-zero id uses the rebuilt name, which equals the stored name when the
                        // product row was not found.
                        if (id_product == 0) {
                            value.put("nProductType", 500000L);
                        } else {
                            name = productName;
                        }
                        {
                            /*添加买X赠/赠/优惠标记*/
                            if (promotionRecordEntity != null) {
                                ArrayList<ProductPromotionRecordEntity> productPromotionRecords = promotionRecordEntity.getProductPromotionRecords();
                                if (productPromotionRecords.size() != 0) {
                                    for (ProductPromotionRecordEntity productPromotionRecord : productPromotionRecords) {
                                        if (id_product_transac == productPromotionRecord.recordID) {
                                            switch (productPromotionRecord.promotionType) {
                                                case 0:
                                                    name = String.format("", name, RootApplication.getInstance().getString(R.string.pos_product_promotion_mark_disount));
                                                    break;
                                                case 1:
                                                    name = String.format("", name, RootApplication.getInstance().getString(R.string.pos_product_promotion_mark_disount_price));
                                                    break;
                                                case 3:
                                                case 4:
                                                    name = String.format("", name, RootApplication.getInstance().getString(R.string.pos_product_promotion_mark_gift));
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        /*获取尺码、颜色名字*/
                        ClothesSizeInfo clothesSizeInfo = getClothesSizeInfo(id_product);
                        if (null != clothesSizeInfo) {
                            value.put("sizeName", clothesSizeInfo.getSize().getName());
                            value.put("colorName", clothesSizeInfo.getColor().getName());
                        } else {
                            value.put("sizeName", "");
                            value.put("colorName", "");
                        }
                        // A missing product discount is written as "" and a missing price change
                        // as "0", so the printed map always holds both keys.
                        if (!com.ixsalia.util.StringUtil.isNullOrEmpty(productDiscountStr)) {
                            value.put("productDiscount", productDiscountStr + "");
                        } else {
                            value.put("productDiscount", "");
                        }
                        if (!com.ixsalia.util.StringUtil.isNullOrEmpty(changePriceAmount)) {
                            value.put("changePriceAmount", changePriceAmount + "");
                        } else {
                            value.put("changePriceAmount", "0");
                        }

                        value.put("sProductName", name);
                        value.put("fPrice", price + "");
                        // The line amount is price times quantity as text; for example, 12.5 times
                        // 2 gives "25.0".
                        value.put("fAmount", price * productQty + "");
                        value.put("nProductQty", String.valueOf(productQty));
                        // 添加了商品原价
                        value.put("fOriginalPrice", originPrice + "");
                        value.put("productBarcode", barcode);
                        disProductItems.add(value);
                    }
                }
            } while (cursorSettlementItem.moveToNext());

            productModel.close();

            // 退货单的总金额为负数
            if (isReturnOrder) {
                // A return order's amount is printed as negative; for example, 88 becomes -88.
                orderAmount = -orderAmount;
            }

            settleOrderDetail.orderNo = orderNo;
            // The rounding is copied only when it is present and finite; otherwise the field keeps
            // the default it was created with.
            if (m_dRounding != null && !m_dRounding.isInfinite() && !m_dRounding.isNaN()) {
                settleOrderDetail.rounding = m_dRounding;
            }
            settleOrderDetail.isReprint = (true);
            settleOrderDetail.isReturn = (isReturnOrder);
            settleOrderDetail.time = orderTime;
            settleOrderDetail.tableNumber = (tableNumber);
            settleOrderDetail.ownerName = "";
            // The amount due is the summed fReceived of the rows, and the amount received adds the
            // rounding. For example, 99.6 plus a rounding of 0.4 gives 100.0.
            settleOrderDetail.shouldReceive = (totalPaid);
            checkFiniteValue(settleOrderDetail.shouldReceive, 0);
            // 采集所有的额外费用
            double dExtra = CollectionUtil.sumOf(extraDiscount, (CollectionUtil.Mapper<ExtraDiscount, Double>) item -> {
                double flag = item.isIncome() ? 1 : -1;
                return item.getValue() * flag;
            });
            settleOrderDetail.actualReceive = (totalPaid + settleOrderDetail.rounding);
            checkFiniteValue(settleOrderDetail.actualReceive, 0);
            settleOrderDetail.amount = (orderAmount - dExtra);

            // Stays 0 unless a promotion record replaces it further down.
            settleOrderDetail.discountAmount = (0d);

            checkFiniteValue(settleOrderDetail.discountAmount, 0);
            settleOrderDetail.serviceCharge = (feeService);

            settleOrderDetail.payTypeList.addAll(arrayListPayType);
            settleOrderDetail.items.addAll(disProductItems);
            settleOrderDetail.operator = (operator);
            settleOrderDetail.operatorUserID = (operatorUserID);
            settleOrderDetail.vipEntity = (vipEntity);

            settleOrderDetail.appliedTaxes.addAll(gstItems);
            settleOrderDetail.totalGst = (totalTaxAmount);

            settleOrderDetail.reprintInfo = (reprintInfo);
            settleOrderDetail.billNumber = (billNumber);

            // The first extra discount with id 8 is moved into the coupon amount and removed from
            // the list before the list is copied. dExtra was already summed with that entry
            // included.
            int hyCouponIndex = -1;
            if ((null != extraDiscount) && (!extraDiscount.isEmpty())) {
                for (int i = 0; i < extraDiscount.size(); i++) {
                    ExtraDiscount discount = extraDiscount.get(i);
                    if (discount.getId() == 8) {
                        settleOrderDetail.hyCouponAmount = (discount.getValue());
                        hyCouponIndex = i;
                        break;
                    }
                }
                if (hyCouponIndex >= 0) {
                    extraDiscount.remove(hyCouponIndex);
                }
            }
            settleOrderDetail.extraDiscounts.addAll(extraDiscount);

            // 更新整单活动数据
            if (promotionRecordEntity != null) {
                settleOrderDetail.orderPromotionAmount = (promotionRecordEntity.orderSumPromotionAmount);
                settleOrderDetail.orderPromotionEntity = (promotionRecordEntity.promotionEntity);
                settleOrderDetail.discountAmount = (promotionRecordEntity.orderReduceAmount);
                settleOrderDetail.discount = (promotionRecordEntity.orderReduceDiscount);
                settleOrderDetail.productSumSalesVolume = (promotionRecordEntity.productSumSalesVolume);
                // With a promotion, the whole-order reduction is added back to the amount. For
                // example, 100 - 2 + 10 gives 108.
                settleOrderDetail.amount = (orderAmount - dExtra + promotionRecordEntity.orderReduceAmount);
                settleOrderDetail.productSumExtraCoupon = (promotionRecordEntity.productSumExtraCoupon);
            }
        }
        // The settlement cursor is closed on both paths, whether or not it returned rows.
        if (cursorSettlementItem != null) {
            cursorSettlementItem.close();
        }
        return settleOrderDetail;
    }

    /**
     *  参数按值传递，此处的赋值不会影响调用方
     */
    private static void checkFiniteValue(Double value, double defaultValue) {
        if (null == value) {
            return;
        }

        if (Double.isNaN(value) || Double.isInfinite(value)) {
            value = defaultValue;
        }
    }

    /**
     * 为每个ID依次插入 90038 ~ 90041 四条记录
     */
    private static void insertErrorRecords(HashSet<Long> nsErrorInfoIDs, PermissionChecker permissionChecker) {
        // Ids are handed out consecutively from getNextId, four per error id, so n error ids use
        // 4n ids. For example, a start of 100 and two error ids use 100 to 107. HashSet iteration
        // order decides which error id gets which block.
        long startID = permissionChecker.getNextId();
        for (Long nsErrorInfoID : nsErrorInfoIDs) {
            permissionChecker.insertErrorRecord(startID++, nsErrorInfoID, "90038", "");
            permissionChecker.insertErrorRecord(startID++, nsErrorInfoID, "90039", "");
            permissionChecker.insertErrorRecord(startID++, nsErrorInfoID, "90040", "");
            permissionChecker.insertErrorRecord(startID++, nsErrorInfoID, "90041", "");
        }
    }

    /**
     * 请求商品详情
     */
    public static NetworkResponse2<String> requestProductLookup(ProductEntity product) {
        // Sends the shop id, product id and device id through requestNetworkData. Unlike
        // requestDeviceShopInfo, an exception here is not reported and only becomes a -200
        // failure.
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("shop_id", RootApplication.getDbHelper().getShopId());
            jsonObject.put("product_id", product.getID());
            jsonObject.put("device_id", DeviceIdHelper.getDeviceId());
            return requestNetworkData(jsonObject.toString(), ApiUrls.INSTANCE.getProductLookupUrl());
        } catch (Exception e) {
            return new NetworkResponse2<>(new NetworkResponse3(false, -200, e.getMessage()), "");
        }
    }

    /**
     * 将商品数据上传到云端
     *
     * @param data json字符串
     * @param key  data 中商品ID数组对应的键
     */
    public static NetworkResponse3 uploadProducts(String data, String key) {
        // data must be a JSON object holding an array under key. Each element is read as a string
        // and paired with the shop id in its own object, and the whole list is sent under
        // "t_product" through SyncClient. An exception is reported and turned into a failure with
        // code 0.
        try {
            final String shopId = RootApplication.getDbHelper().getShopId();
            final JSONArray productJsonArray = new JSONObject(data).getJSONArray(key);

            JSONObject param = new JSONObject();
            JSONArray productArray = new JSONArray();
            for (int i = 0; i < productJsonArray.length(); i++) {
                JSONObject product = new JSONObject();
                product.put("", productJsonArray.getString(i));
                product.put("", shopId);
                productArray.put(product);
            }
            param.put("t_product", productArray);
            return SyncClient.INSTANCE.syncConvertedParams(
                    param.toString(),
                    ApiUrls.INSTANCE.getUploadProductsUrl(),
                    false);
        } catch (Exception e) {
            ErrorReporter.report(e);
            return new NetworkResponse3(false, 0, e.getMessage());
        }
    }

    /**
     * Returns true for every context.
     */
    public static boolean isSupported(Context context) {
        return true;
    }


}
