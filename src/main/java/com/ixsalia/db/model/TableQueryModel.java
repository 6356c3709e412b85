/*
 * Builds and runs queries on the member recharge ledger table. Callers set a time range, shop, pay
 * modes, ledger types, operators and a keyword, and each is stored as a separate SQL fragment. The
 * fragments are joined with "and" only when the where clause is read. Literal values are parsed as
 * longs or escaped with DatabaseUtils.sqlEscapeString before being embedded, while caller-given
 * fragments go in as written. The setQueryConditions overloads all funnel into the widest one,
 * which clears earlier fragments but keeps startTime and endTime. queryVipEntity reads one order's
 * ledger rows joined with the member's stored points.
 */
package com.ixsalia.db.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixsalia.db.entity.BpartnerDocEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员充值流水表（T_BPARTNER_CHARGEDOC）的查询基类：按时间段、店铺、支付方式、流水类型、关键字等
 * 组合查询条件，条件中的值直接写入语句，拼好的语句可以单独取出执行。
 */
public class TableQueryModel extends SqlModel {
    public static final String TABLE_NAME = "T_BPARTNER_CHARGEDOC";

    /**
     * -1 means "no bound": getWhereClause adds a bound only when the value is >= 0, so 0 is still
     * a usable bound.
     */
    private long startTime = -1;
    private long endTime = -1;
    /** 0 按操作时间 nOperationTime 筛选时间段，1 按单据时间 nDateTime */
    private int queryType = 0;
    private boolean selectAll = false;
    /**
     * Fragments ANDed together in getWhereClause; only setWhere and the widest setQueryConditions
     * overload clear this list.
     */
    private final List<String> conditions = new ArrayList<>();

    public TableQueryModel(Context context) {
        super(context, TABLE_NAME);
    }

    /**
     * 以时间生成的 ID 或时间所在的数据库
     */
    public SQLiteDatabase openDatabase(long start, long end) {
        return getDatabase(start, end);
    }

    /**
     * 新增流水，未给 _id 时用当前时间生成
     */
    @Override
    public boolean save() {
        // Caller-supplied _id and nShopID are kept; only empty values are filled in before the
        // insert.
        if (TextUtils.isEmpty(getValue("_id"))) {
            putValue("_id", String.valueOf(nextId()));
        }
        if (TextUtils.isEmpty(getValue("nShopID"))) {
            putValue("nShopID", getShopId());
        }
        return insert();
    }

    /**
     * Static, so the increasing sequence is shared by every instance in the process; access goes
     * through the synchronized nextId.
     */
    private static long lastId;

    /**
     * 以毫秒时间生成、保证递增的 ID
     */
    private static synchronized long nextId() {
        long id = System.currentTimeMillis();
        // Two calls in the same millisecond, or a clock that moved back, still get distinct rising
        // ids: with lastId 1000 and a clock reading 1000, the result is 1001.
        if (id <= lastId) {
            id = lastId + 1;
        }
        lastId = id;
        return id;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    /**
     * 为 true 时查询全部列
     */
    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
        // Passing false leaves "*" in the columns, but getColumnNames checks the flag and falls
        // back to the base columns.
        if (selectAll) {
            setColumns("*");
        }
    }

    /**
     * 直接给出完整的条件，之前的组合条件和时间段不再生效
     */
    @Override
    public void setWhere(String where, String[] whereArgs) {
        // Fragments and time bounds set earlier are dropped here, so the given where becomes the
        // only condition apart from any time bounds set afterwards.
        conditions.clear();
        startTime = -1;
        endTime = -1;
        super.setWhere(where, whereArgs);
    }

    /**
     * Any queryType other than 1 selects nOperationTime.
     */
    private String timeColumn() {
        return queryType == 1 ? "nDateTime" : "nOperationTime";
    }

    public void setQueryConditions(String[] timeCondition, String activeCondition, String[] pausedCondition,
                                   String groupBy, String having, String orderBy) {
        setQueryConditions(timeCondition, activeCondition, pausedCondition, groupBy, having, orderBy,
                null, null, false, null);
    }

