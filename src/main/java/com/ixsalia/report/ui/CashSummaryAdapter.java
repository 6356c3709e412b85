/*
 * Grid adapter for the cash summary's pay types. setData replaces the adapter's own list with the
 * given items and refreshes the grid, and getView fills each cell with an item's name and amount,
 * reusing convertView when one is passed.
 */
package com.ixsalia.report.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.ixsalia.report.models.CashSummaryItem;
import com.ixsalia.rhodolite.R;

import java.util.ArrayList;

/**
 * 收银汇总的收款方式格子：名称和金额
 */
public class CashSummaryAdapter extends BaseAdapter {
    private final Context context;
    private final GridView gridView;
    private final ArrayList<CashSummaryItem> data = new ArrayList<>();

    public CashSummaryAdapter(Context context, GridView gridView) {
        this.context = context;
        this.gridView = gridView;
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * shown until setData is called again. An empty list clears the grid.
     */
    public void setData(ArrayList<CashSummaryItem> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list; direct changes to it appear only after notifyDataSetChanged.
     */
    public ArrayList<CashSummaryItem> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CashSummaryItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever setData reorders items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is refilled in place; only a missing convertView inflates a new cell.
        View view = convertView != null ? convertView : View.inflate(context, R.layout.pos_report_cash_summary_item, null);
        CashSummaryItem item = data.get(position);
        ((TextView) view.findViewById(R.id.pay_type_name)).setText(item.name);
        ((TextView) view.findViewById(R.id.pay_type_amount)).setText(item.amount);
        return view;
    }
}
