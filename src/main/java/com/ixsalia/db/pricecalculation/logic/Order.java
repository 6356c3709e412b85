/*
 * Computes cart prices from the product lines in one pass. It sums the actual, untaxed and
 * original amounts, then applies per-type percent discounts and one money-off reduction to the
 * lines that join the whole-order promotion. init replaces the lines and both promotion inputs and
 * resets the result. calculationOrderPrice builds a fresh OrderPrice and stores it only at the
 * end, so getOrderPrice returns the last completed calculation. Gift lines, no-discount lines and
 * lines with an amount of zero or less never join, and neither does any line when a member is
 * present and the configuration excludes members.
 */
package com.ixsalia.db.pricecalculation.logic;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.TaxEntity;
import com.ixsalia.db.pricecalculation.entity.OrderDiscountInfo;
import com.ixsalia.db.pricecalculation.entity.OrderPromotionInfoEntity;
import com.ixsalia.db.pricecalculation.entity.ProductDiscountInfo;
import com.ixsalia.db.promotion.entity.PromotionEntity;
import com.ixsalia.entity.PosActivityProductEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 购物车的价格计算：商品行的金额之和、商品优惠，以及整单促销的分类折扣和满减。
 * 赠品行、标记为不打折的商品不参加整单促销；会员不参加促销时，有会员的订单不计整单促销。
 */
public class Order {
    private final List<PosActivityProductEntity> products = new ArrayList<>();
    private ProductDiscountInfo productDiscountInfo = new ProductDiscountInfo();
    private OrderDiscountInfo orderDiscountInfo = new OrderDiscountInfo();
    private OrderPrice orderPrice = new OrderPrice();

    public void init(List<PosActivityProductEntity> products, ProductDiscountInfo productDiscountInfo,
                     OrderDiscountInfo orderDiscountInfo) {
        // The line references are copied into this order's own list, so later changes to the
        // caller's list don't reach it. Null arguments become an empty list and empty promotion
        // infos, which give no discount at all.
        this.products.clear();
        if (products != null) {
            this.products.addAll(products);
        }
        this.productDiscountInfo = productDiscountInfo == null ? new ProductDiscountInfo() : productDiscountInfo;
        this.orderDiscountInfo = orderDiscountInfo == null ? new OrderDiscountInfo() : orderDiscountInfo;
        this.orderPrice = new OrderPrice();
    }

