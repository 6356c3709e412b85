/*
 * Builds the member report for the current shop in a single pass over one local SQL query, adding
 * one inflated row per member and a total row at the end. While rows are added, the order count,
 * spending and recharge amounts are summed for the total row. The empty-state view is shown only
 * when the query returned no member.
 */
package com.ixsalia.member.report;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsalia.db.base.IxsaliaConnection;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ToastUtil;

/**
 * 会员报表：本店每个会员的消费单数、消费金额（会员的订单）、充值金额（充值流水 370004、370010、370011）、余额和积分，
 * 按消费金额从高到低，最后一行为合计；数据取自本机数据库
 */
public class VipReportActivity extends ActivityRoot {
    /**
     * Correlated subqueries give per member: the order count and received total over orders not
     * flagged deleted (a null flag counts as 0), and the charge total of the three charge types.
     * Members whose bIsActive is 'N' are left out. Ties in spending fall back to _id order.
     */
    private static final String SQL = "select b.sName, b.sContactMobilePhone, "
            + "(select count(*) from T_PRODUCTDOC_HEADER h where h.nShopID = b.nShopID and h.nBPartnerID = b._id and ifnull(h.nDeletionFlag, 0) = 0), "
            + "(select ifnull(sum(h.fReceived), 0) from T_PRODUCTDOC_HEADER h where h.nShopID = b.nShopID and h.nBPartnerID = b._id and ifnull(h.nDeletionFlag, 0) = 0) as spent, "
            + "(select ifnull(sum(c.fChargeAmount), 0) from T_BPARTNER_CHARGEDOC c where c.nShopID = b.nShopID and c.nBPartnerID = b._id "
            + "and c.nChargeType in (370004, 370010, 370011)), ifnull(b.fAmount, 0), ifnull(b.fPoints, 0) "
            + "from T_BPARTNER b where b.nShopID = ? and (b.bIsActive is null or b.bIsActive <> 'N') order by spent desc, b._id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_vip_report);
        setTitleTextViewHideRightView(R.string.vip_report_title);
        ViewGroup rows = findViewById(R.id.vip_report_rows);
        LayoutInflater inflater = LayoutInflater.from(this);
        long orders = 0;
        double spent = 0;
        double recharged = 0;
        Cursor cursor = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection().rawQuery(SQL,
                new String[]{getIxsaliaPreferenceManager().getShopId()});
        try {
            while (cursor.moveToNext()) {
                // Column order: name, phone, order count, spent, recharged, balance, points;
                // points are read as a whole number.
                addRow(rows, inflater, cursor.getString(0), cursor.getString(1), String.valueOf(cursor.getLong(2)),
                        ToastUtil.formatAmount(cursor.getDouble(3)), ToastUtil.formatAmount(cursor.getDouble(4)),
                        ToastUtil.formatAmount(cursor.getDouble(5)), String.valueOf(cursor.getLong(6)));
                // Only the count, spending and recharge columns are totalled; balance and points
                // are left blank in the total row.
                orders += cursor.getLong(2);
                spent += cursor.getDouble(3);
                recharged += cursor.getDouble(4);
            }
        } finally {
            cursor.close();
        }
        // Checked before the total row is added, because that row is always added and would
        // otherwise hide an empty result.
        findViewById(R.id.vip_report_empty).setVisibility(rows.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        addRow(rows, inflater, getString(R.string.vip_report_total), "", String.valueOf(orders),
                ToastUtil.formatAmount(spent), ToastUtil.formatAmount(recharged), "", "");
    }

    private static void addRow(ViewGroup rows, LayoutInflater inflater, String... columns) {
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.item_vip_report, rows, false);
        // Column i goes into child i of the inflated row, so the layout needs at least as many
        // TextView children as columns passed in; a null column shows as blank.
        for (int i = 0; i < columns.length; i++) {
            ((TextView) row.getChildAt(i)).setText(columns[i] == null ? "" : columns[i]);
        }
        rows.addView(row);
    }
}
