/*
 * Fills a ListView with product types, each a string map holding "id" and "name", below two header
 * rows added once per list: a handle area and an "all types" row tagged with id "0". Data comes
 * either from reload, which queries ProductTypeDao, or from setTypes, and both scroll back to the
 * top before refreshing. Every row's update button shares one click listener and carries its type
 * map as its view tag, so the listener can tell which type was tapped.
 */
package com.ixsalia.product.retail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductTypeListAdapter extends BaseAdapter
{
    private Context context;
    private boolean canEdit;
    private ArrayList<HashMap<String, String>> types;
    private View.OnClickListener updateClickListener;
    private boolean updateHidden;
    private ListView listView;
    private ProductTypeDao typeLoader;

    public ProductTypeListAdapter(Context context, ListView listView, boolean canEdit,
                                  View.OnClickListener updateClickListener, boolean updateHidden)
    {
        this.listView = listView;
        this.context = context;
        this.canEdit = canEdit;
        this.updateClickListener = updateClickListener;
        this.updateHidden = updateHidden;

        // Headers are added only when the list has none, so a second adapter on the same ListView
        // does not stack duplicates; data rows then sit after the two headers.
        if (this.listView.getHeaderViewsCount() == 0)
        {
            View handleAreaView;
            handleAreaView = View.inflate(context, R.layout.pos_typelist_head, null);

            // “全部”商品类别
            View headerView = View.inflate(context,
                    R.layout.retail_product_main_type_item_head, null);
            // The "all" header carries a map shaped like a data row, with id "0", so code reading
            // view tags can treat it like a real type.
            HashMap<String, String> map = new HashMap<>();
            map.put("id", "0");
            map.put("name", context.getString(R.string.pos_all_product_type));
            headerView.setTag(map);
            TextView name = (TextView) headerView.findViewById(R.id.tv);
            name.setText(context.getString(R.string.pos_all_product_type));

            handleAreaView.setEnabled(true);
            this.listView.addHeaderView(handleAreaView);
            this.listView.addHeaderView(headerView);
        }

        typeLoader = new ProductTypeDao(context);
    }

    /**
     * Turns a type id into a ListView position, which counts headers first: with the two
     * constructor headers, a match at list index 3 gives 5. Returns -1 when nothing matches; types
     * must already be set by reload or setTypes.
     */
    public int findPositionById(String id)
    {
        for (int i = 0; i < types.size(); i++)
        {
            if (types.get(i).get("id").equals(id))
                return listView.getHeaderViewsCount() + i;
        }
        return -1;
    }

    /**
     * With the two constructor headers this is 1, the position of the "all" row.
     */
    public int getLastHeaderIndex()
    {
        return listView.getHeaderViewsCount() - 1;
    }

    public void reload()
    {
        ToastUtil.showObject("查询了商品类型");
        types = typeLoader.queryTypeList(true, false, true);
        listView.setSelection(0);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return types == null ? 0 : types.size();
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ProductTypeViewHolder holder;
        if (convertView == null)
        {
            convertView = View.inflate(context, R.layout.retail_product_main_type_item, null);
            TextView tvTypeName = (TextView) convertView.findViewById(R.id.type_name);
            View ivTypeUpdate = convertView.findViewById(R.id.type_update);
            // canEdit and updateHidden are fixed for the adapter's life, so hiding the button only
            // at inflation also covers recycled rows.
            ivTypeUpdate.setOnClickListener(updateClickListener);
            if (!canEdit || updateHidden)
                ivTypeUpdate.setVisibility(View.GONE);
            holder = new ProductTypeViewHolder(tvTypeName, ivTypeUpdate);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ProductTypeViewHolder) convertView.getTag();
        }

        HashMap<String, String> type = getItem(position);
        holder.nameView.setText(type.get("name"));
        // Re-tagged on every bind so a recycled row's button points at the type it now shows.
        holder.updateView.setTag(type);

        return convertView;
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        // A null types list or an out-of-range position is caught here and yields null instead of
        // throwing.
        try {
            return types.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setTypes(ArrayList<HashMap<String, String>> types)
    {
        // Keeps the caller's list itself.
        this.types = types;
        this.listView.setSelection(0);
        notifyDataSetChanged();
    }

    public ArrayList<HashMap<String, String>> getTypes()
    {
        return this.types;
    }

    class ProductTypeViewHolder
    {
        TextView nameView;
        View updateView;

        public ProductTypeViewHolder(TextView nameView, View updateView) {
            this.nameView = nameView;
            this.updateView = updateView;
        }
    }
}
