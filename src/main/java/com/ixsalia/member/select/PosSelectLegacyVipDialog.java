/*
 * Member picker for the legacy member mode, whose second list line shows the card number and
 * balance, with a missing card shown as blank.
 */
package com.ixsalia.member.select;

import android.content.Context;

import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.print.usage.PrintTextFormat;
import com.ixsalia.rhodolite.R;

/**
 * 旧版会员模式的选择会员：列出卡号和余额。
 */
public class PosSelectLegacyVipDialog extends PosSelectVipDialog {

    public PosSelectLegacyVipDialog(Context context) {
        super(context);
    }

    @Override
    protected String getDetail(VipEntity vip) {
        return getContext().getString(R.string.select_vip_item_legacy, vip.card == null ? "" : vip.card,
                PrintTextFormat.amount(vip.balance));
    }
}
