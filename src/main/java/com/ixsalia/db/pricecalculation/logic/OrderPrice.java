/*
 * Holds the result of one Order calculation: line totals, the service charge removed by category
 * discounts, the joined service tax names and the two lists of whole-order promotion entries.
 * Order fills the package-private fields directly. Callers read them through getters that round to
 * two places or return read-only views of the lists.
 */
package com.ixsalia.db.pricecalculation.logic;

import com.ixsalia.db.pricecalculation.entity.OrderPromotionInfoEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 订单的价格计算结果（由 {@link Order#calculationOrderPrice(boolean)} 填写）
 */
public class OrderPrice {
    /** 各商品行原价金额之和（原售价含属性 × 数量） */
    double sumOriginalAmount;
    /** 各商品行实际金额之和 */
    double sumAmount;
    /** 各商品行不含税金额之和 */
    double sumAmountOfNoTax;
    /** 服务费被整单折扣减去的金额 */
    double amountServiceChargeDiscount;
    String serviceChargeTaxName = "";
    final List<OrderPromotionInfoEntity> orderDiscountInfo = new ArrayList<>();
    final List<OrderPromotionInfoEntity> orderReducedDiscountInfo = new ArrayList<>();

    /**
     * 整单促销（分类折扣、满减）后的实收金额：各商品行实际金额之和减整单优惠，保留两位小数
     */
    public double calculationActualDiscountPromotion() {
        // Starts from the unrounded sum of actual amounts and subtracts each entry, which is
        // already rounded. Rounding happens once at the end, so a sum of 100.004 minus 10.00 and
        // 5.00 gives 85.004 and returns 85.0.
        double amount = sumAmount;
        for (OrderPromotionInfoEntity info : orderDiscountInfo) {
            amount -= info.getPromotionAmount();
        }
        for (OrderPromotionInfoEntity info : orderReducedDiscountInfo) {
            amount -= info.getPromotionAmount();
        }
        return round2(amount);
    }

    /**
     * 整单促销按分类打折的优惠
     */
    public List<OrderPromotionInfoEntity> getOrderDiscountInfo() {
        // The view follows later changes to the list but cannot itself be modified.
        return Collections.unmodifiableList(orderDiscountInfo);
    }

    /**
     * 整单促销满减的优惠
     */
    public List<OrderPromotionInfoEntity> getOrderReducedDiscountInfo() {
        return Collections.unmodifiableList(orderReducedDiscountInfo);
    }

    public double getSumAmountOfNoTax() {
        return round2(sumAmountOfNoTax);
    }

    /**
     * 服务费所用税的名称，多个用 "," 分隔
     */
    public String getServiceChargeTaxName() {
        return serviceChargeTaxName;
    }

    public double getAmountServiceChargeDiscount() {
        return round2(amountServiceChargeDiscount);
    }

    static double round2(double value) {
        // BigDecimal.valueOf uses the double's shortest decimal string. So 2.675 rounds half up to
        // 2.68, not to the 2.67 that its exact binary value would give.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
