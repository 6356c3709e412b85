package com.ixsalia.db.entity;

/**
 * 在线支付记录的查询：SQL 及其参数。types、values 为逗号分隔的参数，按顺序绑定。
 */
public class PayRecordQuery {
    public String sql = "";
    public String types = "";
    public String values = "";
    /** 依次绑定的全部参数：店铺、types、values、时间范围 */
    public String[] args = new String[0];
    /** 结果的列名，逗号分隔 */
    public String columnNames = "";
    /** 报表列表各列取值的列名，逗号分隔，与 {@link #columnNames} 相同 */
    public String columnKeys = "";
}
