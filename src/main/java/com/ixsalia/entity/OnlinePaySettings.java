/*
 * Holds the filter choices of the online payment report as mutable fields with getters and
 * setters. The constructor sets the time range to today in the device's time zone, from midnight
 * to the last millisecond of the day, and stores both ends as millisecond text. The array setters
 * turn null into an empty array, which the getter comments treat as "all". The time range is
 * copied on both set and get, while the id arrays are stored and returned as given.
 */
package com.ixsalia.entity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 在线支付记录报表的筛选条件：业务页、业务类型、时间范围、状态、支付通道
 */
public class OnlinePaySettings {
    /** 业务类型："0" 收款（结算），"1" 会员充值，其它为其他业务 */
    private String payType = "0";
    /** 时间范围的起止（毫秒，文本），默认为今天 */
    private String[] timeRange;
    private Integer[] statusIds = new Integer[0];
    private Integer[] channelIds = new Integer[0];
    private Integer[] typeIds = new Integer[0];
    private Integer[] selectedIds = new Integer[0];
    private String orderFilter = "";

    public OnlinePaySettings() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis();
        // Midnight plus 86,400,000 - 1 milliseconds is 23:59:59.999 of the same day, so the range
        // includes the whole day.
        timeRange = new String[]{String.valueOf(start), String.valueOf(start + 24L * 3600 * 1000 - 1)};
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    /**
     * 时间范围的显示文字，如 "2024-01-01 00:00 ~ 2024-01-01 23:59"
     */
    public String getTimeRange() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // Long.parseLong throws NumberFormatException if either end given to setTimeRange is not
        // numeric text. Only minutes are shown, so the default end prints as 23:59.
        return format.format(new Date(Long.parseLong(timeRange[0]))) + " ~ "
                + format.format(new Date(Long.parseLong(timeRange[1])));
    }

    public void setTimeRange(String[] timeRange) {
        // A null array throws on clone. The array must hold at least two elements for getTimeRange
        // and callers of getTimeRangeValues.
        this.timeRange = timeRange.clone();
    }

    /**
     * 时间范围的起止（毫秒，文本）
     */
    public String[] getTimeRangeValues() {
        return timeRange.clone();
    }

    /** 选中的状态，空为全部 */
    public Integer[] getStatusIds() {
        return statusIds;
    }

    public void setStatusIds(Integer[] statusIds) {
        this.statusIds = statusIds == null ? new Integer[0] : statusIds;
    }

    /** 选中的支付通道，空为全部 */
    public Integer[] getChannelIds() {
        return channelIds;
    }

    public void setChannelIds(Integer[] channelIds) {
        this.channelIds = channelIds == null ? new Integer[0] : channelIds;
    }

    /** 业务类型的支付通道，重置通道筛选时使用，空为全部 */
    public Integer[] getTypeIds() {
        return typeIds;
    }

    public void setTypeIds(Integer[] typeIds) {
        this.typeIds = typeIds == null ? new Integer[0] : typeIds;
    }

    /** 重置状态筛选时使用的状态，空为全部 */
    public Integer[] getSourceIds() {
        // This always returns a new empty array, meaning all statuses. No setter affects it.
        return new Integer[0];
    }

    public Integer[] getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(Integer[] selectedIds) {
        this.selectedIds = selectedIds == null ? new Integer[0] : selectedIds;
    }

    /** 报表所在的业务页："0" 收款，"1" 会员充值，"2" 外卖 */
    public String getOrderFilter() {
        return orderFilter;
    }

    public void setOrderFilter(String orderFilter) {
        this.orderFilter = orderFilter == null ? "" : orderFilter;
    }
}
