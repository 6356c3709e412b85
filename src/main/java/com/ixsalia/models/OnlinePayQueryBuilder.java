/*
 * Builds one parameterized select on the online payment table. It filters by the current shop, a
 * business type, the condition's statuses and its time range. The SQL and its arguments are
 * returned together, with the arguments joined by commas.
 */
package com.ixsalia.models;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.SqlStatement;
import com.ixsalia.entity.OrderQueryCondition;

/**
 * 在线支付记录（T_ONLINE_PAY）按业务类型、状态和时间的查询语句，先记录的在前
 */
public class OnlinePayQueryBuilder {

    /**
     * @param entityType 记录的业务类型 nEntityType，"2" 为外卖单
     */
    public SqlStatement buildQuery(OrderQueryCondition condition, String entityType) {
        StringBuilder sql = new StringBuilder("SELECT _id, sOrderNo, sOrder, fAmount, nPayChannel AS nPayType, nStatus, nDateTime"
                + " FROM T_ONLINE_PAY WHERE nShopID = ? AND nEntityType = ? AND nStatus IN (");
        StringBuilder args = new StringBuilder(RootApplication.getDbHelper().getShopId()).append(',').append(entityType);
        Integer[] types = condition.getTypes();
        // Each status adds one placeholder and one argument. Statuses {1,2} with entityType "2"
        // give IN (?,?) and args shop,2,1,2,start,end.
        for (int i = 0; i < types.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            args.append(',').append(types[i]);
        }
        sql.append(") AND nDateTime >= ? AND nDateTime <= ? ORDER BY nDateTime, _id");
        args.append(',').append(condition.getTimeRange()[0]).append(',').append(condition.getTimeRange()[1]);
        return new SqlStatement(sql.toString(), args.toString());
    }
}
