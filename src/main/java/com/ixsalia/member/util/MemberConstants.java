/*
 * Keeps the resource ids of two member-setting string arrays; the private constructor stops anyone
 * from creating an instance.
 */
package com.ixsalia.member.util;

import com.ixsalia.vip.R;

/**
 * 会员设置用到的字符串数组
 */
public class MemberConstants {
    /** 会员等级升级规则的选项 */
    public static final int UPGRADE_RULE_ITEMS = R.array.member_upgrade_rule_items;
    /** 与升级规则对应的说明，%s 为升级金额 */
    public static final int UPGRADE_RULE_FORMATS = R.array.member_upgrade_rule_formats;

    private MemberConstants() {
    }
}
