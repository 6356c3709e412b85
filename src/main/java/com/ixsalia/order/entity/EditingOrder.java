package com.ixsalia.order.entity;

import java.util.Date;

/**
 * 挂单（或结算时下单）的抬头：订单号、桌号、下单时间和操作员
 */
public class EditingOrder {
    public Date date;
    public Long operatorUserId;
    public Long shopId;
    /** 单据类型，100001 销售 */
    public Long typeCode;
    /** 订单来源，300002 收银机 */
    public Long sourceCode;
    public String orderNo;
    /** 桌号，没有桌号时为 null */
    public String tableNumbers;
    /** 挂单名称 */
    public String name;
    /** 挂单备注 */
    public String remark;
}