    /**
     * @param extendsCondition  附加的条件语句
     * @param allianceCondition 店铺条件，为空时只查当前店铺
     * @param isSum             为 true 时按会员汇总
     * @param orderCondition    订单号（sText）条件
     */
    public void setQueryConditions(String[] timeCondition, String activeCondition, String[] pausedCondition,
                                   String groupBy, String having, String orderBy,
                                   String extendsCondition, String allianceCondition, boolean isSum, String orderCondition) {
        // The order-number condition is added after delegating because the delegate clears the
        // list first.
        setQueryConditions(timeCondition, activeCondition, pausedCondition, groupBy, having, orderBy,
                extendsCondition, allianceCondition, null, null, isSum, null, null);
        if (!TextUtils.isEmpty(orderCondition)) {
            conditions.add("sText = " + DatabaseUtils.sqlEscapeString(orderCondition));
        }
    }

    /**
     * @param payModeCondition    支付方式 ID（nSpareField2），多个用逗号分隔
     * @param chargeTypeCondition 流水类型（nChargeType），多个用逗号分隔
     * @param keyword             会员卡号、姓名或手机号中包含的文字
     * @param userCondition       操作员 ID（nUserID），多个用逗号分隔
     */
    public void setQueryConditions(String[] timeCondition, String activeCondition, String[] pausedCondition,
                                   String groupBy, String having, String orderBy,
                                   String extendsCondition, String allianceCondition,
                                   String payModeCondition, String chargeTypeCondition, boolean isSum,
                                   String keyword, String userCondition) {
        // Calls the base setWhere rather than this class's override, so startTime and endTime
        // survive and only the raw where text is cleared.
        super.setWhere("", null);
        conditions.clear();
        // Only the first two entries are used, and Long.parseLong throws on null or non-numeric
        // text. For example, {" 100", "200 "} gives "nOperationTime between 100 and 200".
        if (timeCondition != null && timeCondition.length >= 2) {
            conditions.add(timeColumn() + " between " + Long.parseLong(timeCondition[0].trim())
                    + " and " + Long.parseLong(timeCondition[1].trim()));
        }
        // A non-empty alliance condition replaces the current-shop filter and is added without
        // parentheses.
        if (!TextUtils.isEmpty(allianceCondition)) {
            conditions.add(allianceCondition);
        } else {
            conditions.add("nShopID = " + DatabaseUtils.sqlEscapeString(getShopId()));
        }
        addFragment(activeCondition);
        if (pausedCondition != null) {
            for (String fragment : pausedCondition) {
                addFragment(fragment);
            }
        }
        addFragment(extendsCondition);
        addInCondition("nSpareField2", payModeCondition);
        addInCondition("nChargeType", chargeTypeCondition);
        addInCondition("nUserID", userCondition);
        if (!TextUtils.isEmpty(keyword)) {
            String like = DatabaseUtils.sqlEscapeString("%" + keyword + "%");
            conditions.add("(sBPartnerNumber like " + like + " or sBPartnerName like " + like
                    + " or sBPartnerMobile like " + like + ")");
        }
        // isSum overrides any groupBy the caller passed.
        setGroupBy(isSum ? "nBPartnerID" : groupBy);
        setHaving(having);
        setOrderBy(orderBy);
    }

    private void addFragment(String fragment) {
        // Null, empty and whitespace-only fragments are skipped; the rest are wrapped in
        // parentheses so an inner "or" cannot leak into the surrounding "and" chain.
        if (!TextUtils.isEmpty(fragment) && !TextUtils.isEmpty(fragment.trim())) {
            conditions.add("(" + fragment + ")");
        }
    }

    private void addInCondition(String column, String values) {
        if (TextUtils.isEmpty(values)) {
            return;
        }
        StringBuilder in = new StringBuilder();
        // Blank items are skipped, so "1, ,2" gives nSpareField2 in ('1','2'); if every item is
        // blank, no condition is added.
        for (String value : values.split(",")) {
            if (value.trim().isEmpty()) {
                continue;
            }
            if (in.length() > 0) {
                in.append(",");
            }
            in.append(DatabaseUtils.sqlEscapeString(value.trim()));
        }
        if (in.length() > 0) {
            conditions.add(column + " in (" + in + ")");
        }
    }

