/*
 * Shows a replenishment record's details, opened either as a plain record or as a member record.
 * The two starters put a "bIsMemberRecord" flag on the launch intent, and onCreate reads it back
 * to pick the title. The overrides show toasts for delete success, delete failure and the
 * no-network chain-member case, and return false from setBottomButton.
 */
package com.ixsalia.report.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixsalia.report.replenishmentdetail.ReplenishmentDetailsRoot;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.ToastUtil;

public class ReplenishmentDetails extends ReplenishmentDetailsRoot {

    public static void start(Context c, String orderNumber, String loyaltyText) {
        final Intent intent = obtainIntent(c, ReplenishmentDetails.class, orderNumber, loyaltyText);
        // Both starters build the same intent and differ only in this flag.
        intent.putExtra("bIsMemberRecord", false);
        c.startActivity(intent);
    }

    public static void startByMemeber(Context c, String orderNumber, String loyaltyText) {
        final Intent intent = obtainIntent(c, ReplenishmentDetails.class, orderNumber, loyaltyText);
        intent.putExtra("bIsMemberRecord", true);
        c.startActivity(intent);
    }

    @Override
    protected boolean setBottomButton(View v, boolean bIsMemberRecord) {
        // Returns false for both record kinds, ignoring the view and the flag.
        return  false;
    }

    @Override
    protected void noNetworkOnUseChainMember() {
        ToastUtil.show(R.string.pos_report_transaction_details_delete_chain_nonetwork);
    }

    @Override
    protected void onDeleteSuc() {
        // The parent's success handling runs before the toast is shown.
        super.onDeleteSuc();
        ToastUtil.show(R.string.pos_report_transaction_details_delete_succ);
    }

    @Override
    protected void onDeleteFail() {
        ToastUtil.show(R.string.pos_report_transaction_details_delete_fail);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent's onCreate may already have finished the activity, so title setup is skipped
        // then.
        if (isFinishing()) {
            return;
        }
        // Defaults to false, so an intent without this extra gets the transaction-details title.
        if (getIntent().getBooleanExtra("bIsMemberRecord", false))
            setTitleTextViewHideRightView(com.ixsalia.vip.R.string.mc_consume_detail_title_txt);
        else
            setTitleTextViewHideRightView(R.string.pos_report_transaction_details_title);
    }
}
