/*
 * Models one product attribute, such as a taste option, where qty above 0 marks it as chosen.
 * formatValue keeps valueShow in step with value, and performClick toggles the choice. The static
 * helpers pick out the chosen attributes, join their names, and copy chosen counts back onto the
 * full list by id. The discount methods scale value by a percentage.
 */
package com.ixsalia.db.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 商品属性（口味、做法等），qty 大于 0 为已选
 */
public class ProductAttributeRuleEntity implements Serializable {
    /**
     * 零售版属性的加价方式代码：0 加价金额，1 售价百分比（见 {@link AttributePriceRuleSetting}），
     * 与属性类型名称数组 pos_product_attribute_rule_type_typeNames 一一对应
     */
    public static final String[] PRODUCT_ATTRIBUTE_RULE_OF_REAIL = {
            String.valueOf(AttributePriceRuleSetting.RULE_AMOUNT),
            String.valueOf(AttributePriceRuleSetting.RULE_PERCENT)};

    public long id;
    public String name;
    /** 属性值：加价金额或售价的百分比，见 {@link AttributePriceRuleSetting} */
    public double value;
    /** 显示用的属性值文本 */
    public String valueShow;
    /** 已选份数 */
    public int qty;
    /** 加价方式：0 加价金额，1 售价百分比 */
    public int ruleType;
    /** 适用的商品分类（逗号分隔，空为全部） */
    public String typeIds = "";

    public ProductAttributeRuleEntity(long id, String name, double value) {
        this.id = id;
        this.name = name;
        this.value = value;
        formatValue();
    }

    /**
     * 刷新属性值的显示文本，整数不带小数
     */
    public void formatValue() {
        // Whole numbers print without decimals, e.g. 3.0 gives "3", while 1.5 gives "1.50".
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        valueShow = value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.2f", value);
    }

    /**
     * 点击属性：未选时选中一份，已选时取消
     *
     * @return 选择有变化
     */
    public boolean performClick() {
        // Every click flips between 0 and 1, so a qty of 3 becomes 0, never 2. The method always
        // returns true.
        qty = qty > 0 ? 0 : 1;
        return true;
    }

    /**
     * 已选（份数大于 0）的属性，保持原来的顺序
     */
    public static ArrayList<ProductAttributeRuleEntity> getSelectedData(ArrayList<ProductAttributeRuleEntity> rules) {
        ArrayList<ProductAttributeRuleEntity> selected = new ArrayList<>();
        if (rules != null) {
            for (ProductAttributeRuleEntity rule : rules) {
                if (rule != null && rule.qty > 0) {
                    selected.add(rule);
                }
            }
        }
        return selected;
    }

    /**
     * 商品打折后的属性单价，例如属性值 2、折扣 80 得 1.6
     */
    public double getPriceByDiscount(double discount) {
        // discount is a percentage, so 100 keeps value as it is and 50 halves it.
        return value * discount / 100.0;
    }

    /**
     * 商品打折后一份商品的属性金额（单价 × 已选份数）
     */
    public double getAmountByDiscount(double discount) {
        // With value 2, discount 80 and qty 3 this gives 1.6 × 3 = 4.8. An unchosen attribute has
        // qty 0 and gives 0.
        return getPriceByDiscount(discount) * qty;
    }

    /**
     * 已选属性的名称，多份时带数量，例如 "加辣,加蛋x2"。
     * names 不为 null 时其内容替换为结果。
     */
    public static String getNames(StringBuilder names, ArrayList<ProductAttributeRuleEntity> rules) {
        // The text is built separately and copied into names only at the end. A null or empty
        // rules list, or one with nothing chosen, gives "" and clears names.
        StringBuilder builder = new StringBuilder();
        if (rules != null) {
            for (ProductAttributeRuleEntity rule : rules) {
                if (rule == null || rule.qty <= 0) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(rule.name);
                // A qty of exactly 1 adds no count, so "加辣" stays bare while qty 2 gives "加蛋x2".
                if (rule.qty > 1) {
                    builder.append("x").append(rule.qty);
                }
            }
        }
        if (names != null) {
            names.setLength(0);
            names.append(builder);
        }
        return builder.toString();
    }

    /**
     * 把已选属性的数量合并到全部属性中：同 id 的属性取已选数量，其余清零
     *
     * @param all      全部属性，就地修改
     * @param selected 已选属性
     */
    public static void mergeData(ArrayList<ProductAttributeRuleEntity> all, ArrayList<ProductAttributeRuleEntity> selected) {
        if (all == null) {
            return;
        }
        for (ProductAttributeRuleEntity rule : all) {
            int qty = 0;
            if (selected != null) {
                for (ProductAttributeRuleEntity item : selected) {
                    // The first selected item with the same id wins. Rules that are missing from
                    // selected, or all rules when selected is null, get qty 0. Null entries in all
                    // are not skipped.
                    if (item != null && item.id == rule.id) {
                        qty = item.qty;
                        break;
                    }
                }
            }
            rule.qty = qty;
        }
    }
}
