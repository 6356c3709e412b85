/*
 * Does two jobs: it builds report queries over the online payment table, and it asks the server
 * for one order's payment state. The three public query methods all delegate to build, which
 * writes placeholders and an argument array in the same order. queryStatus makes a blocking
 * request and folds any failure into StatusResult's "" and "-1" codes.
 */
package com.ixsalia.models;

import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.ixsalia.db.entity.PayRecordQuery;
import com.ixsalia.entity.OnlinePaySettings;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.util.network.response.NetworkResponse3;

import com.ixsalia.basic.RootApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 线上支付报表的查询条件，以及向服务器查询一笔线上支付的状态
 */
public class OnlinePayQueryModel {
    /**
     * The same list serves as column names and keys, and it matches the aliases selected in build.
     */
    private static final String COLUMNS = "_id,sOrderNo,fAmount,nPayType,nPayParentType,nStatus,sStatusText,nDateTime,nUserID,tempType,nSpareField2";

    /**
     * 服务器查询结果：超时为 ""，网络异常为 "-1"，否则为服务器返回的原文
     */
    public static class StatusResult {
        private final String resultValue;

        StatusResult(String resultValue) {
            this.resultValue = resultValue;
        }

        public Object getResultValue() {
            return resultValue;
        }
    }

    /**
     * 查询订单的线上支付状态（接口 api/onlinepay/query-state）
     *
     * @param payChannel 支付通道
     * @param type       1 收款，2 外卖等其他业务
     */
    @WorkerThread
    public StatusResult queryStatus(String orderNo, long payChannel, int type) {
        NetworkRequester requester = new NetworkRequester();
        Map<String, Object> params = new HashMap<>();
        params.put("order_no", orderNo);
        params.put("pay_channel", payChannel);
        params.put("type", type);
        NetworkResponse3 response = requester.request(requester.buildParams(params),
                AppPaths.instance.getBaseUrl() + "/api/onlinepay/query-state", 1);
        // On success the body is returned as is.
        if (response.isSuccess()) {
            return new StatusResult(response.getBody());
        }
        // 没有返回（超时）与网络异常分开处理
        return new StatusResult(response.getCode() == 0 ? "" : "-1");
    }

    /** 收款（结算）类的记录 */
    public PayRecordQuery queryDefault(OnlinePaySettings settings, String types) {
        return build(settings, types);
    }

    /** 指定一种业务的记录 */
    public PayRecordQuery queryByType(OnlinePaySettings settings, String types) {
        return build(settings, types);
    }

    /** 其他业务的记录 */
    public PayRecordQuery queryAll(OnlinePaySettings settings, String types) {
        return build(settings, types);
    }

    /**
     * 按业务类型、状态、支付通道和时间筛选 T_ONLINE_PAY。
     * 参数顺序与 {@link OnlinePayModel#queryReportRows} 一致：店铺、types、values、时间范围。
     */
    private PayRecordQuery build(OnlinePaySettings settings, String types) {
        // 报表所在的业务页（orderFilter："1" 会员充值，"2" 外卖）只列该业务的记录
        String business = settings.getOrderFilter();
        // An orderFilter of "1" or "2" replaces types; otherwise types is split. Filter "2" with
        // types "1,3" gives ["2"], and filter "0" with types "1, 3," gives ["1","3"].
        List<String> typeList = split("1".equals(business) || "2".equals(business) ? business : types);
        List<String> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT _id, sOrderNo, fAmount, nPayChannel AS nPayType, nPayment AS nPayParentType,"
                + " nStatus, sStatusText, nDateTime, nUserID, nEntityType AS tempType, 0 AS nSpareField2"
                + " FROM T_ONLINE_PAY WHERE nShopID = ?");
        // nEntityType is cast to text so it compares with the string arguments, and NULL counts as
        // 0. With an empty typeList the list is empty and SQLite matches no rows.
        sql.append(" AND CAST(ifnull(nEntityType, 0) AS TEXT) IN (").append(placeholders(typeList.size())).append(")");
        Integer[] statusIds = settings.getStatusIds();
        // Status and channel filters are added only when non-empty. Their values share one list in
        // the same order as their placeholders.
        if (statusIds != null && statusIds.length > 0) {
            sql.append(" AND nStatus IN (").append(placeholders(statusIds.length)).append(")");
            for (Integer id : statusIds) {
                values.add(String.valueOf(id));
            }
        }
        Integer[] channelIds = settings.getChannelIds();
        if (channelIds != null && channelIds.length > 0) {
            sql.append(" AND nPayChannel IN (").append(placeholders(channelIds.length)).append(")");
            for (Integer id : channelIds) {
                values.add(String.valueOf(id));
            }
        }
        // The time range values fill these two placeholders, so that array must hold exactly two
        // items.
        sql.append(" AND nDateTime >= ? AND nDateTime <= ? ORDER BY nDateTime DESC");
        PayRecordQuery query = new PayRecordQuery();
        query.sql = sql.toString();
        // Types and values are also stored comma-joined, next to the full args array.
        query.types = TextUtils.join(",", typeList);
        query.values = TextUtils.join(",", values);
        List<String> args = new ArrayList<>();
        args.add(RootApplication.getDbHelper().getShopId());
        args.addAll(typeList);
        args.addAll(values);
        args.addAll(Arrays.asList(settings.getTimeRangeValues()));
        query.args = args.toArray(new String[0]);
        query.columnNames = COLUMNS;
        query.columnKeys = COLUMNS;
        return query;
    }

    private static List<String> split(String text) {
        List<String> items = new ArrayList<>();
        // Each item is trimmed and blank pieces are dropped; text must not be null.
        for (String item : text.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /**
     * 3 gives "?,?,?" and 0 gives "".
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }
}
