/*
 * Mutable data record that collects one order's lines, payments, extra amounts, taxes, totals,
 * member and operator for printing. Producers such as SettleOrderUseCase fill the public fields
 * directly. The four lists are final and start empty, so callers add to them rather than replace
 * them. The numeric totals start at 0, except discount, which starts at 100 to mean no whole-order
 * discount.
 */
package com.ixsalia.pos.model.orders;

import com.ixsalia.db.entity.ExtraDiscount;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.db.entity.ReprintInfo;
import com.ixsalia.db.entity.TaxInSettementEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.entity.ReturnedInfoEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 打印结算小票、厨房单和标签用的订单明细
 */
public class SettleOrderDetail {
    public String orderNo;
    /** 流水号 */
    public String billNumber;
    /**
     * SettleOrderUseCase can leave this null when no line, header or request time is positive.
     */
    public Date time;
    public String tableNumber;
    /**
     * SettleOrderUseCase sets this when any line is a return line, so a mixed order also counts as
     * a return.
     */
    public boolean isReturn;
    public boolean isReplenishment;
    /** 是否补打 */
    public boolean isReprint;
    public ReprintInfo reprintInfo;

    /**
     * 商品行，键有 sProductName、nProductQty、fPrice、fAmount、fOriginalPrice、sizeName、colorName、
     * productDiscount（有折扣时）、nProductType 等
     */
    public final ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    /**
     * Payment lines; SettleOrderUseCase sums their amounts into actualReceive, or uses the order
     * total when the list is empty.
     */
    public final ArrayList<PosActivityPayTypeItem> payTypeList = new ArrayList<>();
    /** 积分抵扣、抹零、配送费等商品以外的金额 */
    public final ArrayList<ExtraDiscount> extraDiscounts = new ArrayList<>();
    public final ArrayList<TaxInSettementEntity> appliedTaxes = new ArrayList<>();

    /** 商品总金额 */
    public Double amount = 0d;
    /** 应收 */
    public Double shouldReceive = 0d;
    /** 实收 */
    public Double actualReceive = 0d;
    /** 整单折扣的金额 */
    public Double discountAmount = 0d;
    /** 整单折扣（百分比） */
    public double discount = 100;
    /** 抹零后的差额 */
    public double rounding;
    public double serviceCharge;
    public double totalGst;
    public double hyCouponAmount;
    public double orderPromotionAmount;
    public PromotionEntity orderPromotionEntity;
    public double productSumSalesVolume;
    public double productSumExtraCoupon;

    /**
     * Stays null when the order has no member or the member row is not found, and ownerName and
     * point then keep their defaults.
     */
    public VipEntity vipEntity;
    /** 会员的显示名：姓名、手机号或卡号 */
    public String ownerName;
    /** 会员当前积分 */
    public long point;
    public int pointsChange;
    public double pointsDeduction;

    /**
     * SettleOrderUseCase fills this with the cashier's user name, which is null when no T_USER row
     * matches.
     */
    public String operator;
    public String operatorUserID;
    public String guiderUserPhone;
    public String orderRemark;
    public ReturnedInfoEntity returnedInfoEntity;
}
