/*
 * Immutable member rank: id, rank number, upgrade amount, percentage discount and name. The point
 * rule, auto-upgrade switch and upgrade rule are not stored per rank. Their getters read the
 * current LQKConfiguration at each call, so every rank gives the same answer for them. Several
 * getters are aliases of the same fields.
 */
package com.ixsalia.db.entity;

import android.util.Pair;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.rhodolite.R;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 会员等级及其折扣
 */
public class MemberRankDiscount implements Serializable {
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

    /**
     * 云端的会员等级（等级模式 1）：另带积分倍率和升级规则，本机按本店的积分规则和升级规则计算，不保存这两项
     */
    public MemberRankDiscount(long id, long rankNo, double upgradeAmount, double discount, String rankName,
                              double pointRate, int upgradeRuleType) {
        this(id, rankNo, upgradeAmount, discount, rankName);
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

    /** 同 {@link #getRankNo()} */
    public int getNumber() {
        // A narrowing cast of the long rank number to int.
        return (int) rankNo;
    }

    /** 同 {@link #getUpgradeAmount()} */
    public double getRankAmount() {
        return upgradeAmount;
    }

    /**
     * 积分规则（本店各等级相同）：first 积多少分，second 每消费多少元
     */
    public Pair<Long, Double> getPoint() {
        Pair<Double, Double> rule = LQKConfiguration.getInstance().getPointAccumulativeRule();
        // rule.first is rounded to a whole Long, so 1.5 points becomes 2; second passes through
        // unchanged.
        return new Pair<>(Math.round(rule.first), rule.second);
    }

    /**
     * 达到升级金额时自动升到该等级：开启了自动升级且该等级有升级金额
     */
    public boolean isAutoUpgrade() {
        // Even with auto upgrade on, a rank whose upgrade amount is 0 is not auto; one with 500
        // is.
        return LQKConfiguration.getInstance().isAutoUpgrade() && upgradeAmount > 0;
    }

    /**
     * 升级规则在升级规则选项中的位置，没有设置时为 0
     */
    public int getUpgradeRuleType() {
        String[] rules = RootApplication.getAppResources().getStringArray(R.array.member_upgrade_rule_items);
        // Matches the configured rule text against the resource array. Text not found gives -1,
        // which is raised to 0 and cannot be told apart from the first option.
        return Math.max(0, Arrays.asList(rules).indexOf(LQKConfiguration.getInstance().getUpgradeRule()));
    }
}
