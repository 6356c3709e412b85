/*
 * Carries everything one sale, return or replenishment settlement needs while it is turned into a
 * bill: products, payments, member, discounts, promotions, taxes, fees and printing choices. Most
 * values are public fields the caller fills directly, and a few sit behind accessors.
 * initDefaultValue fills in the settlement time, an empty guider and bill number, and the base for
 * bill row ids. The two record-id methods then hand out increasing ids from that base. After a
 * failed sync, reductionInfoAfterFail clears member changes and online payment records so the next
 * attempt recomputes them.
 */
package com.ixsalia.main;

import android.util.Pair;

import com.ixsalia.db.entity.OnlinePayTempEntity;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.db.entity.PurchaseTimesProductEntity;
import com.ixsalia.db.entity.TaxInSettementEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.entity.ReturnedInfoEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 一次结算：商品、支付方式、会员、优惠和各项费用
 */
public class PosActivitySettementEntity {
    /** true 为销售单，false 为退货单 */
    public boolean isSaleOrder;
    /** 是否补货单 */
    public boolean isReplenishment;
    /**
     * Never null after construction, because a null list passed to the constructor is replaced
     * with an empty one.
     */
    public ArrayList<PosActivityProductEntity> productList;
    /**
     * Starts empty so payments can be added without a null check.
     */
    public ArrayList<PosActivityPayTypeItem> payTypeList = new ArrayList<>();
    /** 实收金额 */
    public double receivedAmount;
    /** 顾客付款金额（含找零） */
    public double payment;
    /** 应收金额 */
    public double sumAmont;
    public String orderNo;
    /** 流水号 */
    public String billNumber;
    public VipEntity vipEntity;
    /** 桌号 */
    public String tableNumbers;
    public String orderRemark;
    /** 单据标题（按原单退货时取原单的备注名称） */
    public String orderTitleName;
    /** 导购：first 为导购的用户 id，second 为名称 */
    public Pair<String, String> guiderUser;
    /** 订单来源：0 收银台 */
    public long orderSource;
    /** 下单时间，0 为未记录 */
    public long orderCreateTime;
    /** 结算人信息（JSON，含 settlementID） */
    public String actualPerson;
    /** 退货单对应的原单信息 */
    public ReturnedInfoEntity returnedInfoEntity;
    /** 退货方式：2 为按原单退货（关联原销售单） */
    public int returnType;
    /** 退货单关联的原销售单号，线上退款时按它找原支付 */
    public String associatedReceiptNo;

    /** 整单折扣（百分比） */
    public double discount = 100;
    /** 整单折扣的金额 */
    public double orderDiscountAmount;
    /** 整单促销 */
    public PromotionEntity orderPromotionEntity;
    /** 多促销模式下订单参加的促销 */
    public ArrayList<PromotionEntity> promotionEntities;
    /** 整单促销的优惠金额 */
    public double orderPromotionAmount;
    /** 商品促销的优惠金额 */
    public double productPromotionAmount;
    /** 未参加商品促销的商品金额，整单促销按它分摊 */
    public double unJoinProductPromotionAmount;
    /** 优惠前的商品金额（不含税） */
    public double oldSumAmountNoTax;
    /** 优惠前的商品金额（含价外税和商品促销） */
    public double oldSumAmountContainTaxOfAddPriceAndProductPromotion;
    public double productSumSalesVolume;
    /** 商品附加券合计 */
    public double productSumExtraCoupon;
    /** 参加会员积分的商品金额比例 */
    public double productPartInMemberPointRatio = 1;
    /** 生成单据时合计的优惠金额 */
    public double preferentialAmount;

    /** 抹零后的差额 */
    public double amountRounding;
    /** 积分抵扣金额 */
    public double pointsDeduction;
    /** 本单积分变动（获得减抵扣） */
    public int pointsChange;
    /** 会员余额变动 */
    public double balanceChange;
    /** 团购金额 */
    public double amountGroup;
    /** 折扣金额及其说明 */
    public double discountAmount;
    public String discountMessage;
    /** 券的信息和金额 */
    public String hyCouponInfo;
    public double hyCouponAmount;

    /**
     * Delivery fee with its base amount, tax name and per-tax totals; the dishware group and the
     * service-charge tax map below follow the same layout.
     */
    public double deliverAmount;
    public double deliverBaseAmount;
    /**
     * Tax names start empty rather than null.
     */
    public String deliverTaxName = "";
    public HashMap<Long, TaxInSettementEntity> taxOfDeliverTaxSettlement;
    public double dishwareAmount;
    public double dishwareBaseAmount;
    public String dishwareTaxName = "";
    public HashMap<Long, TaxInSettementEntity> taxOfDishwareTaxSettlement;
    public HashMap<Long, TaxInSettementEntity> taxOfServiceChargeSettlement;

    /** 结算时是否更新会员的余额和积分 */
    public boolean isNeedUpdateVip = true;
    /** 是否在单据中记录成本 */
    public boolean isNeedUpdateStockPrice;
    /** 结算前已成功的在线支付记录 */
    public ArrayList<OnlinePayTempEntity<PosActivitySettementEntity>> onlinePayRecords;
    /** 第三方平台的订单号（外卖等，orderSource 为 7 时） */
    public String tOrderNo;
    /** 外卖单的抬头文字，打印在单据上 */
    public String headerText;
    /** 外卖平台的参考单号 */
    public String sRefNo;
    /** 计次商品：商品 ID → (本次使用次数, 会员的计次商品) */
    public HashMap<Long, Pair<Double, PurchaseTimesProductEntity>> selectTimesInfo;
    /** 取消的扫码收款单 */
    public boolean isCanceled;
    /** 收款中有支付宝 */
    public boolean isHasAliPay;
    /** 收款中有微信 */
    public boolean isHasWeChatPay;
    /** 补货单：保存后打印商品标签 */
    public boolean isPrintTag;
    /** 补货单：保存后打印单据 */
    public boolean isOrderReceipts;

