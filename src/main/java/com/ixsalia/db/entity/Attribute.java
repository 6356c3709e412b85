package com.ixsalia.db.entity;

import java.util.ArrayList;

/**
 * 商品属性加价的计算
 */
public class Attribute {
    private Attribute() {
    }

    /**
     * 计算一份商品所选属性的加价合计。
     * 按金额加价时为 属性值 × 数量 之和；按百分比加价时为 售价 × 属性值 / 100 × 数量 之和，
     * 例如售价 20、属性值 10（%）选 2 份，加价 4。
     *
     * @param salesPrice 商品售价
     * @param rules      商品的属性，数量为 0 的未选中
     * @param setting    加价规则，为 null 时按金额加价
     */
    public static double calculationValue(double salesPrice, ArrayList<ProductAttributeRuleEntity> rules, AttributePriceRuleSetting setting) {
        if (rules == null || rules.isEmpty()) {
            return 0;
        }
        boolean percentage = setting != null && setting.isPercentage();
        double total = 0;
        for (ProductAttributeRuleEntity rule : rules) {
            if (rule == null || rule.qty <= 0) {
                continue;
            }
            double unit = percentage ? salesPrice * rule.value / 100.0 : rule.value;
            total += unit * rule.qty;
        }
        return total;
    }
}
