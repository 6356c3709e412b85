/*
 * Static helpers that set a product line's attribute markup, amount, untaxed amount and added-tax
 * figures in place on the entity. The unit price comes from SalesPriceCalculator and the tax rate
 * totals come from TaxRateCalculator.
 */
package com.ixsalia.pricing;

import com.ixsalia.db.entity.Attribute;
import com.ixsalia.entity.PosActivityProductEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 商品行金额的计算：单价、属性加价、折扣、税
 */
public final class AmountCalculator {
    private AmountCalculator() {
    }

    /**
     * 新建商品行时计算金额
     *
     * @param reCalculation 是否按商品促销重新计算单价，见 {@link PosActivityProductEntity#isReCalculationValueAmount()}
     * @param scaleAmount   金额是否来自电子秤条码
     */
    public static void calculateInitialValueAmount(boolean reCalculation, boolean scaleAmount, PosActivityProductEntity product) {
        // The recalculation flag is stored on the product before the amounts are computed.
        product.setReCalculationValueAmount(reCalculation);
        calculateValueAmount(scaleAmount, product);
    }

    /**
     * 计算商品行的属性加价、金额、未税金额和价外税额。
     * 金额 = (单价 + 属性加价) × 数量 × 折扣 / 100；价内税从金额中扣出得未税金额，价外税按未税金额另计。
     * 例如单价 10、属性加价 2、数量 3、折扣 90：金额 32.4；有 8% 价内税时未税金额 30，再有 5% 价外税时价外税额 1.5。
     *
     * @param scaleAmount 金额来自电子秤条码（称重码金额商品）时按分取整，与条码上的金额一致
     */
    public static void calculateValueAmount(boolean scaleAmount, PosActivityProductEntity product) {
        double salesPrice = SalesPriceCalculator.calculateSalesPrice(product);
        double attributeAmount = Attribute.calculationValue(salesPrice,
                product.getProductAttributeRuleEntities(), product.getAttributePriceRuleSetting());
        product.setProductAttributeAmount(attributeAmount);

        double quantity = product.getSalesVolumes();
        // When the product is marked as not discountable, its stored discount is ignored and 100
        // is used.
        double discount = product.isNotDiscount() ? 100 : product.getDiscount();
        double amount = (salesPrice + attributeAmount) * quantity * discount / 100.0;
        if (scaleAmount) {
            // For example, 3.456 becomes 3.46 with HALF_UP, and BigDecimal.valueOf rounds the
            // double's decimal form.
            amount = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
        }

        double[] rates = TaxRateCalculator.calculateRatesOfTax(product.getTaxList());
        // The included rate serves as a divisor, so 8% gives 1.08 and no included tax gives 1,
        // which leaves the amount unchanged.
        double includedRate = rates[TaxRateCalculator.INDEX_INCLUDED] / 100.0 + 1;
        double addedRate = rates[TaxRateCalculator.INDEX_ADDED] / 100.0;
        double amountOfNoTax = amount / includedRate;
        // The attribute share uses the same quantity and discount as the amount but is not rounded
        // for scale amounts.
        double attributeLineAmount = attributeAmount * quantity * discount / 100.0;

        product.setAttributeAmount(attributeLineAmount);
        // For example, markup 2, quantity 3 and discount 90 give 5.4; dividing by 1.08 gives 5,
        // and with 5% added tax the result is 0.25.
        product.setAttributeAmountTax(attributeLineAmount / includedRate * addedRate);
        product.setAmountOfNoTax(amountOfNoTax);
        product.setTaxValueOfAddPrice(amountOfNoTax * addedRate);
        product.setAmount(amount);
    }
}
