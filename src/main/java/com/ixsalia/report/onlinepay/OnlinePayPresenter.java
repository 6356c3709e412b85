/*
 * Drives an online payment report screen: it keeps the user's filters in an OnlinePaySettings,
 * turns them into a database query for report rows, and checks, refunds or re-sends single orders.
 * Status checks ask OnlinePayQueryModel for a payment's state, either only reading the answer (pay
 * type "0") or also writing it into the local record. For pay type "0", an answer that needs a
 * refresh leads to a settlement sync through SettlementSyncTask. Refunds go through
 * RefundOrderHelper and end in either a return order or a settlement receipt task. Work runs on
 * RxJava's io scheduler, an AsyncTask or new threads, and results come back through the
 * LoadingView as progress changes, list reloads and toasts.
 */
package com.ixsalia.report.onlinepay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.OnlinePayTempEntity;
import com.ixsalia.db.entity.PayRecordQuery;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.OnlinePaySettings;
import com.ixsalia.entity.RefundOrderEntity;
import com.ixsalia.entity.RefundRequest;
import com.ixsalia.entity.TakeOrderEntity;
import com.ixsalia.log.TrackLogger.ErrorLogger;
import com.ixsalia.main.PosActivitySettementEntity;
import com.ixsalia.main.SettlementSyncTask;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.main.TimeIntervalSingle;
import com.ixsalia.models.OnlinePayModel;
import com.ixsalia.models.OnlinePayQueryModel;
import com.ixsalia.print.util.UiThreadUtil;
import com.ixsalia.report.ReportQueryHelper;
import com.ixsalia.report.refund.RefundCallback;
import com.ixsalia.report.transactiondetail.ReturnOneCallback;
import com.ixsalia.report.transactiondetail.TransactionReturnCallback;
import com.ixsalia.takeaway.TakeawayCallback;
import com.ixsalia.takeaway.TakeawayOrderSender;
import com.ixsalia.util.ParseUtil;
import com.ixsalia.util.RefundOrderHelper;
import com.ixsalia.util.common.StringUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.ixsalia.vip.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 处理各个支付方式的支付状态查询逻辑
 * 获取支付并列表的筛选条件
 */
public class OnlinePayPresenter {
    /**
     * Set back to null when the refund receipt task reports onCancel.
     */
    @Nullable
    private SettlementSyncTask printTask;
    /**
     * Resolves the user-facing status strings in queryAndSaveStatus and getStatusText.
     */
    Context context;

    /**
     * Gets every progress, reload and toast update; some callbacks reach it through
     * UiThreadUtil.populateCallBackToUI, others call it directly from the thread they run on.
     */
    LoadingView view;

    /**
     * Holds the current filters, time range, pay type and order text; the query and check methods
     * read it at the moment they run.
     */
    public OnlinePaySettings settings;
    /**
     * Source of status answers; queryStatus gets mode 1 for the check that stores its outcome and
     * mode 2 for the read-only check.
     */
    private OnlinePayQueryModel queryModel;
    /** 报表列表读取的数据库 */
    public final OnlinePayModel model;

    /**
     * Each presenter gets fresh filter settings, its own query model and a database model opened
     * on the given context; the other methods open their own short-lived models on the application
     * context instead.
     */
    public OnlinePayPresenter(Context ctx, LoadingView view) {
        this.context = ctx;
        this.view = view;
        settings = new OnlinePaySettings();
        queryModel = new OnlinePayQueryModel();
        model = new OnlinePayModel(ctx);
    }

