/*
 * Answers whether member lookup is open by delegating to MemberCardHelper.isSoleUserInQuery.
 */
package com.ixsalia.member.card;

import android.content.Context;

/**
 * 会员资料（会员卡）只对店长开放：当前登录的用户是本店唯一的店长账号时可以查询会员
 */
public class MemberCardAccess {
    private MemberCardAccess() {
    }

    public static boolean isEnabled(Context context) {
        return MemberCardHelper.isSoleUserInQuery(context);
    }
}
