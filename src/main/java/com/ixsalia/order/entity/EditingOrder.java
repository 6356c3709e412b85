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

    // 收银界面使用的名称：保存时与上面的字段合并，读取时两边都填写

    /** 挂单的编号（T_ORDER.nOrderID） */
    public Long id;
    /** 挂单的订单号，同 {@link #orderNo} */
    public String orderId;
    /** 同 {@link #orderNo} */
    public String orderNumber;
    /** 同 {@link #date} */
    public Date createTime;
    /** 同 {@link #operatorUserId} */
    public Long userId;
    /** 同 {@link #typeCode} */
    public Long status;
    /** 同 {@link #sourceCode} */
    public Long orderType;
    /** 在线支付的交易标识，有值时挂单已发起在线支付 */
    public String tradeKey;
}