    /**
     * 只拼出 where 后面的条件（含分组），不含排序
     */
    public String buildWhereClause(String[] timeCondition, String pausedCondition, String[] groupBy,
                                   String shopCondition, String having, String orderBy,
                                   String extendsCondition, String activeCondition, boolean isSum) {
        // A single paused fragment is wrapped in an array; a null one is skipped by addFragment.
        setQueryConditions(timeCondition, activeCondition, new String[]{pausedCondition}, null, having, orderBy,
                extendsCondition, shopCondition, isSum, null);
        StringBuilder clause = new StringBuilder(getWhereClause());
        StringBuilder group = new StringBuilder(getGroupBy());
        // Extra columns are appended after whatever getGroupBy returns. For example, isSum with
        // {"nShopID"} gives "group by nBPartnerID,nShopID".
        if (groupBy != null) {
            for (String column : groupBy) {
                if (TextUtils.isEmpty(column)) {
                    continue;
                }
                if (group.length() > 0) {
                    group.append(",");
                }
                group.append(column);
            }
        }
        // having is emitted only when there is a group, and orderBy is stored on the model but
        // never appended to the returned text.
        if (group.length() > 0) {
            clause.append(" group by ").append(group);
            if (!TextUtils.isEmpty(having)) {
                clause.append(" having ").append(having);
            }
        }
        return clause.toString();
    }

    @Override
    public String getWhereClause() {
        // Works on a copy, so repeated calls do not add duplicate fragments; the raw where is
        // placed first.
        List<String> all = new ArrayList<>(conditions);
        String where = super.getWhereClause();
        if (!TextUtils.isEmpty(where)) {
            all.add(0, "(" + where + ")");
        }
        // Bounds are recomputed on each call with the current queryType.
        if (startTime >= 0) {
            all.add(timeColumn() + " >= " + startTime);
        }
        if (endTime >= 0) {
            all.add(timeColumn() + " <= " + endTime);
        }
        return TextUtils.join(" and ", all);
    }

    @Override
    public String getColumnNames() {
        return selectAll ? "*" : super.getColumnNames();
    }

    /**
     * 订单（sText）对应的会员充值流水，取第一条为准，没有流水时返回 null
     */
    public BpartnerDocEntity queryVipEntity(long id, String orderNo) {
        String sql = "select c.nBPartnerID, c.sBPartnerNumber, c.sBPartnerName, c.sBPartnerMobile, c.fNewAmount, "
                + "ifnull(c.fSpareField3, b.fPoints) points, c.fOldAmount, c.nWarehouseID, c.fSpareField4, c.fSpareField5, "
                + "c.nSpareField1, c.nChargeType from T_BPARTNER_CHARGEDOC c "
                + "left join T_BPARTNER b on c.nBPartnerID = b._id and b.nShopID = c.nShopID "
                + "where c.sText = ? and c.nShopID = ? order by c._id";
        // Passes the id as both ends of the range so that openDatabase picks the single database
        // that holds it.
        Cursor cursor = openDatabase(id, id).rawQuery(sql, new String[]{orderNo, getShopId()});
        try {
            BpartnerDocEntity entity = null;
            double firstSpendingCredits = 0;
            while (cursor.moveToNext()) {
                // 370016 为首次消费赠送，单独记入 firstSpendingCredits
                if (cursor.getLong(11) == 370016L) {
                    firstSpendingCredits = cursor.getDouble(9);
                    continue;
                }
                // Only the first qualifying row in _id order fills the entity; later rows are
                // ignored. Column 4 (fNewAmount) is passed twice, and points (fSpareField3, or the
                // member's fPoints when that is null) is truncated to int.
                if (entity == null) {
                    entity = new BpartnerDocEntity(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getDouble(4), (int) cursor.getDouble(5), cursor.getDouble(6),
                            cursor.getDouble(4), cursor.getInt(7));
                    entity.canUseGiftAmount = cursor.getDouble(8);
                    // The sign of fSpareField5 is flipped.
                    entity.nowUseGiftAmount = -cursor.getDouble(9);
                    entity.changePoint = cursor.getDouble(10);
                }
            }
            // If every row is of type 370016, the method returns null and that row's value is
            // dropped; when several such rows exist, the last one wins.
            if (entity != null) {
                entity.firstSpendingCredits = firstSpendingCredits;
            }
            return entity;
        } finally {
            cursor.close();
        }
    }
}
