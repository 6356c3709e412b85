/*
 * Models a takeaway or platform order on top of PosActivitySettementEntity: customer and address
 * data, delivery times, status, amounts, discounts, tax, and up to two payment types with their
 * values. All three constructors end in the longest one, which hands the product list to the
 * superclass and then copies each remaining argument into a field. Most data is then read through
 * getters; a few values change through setters, and the many public fields can be changed
 * directly.
 */
package com.ixsalia.entity;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.main.PosActivitySettementEntity;
import com.ixsalia.util.log.AppLogger;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Because it extends PosActivitySettementEntity, an order of this class also passes casts to that
 * type, such as the entityType 0 branch in OnlinePayEntity.toString.
 */
public class TakeOrderEntity extends PosActivitySettementEntity {
    public String getAddress() {
        return address;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * The longest constructor sets billNumber from its argument, and the two shorter constructors
     * set it to an empty string.
     */
    @Override
    public String getBillNumber() {
        return this.billNumber;
    }

    public String getBusinessType() {
        return businessType;
    }

    public String getCartName() {
        return cartName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public long getCustomerID() {
        return customerID;
    }

    public double getDeliverAmount() {
        return deliverAmount;
    }

    public String getDeliverName() {
        return deliverName;
    }
    public String getDeliverPhone(){
        return deliverPhone;
    }

    public long getDelivery() {
        return delivery;
    }

    public int getDeliveryState() {
        return deliveryState;
    }

    /**
     * This returns takeawayDiscountAmount, not takeawayDiscount; the shorter constructors leave it
     * as an empty string.
     */
    public String getDiscountAmount() {
        return takeawayDiscountAmount;
    }

    public String getDiscountMessage() {
        return discountMessage;
    }

    public String getDiscountMessageEn() {
        return discountMessageEn;
    }

    public double getDishwareAmount() {
        return dishwareAmount;
    }

    public String getEndDeliveryTime() {
        return endDeliveryTime;
    }

    public long getFirstPayType() {
        return firstPayType;
    }

    /**
     * The public field is a boxed Double, so this unboxing throws NullPointerException if code has
     * set it to null. The constructors always store a value.
     */
    public double getFirstPayValue() {
        return firstPayValue;
    }

    public Header getHeader() {
        return mHeader;
    }

    public String getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public String getNumber() {
        return number;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public String getPayType() {
        return payType;
    }

    public String getPrintMessage() {
        return printMessage;
    }

    public double getRebates() {
        return rebates;
    }

    public double getReceived() {
        return received;
    }

    /**
     * A null is mapped to an empty string, so callers never get null here, even after
     * setReturnMessage(null).
     */
    public String getReturnMessage() {
        return returnMessage == null ? "" : returnMessage;
    }

    public String getRounding() {
        return rounding;
    }

    public long getSecondPayType() {
        return secondPayType;
    }

    /**
     * Unboxes the public Double field, so a null assigned directly makes this throw
     * NullPointerException.
     */
    public double getSecondPayValue() {
        return secondPayValue;
    }

    public String getSellout() {
        return sellout;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public double getServiceTaxAmount() {
        return serviceTaxAmount;
    }

    public String getShopName() {
        return shopName;
    }

    public String getShopid() {
        return shopid;
    }

    public String getStartDeliveryTime() {
        return startDeliveryTime;
    }

    public String getStatus() {
        return status;
    }

    public String getTakeawayDiscount() {
        return takeawayDiscount;
    }

    public String getTax() {
        return tax;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTimestampMs() {
        return timestampMs;
    }

    public double getTotalGst() {
        return totalGst;
    }

    public String getType() {
        return type;
    }

    public VipEntity getVipEntity() {
        return vipEntity;
    }

    public int getbIsLqkAccount() {
        return bIsLqkAccount;
    }

    /**
     * The argument is tested, not this order's type field. Because equals is called on the
     * constant, a null argument gives false instead of throwing.
     */
    public boolean isMeituan(String callOrderType) {
        return TYPE_ORDER_MEITUAN_TYPE.equals(callOrderType);
    }

    /**
     * The parameter hides the type field, so only the argument is checked: "meituan" or "eleme"
     * give true, and anything else, including null, gives false.
     */
    public boolean isMeituanOrEleme(String type) {
        return TYPE_ORDER_MEITUAN_TYPE.equals(type) ||
                TYPE_ORDER_ELEME.equals(type);
    }

    public void setCartName(String str) {
        this.cartName = str;
    }
    /**
     * Returns the value just stored, so a caller can assign it and use it in one expression.
     */
    public String setDeliverPhone(String deliverPhone){
        this.deliverPhone = deliverPhone;
        return this.deliverPhone;
    }

    /**
     * Writes the same deliverName field that the constructors fill and getDeliverName reads.
     */
    public void setDeliveryManName(String deliveryName) {
        this.deliverName = deliveryName;
    }

    public void setDeliveryState(int deliveryState) {
        this.deliveryState = deliveryState;
    }

    public void setHeader(Header header) {
        this.mHeader = header;
    }

    public void setName(String customName) {
        this.name = customName;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Returns this, so further calls can be chained on the same order.
     */
    public TakeOrderEntity setServiceTaxAmount(double serviceTaxAmount) {
        this.serviceTaxAmount = serviceTaxAmount;
        return this;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalGst(double totalGst) {
        this.totalGst = totalGst;
    }

    public void setVipEntity(VipEntity vipEntity) {
        this.vipEntity = vipEntity;
    }

    /**
     * Implements Serializable so it can go through Java serialization. It holds only the public
     * isReprint flag, which is false by default.
     */
    public static class Header implements Serializable {
        public boolean isReprint;

        public Header() {
        }

    }

    /**
     * These public numeric fields are not set by any constructor here, so they stay 0 until code
     * assigns them directly.
     */
    public double productAmount;
    public static final String TYPE_ORDER_TAO_TYPE = "tao";
    public static final String TYPE_ORDER_WECHAT_TYPE = "weixin_eat_in";
    public static final String TYPE_ORDER_ALIPAY_TYPE = "koubei";
    private String payStatus;
    private String serialNumber;

    /**
     * This starts as TYPE_TAKEOUT_TYPE, but the constructors overwrite it with their type
     * argument, including a null one.
     */
    @OrderTypes
    private String type = TYPE_TAKEOUT_TYPE;

    private double totalGst;

    private double serviceTaxAmount;

    private String shopid;

    private String deliverPhone;

    private String id;

    @Nullable
    public String customer;

    public String number;

    private String address;

    private String name;

    private String mobile;

    private String createTime;

    private long timestamp;

    private String timestampMs;

    private String note;

    private String shopName;

    private String startDeliveryTime;

    private String endDeliveryTime;

    private String status;
    private String businessType;

    private double amount;

    public double taxAmount;

    /**
     * Same pattern as type: the constructor argument replaces the default, and because the field
     * is public, other code can reassign it freely.
     */
    @PayTypes
    public String payType = PAY_TYPE_UNKNOWN_TYPE;

    private double received;

    private double rebates;

    public double salesAmount;

    public double serviceAmount;

    private String takeawayDiscount;

    private String takeawayDiscountAmount;

    private String discountMessageEn;
    /**
     * Only the longest constructor takes this from a caller; the shorter ones pass 0.
     */
    private int bIsLqkAccount;

    @Nullable
    public int customerGender = -1;
    /**
     * No constructor touches isBook or cartName, so they keep these defaults until set.
     * setCartName writes the same cartName field.
     */
    public int isBook = 0;
    public String cartName = "";
    /**
     * These are the values for pickType. A new order starts with PICK_TAKEAWAY, because no
     * constructor sets pickType.
     */
    public static final int PICK_TAKEAWAY = 0;
    public static final int PICK_IN_SHOP = 1;
    public int pickType = PICK_TAKEAWAY;

    private String sellout;

    private String tax;
    public double point;
    public long firstPayType;
    /**
     * Unlike the long type fields, the value fields are boxed; the constructors autobox their
     * double arguments into them.
     */
    public Double firstPayValue;
    public long secondPayType;
    public Double secondPayValue;

    private String printMessage;

    private long delivery;
    private long customerID;

    public static final String PAY_TYPE_JSAPI_TYPE = "JSAPI";
    public static final String PAY_TYPE_MICROPAY_TYPE = "MICROPAY";
    public static final String PAY_TYPE_ONLINE_TYPE = "ONLINE";
    public static final String PAY_TYPE_MAYBANK_TYPE = "Maybank";
    public static final String PAY_TYPE_COD_TYPE = "COD";
    public static final String PAY_TYPE_UNKNOWN_TYPE = "";

    public static final String TYPE_TAKEOUT_TYPE = "weixin";
    public static final String TYPE_ORDER_MEITUAN_TYPE = "meituan";
    public static final String TYPE_ORDER_ELEME = "eleme";
    public boolean isDelivery;
    public boolean isReturn;
    public static final String TYPE_ORDER_PHONE_TYPE = "phone_order";

    public ArrayList<Pair<String, Double>> stastics;

    /**
     * Both annotations declare no members, target or retention, so they only tag fields, and no
     * check on the value follows from them.
     */
    public @interface PayTypes {
    }

    public @interface OrderTypes {
    }

    public Header mHeader;

    public static final String PAY_STATUS_PAID = "paid";
    private String returnMessage = "";
    public String deliveryPersonMobile = "";
    public String serviceTaxName;
    private String rounding;
    private String deliverName;
    private int deliveryState;

    public static final int TYPE_ORDER_ALIPAY_TYPE_COMMIT_TYPE = -3;
    public static final int TYPE_ORDER_WECHAT_TYPE_COMMIT_TYPE = -2;
    public static final int TYPE_TAKEOUT_TYPE_COMMIT_TYPE = -1;

    /**
     * Delegates to the longest constructor with no VIP entity and an empty order number. It fills
     * the note, takeaway discount amount, both discount messages, sellout, print message, bill
     * number and rounding with empty strings, and the dishware amount, delivery amount and
     * bIsLqkAccount with 0.
     */
    public TakeOrderEntity(String type, String shopid, String id, String number, String address,
                           String name, String mobile,
                           ArrayList<PosActivityProductEntity> productList,
                           String createTime, long timestamp, String timestampMs,
                           String shopName,
                           String startDeliveryTime, String endDeliveryTime, String serialNumber, String status,
                           String businessType, String payStatus, double amount, String payType, double received,
                           double rebates, String takeawayDiscount,
                           String tax,
                           long delivery,
                           String deliverName,
                           long firstPayType, double firstPayValue, long secondPayType, double secondPayValue,
                           long customerID) {
        this(type, shopid, id, number, address, name, mobile, productList, createTime, timestamp, timestampMs, "", shopName,
                startDeliveryTime, endDeliveryTime,
                serialNumber, status, businessType, payStatus, amount, payType, received, rebates,
                takeawayDiscount, "", "", "", 0, 0, 0, "", tax, "", delivery, deliverName, "", "", firstPayType, firstPayValue, secondPayType,
                secondPayValue, customerID, null, "");
        // The delegated constructor has already logged received, so this path writes that log line
        // twice.
        AppLogger.log("TakeOrderEntity", "recevied=" + received);
    }

    public TakeOrderEntity(String type, String shopid, String id, String number, String address,
                           String name, String mobile,
                           ArrayList<PosActivityProductEntity> productList,
                           String createTime, long timestamp, String timestampMs,
                           String shopName,
                           String startDeliveryTime, String endDeliveryTime, String serialNumber, String status,
                           String businessType, String payStatus, double amount, String payType, double received,
                           double rebates, String takeawayDiscount,
                           String tax,
                           long delivery,
                           String deliverName,
                           long firstPayType, double firstPayValue, long secondPayType, double secondPayValue,
                           long customerID, VipEntity vipEntity, String orderNo) {
        // Uses the same defaults as the constructor above, but keeps the caller's VIP entity and
        // order number.
        this(type, shopid, id, number, address, name, mobile, productList, createTime, timestamp, timestampMs, "", shopName,
                startDeliveryTime, endDeliveryTime,
                serialNumber, status, businessType, payStatus, amount, payType, received, rebates,
                takeawayDiscount, "", "", "", 0, 0, 0, "", tax, "", delivery, deliverName, "", "", firstPayType, firstPayValue, secondPayType,
                secondPayValue, customerID, vipEntity, orderNo);
        AppLogger.log("TakeOrderEntity", "recevied=" + received);
    }

    public TakeOrderEntity(String type, String shopid, String id, String number, String address,
                           String name, String mobile,
                           ArrayList<PosActivityProductEntity> productList,
                           String createTime, long timestamp, String timestampMs,
                           String note,
                           String shopName,
                           String startDeliveryTime, String endDeliveryTime, String serialNumber,
                           String status, String businessType, String payStatus, double amount,
                           String payType, double received, double rebates,
                           String takeawayDiscount, String takeawayDiscountAmount, String discountMessage,
                           String discountMessageEn, double dishwareAmount, double deliverAmount,
                           int bIsLqkAccount, String sellout, String tax, String printMessage, long delivery,
                           String deliverName,
                           String billNumber, String rounding, long firstPayType,
                           double firstPayValue, long secondPayType, double secondPayValue,
                           long customerID, VipEntity vipEntity, String orderNo) {
        // Java requires the superclass call first, so the log and the field copies follow it. The
        // product list goes only to the superclass and is not kept in a field of this class.
        super(true, productList, 0, 0);
        AppLogger.log("TakeOrderEntity", "recevied=" + received);
        this.type = type;
        this.shopid = shopid;
        this.id = id;
        this.number = number;
        this.address = address;
        this.name = name;
        this.mobile = mobile;
        this.createTime = createTime;
        this.timestamp = timestamp;
        this.timestampMs = timestampMs;
        this.note = note;
        this.shopName = shopName;
        this.startDeliveryTime = startDeliveryTime;
        this.endDeliveryTime = endDeliveryTime;
        this.serialNumber = serialNumber;
        this.status = status;
        this.businessType = businessType;
        this.payStatus = payStatus;
        this.amount = amount;
        this.payType = payType;
        this.received = received;
        this.rebates = rebates;
        this.takeawayDiscount = takeawayDiscount;
        this.takeawayDiscountAmount = takeawayDiscountAmount;
        this.discountMessage = discountMessage;
        this.discountMessageEn = discountMessageEn;
        this.dishwareAmount = dishwareAmount;
        this.deliverAmount = deliverAmount;
        this.bIsLqkAccount = bIsLqkAccount;
        this.sellout = sellout;
        this.tax = tax;
        this.printMessage = printMessage;
        this.delivery = delivery;
        this.deliverName = deliverName;
        this.billNumber = billNumber;
        this.rounding = rounding;
        this.firstPayType = firstPayType;
        // The double parameters are boxed into the Double fields here, so both values are non-null
        // right after construction.
        this.firstPayValue = firstPayValue;
        this.secondPayType = secondPayType;
        this.secondPayValue = secondPayValue;
        this.customerID = customerID;
        this.vipEntity = vipEntity;
        this.orderNo = orderNo;
    }
}
