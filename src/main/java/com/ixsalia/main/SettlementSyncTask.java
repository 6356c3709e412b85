/*
 * Settles one checkout: it writes the sale to the local SQLite database inside a transaction, may
 * upload it to the server, and reports back to a SettlementCallback through a Handler.
 * syncSettlement decides commit or rollback from the upload result and posts numbered messages.
 * handleMessage turns those messages into SMS sending, remembering the table number, printing,
 * toasts, a retry dialog and callback calls. syncDbInfo either uploads or builds an offline result
 * with code 666666, and it posts message 5 for server errors. Message 6 is posted last on every
 * path, so onSyncDone is handled after the run's other queued messages; dialog choices can still
 * arrive later.
 */
package com.ixsalia.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.DbInfoEntity;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.db.sync.OnlineSyncRespond;
import com.ixsalia.db.sync.SyncHelper;
import com.ixsalia.db.util.PayTypeSpecific;
import com.ixsalia.db.util.SyncSettings;
import com.ixsalia.doc.DatabaseSession;
import com.ixsalia.doc.SettlementUtil;
import com.ixsalia.doc.ThirdPartyOrderUtil;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.member.setting.MemberRankDiscountManager;
import com.ixsalia.pending.PendingOrder;
import com.ixsalia.pos.model.PendingOrderDao;
import com.ixsalia.product.models.ProductExistenceChecker;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.common.StringUtil;
import com.ixsalia.util.network.response.NetworkResponse2;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class SettlementSyncTask implements Runnable {
    private Context context;
    private PosActivitySettementEntity settlementEntity;
    private boolean printEnabled;
    /**
     * When true, a message 5 hands the order number to onOrderPending instead of showing the retry
     * dialog.
     */
    private boolean skipDialog;
    /**
     * Kept in a field so the dialog's cancel callback can close the dialog it belongs to.
     */
    private ConfirmDialog loadFailDialog;
    private SettlementCallback callback;

    /**
     * Each method is called from handleMessage, so it runs on the handler's looper thread, not on
     * the thread running this task.
     */
    public interface SettlementCallback {
        void onLoadFailed();

        void onSettled(PosActivitySettementEntity settlement, boolean printEnabled);

        void onRetry();

        void onOrderPending(String orderNo);

        void onSyncDone();

        void onFailed();
    }

    /**
     * Shows the retry dialog on sync errors, because skipDialog is false.
     */
    public SettlementSyncTask(Context context, PosActivitySettementEntity settlementEntity, boolean printEnabled, SettlementCallback callback) {
        this(context, settlementEntity, printEnabled, false, callback);
    }

    public SettlementSyncTask(Context context, PosActivitySettementEntity settlementEntity, boolean printEnabled, boolean skipDialog, SettlementCallback callback) {
        this.context = context;
        this.settlementEntity = settlementEntity;
        this.printEnabled = printEnabled;
        this.callback = callback;
        this.skipDialog = skipDialog;
    }

    @Override
    public void run() {
        // Does all the work on the calling thread, which should not be the UI thread because it
        // sleeps, touches the database and makes network calls.
        syncSettlement();
    }

    /**
     * Message 2 may send a member SMS and message 3 reports the settlement and prints; arg1 of
     * message 3 is 1 only when printing was requested.
     */
    private void sendSettlementMessages() {
        handler.obtainMessage(2, settlementEntity).sendToTarget();
        handler.obtainMessage(3, printEnabled ? 1 : 0, 0, settlementEntity).sendToTarget();
        TrackLogger.INSTANCE.trackSettlementSuccessOrderNo(settlementEntity.orderNo);
    }

    /**
     * Only the first pay item that matches both special checks matters: it can switch the
     * special-pay preference off, and the loop stops there either way.
     */
    private void applyPayTypeSettings(PosActivitySettementEntity settlementEntity) {
        for (PosActivityPayTypeItem payTypeItem : settlementEntity.payTypeList) {
            if (!isSpecialPayType(payTypeItem)) {
                continue;
            }
            if (ToastUtil.isSpecialPayRestricted()) {
                RootApplication.getPreferences().setSpecialPayEnabled(false);
            }
            break;
        }
    }

    private void syncSettlement() {
        // Waits a random delay before opening the transaction.
        ShopSyncHelper.sleepRandomDelay();
        DbInfoEntity dbInfoEntity;
        DbInfoEntity dbInfoEntityFail = null;
        boolean isUseChainMember = false;
        DatabaseSession databaseSession = SettlementUtil.INSTANCE.getSettingEntity();
        // The product checker is set on the session before settle runs against it.
        databaseSession.setProductChecker(ProductExistenceChecker.instance);
        SQLiteDatabase db = databaseSession.getDatabase();
        try {
            TrackLogger.INSTANCE.trackSettlementInfo(settlementEntity);
            db.beginTransaction();
            // The local settlement writes happen inside the open transaction; they are kept only
            // if setTransactionSuccessful is reached before endTransaction in finally.
            dbInfoEntity = SettlementUtil.INSTANCE.settle(settlementEntity, databaseSession);
            applyPayTypeSettings(settlementEntity);
            // When the online pay status check is true, the transaction is left unmarked, so the
            // settlement writes roll back; the toast shows and message 6 still follows from
            // finally.
            if (SettlementUtil.INSTANCE.checkOnlinePayStatus(settlementEntity, databaseSession)) {
                handler.obtainMessage(4, context.getString(R.string.order_generated)).sendToTarget();
                return;
            }
            Pair<Boolean, NetworkResponse2<DbInfoEntity>> syncPair;
            if (settlementEntity.orderSource == 7 && !StringUtil.isEmpty(settlementEntity.tOrderNo)) {
                // Orders from source 7 that carry a third-party order number update that order in
                // the same database and transaction.
                ThirdPartyOrderUtil.INSTANCE.updateOrder(settlementEntity.tOrderNo, databaseSession.getShopId(), databaseSession.getDatabase());
            }
            // isChainMember works out to "a member is attached and chain membership is on, or the
            // source is 17". Example: with a member and chain on, useChainMember is false and
            // isChainMember is true, so the upload happens even with realtime sync off.
            boolean useChainMember = settlementEntity.vipEntity == null || !databaseSession.isChainMemberEnabled();
            boolean isChainMember = !(useChainMember && settlementEntity.orderSource != 17);
            boolean realtimeSync = RootApplication.getPreferences().isRealtimeSyncEnabled();
            if (realtimeSync || isChainMember) {
                // Read only on the upload path; otherwise it stays false for the retry queue in
                // finally.
                isUseChainMember = SyncSettings.getInstance().isUseChainMember();
                syncPair = syncDbInfo(dbInfoEntity, "", useChainMember, isChainMember);
            } else {
                // 666666: no network, the order is queued for a later upload
                syncPair = Pair.create(false, new NetworkResponse2<DbInfoEntity>(new NetworkResponse3(false, 666666, ""), dbInfoEntity));
            }
            TrackLogger.INSTANCE.trackInfoLog("dbInfoEntityByOrderNo OnlineSyncThread", realtimeSync + " " + syncPair.first + " " + syncPair.second.toString());
            // A failed upload blocks the commit only for chain-member orders. Other orders are
            // committed whether or not the upload worked, because their upload can be retried
            // later.
            if (!isChainMember || syncPair.first) {
                db.setTransactionSuccessful();
                if (syncPair.first) {
                    sendSettlementMessages();
                } else if (syncPair.second.getResponse().getCode() == 666666) {
                    dbInfoEntityFail = syncPair.second.getData();
                    handler.obtainMessage(3, !printEnabled ? 0 : 1, 0, settlementEntity).sendToTarget();
                    TrackLogger.INSTANCE.trackInfoLog("加入队列", settlementEntity.orderNo);
                }
            } else {
                // For a failed chain-member order, the transaction is not committed and a toast
                // explains it. For a server error, syncDbInfo has already posted message 5, so
                // both the dialog and this toast appear. An empty server message falls back to the
                // network-failure text.
                handler.obtainMessage(4, StringUtil.isEmpty(syncPair.second.getResponse().getMessage()) ?
                        RootApplication.getAppContext().getString(R.string.pos_sync_fail_by_network) : syncPair.second.getResponse().getMessage()).sendToTarget();
                return;
            }
        } catch (Exception e) {
            // Exceptions are logged, not rethrown; message 7 reports them to the caller before
            // message 6.
            TrackLogger.INSTANCE.trackException(e);
            // If the exception came before setTransactionSuccessful, endTransaction rolls back the
            // settlement writes.
            handler.obtainMessage(7).sendToTarget();
        } finally {
            // Runs on every path, including the early returns, so the transaction always closes
            // before any retry is queued.
            db.endTransaction();
            // Queued only after the commit, so the retry works on rows that have actually been
            // written.
            if (null != dbInfoEntityFail) SyncHelper.INSTANCE.enqueueRetry(dbInfoEntityFail, false, isUseChainMember);
            // Posted last, so onSyncDone is handled after every message this run posted earlier.
            handler.obtainMessage(6).sendToTarget();
        }
    }

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs
     * this task, and all the cases below run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String tips = "";
            switch (msg.what) {
                case 1: {
                    Bundle bundle = msg.getData();
                    String orderNo = bundle.getString("orderNo");
                    String selfConversionOrderNo = bundle.getString("selfConversionOrderNo");
                    long orderTime = bundle.getLong("orderTime");
                    // Looks up and uploads the order on a new thread, because the lookup and the
                    // network call must not run on the looper thread.
                    new OnlineSyncThread(orderNo, selfConversionOrderNo, orderTime).start();
                    break;
                }
                case 2: {
                    PosActivitySettementEntity settlementEntity = (PosActivitySettementEntity) msg.obj;

                    MemberRankDiscountManager.getInstance().getBoolean("isOpenSMSNotice");
                    MemberRankDiscountManager.getInstance().getBoolean("isMemberConsumeNoticed");
                    double balanceChange = settlementEntity.balanceChange;
                    // without SMS notice or balance change, only a first spending credit triggers the SMS
                    if (!MemberRankDiscountManager.getInstance().getBoolean("isOpenSMSNotice")
                            || !MemberRankDiscountManager.getInstance().getBoolean("isMemberConsumeNoticed")
                            || settlementEntity.balanceChange == 0) {
                        VipEntity vipEntity = settlementEntity.vipEntity;
                        if (vipEntity == null || vipEntity.firstSpendingCredits == 0) {
                            break;
                        }
                    }
                    if (!NetworkUtil.isNetworkAvailable(context)) {
                        ToastUtil.showStringRes(com.ixsalia.db.R.string.please_check_network);
                        break;
                    }
                    if (settlementEntity.vipEntity != null) {
                        // The SMS type is "4" when the balance went down and "5" for any other
                        // change, including a rise.
                        PosActivitySettlementModel.SendSmsTask sendSmsTask = new PosActivitySettlementModel.SendSmsTask(context, settlementEntity, settlementEntity.balanceChange < 0 ? "4" : "5");
                        sendSmsTask.forceLoad();
                    }
                    break;
                }
                case 3: {
                    PosActivitySettementEntity settledEntity = (PosActivitySettementEntity) msg.obj;

                    if (settledEntity.tableNumbers != null) {
                        // Only the first run of digits is kept, and parsing removes leading zeros:
                        // "A012-3" is stored as "12".
                        Pattern pattern = Pattern.compile("\\d+");
                        Matcher matcher = pattern.matcher(settledEntity.tableNumbers);
                        boolean find = matcher.find();
                        if (find) {
                            long tableNumber = Long.parseLong(matcher.group());
                            RootApplication.getPreferences().setLastTableNumber(String.valueOf(tableNumber));
                        } else {
                            Log.e(SettlementSyncTask.class.getSimpleName(), "table number not found: " + settledEntity.tableNumbers);
                        }
                    }
                    //if msg.arg1,it will print
                    callback.onSettled(settledEntity, (msg.arg1 == 1));
                    // The callback is told first and printing starts after it, on its own thread.
                    startPrintJob(settledEntity);
                    break;
                }
                case 4:

                    // Appending to the empty string turns the object into text, so a null would
                    // show as "null".
                    tips += msg.obj;
                    ToastUtil.showText(tips);

                    callback.onLoadFailed();
                    break;
                case 5: {
                    //同步异常后弹窗
                    int errorCode = 0;
                    // If the JSON is missing or cannot be parsed, the default dialog text and
                    // error code 0 are used, which gives the reload path.
                    Bundle data = msg.getData();
                    if (null != data) {
                        String respond = data.getString("respond");
                        if (null != respond) {
                            OnlineSyncRespond onlineSyncRespond;
                            try {
                                onlineSyncRespond = OnlineSyncRespond.fromJson(respond);
                                tips = getSyncErrorMessage(onlineSyncRespond);
                                errorCode = onlineSyncRespond.code;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (skipDialog) {

                        String orderNo = data.getString("orderNo");
                        callback.onOrderPending(orderNo);

                        break;
                    }
                    final int respondCode = errorCode;
                    ConfirmDialog.ConfirmCallback cancelCallback = new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onCancel() {
                            loadFailDialog.cancel();
                            callback.onLoadFailed();

                        }

                        @Override
                        public void onConfirm() {
                            // Code -4 leads to onFailed, with the sync label on the button; any
                            // other code leads to onRetry, with the reload label.
                            if (respondCode == -4) {
                                callback.onFailed();
                            } else {
                                callback.onRetry();
                            }
                        }

                        @Override
                        public void onNeutral() {
                        }
                    };
                    loadFailDialog = new ConfirmDialog(context, cancelCallback);
                    // Not cancelable, so the user has to pick one of the two buttons and a
                    // callback always fires.
                    loadFailDialog.setCancelable(false);
                    loadFailDialog.setTitleText(context.getString(R.string.pos_activity_settlement_dialog_load_fail));
                    loadFailDialog.setMessage(context.getString(R.string.pos_activity_settlement_dialog_load_fail_message));
                    if (!StringUtil.isEmpty(tips)) {
                        loadFailDialog.setMessage(tips);
                    }
                    loadFailDialog.setNegativeText(context.getString(com.ixsalia.vip.R.string.pos_activity_settlement_dialog_cancel));

                    if (errorCode == -4) {
                        loadFailDialog.setPositiveText(context.getString(com.ixsalia.db.R.string.mainmenu_synchronize_sync));
                    } else {
                        loadFailDialog.setPositiveText(context.getString(R.string.pos_activity_settlement_dialog_reload));
                    }

                    loadFailDialog.show();
                    break;
                }
                case 6:
                    callback.onSyncDone();
                    break;
                case 7:
                    ToastUtil.showTextWithContext(RootApplication.getAppContext(), RootApplication.getAppContext().getResources().getText(R.string.settlement_abnormal_fails));
                    callback.onLoadFailed();
                    break;
                default:
                    break;
            }
        }

        // Codes -1 to -8 map to local strings; any other code shows the server's own message,
        // which may be null.
        private String getSyncErrorMessage(@NonNull OnlineSyncRespond onlineSyncRespond) {
            String tips;
            switch (onlineSyncRespond.code) {
                case -8://会员金额不足
                    tips = context.getString(R.string.online_sync_member_amount_less_than_deposit);
                    break;
                case -7://台位号错误或已被使用
                    tips = context.getString(R.string.online_sync_wrong_table);
                    break;
                case -6:
                    tips = context.getString(R.string.online_sync_bad_request);
                    break;
                case -5://会员不存在
                    tips = context.getString(R.string.online_sync_member_not_exist);
                    break;
                case -4://商品不存在
                    tips = context.getString(R.string.online_sync_product_not_exist);
                    break;
                case -3://内部错误
                    tips = context.getString(R.string.online_sync_insert_update_failed);
                    break;
                case -2://密码错误
                    tips = context.getString(R.string.online_sync_wrong_password);
                    break;
                case -1://用户不存在
                    tips = context.getString(R.string.online_sync_phone_not_exist);
                    break;
                default:
                    tips = onlineSyncRespond.message;
                    break;
            }
            return tips;
        }

        class OnlineSyncThread extends Thread {
            private String orderNo;
            private String selfConversionOrderNo;

            /**
             * orderTime is accepted but not stored.
             */
            OnlineSyncThread(String orderNo, String selfConversionOrderNo, long orderTime) {
                super();
                this.orderNo = orderNo;
                this.selfConversionOrderNo = selfConversionOrderNo;
            }

            @Override
            public void run() {
                super.run();
                // The order is read back from the database by both order numbers and then uploaded
                // without waiting.
                DbInfoEntity dbInfoEntity = DbSyncUtil.INSTANCE.queryDbInfoEntity(orderNo, selfConversionOrderNo);
                TrackLogger.INSTANCE.trackInfoLog("dbInfoEntityByOrderNo OnlineSyncThread", dbInfoEntity.toString());
                SyncHelper.INSTANCE.syncOnline(dbInfoEntity, false);

            }
        }
    };

    private void startPrintJob(PosActivitySettementEntity settlementEntity) {
        // The settlement-print preference gates printing, separately from the printEnabled flag
        // passed to onSettled.
        if (!RootApplication.getPreferences().isSettlementPrintEnabled()) {
            return;
        }
        Thread printJob;
        // The pending order is looked up only when some product came from a pending order and
        // table numbers exist; without either, a plain printer is used.
        if (hasPendingOrderProduct(settlementEntity) && settlementEntity.tableNumbers != null) {
            PendingOrderDao pendingOrderDao = new PendingOrderDao(context);
            PendingOrder pendingOrder = pendingOrderDao.queryByTableNumbers(settlementEntity.tableNumbers);
            // The DAO is closed before the print thread starts; the printer gets only the loaded
            // PendingOrder.
            pendingOrderDao.close();
            printJob = new SettlementPrinter(context, settlementEntity, pendingOrder);
        } else {
            printJob = new SettlementPrinter(context, settlementEntity);
        }

        printJob.start();
    }

    /**
     * Returns true with the response only on server success. With a DbInfoEntity from settle, it
     * uploads that entity; with null, it reads the entity back by order number. When offline, no
     * request is made and code 666666 is returned with the data, ready for the retry queue.
     */
    private Pair<Boolean, NetworkResponse2<DbInfoEntity>> syncDbInfo(DbInfoEntity dbInfoEntityFail, String selfConversionOrderNo, boolean isUseChainMember, boolean isChainMember) {
        // Always false in this class, so no snapshot sync is requested.
        boolean isSyncSnapshot = false;
        NetworkResponse2<DbInfoEntity> dbInfoEntityNetworkResponse2;
        if (dbInfoEntityFail != null) {
            if (!NetworkUtil.isNetworkAvailable(RootApplication.getAppContext())) {//无网络
                dbInfoEntityNetworkResponse2 = new NetworkResponse2<>(new NetworkResponse3(false, 666666, ""), dbInfoEntityFail);
            } else {
                dbInfoEntityNetworkResponse2 = PosActivitySettlementModel.syncDbInfoEntity(settlementEntity.orderNo, dbInfoEntityFail, isChainMember, isSyncSnapshot);
            }
        } else {
            if (!NetworkUtil.isNetworkAvailable(RootApplication.getAppContext())) {//无网络
                DbInfoEntity dbInfoEntity = DbSyncUtil.INSTANCE.queryDbInfoEntity(settlementEntity.orderNo, selfConversionOrderNo);
                dbInfoEntityNetworkResponse2 = new NetworkResponse2<>(new NetworkResponse3(false, 666666, ""), dbInfoEntity);
            } else {
                dbInfoEntityNetworkResponse2 = PosActivitySettlementModel.syncDbInfo(settlementEntity.orderNo, selfConversionOrderNo, isChainMember, isSyncSnapshot);
            }

        }
        if (dbInfoEntityNetworkResponse2.getResponse().isSuccess()) {
            return Pair.create(true, dbInfoEntityNetworkResponse2);
        } else {
            // Runs on every failure, including offline, so the settlement entity is restored
            // before any message reports the failure.
            settlementEntity.reductionInfoAfterFail();//同步失败，恢复状态
            //断网时不弹框提示
            if (dbInfoEntityNetworkResponse2.getResponse().getCode() != 666666) {
                Message message = handler.obtainMessage(5);
                Bundle bundle = new Bundle();
                try {
                    NetworkResponse3 status = dbInfoEntityNetworkResponse2.getResponse();
                    // The status is flattened to JSON so handleMessage can rebuild it with
                    // OnlineSyncRespond.fromJson; if building it fails, an empty string is stored
                    // and the dialog falls back to its default text.
                    bundle.putString("respond", new org.json.JSONObject().put("success", status.isSuccess())
                            .put("code", status.getCode()).put("message", status.getMessage()).toString());
                } catch (Exception e) {
                    TrackLogger.INSTANCE.trackException(e);
                    bundle.putString("respond", "");
                }
                bundle.putString("orderNo", settlementEntity.orderNo);
                bundle.putString("selfConversionOrderNo", selfConversionOrderNo);
                // The value stored is the negation of the parameter, as text, for example "false"
                // when true was passed.
                bundle.putString("isUseChainMember", "" + !isUseChainMember);
                message.setData(bundle);
                message.sendToTarget();
            }
        }
        return Pair.create(false, dbInfoEntityNetworkResponse2);
    }

    private boolean isSpecialPayType(PosActivityPayTypeItem payTypeItem) {
        // Both the pay type id and the spare field must pass their checks.
        return PayTypeSpecific.isSpecialPayTypeId(payTypeItem.payTypeID) && PayTypeSpecific.isSpecialSpareField(payTypeItem.nSpareField1);
    }

    /**
     * Stops at the first product from a pending order; an empty product list gives false.
     */
    private boolean hasPendingOrderProduct(PosActivitySettementEntity settlementEntity) {
        for (PosActivityProductEntity productEntity : settlementEntity.productList) {
            if (productEntity.isFromPendingOrder()) {
                return true;
            }
        }
        return false;
    }
}