    /**
     * 查询订单状态，并更新该订单本地对应状态
     */
    private OnlinePayResultEntity queryAndSaveStatus(OnlinePayTempEntity entity) {

        // The mode 1 answer becomes a NetworkResponse3. An empty string counts as a timeout and
        // "-1" as a network error, both unsuccessful. Otherwise the JSON needs result "true" and a
        // data key: data "1" is success with code 1, "-1" is failure with code -1, "0" is still
        // paying with code 0, and any other value or shape is failure with code 0.
        final String resultValue = (String) queryModel.queryStatus(entity.getOrderNo(),entity.getPayType(),1).getResultValue();
        NetworkResponse3 networkResponse = null;
        if ("".equals(resultValue)){
            //timeout
            networkResponse = new NetworkResponse3(false,0,context.getString(R.string.pay_status_timeout));
        }else if ("-1".equals(resultValue)){
            networkResponse = new NetworkResponse3(false,-1,context.getString(com.ixsalia.rhodolite.R.string.pos_wallet_error_network));
        }else {
            HashMap map = JsonParser.parseToMap(resultValue);
            if (map.containsKey("result")){
                if (map.get("result").toString().equals("true")){
                    if (map.containsKey("data")){
                         if (("0").equals(String.valueOf(map.get("data")))){
                            networkResponse = new NetworkResponse3(false,0,context.getString(R.string.pay_status_paying));
                        }else if (("-1").equals(String.valueOf(map.get("data")))){
                            networkResponse = new NetworkResponse3(false,-1,context.getString(com.ixsalia.db.R.string.pay_status_fail));
                        }else if (("1").equals(String.valueOf(map.get("data")))){
                            networkResponse = new NetworkResponse3(true,1,context.getString(com.ixsalia.util.R.string.pay_status_success));
                        }else {
                            networkResponse = new NetworkResponse3(false,0,context.getString(com.ixsalia.db.R.string.pay_status_fail));
                        }
                    }else {
                        networkResponse = new NetworkResponse3(false,0,context.getString(com.ixsalia.db.R.string.pay_status_fail));
                    }
                }else {
                    networkResponse = new NetworkResponse3(false,0,context.getString(com.ixsalia.db.R.string.pay_status_fail));
                }
            }else {
                networkResponse = new NetworkResponse3(false,0,context.getString(com.ixsalia.db.R.string.pay_status_fail));
            }
        }
        // The outcome is written back on every branch, as the code in string form plus the
        // message. The search window runs from one day (86400000 ms) before the order time up to
        // now, so an order at 1,700,000,000,000 ms is searched from 1,699,913,600,000 ms.
        OnlinePayModel model = new OnlinePayModel(RootApplication.getAppContext());
        model.updateStatus(entity.getOrderNo(),String.valueOf(networkResponse.getCode()),networkResponse.getMessage(), entity.getDateTime()-86400000L,System.currentTimeMillis());
        model.close();
        // Only the success flag is returned; the code and message reach the screen through the
        // stored row.
        return new OnlinePayResultEntity(networkResponse.isSuccess());
    }

    /**
     * These getters and setters pass values straight to and from settings; the next
     * queryPayRecords, queryReportRows or status check picks them up.
     */
    public Integer[] getChannelIds() {
        return settings.getChannelIds();
    }

    public Integer[] getStatusIds() {
        return settings.getStatusIds();
    }

    public Integer[] getTypeIds() {
        return settings.getTypeIds();
    }

    public Integer[] getSourceIds() {
        return settings.getSourceIds();
    }

