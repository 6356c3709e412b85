/*
 * Member picker for the rank-and-points member mode, whose second list line shows rank name,
 * points and balance, with a missing rank name shown as blank.
 */
package com.ixsalia.member.select;

import android.content.Context;

import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.print.usage.PrintTextFormat;
import com.ixsalia.rhodolite.R;

/**
 * 新版会员模式（会员等级、积分）的选择会员：列出等级、积分和余额。
 */
public class PosSelectNewVipDialog extends PosSelectVipDialog {

    public PosSelectNewVipDialog(Context context) {
        super(context);
    }

    @Override
    protected String getDetail(VipEntity vip) {
        return getContext().getString(R.string.select_vip_item_new, vip.levelName == null ? "" : vip.levelName,
                vip.point, PrintTextFormat.amount(vip.balance));
    }
}
