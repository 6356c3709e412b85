package com.ixsalia.db.entity;

/**
 * 会员等级及其折扣
 */
public class MemberRankDiscount {
    private final long id;
    /** 等级序号，从 0 开始 */
    private final long rankNo;
    /** 升级到该等级的累计消费金额 */
    private final double upgradeAmount;
    /** 折扣（百分比） */
    private final double discount;
    private final String rankName;

    public MemberRankDiscount(long id, long rankNo, double upgradeAmount, double discount, String rankName) {
        this.id = id;
        this.rankNo = rankNo;
        this.upgradeAmount = upgradeAmount;
        this.discount = discount;
        this.rankName = rankName;
    }

    public long getId() {
        return id;
    }

    public long getRankNo() {
        return rankNo;
    }

    public double getUpgradeAmount() {
        return upgradeAmount;
    }

    public double getDiscount() {
        return discount;
    }

    /**
     * 同 {@link #getDiscount()}
     */
    public double getRankDiscount() {
        return discount;
    }

    public String getRankName() {
        return rankName;
    }
}
