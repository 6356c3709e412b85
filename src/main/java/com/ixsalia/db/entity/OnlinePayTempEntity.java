/*
 * Immutable record of one online payment, created only through the nested Builder. Builder setters
 * return the builder for chaining, and many are aliases, so several names write the same field and
 * the last call wins. createTime defaults to when the builder was made, not to when build is
 * called.
 */
package com.ixsalia.db.entity;

/**
 * 在线支付的记录：支付成功后、单据生成前暂存在本地，单据生成后清除
 *
 * @param <T> 支付对应的业务对象：结算单、会员充值或外卖单
 */
public class OnlinePayTempEntity<T> {
    private final String orderNo;
    /** 支付金额的文本 */
    private final String amount;
    /** 支付通道 */
    private final long spareField1;
    /**
     * Stored by reference; the business object is not copied.
     */
    private final T entity;
    /** 0 结算单，1 会员充值，其他 外卖单 */
    private final int entityType;
    private final long payment;
    private final String totalAmount;
    private final long createTime;
    /** 支付方式（10007 支付宝、10009 微信等） */
    private final int payTypeId;

    /**
     * Fields are read once from the builder. Later setter calls do not change an object already
     * built, and one builder can build several objects.
     */
    private OnlinePayTempEntity(Builder<T> builder) {
        this.orderNo = builder.orderNo;
        this.amount = builder.amount;
        this.spareField1 = builder.spareField1;
        this.entity = builder.entity;
        this.entityType = builder.entityType;
        this.payment = builder.payment;
        this.totalAmount = builder.totalAmount;
        this.createTime = builder.createTime;
        this.payTypeId = builder.payTypeId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getAmount() {
        return amount;
    }

    public long getSpareField1() {
        return spareField1;
    }

    public T getEntity() {
        return entity;
    }

    public int getEntityType() {
        return entityType;
    }

    public long getPayment() {
        return payment;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * 同 {@link #getCreateTime()}
     */
    public long getDateTime() {
        return createTime;
    }

    /**
     * 同 {@link #getEntity()}
     */
    public T getData() {
        return entity;
    }

    public int getPayTypeId() {
        return payTypeId;
    }

    /**
     * 同 {@link #getPayTypeId()}
     */
    public int getPayType() {
        return payTypeId;
    }

    /**
     * Fields start at 0 or null, except createTime.
     */
    public static class Builder<T> {
        private String orderNo;
        private String amount;
        private long spareField1;
        private T entity;
        private int entityType;
        private long payment;
        private String totalAmount;
        /**
         * Taken when the Builder is created; build() without a time setter uses this value.
         */
        private long createTime = System.currentTimeMillis();
        private int payTypeId;

        public Builder() {
        }

        /**
         * 同 {@link #setCreateTime(long)}
         */
        public Builder<T> setTime(long time) {
            // setTime, setTimeStamp and setDateTime all write createTime.
            return setCreateTime(time);
        }

        /**
         * 业务类型，同 {@link #withEntityType(int)}
         */
        public Builder<T> setType(int type) {
            // setType and withEntityType are interchangeable; the value is not checked.
            return withEntityType(type);
        }

        public Builder<T> setPayTypeId(int payTypeId) {
            this.payTypeId = payTypeId;
            return this;
        }

        /**
         * 同 {@link #setPayTypeId(int)}
         */
        public Builder<T> setPayType(long payType) {
            // Narrowing cast, so 10009L becomes 10009; values beyond int range would wrap.
            return setPayTypeId((int) payType);
        }

        /**
         * 同 {@link #setOrderNo(String)}
         */
        public Builder<T> setBillno(String billNo) {
            // setBillno, setOrderNo and withOrderNo all write orderNo.
            return setOrderNo(billNo);
        }

        /**
         * 同 {@link #setCreateTime(long)}
         */
        public Builder<T> setTimeStamp(long time) {
            return setCreateTime(time);
        }

        /**
         * 同 {@link #setCreateTime(long)}
         */
        public Builder<T> setDateTime(long time) {
            return setCreateTime(time);
        }

        /**
         * 同 {@link #setEntity(Object)}
         */
        public Builder<T> setData(T data) {
            // setData, setEntity and withEntity all write entity.
            return setEntity(data);
        }

        public Builder<T> setOrderNo(String orderNo) {
            this.orderNo = orderNo;
            return this;
        }

        public Builder<T> setAmount(String amount) {
            this.amount = amount;
            return this;
        }

        public Builder<T> setSpareField1(long spareField1) {
            this.spareField1 = spareField1;
            return this;
        }

        public Builder<T> setEntity(T entity) {
            this.entity = entity;
            return this;
        }

        public Builder<T> setCreateTime(long createTime) {
            this.createTime = createTime;
            return this;
        }

        public Builder<T> withOrderNo(String orderNo) {
            return setOrderNo(orderNo);
        }

        public Builder<T> withEntity(T entity) {
            return setEntity(entity);
        }

        public Builder<T> withEntityType(int entityType) {
            this.entityType = entityType;
            return this;
        }

        public Builder<T> withPayment(long payment) {
            this.payment = payment;
            return this;
        }

        public Builder<T> withTotalAmount(String totalAmount) {
            this.totalAmount = totalAmount;
            return this;
        }

        public OnlinePayTempEntity<T> build() {
            // No field is required; an unset orderNo, amount or entity stays null in the result.
            return new OnlinePayTempEntity<>(this);
        }
    }
}
