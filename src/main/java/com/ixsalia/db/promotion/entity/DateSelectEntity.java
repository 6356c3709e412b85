package com.ixsalia.db.promotion.entity;

/**
 * 日期设置的结果（促销、提成规则的时效）：类型、开始和结束时间（毫秒）及其文字、到期时间，
 * weekly 为每月 31 天、holiday 为每周 7 天（周一起）的选中标记（"1" 选中）
 */
public class DateSelectEntity {
    private final int type;
    private final String expireDate;
    private final long expireTime;
    private final StringBuilder weekly;
    private final StringBuilder holiday;
    private final long startTime;
    private final String startDate;
    private final long endTime;
    private final String endDate;

    private DateSelectEntity(Builder builder) {
        type = builder.type;
        expireDate = builder.expireDate;
        expireTime = builder.expireTime;
        weekly = builder.weekly;
        holiday = builder.holiday;
        startTime = builder.startTime;
        startDate = builder.startDate;
        endTime = builder.endTime;
        endDate = builder.endDate;
    }

    public int getType() {
        return type;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public StringBuilder getWeekly() {
        return weekly;
    }

    public StringBuilder getHoliday() {
        return holiday;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getStartDate() {
        return startDate;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getEndDate() {
        return endDate;
    }

    public static class Builder {
        private int type;
        private String expireDate;
        private long expireTime;
        private StringBuilder weekly;
        private StringBuilder holiday;
        private long startTime;
        private String startDate;
        private long endTime;
        private String endDate;

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setExpireDate(String expireDate) {
            this.expireDate = expireDate;
            return this;
        }

        public Builder setExpireTime(long expireTime) {
            this.expireTime = expireTime;
            return this;
        }

        public Builder setWeekly(StringBuilder weekly) {
            this.weekly = weekly;
            return this;
        }

        public Builder setHoliday(StringBuilder holiday) {
            this.holiday = holiday;
            return this;
        }

        public Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setStartDate(String startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setEndDate(String endDate) {
            this.endDate = endDate;
            return this;
        }

        public DateSelectEntity build() {
            return new DateSelectEntity(this);
        }
    }
}
