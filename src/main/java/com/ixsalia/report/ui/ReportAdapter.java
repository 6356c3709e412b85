/*
 * Base list adapter for report rows, each a map from column name to display text. getView inflates
 * the layout only when no view is recycled, stores the subclass's holder as the view tag, copies
 * each from[i] value into the text view to[i], then calls bindViewHolder for anything else.
 */
package com.ixsalia.report.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 报表列表的适配器：每行一个 列名 -> 文字 的表，from 中的列依次显示在 to 中的视图上；
 * 其余内容由子类在 bindViewHolder 中填写。行视图的 tag 为 createViewHolder 给出的 ReportViewHolder。
 */
public abstract class ReportAdapter extends BaseAdapter {

    /** 一行的视图，rowData 为这一行的数据 */
    public static class ReportViewHolder {
        /**
         * Reassigned on every getView to the row just bound, so code holding the view's tag always
         * sees the row currently shown.
         */
        public HashMap<String, String> rowData;
    }

    /**
     * Held by reference, not copied: addData and clearData change the caller's list, and getData
     * returns that same list.
     */
    private final ArrayList<HashMap<String, String>> data;
    private final int layout;
    private final String[] from;
    private final int[] to;

    /**
     * from and to are paired by index, so to must be at least as long as from.
     */
    public ReportAdapter(ArrayList<HashMap<String, String>> data, int layout, String[] from, int[] to) {
        this.data = data;
        this.layout = layout;
        this.from = from;
        this.to = to;
    }

    /**
     * Called once per newly inflated view; the holder it returns is kept as that view's tag and
     * reused when the view is recycled.
     */
    public abstract ReportViewHolder createViewHolder(View view);

    public void bindViewHolder(ReportViewHolder holder, View view, HashMap<String, String> data, int position) {
    }

    public ArrayList<HashMap<String, String>> getData() {
        return data;
    }

    public void addData(ArrayList<HashMap<String, String>> rows) {
        data.addAll(rows);
        notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ReportViewHolder holder;
        if (view == null) {
            view = View.inflate(parent.getContext(), layout, null);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            // A recycled view is assumed to carry the holder this adapter put in its tag.
            holder = (ReportViewHolder) view.getTag();
        }
        HashMap<String, String> row = data.get(position);
        holder.rowData = row;
        for (int i = 0; i < from.length; i++) {
            // The view is looked up on every bind; a column whose view id is not in this layout is
            // skipped.
            TextView textView = view.findViewById(to[i]);
            if (textView != null) {
                textView.setText(row.get(from[i]));
            }
        }
        // Runs after the mapped columns are set, so a subclass can override those texts.
        bindViewHolder(holder, view, row, position);
        return view;
    }
}
