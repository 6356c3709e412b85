/*
 * Carries one online payment request: an order number, the amount as text, a long payment value, a
 * caller's Handler and TextView, a use type, two flags, and a generic entity tagged by an int
 * entityType. Instances come only from the nested builder, whose build hands itself to the private
 * constructor, which copies each builder field. After that, only the order number and payment can
 * change. toPayEntity converts the request into an OnlinePayTempEntity, and toString describes the
 * entity by casting it according to entityType.
 */
package com.ixsalia.entity;

import android.os.Handler;
import android.widget.TextView;

import com.ixsalia.db.entity.OnlinePayTempEntity;
import com.ixsalia.main.PosActivitySettementEntity;

public class OnlinePayEntity<T> {
    private String orderNo;
    private T entity;
    private Handler handler;
    private String totalAmount;
    private TextView totalAmountView;  // 需要显示支付金额的view
    /**
     * This value must match the runtime class of entity, because toString casts by it. The builder
     * leaves it at 0 unless withEntityType is called, so an entity of another class then makes
     * toString throw ClassCastException.
     */
    private int entityType;    // 0: PosActivitySettementEntity，1: VipTempEntity，其他: TakeOrderEntity
    private int useType;
    /**
     * The builder sets this, but setPayment can replace it after build, and toPayEntity reads
     * whatever value is current at the time of the call.
     */
    private long payment;

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public int getEntityType() {
        return entityType;
    }

    public long getPayment() {
        return payment;
    }

    public T getEntity() {
        return entity;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public TextView getTotalAmountView() {
        return totalAmountView;
    }

    public int getUseType() {
        return useType;
    }

    public boolean isDualPresentation() {
        return dualPresentation;
    }

    public boolean isSecondPayment() {
        return secondPayment;
    }

    @Override
    public String toString() {
        // The entity part is built first, choosing the cast by entityType. A null entity gives
        // that branch's fixed "= null" text instead of failing.
        String entityDetails;
        if (entityType == 0) {
            // A TakeOrderEntity also passes this cast, since it extends
            // PosActivitySettementEntity.
            PosActivitySettementEntity settementEntity = (PosActivitySettementEntity) entity;
            entityDetails = settementEntity != null ? (", settementEntity=" + settementEntity.toString() + ", settementEntityOrderNo=" + ((PosActivitySettementEntity) this.entity).orderNo) : ", settementEntity= null";
        } else if (entityType == 1) {
            VipTempEntity vipTempEntity = (VipTempEntity) entity;
            entityDetails = vipTempEntity != null ? ", vipTempEntity=" + vipTempEntity.toString() + ", vipTempEntityOrderNo=" + vipTempEntity.getOrderNo() : ", vipTempEntity= null";
        } else {
            TakeOrderEntity takeOrderEntity = (TakeOrderEntity) entity;
            entityDetails = takeOrderEntity != null ? ", TakeOrderEntity=" + takeOrderEntity.toString() + ", TakeOrderEntity=" + takeOrderEntity.getOrderNo() : ", TakeOrderEntity= null";
        }
        return "OnlinePayEntity{" +
                "orderNo='" + orderNo + '\'' +
                ", handler=" + handler +
                ", totalAmount='" + totalAmount + '\'' +
                ", tvTotalAmount=" + totalAmountView +
                ", useType=" + useType +
                ", payment=" + payment +
                ", isSecondPayment=" + secondPayment +
                ", hasDualPresentation=" + dualPresentation + entityDetails +
                '}';
    }

    private OnlinePayEntity() {

    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Both flags stay false unless the builder's matching with method is called. toString shows
     * them, but toPayEntity does not copy them.
     */
    private boolean dualPresentation;
    private boolean secondPayment;

    private OnlinePayEntity(OnlinePayEntityBuilder onlinePayEntityBuilder) {
        this.orderNo = onlinePayEntityBuilder.orderNo;
        this.handler = onlinePayEntityBuilder.handler;
        this.totalAmount = onlinePayEntityBuilder.totalAmount;
        this.totalAmountView = onlinePayEntityBuilder.totalAmountView;
        this.useType = onlinePayEntityBuilder.useType;
        this.payment = onlinePayEntityBuilder.payment;
        this.dualPresentation = onlinePayEntityBuilder.dualPresentation;
        this.secondPayment = onlinePayEntityBuilder.secondPayment;
        // The cast to T is erased at run time, so it never fails here. A mismatched entity only
        // shows up later, when toString or a caller casts it to a concrete class.
        this.entity = (T) onlinePayEntityBuilder.entity;
        this.entityType = onlinePayEntityBuilder.entityType;
    }

    public void setPayment(long payment){
        this.payment = payment;
    }

    /**
     * Only the entity, order number, entity type, payment and total amount are copied. The
     * handler, view, use type and both flags are not, so they are lost in the OnlinePayTempEntity.
     */
    public OnlinePayTempEntity toPayEntity() {
        OnlinePayTempEntity.Builder builder = new OnlinePayTempEntity.Builder<>();
        builder.withEntity(entity);
        builder.withOrderNo(orderNo);
        builder.withEntityType(entityType);
        builder.withPayment(payment);
        builder.withTotalAmount(totalAmount);
        return builder.build();
    }

    /**
     * Each with method stores one value and returns the builder as a raw type, so after the first
     * call in a chain withEntity accepts any object. Fields never set keep null, 0 or false. Each
     * build call creates a new entity from the current values, so one builder can produce several.
     */
    public static class OnlinePayEntityBuilder<T> {
        private String orderNo;
        private T entity;
        private Handler handler;
        private String totalAmount;
        private TextView totalAmountView;
        private int useType;
        private long payment;
        private int entityType;
        private boolean dualPresentation;
        private boolean secondPayment;

        public OnlinePayEntityBuilder() {
        }

        public OnlinePayEntityBuilder withOrderNo(String orderNo) {
            this.orderNo = orderNo;
            return this;
        }

        public OnlinePayEntityBuilder withTotalAmount(String totalAmount) {
            this.totalAmount = totalAmount;
            return this;
        }

        public OnlinePayEntityBuilder withHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public OnlinePayEntityBuilder withUseType(int useType) {
            this.useType = useType;
            return this;
        }

        public OnlinePayEntityBuilder withTotalAmountView(TextView totalAmountView) {
            this.totalAmountView = totalAmountView;
            return this;
        }

        public OnlinePayEntityBuilder withSecondPayment(boolean secondPayment) {
            this.secondPayment = secondPayment;
            return this;
        }

        public OnlinePayEntityBuilder withPayment(long payment) {
            this.payment = payment;
            return this;
        }

        public OnlinePayEntityBuilder withDualPresentation(boolean dualPresentation) {
            this.dualPresentation = dualPresentation;
            return this;
        }

        public OnlinePayEntityBuilder withEntity(T entity) {
            this.entity = entity;
            return this;
        }

        public OnlinePayEntityBuilder withEntityType(int entityType) {
            this.entityType = entityType;
            return this;
        }

        public OnlinePayEntity build() {
            return new OnlinePayEntity<>(this);
        }
    }
}
