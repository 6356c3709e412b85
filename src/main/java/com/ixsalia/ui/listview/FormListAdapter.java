/*
 * Holds the rows as a public list of column-key maps and answers getCount, getItem and getItemId
 * from that list; subclasses supply getView. FormListView calls updateData after each page and
 * passes its own list object.
 */
package com.ixsalia.ui.listview;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * {@link FormListView} 的适配器基类：dataList 是列表已加载的行，子类实现 getView。
 */
public abstract class FormListAdapter extends BaseAdapter {
    protected final Context context;
    protected final FormListView listView;
    public List<Map<String, String>> dataList;

    public FormListAdapter(Context context, List<Map<String, String>> dataList, FormListView listView) {
        this.context = context;
        this.dataList = dataList;
        this.listView = listView;
    }

    public void setDataList(List<Map<String, String>> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    /**
     * 列表每加载完一页都以全部已加载的行调用；子类可以先整理这些行再显示
     */
    public void updateData(List<Map<String, String>> updateData) {
        // By default the given list is adopted as it is, so the adapter and FormListView then
        // share one list instance.
        setDataList(updateData);
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        // Unlike getCount, this assumes dataList is non-null.
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
