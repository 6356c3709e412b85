/*
 * Decides whether a whole-order promotion applies at a given moment and sums the cart amount and
 * quantity it covers. isInTime tests the optional time rule in a fixed order: absolute start and
 * end, then the weekday list, then a daily minute window. The first failed check returns false.
 * The public overload reads the clock, and the package overload takes the time, so a fixed instant
 * can be tested. calculate reads two maps keyed by product type ID and has no state of its own, so
 * the two methods can be called in any order.
 */
package com.ixsalia.promotion.util;

import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.db.promotion.entity.PromotionEntity;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 判断整单促销在当前时间、当前购物车上是否可用
 */
public final class PromotionCalculator {
    private PromotionCalculator() {
    }

    /**
     * 现在是否在活动时间内；没有设置时间的活动一直有效
     */
    public static boolean isInTime(PromotionEntity.PromotionTime time) {
        // Uses the current epoch milliseconds, so the answer changes as time passes.
        return isInTime(time, System.currentTimeMillis());
    }

    static boolean isInTime(PromotionEntity.PromotionTime time, long now) {
        if (time == null) {
            return true;
        }
        // A start or end of 0 or less leaves that side open. Both bounds are inclusive, because
        // only strictly earlier or later instants fail.
        if (time.getStartTime() > 0 && now < time.getStartTime()) {
            return false;
        }
        if (time.getEndTime() > 0 && now > time.getEndTime()) {
            return false;
        }
        // Calendar.getInstance uses the default time zone, so the weekday and the minute of day
        // below are local time, while start and end are compared as raw epoch values.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        List<Integer> weekdays = time.getWeekdays();
        if (weekdays != null && !weekdays.isEmpty()) {
            // Calendar 的周日为 1，换成 1 周一 … 7 周日
            int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            // Example: a Sunday gives DAY_OF_WEEK 1, which becomes 0 and then 7, and a Monday
            // gives 2, which becomes 1. An empty or null list allows every day.
            if (!weekdays.contains(day == 0 ? 7 : day)) {
                return false;
            }
        }
        // The daily window applies only when both minutes are 0 or more; a negative value on
        // either side turns it off. Example: 08:30 is 8*60+30 = 510.
        if (time.getDailyStartMinute() >= 0 && time.getDailyEndMinute() >= 0) {
            int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            // A normal window includes both ends. With 480 to 1320, both 08:00 and 22:00 pass.
            if (time.getDailyStartMinute() <= time.getDailyEndMinute()) {
                return minute >= time.getDailyStartMinute() && minute <= time.getDailyEndMinute();
            }
            // 跨零点的时段，如 22:00-02:00
            return minute >= time.getDailyStartMinute() || minute <= time.getDailyEndMinute();
        }
        return true;
    }

    /**
     * 购物车中参加这个活动的商品的金额和数量
     *
     * @param quantityByType 购物车中各商品分类的数量
     * @param amountByType   购物车中各商品分类的金额
     * @return [金额, 数量, 有参加的商品时为 1 否则为 0]；活动没有指定分类时全部商品参加
     */
    public static double[] calculate(PromotionEntity promotion, Map<Long, Double> quantityByType,
                                     Map<Long, Double> amountByType) {
        // The fit-type list must be non-null, because isEmpty is called on it directly.
        double amount = 0;
        double quantity = 0;
        List<ProductTypeEntity> types = promotion.getFitProductType();
        // With no types listed, every value in both maps is added. A null map or a null value
        // counts as 0.
        if (types.isEmpty()) {
            if (amountByType != null) {
                for (Double value : amountByType.values()) {
                    amount += value == null ? 0 : value;
                }
            }
            if (quantityByType != null) {
                for (Double value : quantityByType.values()) {
                    quantity += value == null ? 0 : value;
                }
            }
        } else {
            // Each listed type is looked up by its ID in both maps, so a type that appears twice
            // in the list is counted twice, and a type missing from the cart adds 0.
            for (ProductTypeEntity type : types) {
                Double typeAmount = amountByType == null ? null : amountByType.get(type.ID);
                Double typeQuantity = quantityByType == null ? null : quantityByType.get(type.ID);
                amount += typeAmount == null ? 0 : typeAmount;
                quantity += typeQuantity == null ? 0 : typeQuantity;
            }
        }
        // The third element is 1 only when the quantity is positive. For example, amount 30 with
        // quantity 0 gives {30, 0, 0}.
        return new double[]{amount, quantity, quantity > 0 ? 1 : 0};
    }
}