    /**
     * The query is picked by the settings' pay type. "0", "3", "4" and "5" share queryDefault with
     * the list "0,3,4,5 ", and "1" uses queryByType. Every other value, null included, falls to
     * queryAll with "2". Any exception is printed, and an empty PayRecordQuery is returned in its
     * place.
     */
    public PayRecordQuery queryPayRecords() {
        try {
            if ("0".equals(settings.getPayType())||"3".equals(settings.getPayType())
                    ||"4".equals(settings.getPayType())||"5".equals(settings.getPayType())) {
                return queryModel.queryDefault(settings, "0,3,4,5 ");
            }else if("1".equals(settings.getPayType())){
                return queryModel.queryByType(settings,"1");
            }
            return queryModel.queryAll(settings,"2");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new PayRecordQuery();
    }

    public String getTimeRange() {
        return settings.getTimeRange();
    }

    /**
     * Runs the SQL from queryPayRecords on a short-lived model. The query's types and values
     * strings are split on every comma into two arrays, so types "1,2" and values "a,b" give two
     * entries each. The current time range values are passed alongside.
     */
    public List<Map<String, String>> queryReportRows() {
        PayRecordQuery query = queryPayRecords();
        OnlinePayModel model = new OnlinePayModel(RootApplication.getAppContext());
        List<Map<String, String>> results = model.queryReportRows(query.sql, query.types.split(","), query.values.split(","), settings.getTimeRangeValues());
        model.close();
        return results;
    }

    public void onReset() {

    }


    /**
     * Expects at least two entries, start then end, and a shorter array throws. The bounds are
     * stored as decimal strings, so {1000, 2000} becomes "1000" and "2000". The lookups further
     * down parse entries 0 and 1 of the settings' time range values back into longs.
     */
    public void setTimeRange(long[] timeRange) {
        settings.setTimeRange(new String[]{ String.valueOf(timeRange[0]),  String.valueOf(timeRange[1])});
    }

    public void setTypeIds(Integer[] selectedTypeIds) {
        settings.setTypeIds(selectedTypeIds);
    }

    public void setChannelIds(Integer[] selectedChannelIds) {
        settings.setChannelIds(selectedChannelIds);
    }

    public void setStatusIds(Integer[] selectedStatusIds) {
        settings.setStatusIds(selectedStatusIds);
    }

    public Integer[] getSelectedIds() {
        return settings.getSelectedIds();
    }

    public void setSelectedIds(Integer[] selectedIds) {
        settings.setSelectedIds(selectedIds);
    }

    public void setOrderFilter(String s) {
        settings.setOrderFilter(s);
    }

    /**
     * The pay type decides which query queryPayRecords picks and which path the status checks and
     * their results follow.
     */
    public void setPayType(String payType) {
        settings.setPayType(payType);
    }

    /**
     * 根据不同支付类型支付记录
     */
    public OnlinePayResultEntity queryStatusByType(OnlinePayTempEntity entity, String payType) {
        // Pay type "0" gets the read-only mode 2 check. Every other value, null included, runs the
        // mode 1 check, which also stores the outcome locally.
        if ("0".equals(payType)) {
            return queryResultFromServer(entity);
        }
        return queryAndSaveStatus(entity);
    }

    /**
     * 检查在线支付订单
     */
    @SuppressLint("CheckResult")
    public void checkOnlinePayOrders(final List<Map<String, String>> data, int type) {
        // Each branch below hides the progress indicator again on its own paths.
        view.showProgress();
        // Type 2 rows are not status-checked. Each remaining row is re-sent as a take order, and
        // progress is hidden once every order has reported an outcome.
        if(type==StringUtil.parseIntOrZero("2")){
            // If no rows are left to send, progress is hidden and the success toast shown right
            // here, because no send callback would ever run to do it.
            final ArrayList<Map<String, String>> filteredUndrawnMeituanOrders = new ArrayList<>();
            for (Map<String, String> datum : data) {
                // orders with status 6 are skipped
                if(ParseUtil.parseInt(datum.get("nStatus")) != 6){
                    filteredUndrawnMeituanOrders.add(datum);
                }
            }
            if(filteredUndrawnMeituanOrders.isEmpty()){
                view.hideProgress();
                ToastUtil.INSTANCE.showToast(com.ixsalia.db.R.string.check_success);
                return;
            }
            // Counts finished orders across callbacks. Whichever of onSuccess, onError or onFailed
            // brings the count up to the list size hides progress, so with three orders the third
            // outcome to arrive hides it, in any arrival order.
            AtomicInteger atomicInteger = new AtomicInteger();
            for (Map map : filteredUndrawnMeituanOrders) {
                // With type 2, buildPayRecord registers each order number through
                // TimeIntervalSingle.addIgnoreTakeOrderNo before the order is sent.
                OnlinePayTempEntity entity = buildPayRecord(map, type);

                // settleTakeOrder reads the order from the database on the calling thread and
                // hands it to TakeawayOrderSender together with this callback.
                settleTakeOrder(entity, new TakeawayCallback() {
                    @Override
                    public void onSuccess(int orderType) {
                        if (atomicInteger.incrementAndGet() == filteredUndrawnMeituanOrders.size()) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (atomicInteger.incrementAndGet() == filteredUndrawnMeituanOrders.size()) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onFailed(TakeOrderEntity order, String errMsg, String toastMsg) {
                        if (atomicInteger.incrementAndGet() == filteredUndrawnMeituanOrders.size()) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onLoading(boolean isLoading) {

                    }
                });
            }
        }else {
            // For other types, the checks run inside fromCallable on the io scheduler and the
            // result is delivered on the main thread. The Pair's first value is always true; its
            // second holds the entities that pay type "0" found needing a refresh.
            Observable.fromCallable((Callable<Pair<Boolean, ArrayList<OnlinePayTempEntity>>>) () -> {
                ArrayList<OnlinePayTempEntity> entities = new ArrayList<>();
                for (Map<String, String> datum : data) {
                    // For tempType "3" rows with an nStatus other than 7, the stored JSON is read
                    // again through queryStatusPair, which also posts a progress show to the UI
                    // thread.
                    if (datum.containsKey("tempType") && datum.get("tempType").equals("3")) {
                        String status = datum.get("nStatus");
                        if (ParseUtil.parseInt(status) != 7) {
                            queryStatusPair(buildPayRecord(datum, type));
                        }
                    } else {
                        // Rows with nStatus 1 or 8 are not checked; every other row gets a status
                        // check under the current pay type.
                        String status = datum.get("nStatus");
                        if (ParseUtil.parseInt(status) != 1 &&
                                ParseUtil.parseInt(status) != 8) {
                            final OnlinePayTempEntity entity = buildPayRecord(datum,type);
                            OnlinePayResultEntity resultEntity = queryStatusByType(buildPayRecord(datum,type), settings.getPayType());
                            // Only pay type "0" collects entities. For the other pay types,
                            // queryAndSaveStatus has already stored the outcome.
                            if ("0".equals(settings.getPayType()) && resultEntity.isNeedRefresh()) {
                                entities.add(entity);
                            }

                        }
                    }
                }
                return Pair.create(true, entities);
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Pair<Boolean, ArrayList<OnlinePayTempEntity>>>) result -> {
                        // For pay type "0", progress is hidden by the settlement sync callbacks.
                        // When nothing needs syncing, progress is hidden and the list is reloaded.
                        if ("0".equals(settings.getPayType())) {
                            // Each collected order starts its own settlement sync, and the sync's
                            // callbacks hide progress and reload the list. When the list is empty
                            // no callback would do that, so it is done here.
                            for (OnlinePayTempEntity entity : result.second) {
                                syncOrderSettlement(entity.getOrderNo(), entity.getDateTime());
                            }
                            if (result.second.isEmpty()) {
                                view.hideProgress();
                                view.showAllDatas();
                            }
                        } else {
                            view.hideProgress();
                            if (result.first) {
                                view.showAllDatas();
                            }
                        }
                        // Shown on both paths as soon as the checks finish, even while settlement
                        // syncs may still be running.
                        ToastUtil.INSTANCE.showToast(com.ixsalia.db.R.string.check_success);
                    }, throwable -> {
                        // A failure only logs the error and hides progress; there is no toast and
                        // no reload.
                        ErrorLogger.logError(throwable); //错误上报
                        view.hideProgress();
                    });
        }

    }

    /**
     * Reads sOrderNo, fAmount, nDateTime and nPayType from a report row. The type only picks the
     * TimeIntervalSingle registration: 0 goes to the settlement list, 1 to neither, and any other
     * type to the take-order list. All three use the same builder. For example, {sOrderNo "A1",
     * nPayType "17"} gives order A1 with pay type 17L.
     */
    public OnlinePayTempEntity buildPayRecord(Map<String, String> order,int type) {
        String orderNo = order.get("sOrderNo");

        OnlinePayTempEntity.Builder builder;
        if(type == StringUtil.parseIntOrZero("0")){
            TimeIntervalSingle.INSTANCE.addIgnoreSettlementOrderNo(orderNo);
            builder = new OnlinePayTempEntity.Builder<>();
        }else if(type == StringUtil.parseIntOrZero("1")){
            builder = new OnlinePayTempEntity.Builder<>();
        }else {
            TimeIntervalSingle.INSTANCE.addIgnoreTakeOrderNo(orderNo);
            builder = new OnlinePayTempEntity.Builder<>();
        }
        builder.setOrderNo(orderNo);
        builder.setAmount(order.get("fAmount"));
        builder.setDateTime(ParseUtil.parseLong(order.get("nDateTime")));
        builder.setPayType((long) ParseUtil.parseInt(order.get("nPayType")));
        return builder.build();
    }

    /**
     * Reads one order's stored status again on the io scheduler. On the main thread, the list
     * reloads only when the pair's NetworkResponse3 reports success, and progress is hidden either
     * way.
     */
    public void refreshPayStatus(OnlinePayTempEntity payRecord) {
        view.showProgress();
        Observable.fromCallable((Callable<Pair<NetworkResponse3, Boolean>>) () -> {
            return queryStatusPair(payRecord);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Pair<NetworkResponse3, Boolean>>) result -> {
                    if (result.first.isSuccess()) {
                        this.view.showAllDatas();
                    }
                    view.hideProgress();
                });
    }

    /**
     * Can run on a background thread, so the progress show is posted to the UI thread. The order's
     * stored JSON at its time is read from a short-lived model, which the inner finally closes
     * even when the read throws. Any exception leaves json as "{}", and ReportQueryHelper still
     * builds the pair from it. Progress is not hidden here; callers do that.
     */
    public Pair<NetworkResponse3, Boolean> queryStatusPair(OnlinePayTempEntity data) {
        UiThreadUtil.populateCallBackToUI(() -> view.showProgress());
        String orderNo = data.getOrderNo();
        long dateTime = data.getDateTime();
        String json = "{}";
        try {
            OnlinePayModel onlinePayModel = new OnlinePayModel(RootApplication.getAppContext());
            try {
                json = onlinePayModel.queryOrderJson(orderNo, dateTime);
            } finally {
                onlinePayModel.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ReportQueryHelper.instance.build(dateTime, orderNo, json);
    }
    /**
     * Looks the take order up by number within the filter's time range and sends it again.
     * onSuccess reloads and hides progress, onFailed toasts the given text and hides progress, and
     * onLoading follows the sender's loading state. onError only toasts and leaves progress as it
     * is.
     */
    public void resendTakeOrder(OnlinePayTempEntity payRecord) {
        view.showProgress();
        OnlinePayModel model = new OnlinePayModel(RootApplication.getAppContext());
        TakeOrderEntity order = model.queryEntity(TakeOrderEntity.class, payRecord.getOrderNo(), ParseUtil.parseLong(settings.getTimeRangeValues()[0]), ParseUtil.parseLong(settings.getTimeRangeValues()[1]));
        model.close();
        TakeawayOrderSender sender = new TakeawayOrderSender(RootApplication.getAppContext());
        sender.sendOrder(order, new TakeawayCallback() {
            @Override
            public void onSuccess(int orderType) {
                view.showAllDatas();
                view.hideProgress();
            }

            @Override
            public void onError(String message) {
                ToastUtil.INSTANCE.showToast(message);
            }

            @Override
            public void onLoading(boolean isLoading) {
                if (isLoading) {
                    view.showProgress();
                } else view.hideProgress();
            }

            @Override
            public void onFailed(TakeOrderEntity order, String errorMessage, String toast) {
                view.toastMsg(toast);
                view.hideProgress();
            }
        });

    }

    /**
     * Public entry for the read-only mode 2 check; unlike queryAndSaveStatus, it stores nothing.
     */
    public OnlinePayResultEntity queryResultFromServer(OnlinePayTempEntity entity) {
        return parseServerResult(entity);
    }

    /**
     * Same lookup as resendTakeOrder but with no progress handling: every outcome goes to the
     * caller's callback. The database read runs on the calling thread.
     */
    public void settleTakeOrder(OnlinePayTempEntity payRecord, TakeawayCallback callback) {
        OnlinePayModel model = new OnlinePayModel(RootApplication.getAppContext());
        TakeOrderEntity order = model.queryEntity(TakeOrderEntity.class, payRecord.getOrderNo(), ParseUtil.parseLong(settings.getTimeRangeValues()[0]), ParseUtil.parseLong(settings.getTimeRangeValues()[1]));
        model.close();
        TakeawayOrderSender sender = new TakeawayOrderSender(RootApplication.getAppContext());
        sender.sendOrder(order, callback);
    }

    /**
     * Success only when the answer is neither empty nor "-1" and its JSON has result "true" with
     * data "1". Every other shape stays false, including a missing data key, so
     * {"result":true,"data":0} gives false.
     */
    private OnlinePayResultEntity parseServerResult(OnlinePayTempEntity entity) {
        boolean success = false;
        final String resultValue = (String) queryModel.queryStatus(entity.getOrderNo(),entity.getPayType(),2).getResultValue();
        if (!("".equals(resultValue)) && !"-1".equals(resultValue)){
            HashMap map = JsonParser.parseToMap(resultValue);
            if (map.containsKey("result")){
                if (map.get("result").toString().equals("true")){
                    if (map.containsKey("data")){
                        if (("1").equals(String.valueOf(map.get("data")))){
                            success = true;
                        }else success = false;
                    }
                }else success = false;
            }else success = false;
        }else success = false;
        return new OnlinePayResultEntity(success);
    }

    /**
     * Maps a status code to its display text; codes with no case, such as -3, -5, -7 or 9, give an
     * empty string.
     */
    public String getStatusText(int status) {
        switch (status) {
            case -11:
                return context.getString(com.ixsalia.rhodolite.R.string.customer_canceled_payment);

            case -10:
                return context.getString(com.ixsalia.meituan.R.string.payment_refund_fail_message);

            case -9:
                return context.getString(com.ixsalia.rhodolite.R.string.pos_takeaway_settle_fail);

            case -8:
                return context.getString(com.ixsalia.db.R.string.pos_refund_pay_fail);

            case -6:
                return context.getString(com.ixsalia.db.R.string.pos_alipay_TRADE_CLOSED);

            case -4:
                return context.getString(com.ixsalia.db.R.string.pay_status_other_error_title);

            case -2:
                return context.getString(com.ixsalia.db.R.string.pay_status_timeout_title);

            case -1:
                return context.getString(com.ixsalia.db.R.string.pay_status_fail);

            case 0:
                return context.getString(com.ixsalia.db.R.string.pay_status_pending_title);

            case 1:
                return context.getString(com.ixsalia.util.R.string.pay_status_success);

            case 2:
                return context.getString(com.ixsalia.rhodolite.R.string.pay_status_rejection);

            case 3:
                return context.getString(com.ixsalia.rhodolite.R.string.pay_status_refund_status);

            case 4:
                return context.getString(com.ixsalia.rhodolite.R.string.pay_status_query_refund);

            case 5:
                return context.getString(com.ixsalia.rhodolite.R.string.pay_status_refund_successfully);

            case 6:
                return context.getString(com.ixsalia.rhodolite.R.string.pay_status_rejected_successfully);

            case 7:
                return context.getString(com.ixsalia.rhodolite.R.string.pos_takeaway_settle_success);

            case 8:
                return context.getString(com.ixsalia.meituan.R.string.payment_refund_success_message);

        }
        return "";
    }

    /**
     * Green for 1, 5, 6, 7 and 8, the label colour for -6, and red for every other code, including
     * 0 and unknown ones.
     */
    public int getStatusColor(int status) {
        switch (status) {

            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
                return com.ixsalia.db.R.color.green_color_10500;

            case -6:
                return com.ixsalia.db.R.color.label_text_color;

            default: {
                return com.ixsalia.db.R.color.setting_bg_red_color;
            }
        }
    }

    /**
     * Unlike getStatusColor, 6 is not listed here, so it goes red along with every code except -6,
     * 1, 5, 7 and 8.
     */
    public int getLabelColor(int status) {
        switch (status) {
            case -6:
            case 1:
            case 5:
            case 7:
            case 8:
                return com.ixsalia.db.R.color.label_text_color;

        }
        return com.ixsalia.db.R.color.setting_bg_red_color;
    }

    /**
     * Runs one status check on an AsyncTask. payRecord and payType must be set before execute(),
     * as queryStatusInBackground does, and payType stays "0" if left unset. An AsyncTask instance
     * executes only once, so each check needs a new task.
     */
    public class PayStatusTask extends AsyncTask<Void, Void, OnlinePayResultEntity> {
        OnlinePayTempEntity payRecord;
        String payType = "0";

        @Override
        protected OnlinePayResultEntity doInBackground(Void... params) {
            // Runs off the main thread with the pay type captured when the task was set up.
            return queryStatusByType(payRecord, payType);
        }

        @Override
        protected void onPreExecute() {
            view.showProgress();
        }

        @Override
        protected void onPostExecute(OnlinePayResultEntity result) {
            // The toast comes first on every path. The branch below reads settings.getPayType()
            // again at this point rather than the captured payType, so a pay type changed while
            // the check ran decides the branch.
            ToastUtil.INSTANCE.showToast(com.ixsalia.db.R.string.check_success);

            boolean needRefresh = result.isNeedRefresh();

            if ("0".equals(settings.getPayType())) {
                if (needRefresh) {
                    OnlinePayModel model = new OnlinePayModel(RootApplication.getAppContext());
                    // Looks up the settlement row by order number within the filter's time range.
                    // If no row is found, the amount update is skipped but the sync below still
                    // starts.
                    PosActivitySettementEntity entity = model.queryEntity(PosActivitySettementEntity.class, payRecord.getOrderNo(), ParseUtil.parseLong(settings.getTimeRangeValues()[0]), ParseUtil.parseLong(settings.getTimeRangeValues()[1]));
                    // For pay type 17 the server amount replaces the received amount, and the
                    // discount becomes their ratio in percent. For example, received 50 and server
                    // amount 40 give a discount of 80 and amounts of 40. The order is written back
                    // to its stored row, which the settlement sync (and its retry) reads. A
                    // received amount of 0 gives Infinity or NaN, which is not written back. An
                    // order written back by an earlier check already has the server amount.
                    double amount = StringUtil.instance.parseDoubleOrZero(result.getInfo());
                    if (entity != null && payRecord.getPayType() == 17L && entity.receivedAmount != amount) {
                        entity.discount = amount / entity.receivedAmount * 100;
                        entity.receivedAmount = amount;
                        entity.payTypeList.get(0).amount = amount;
                        model.updateEntity(entity, payRecord.getOrderNo(), ParseUtil.parseLong(settings.getTimeRangeValues()[0]), ParseUtil.parseLong(settings.getTimeRangeValues()[1]));
                    }
                    model.close();
                    // Progress stays shown here. The sync's callbacks hide it, or
                    // syncOrderSettlement hides it at once when no stored order is found.
                    syncOrderSettlement(payRecord.getOrderNo(), payRecord.getDateTime());
                } else {
                    // With no refresh needed, the list reloads only if the check itself succeeded.
                    if (result.isSuccess()) {
                        view.showAllDatas();
                    }
                    view.hideProgress();
                }
            } else {
                // Other pay types reload when the result asks for a refresh, and always hide
                // progress.
                if (needRefresh) {
                    view.showAllDatas();
                }
                view.hideProgress();
            }
        }
    }

    /**
     * Loads the refund order by number, using the request's time range as both bounds. It then
     * builds the payment to refund from the order's pay type item and starts the refund with the
     * flag true. On success, the return order is submitted through refundAndPrint and a completion
     * toast is shown. On failure, progress is hidden and the server message is toasted, or a
     * default refund-failed text when the message is empty.
     */
    public void refundTakeOrder(RefundRequest request) {
        view.showProgress();
        OnlinePayModel model = new OnlinePayModel(RootApplication.getAppContext());
        final RefundOrderEntity refundOrderEntity = model.queryEntity(RefundOrderEntity.class, request.getOrderNo(),
                request.getTimeRange(), request.getTimeRange());
        model.close();
        final OnlinePayTempEntity onlinePayTempEntity = RefundOrderHelper.instance.buildReturnPayEntity(refundOrderEntity.getOrderNo(), refundOrderEntity, refundOrderEntity.getPayTypeItem());
        RefundCallback refundCallback = new RefundCallback() {
            @Override
            public void onFailed(@NonNull NetworkResponse3 networkResponse3) {
                view.hideProgress();
                if (!TextUtils.isEmpty(networkResponse3.getMessage())) {
                    ToastUtil.INSTANCE.showToast(networkResponse3.getMessage());
                } else {
                    ToastUtil.INSTANCE.showToast(RootApplication.getApplication().getString(com.ixsalia.db.R.string.pos_refund_pay_fail));
                }

            }

            @Override
            public void onSuccess(@NonNull NetworkResponse3 networkResponse3) {
                refundAndPrint(false, null, 1, request, refundOrderEntity);
                ToastUtil.INSTANCE.showToast(RootApplication.getAppContext().getString(com.ixsalia.db.R.string.pos_refund_pay_complete));
            }

            @Override
            public void onProgress(@NonNull NetworkResponse3 networkResponse3, boolean isSuccess) {
                // A progress report marked successful hides the indicator; any non-empty message
                // is shown either way.
                if (isSuccess) {
                    view.hideProgress();
                }
                if (!TextUtils.isEmpty(networkResponse3.getMessage())) {
                    view.toastMsg(networkResponse3.getMessage());
                }
            }

            @Override
            public void onCancel(@NonNull NetworkResponse3 networkResponse3) {

            }
        };
        RefundOrderHelper.instance.refundOnlinePay(onlinePayTempEntity, true, refundCallback);
    }

    /**
     * Submits the return order with the refund order's details, passing returnPay and the member
     * flag as given; refundTakeOrder passes no member return, no pay type items and returnPay 1.
     * Every callback is posted to the UI thread. A result hides progress and reloads the list
     * whether or not it succeeded, and toasts the message only on failure. The no-network tip
     * depends on whether the shop type is "1".
     */
    private void refundAndPrint(boolean isReturnMember, ArrayList<PosActivityPayTypeItem> payTypeItems, int returnPay, RefundRequest request, RefundOrderEntity refundOrderEntity) {
        RefundOrderHelper.instance.submitReturnOrder(isReturnMember, payTypeItems, returnPay,
                refundOrderEntity.getTempOrderNo(), refundOrderEntity.getOrderNo(), refundOrderEntity.getProductDoc(), refundOrderEntity.isOnlinePay(), refundOrderEntity.getRemark(), refundOrderEntity.isMember(), refundOrderEntity.getBpartnerDoc(), new TransactionReturnCallback() {
                    @Override
                    public void onResult(boolean isSuccess, @NonNull String message) {
                        UiThreadUtil.populateCallBackToUI(() -> {
                            view.hideProgress();

                            view.showAllDatas();
                            if (!isSuccess) {
                                view.toastMsg(message);
                            }
                        });
                    }

                    @Override
                    public void onNoNetwork() {
                        UiThreadUtil.populateCallBackToUI(() -> {
                            String tips = RootApplication.getAppContext().getString(com.ixsalia.rhodolite.R.string.pos_return_online_member);
                            if ("1".equals(RootApplication.getPreferences().getShopType())) {
                                tips = RootApplication.getAppContext().getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_details_delete_chain_nonetwork);
                            }
                            view.toastMsg(tips);
                        });
                    }

                    @Override
                    public void onLoading(boolean isLoading) {
                        UiThreadUtil.populateCallBackToUI(() -> {
                            if (isLoading) {
                                view.showProgress();
                            } else {
                                view.hideProgress();
                            }
                        });
                    }
                });
    }

    /**
     * Same refund flow as refundTakeOrder but for a settlement row. Success starts
     * printRefundReceipt instead of submitting a return order.
     */
    public void refundSettlementOrder(RefundRequest request) {
        view.showProgress();
        OnlinePayModel model = new OnlinePayModel(RootApplication.getAppContext());
        final PosActivitySettementEntity refundOrderEntity = model.queryEntity(PosActivitySettementEntity.class, request.getOrderNo(),
                request.getTimeRange(), request.getTimeRange());
        model.close();
        // Expects the settlement row to have at least one pay type item, since the payment is
        // built from the first one.
        final OnlinePayTempEntity onlinePayTempEntity = RefundOrderHelper.instance.buildSettlementPayEntity(refundOrderEntity.orderNo, refundOrderEntity, refundOrderEntity.payTypeList.get(0));
        RefundCallback refundCallback = new RefundCallback() {
            @Override
            public void onFailed(@NonNull NetworkResponse3 networkResponse3) {
                view.hideProgress();
                if (!TextUtils.isEmpty(networkResponse3.getMessage())) {
                    ToastUtil.INSTANCE.showToast(networkResponse3.getMessage());
                } else {
                    ToastUtil.INSTANCE.showToast(RootApplication.getApplication().getString(com.ixsalia.db.R.string.pos_refund_pay_fail));
                }

            }

            @Override
            public void onSuccess(@NonNull NetworkResponse3 networkResponse3) {
                printRefundReceipt(refundOrderEntity);
                ToastUtil.INSTANCE.showToast(RootApplication.getAppContext().getString(com.ixsalia.db.R.string.pos_refund_pay_complete));
            }

            @Override
            public void onProgress(@NonNull NetworkResponse3 networkResponse3, boolean isSuccess) {
                if (isSuccess) {
                    view.hideProgress();
                }
                if (!TextUtils.isEmpty(networkResponse3.getMessage())) {
                    view.toastMsg(networkResponse3.getMessage());
                }
            }

            @Override
            public void onCancel(@NonNull NetworkResponse3 networkResponse3) {

            }
        };
        RefundOrderHelper.instance.refundOnlinePay(onlinePayTempEntity, true, refundCallback);
    }

    /**
     * Builds the settlement task through RefundOrderHelper with the flag true and a null argument,
     * then runs it directly on the io scheduler. Loading changes are posted to the UI thread,
     * completion shows the refund-complete toast, cancel clears printTask, and start and finish
     * are ignored.
     */
    private void printRefundReceipt(PosActivitySettementEntity posActivitySettementEntity) {
        final SettlementSyncTask task = RefundOrderHelper.instance.startSettlementPayment(
                posActivitySettementEntity,
                true,
                null, new ReturnOneCallback() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        UiThreadUtil.populateCallBackToUI(() -> {
                            if (isLoading) {
                                view.showProgress();
                            } else {
                                view.hideProgress();
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        ToastUtil.INSTANCE.showToast(RootApplication.getAppContext().getString(com.ixsalia.db.R.string.pos_refund_pay_complete));

                    }

                    @Override
                    public void onCancel() {
                        printTask = null;
                    }

                    @Override
                    public void onStart(@NonNull SettlementSyncTask task) {

                    }

                    @Override
                    public void onFinished() {
                    }

                });
        Schedulers.io().scheduleDirect(task);
    }
    /**
     * synchronized covers only the lookup and the thread start; the sync itself runs on a new
     * Thread after this returns, so several syncs can overlap. The row is read as TakeOrderEntity
     * within the filter's time range, and a missing row only hides progress. The stored row's time
     * is replaced by the given datetime before syncing.
     */
    public synchronized void syncOrderSettlement(String orderNo, long datetime) {
        OnlinePayModel model = new OnlinePayModel(RootApplication.getAppContext());
        PosActivitySettementEntity entity = model.queryEntity(TakeOrderEntity.class, orderNo, ParseUtil.parseLong(settings.getTimeRangeValues()[0]), ParseUtil.parseLong(settings.getTimeRangeValues()[1]));
        model.close();
        if (entity == null) {
            view.hideProgress();
        } else {
            entity.setDateTime(datetime);
            // onSettled starts ShopSyncHelper's settlement thread for the settled entity, hides
            // progress and reloads the list. onFailed and onLoadFailed only hide progress, and the
            // pending-order and sync-done reports are ignored.
            SettlementSyncTask task = new SettlementSyncTask(RootApplication.getAppContext(), entity, false,
                    new SettlementSyncTask.SettlementCallback() {
                        @Override
                        public void onSettled(PosActivitySettementEntity posActivityEntity, boolean isSettlement) {
                            ShopSyncHelper.startSettlementThread(posActivityEntity);
                            view.hideProgress();
                            view.showAllDatas();
                        }

                        @Override
                        public void onRetry() {
                            // Starts the whole lookup and sync again with the same order and time,
                            // so how often this repeats is up to SettlementSyncTask.
                            syncOrderSettlement(orderNo,datetime);
                        }

                        @Override
                        public void onFailed() {
                            view.hideProgress();
                        }

                        @Override
                        public void onOrderPending(String pendingOrders) {

                        }

                        @Override
                        public void onSyncDone() {

                        }

                        @Override
                        public void onLoadFailed() {
                            view.hideProgress();
                        }
                    });
            new Thread(task).start();
        }

    }


    /**
     * Captures the pay type from settings now, so a later filter change does not alter what
     * doInBackground checks.
     */
    public void queryStatusInBackground(OnlinePayTempEntity payRecord) {
        OnlinePayPresenter.PayStatusTask task = new OnlinePayPresenter.PayStatusTask();
        task.payRecord = payRecord;
        task.payType = settings.getPayType();
        task.execute();
    }
}