    /**
     * Stays 0 until initDefaultValue or setDateTime sets it; initDefaultValue keeps any positive
     * value already set.
     */
    private long dateTime;
    private double amountServiceCharge;
    private String serviceChargeTaxName;
    /** 抹零金额 */
    private double neglectSmallChanges;
    /** 按税种合计的税，键为税的 id */
    private HashMap<Long, TaxInSettementEntity> taxOfSettement;
    /** 单据记录 id 的计数，见 {@link #getRecordID()} */
    private long recordID;

    /**
     * @param sumAmount 订单金额（应收）；实收由调用方按收款方式填写
     */
    public PosActivitySettementEntity(boolean isSaleOrder, ArrayList<PosActivityProductEntity> productList, double sumAmount) {
        this.isSaleOrder = isSaleOrder;
        this.productList = productList == null ? new ArrayList<>() : productList;
        this.sumAmont = sumAmount;
    }

    public PosActivitySettementEntity(boolean isSaleOrder, ArrayList<PosActivityProductEntity> productList, double sumAmount, double payment) {
        this(isSaleOrder, productList, sumAmount);
        this.payment = payment;
    }

    /**
     * 生成单据前补齐未设置的值：结算时间、导购、单据 id 的起始值
     */
    public void initDefaultValue() {
        // Each value is filled only when unset, so repeated calls, or a call after setters, change
        // nothing already chosen.
        if (dateTime <= 0) {
            dateTime = System.currentTimeMillis();
        }
        if (guiderUser == null) {
            guiderUser = Pair.create("", "");
        }
        if (billNumber == null) {
            billNumber = "";
        }
        // The base is the current time in milliseconds times 1000. This leaves 1000 ids before
        // reaching the base of a settlement started one millisecond later: a clock reading of 5
        // gives ids 5000 to 5999, all below 6000.
        if (recordID <= 0) {
            recordID = System.currentTimeMillis() * 1000;
        }
    }

    /**
     * 取一个新的单据记录 id（单据行的 _id），每次调用都不同
     */
    public long getRecordID() {
        // An unset base triggers initDefaultValue, which also fills in the time, guider and bill
        // number as a side effect.
        if (recordID <= 0) {
            initDefaultValue();
        }
        // Pre-increment: with 5000 stored, the first call returns 5001 and stores 5001, so the
        // base value itself is never returned here.
        return ++recordID;
    }

    /**
     * 取当前的单据记录 id 并前移，之后 {@link #getRecordID()} 取到的 id 都比它大
     */
    public long getRecordIDAndIncrease() {
        if (recordID <= 0) {
            initDefaultValue();
        }
        // Post-increment: with 5000 stored, this returns 5000 and stores 5001, so a following
        // getRecordID returns 5002.
        return recordID++;
    }

    /**
     * 同步失败、单据回滚后，清掉保存时写入的会员余额和积分变动，重新结算时再计算
     */
    public void reductionInfoAfterFail() {
        // Only member changes and online payment records are cleared; amounts, products and record
        // ids stay as they are.
        balanceChange = 0;
        pointsChange = 0;
        onlinePayRecords = null;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Null until initDefaultValue runs, unless the field was set directly.
     */
    public String getBillNumber() {
        return billNumber;
    }

    public double getAmountServiceCharge() {
        return amountServiceCharge;
    }

    public void setAmountServiceCharge(double amountServiceCharge) {
        this.amountServiceCharge = amountServiceCharge;
    }

    public String getServiceChargeTaxName() {
        return serviceChargeTaxName;
    }

    public void setServiceChargeTaxName(String serviceChargeTaxName) {
        this.serviceChargeTaxName = serviceChargeTaxName;
    }

    public double getNeglectSmallChanges() {
        return neglectSmallChanges;
    }

    public void setNeglectSmallChanges(double neglectSmallChanges) {
        this.neglectSmallChanges = neglectSmallChanges;
    }

    public HashMap<Long, TaxInSettementEntity> getTaxOfSettement() {
        // Created on first access so callers can add taxes without a null check. After
        // setTaxOfSettement(null), the next call starts a new empty map.
        if (taxOfSettement == null) {
            taxOfSettement = new HashMap<>();
        }
        return taxOfSettement;
    }

    public void setTaxOfSettement(HashMap<Long, TaxInSettementEntity> taxOfSettement) {
        this.taxOfSettement = taxOfSettement;
    }

    @Override
    public String toString() {
        // Lists print through their elements' own toString, and the member appears only as its ID.
        return "PosActivitySettementEntity{isSaleOrder=" + isSaleOrder
                + ", orderNo='" + orderNo + '\''
                + ", billNumber='" + billNumber + '\''
                + ", dateTime=" + dateTime
                + ", sumAmont=" + sumAmont
                + ", receivedAmount=" + receivedAmount
                + ", discount=" + discount
                + ", orderDiscountAmount=" + orderDiscountAmount
                + ", orderPromotionAmount=" + orderPromotionAmount
                + ", productPromotionAmount=" + productPromotionAmount
                + ", amountRounding=" + amountRounding
                + ", neglectSmallChanges=" + neglectSmallChanges
                + ", pointsDeduction=" + pointsDeduction
                + ", amountServiceCharge=" + amountServiceCharge
                + ", tableNumbers='" + tableNumbers + '\''
                + ", vip=" + (vipEntity == null ? "null" : vipEntity.ID)
                + ", payTypeList=" + payTypeList
                + ", productList=" + productList
                + '}';
    }
}
