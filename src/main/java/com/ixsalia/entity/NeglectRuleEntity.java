/*
 * Loads the shop's small-change rule from stored JSON and applies it to checkout amounts.
 * getInstance reads the saved text and falls back to rounding down to one decimal when the text is
 * null or empty. Otherwise it takes the "type" number as it is, without checking its range.
 * roundByRule maps each known type to a BigDecimal scale and rounding mode, and returns any other
 * type's amount unchanged.
 */
package com.ixsalia.entity;

import com.ixsalia.db.LQKConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 结算时的抹零规则，保存在 lqk_configuration 的 neglect_small_changes_rule 中，如 {"type": 2}。
 * 类型：0 抹去全部零头（元以下），1 向上取到角，2 向下抹到角（抹分），3 四舍五入到角。
 */
public class NeglectRuleEntity {
    public static final int TYPE_NEGLECT_ALL = 0;
    public static final int TYPE_ROUND_UP = 1;
    public static final int TYPE_ROUND_DOWN = 2;
    public static final int TYPE_ROUND_HALF_UP = 3;

    private final int type;

    private NeglectRuleEntity(int type) {
        this.type = type;
    }

    /**
     * 当前店铺设置的规则，没有设置时为向下抹到角
     *
     * @throws JSONException 保存的规则不是合法的 JSON
     */
    public static NeglectRuleEntity getInstance() throws JSONException {
        String rule = LQKConfiguration.getInstance().getNeglectSmallChangesRule();
        if (rule == null || rule.isEmpty()) {
            return new NeglectRuleEntity(TYPE_ROUND_DOWN);
        }
        // A JSON object without "type", or with a value there that is not a number, also throws
        // JSONException.
        return new NeglectRuleEntity(new JSONObject(rule).getInt("type"));
    }

    public int getType() {
        return type;
    }

    public boolean isNeglectAll() {
        return type == TYPE_NEGLECT_ALL;
    }

    public boolean isRoundUp() {
        return type == TYPE_ROUND_UP;
    }

    public boolean isRoundDown() {
        return type == TYPE_ROUND_DOWN;
    }

    public boolean isRoundHalfUp() {
        return type == TYPE_ROUND_HALF_UP;
    }

    /**
     * 按规则处理金额，例如 12.34：类型 0 得 12，1 得 12.4，2 得 12.3，3 得 12.3；其它类型不变
     */
    public static double roundByRule(double amount, int type) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 12.3 stays
        // exactly 12.3 and FLOOR or CEILING is not thrown off by binary representation error.
        BigDecimal value = BigDecimal.valueOf(amount);
        switch (type) {
            case TYPE_NEGLECT_ALL:
                // FLOOR goes toward minus infinity, so a negative amount such as -12.34 gives -13
                // here rather than -12.
                return value.setScale(0, RoundingMode.FLOOR).doubleValue();
            case TYPE_ROUND_UP:
                // CEILING goes toward plus infinity, so -12.34 gives -12.3 and 12.31 gives 12.4.
                return value.setScale(1, RoundingMode.CEILING).doubleValue();
            case TYPE_ROUND_DOWN:
                return value.setScale(1, RoundingMode.FLOOR).doubleValue();
            case TYPE_ROUND_HALF_UP:
                // HALF_UP rounds a tie away from zero, so 12.35 gives 12.4 and 12.34 gives 12.3.
                return value.setScale(1, RoundingMode.HALF_UP).doubleValue();
            default:
                return amount;
        }
    }
}