    /**
     * @param isVip 订单上有会员
     */
    public void calculationOrderPrice(boolean isVip) {
        OrderPrice price = new OrderPrice();
        // Promotions are blocked only when a member is on the order and the configuration also
        // excludes members.
        boolean promotionAllowed = !(isVip && LQKConfiguration.getInstance().isMemberPromotionExcluded());
        // 每个分类的折扣优惠：分类 → [含税优惠, 不含税优惠, 折扣]
        Map<Long, double[]> typeDiscounts = new LinkedHashMap<>();
        Set<String> serviceTaxNames = new LinkedHashSet<>();
        double discountedAmount = 0;
        double discountedAmountOfNoTax = 0;
        for (PosActivityProductEntity product : products) {
            double amount = product.getAmount();
            double amountOfNoTax = product.getAmountOfNoTax();
            price.sumAmount += amount;
            price.sumAmountOfNoTax += amountOfNoTax;
            if (!product.isProductOrOrderGiftProduct()) {
                // For a non-gift line the original amount is the price with attributes but before
                // product promotion, times the quantity, and never less than the actual amount.
                // For example, 10 × 3 = 30 with an amount of 27 adds 30, while an amount of 32
                // adds 32.
                double original = product.getSalesPriceContainAttributeNotContainProductPromotion() * product.getSalesVolumes();
                price.sumOriginalAmount += Math.max(original, amount);
            } else {
                price.sumOriginalAmount += amount;
            }
            if (product.getServiceChargeTaxList() != null) {
                for (TaxEntity tax : product.getServiceChargeTaxList()) {
                    // The set keeps each tax name once, in the order it is first seen, even when
                    // several lines share it.
                    serviceTaxNames.add(tax.getsName());
                }
            }
            boolean joins = promotionAllowed && !product.isNotDiscount() && !product.isProductOrOrderGiftProduct()
                    && amount > 0;
            // Lines that don't join get 100, so they add nothing to typeDiscounts and nothing to
            // the reduction base.
            double discount = joins ? productDiscountInfo.getDiscountOf(product.typeID) : 100;
            double afterAmount = amount;
            double afterAmountOfNoTax = amountOfNoTax;
            if (discount < 100) {
                // For example, an amount of 50 with discount 80 gives off = 10 and leaves 40. The
                // untaxed amount and the line's service charge are cut by the same 20 percent.
                double off = amount * (100 - discount) / 100;
                double offNoTax = amountOfNoTax * (100 - discount) / 100;
                double[] sum = typeDiscounts.get(product.typeID);
                if (sum == null) {
                    // sum[2] keeps the discount of the first line of this type. getDiscountOf
                    // returns one value per type, so later lines of the type have the same
                    // discount.
                    sum = new double[]{0, 0, discount};
                    typeDiscounts.put(product.typeID, sum);
                }
                sum[0] += off;
                sum[1] += offNoTax;
                afterAmount -= off;
                afterAmountOfNoTax -= offNoTax;
                price.amountServiceChargeDiscount += product.getAmountServiceCharge() * (100 - discount) / 100;
            }
            // Only joining lines, after their category discount, make up the base that caps the
            // money-off reduction and sets its untaxed share.
            if (joins) {
                discountedAmount += afterAmount;
                discountedAmountOfNoTax += afterAmountOfNoTax;
            }
        }
        PromotionEntity discountPromotion = productDiscountInfo.getPromotion();
        // Gives one entry per discounted type, in the order the types are first seen. The sums are
        // rounded only here, so rounding error doesn't build up line by line.
        for (Map.Entry<Long, double[]> entry : typeDiscounts.entrySet()) {
            double[] sum = entry.getValue();
            price.orderDiscountInfo.add(new OrderPromotionInfoEntity(
                    discountPromotion == null ? 0L : discountPromotion.getID(),
                    discountPromotion == null ? "" : discountPromotion.getName(),
                    entry.getKey(), sum[2], OrderPrice.round2(sum[0]), OrderPrice.round2(sum[1])));
        }
        PromotionEntity reducePromotion = orderDiscountInfo.getPromotion();
        double deduct = orderDiscountInfo.getDeductAmount();
        if (promotionAllowed && deduct > 0 && discountedAmount > 0) {
            // The reduction can't exceed the discounted base, and its untaxed part follows the
            // base's untaxed share. For example, deduct 30 on a base of 100 with 90 untaxed gives
            // 30 and 27. A base of 20 caps the reduction at 20, with 18 untaxed.
            double reduced = Math.min(deduct, discountedAmount);
            double reducedNoTax = reduced * discountedAmountOfNoTax / discountedAmount;
            price.orderReducedDiscountInfo.add(new OrderPromotionInfoEntity(
                    reducePromotion == null ? 0L : reducePromotion.getID(),
                    reducePromotion == null ? "" : reducePromotion.getName(),
                    0L, 100, OrderPrice.round2(reduced), OrderPrice.round2(reducedNoTax)));
        }
        StringBuilder names = new StringBuilder();
        for (String name : serviceTaxNames) {
            if (names.length() > 0) {
                names.append(",");
            }
            names.append(name);
        }
        price.serviceChargeTaxName = names.toString();
        // The new result is stored only after every step has finished, so an exception earlier in
        // the method leaves the previous result in place.
        orderPrice = price;
    }

    public OrderPrice getOrderPrice() {
        return orderPrice;
    }
}
