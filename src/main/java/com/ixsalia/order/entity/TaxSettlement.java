/*
 * Builds tax totals for a list of order lines. calculate scales each line's amount by the
 * promotion percentage, removes tax-included rates (nType 1) to get the net amount, and adds
 * tax-on-top rates (nType 0) to it. Each tax entity's figures are accumulated per tax id through
 * addTax, and the grand amount, tax and net totals are stored on a new TaxSettlement returned to
 * the caller.
 */
package com.ixsalia.order.entity;

import com.ixsalia.db.entity.TaxEntity;
import com.ixsalia.db.entity.TaxInSettementEntity;

import java.util.ArrayList;
import java.util.HashMap;

public class TaxSettlement {
    /**
     * Keyed by tax id; stays null until the first addTax call.
     */
    public HashMap<Long, TaxInSettementEntity> taxSummaries;
    public double totalAmount;
    public double totalTax;
    public double totalNet;

    /**
     * The first call for an id creates the entry with its name and rate. Later calls pass only
     * tax, amount and extraTax to addAmount, so the first name and rate are kept.
     */
    public void addTax(long taxId, String name, double rate, double tax, double amount, double extraTax) {
        if (taxSummaries == null) {
            taxSummaries = new HashMap<>();
        }

        TaxInSettementEntity summary = taxSummaries.get(taxId);
        if (summary == null) {
            taxSummaries.put(taxId, new TaxInSettementEntity(taxId, name, rate, tax, amount, extraTax));
        } else {
            summary.addAmount(tax, amount, extraTax);
        }
    }

    /**
     * A percentage of 100 leaves every line amount unscaled.
     */
    public static TaxSettlement calculate(ArrayList<OrderProduct> orderProducts) {
        return calculate(orderProducts, 100);
    }

    /**
     * @param orderProducts 原商品集合
     * @param percentageAfterPromotions 优惠后总金额占原总金额的百分比
     */
    public static TaxSettlement calculate(ArrayList<OrderProduct> orderProducts, double percentageAfterPromotions) {
        TaxSettlement taxSettlement = new TaxSettlement();

        double fAmount = 0; // 优惠后总金额
        double tax = 0; // 总税额
        double fNetSales = 0; // 总销售金额

        for (OrderProduct orderProduct : orderProducts) {
            //数量为负数的商品不参与计算
            if (orderProduct.quantity < 0) {
                continue;
            }

            /** 原商品价格 */
            double productPrice = orderProduct.price;
            /** 优惠后商品价格 */
            Double finalPrice = orderProduct.finalPrice;
            if (finalPrice != null) {
                productPrice = finalPrice;
            }
            // 优惠后金额 = 原金额 * 优惠后总金额占原总金额的百分比
            double promotionAmount = orderProduct.quantity * productPrice * percentageAfterPromotions / 100;

            double percentageValue = 0;
            double otherPercentageValue = 0;
            // Rates with an nType other than 0 or 1 add to neither sum here, but they still get a
            // summary entry in the second loop.
            for (TaxEntity taxEntity : orderProduct.taxes) {
                if (taxEntity.getnType() == 1) {
                    //含税类税率
                    percentageValue += taxEntity.getfValue();
                } else if (taxEntity.getnType() == 0) {
                    otherPercentageValue += taxEntity.getfValue();
                }
            }
            // 不含税价格 = 优惠后金额 / （含税类税率百分比 / 100 + 1）
            double fTotalNet = promotionAmount / (percentageValue / 100 + 1.0D);
            // 其他税类金额总额 = 不含税价格 * 其他税类总税率百分比 / 100
            double otherTaxTotal = fTotalNet * otherPercentageValue / 100;

            // 优惠后总金额 += 优惠后金额 + 其他税类总金额
            fAmount += promotionAmount + otherTaxTotal;
            // totalTax gathers only the tax added on top; the portion already included in the
            // price is counted in totalAmount, not here.
            tax += otherTaxTotal;
            fNetSales += fTotalNet;
            // Uses the net computed above. For the 25% included rate, handTax = 64 × 25 / 100 =
            // 16, which equals 80 − 64. otherTax stays 0 except for nType 0 entries.
            for (TaxEntity taxEntity : orderProduct.taxes) {

                // 其他类税类值金额 = （不含税价格 * 税率百分比 / 100）
                double otherTax = 0.0D;
                if (taxEntity.getnType() == 0) {
                    otherTax = taxEntity.getfValue() * fTotalNet / 100.0D;
                }
                // 含税值金额 = 不含税价格 * 税率百分比 / 100
                double handTax = fTotalNet * taxEntity.getfValue() / 100.0D;
                // Each tax entity passes the line's full net as its amount, so a line with two
                // taxes adds its net to both summaries.
                taxSettlement.addTax(taxEntity.getId(), taxEntity.getsName(), taxEntity.getfValue(), handTax, fTotalNet, otherTax);
            }
        }

        taxSettlement.totalAmount = fAmount;
        taxSettlement.totalTax = tax;
        taxSettlement.totalNet = fNetSales;
        return taxSettlement;
    }
}
