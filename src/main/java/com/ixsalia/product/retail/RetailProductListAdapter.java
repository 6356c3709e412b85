/*
 * Shows product rows, each a string map, in a HorizontalRetailProductListView with a header row
 * added once per list. In browse mode consecutive rows sharing barcode, name and color are grouped
 * by blanking repeated cells and hiding the separators between them, and tapping a row hands its
 * view and position to OnItemCheckListener. In edit mode every cell is filled and a check mark is
 * shown. Check state lives in the item maps under KEY_IS_CHECKED, while check, uncheck and
 * countChecked keep checkedCount and selectAll alongside it.
 */
package com.ixsalia.product.retail;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RetailProductListAdapter extends BaseAdapter
{
    private boolean editMode = false;

    private LayoutInflater inflater;
    private OnItemCheckListener listener;
    private Context context;

    /**
     * Kept in step with the check markers by check and uncheck; it is public and settable, so
     * outside code can also change it.
     */
    public int checkedCount = 0;
    private boolean selectAll;
    private HorizontalRetailProductListView listView;
    List<Map<String, String>> items;

    private String priceSymbol;
    private boolean showQuantity;
    private View headerView;
    /**
     * Holder of the row being bound: getView sets it just before bindView, and bindView and the
     * three bind helpers all write through it.
     */
    private RetailProductViewHolder holder;

    public RetailProductListAdapter(Context context, List<Map<String, String>> items,
                                    HorizontalRetailProductListView listView, boolean editMode, OnItemCheckListener listener)
    {
        this.context = context;
        this.listener = listener;
        // A null list becomes empty so getCount and countChecked work; checkedCount starts at 0,
        // so countChecked counts only the maps that already carry the check key.
        this.items = items == null ? new ArrayList<>() : items;

        // Count the number of items that are checked.
        countChecked();

        this.listView = listView;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(context);
        // Read once per adapter, so a later change to this preference needs a new adapter.
        showQuantity = ixsaliaPreferenceManager.isShowProductQty();
        ixsaliaPreferenceManager.close();

        priceSymbol = RootApplication.getCachedToken();

        // Adding the header only when none exists keeps a reused list from showing two; the false
        // argument makes it unselectable.
        if (listView.getHeaderViewsCount() == 0)
        {
            headerView = LayoutInflater.from(context).
                    inflate(R.layout.item_product_listview_head, null);

            final View tv_product_qty = headerView.findViewById(R.id.tv_product_qty);
            final View tv_vip_price = headerView.findViewById(R.id.tv_vip_price);
            final View v_product_price = headerView.findViewById(R.id.v_product_price);

            // Header columns follow the same hiding rules getView applies to each row, so headings
            // stay aligned with the row cells.
            if (!showQuantity)
                tv_product_qty.setVisibility(View.GONE);

            if(LQKConfiguration.getInstance().isVipPriceHidden()){
                tv_vip_price.setVisibility(View.GONE);
                v_product_price.setVisibility(View.GONE);
            }
            listView.addHeaderView(headerView,null,false);
        }
    }

    /**
     * checkedCount is recounted from the new maps, so maps that already carry the check key are
     * counted. The refresh goes through listView.notifyData().
     */
    public void setItems(List<Map<String, String>> items) {
        // Reset the checkedCount.
        checkedCount = 0;
        this.items = items;
        // Count the number of items that are checked.
        countChecked();

        listView.notifyData();
    }

    public boolean isChecked(Map<String, ?> item)
    {
        // Only the key's presence counts; its value is never read.
        return item.containsKey(KEY_IS_CHECKED);
    }

    public boolean isSelectAll()
    {
        return this.selectAll;
    }

    public void uncheck(Map<String, ?> target)
    {
        // Any uncheck ends select-all. With null, each item is unchecked in turn: 3 items with
        // checkedCount 2 go 1, 0, 0, because the count drops for every target whether it was
        // marked or not, and stops at zero.
        this.selectAll = false;
        if (target == null)
        {
            for (Map<String, String> map : items)
            {
                uncheck(map);
            }
        }
        else
        {
            removeChecked(target);
            if (checkedCount > 0)
                checkedCount--;
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            holder = new RetailProductViewHolder();

            convertView = inflater.inflate(R.layout.pos_product_listview_item_hasqty,
                    null);

            holder.barcodeView = (TextView) convertView.findViewById(R.id.tv_barcode);
            holder.productNameView = (TextView) convertView.findViewById(R.id.tv_product_name);
            holder.priceView = (TextView) convertView.findViewById(R.id.tv_product_price);
            holder.vipPriceView = (TextView) convertView.findViewById(R.id.tv_vip_price);
            holder.colorView = (TextView) convertView.findViewById(R.id.tv_product_color);
            holder.sizeView = (TextView) convertView.findViewById(R.id.tv_product_size);
            holder.qtyView = (TextView) convertView.findViewById(R.id.tv_product_qty);
            if (!showQuantity)
                holder.qtyView.setVisibility(View.GONE);
            holder.vipPriceLayout = convertView.findViewById(R.id.v_vip_price);

            holder.rowBackground = convertView.findViewById(R.id.bg);
            holder.checkView = convertView.findViewById(R.id.icon);
            holder.topBarcodeView = convertView.findViewById(R.id.v_top_barcode);
            holder.topProductNameView = convertView.findViewById(R.id.v_top_product_name);
            holder.topColorView = convertView.findViewById(R.id.v_top_color);
            holder.topLine = convertView.findViewById(R.id.v_top_line);
            holder.bottomLine = convertView.findViewById(R.id.v_bottom_line);
            holder.bottomBarcodeView = convertView.findViewById(R.id.v_bottom_barcode);
            holder.bottomProductNameView = convertView.findViewById(R.id.v_bottom_product_name);
            holder.bottomColorView = convertView.findViewById(R.id.v_bottom_color);

            holder.barcodeRow = convertView.findViewById(R.id.rl_barcode);
            holder.productNameRow = convertView.findViewById(R.id.rl_product_name);
            holder.colorRow = convertView.findViewById(R.id.rl_color);

            // Attached once at inflation; it reads the view and position tags at click time, and
            // bindView refreshes them in browse mode, so a recycled row reports the row it now
            // shows.
            holder.rowBackground.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                listener.onItemCheck((View) v.getTag(R.id.tag_convertView), (int) v.getTag(R.id.tag_position));
            });

            if(LQKConfiguration.getInstance().isVipPriceHidden()){
                holder.vipPriceView.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
        }
        else
        {
            holder = (RetailProductViewHolder) convertView.getTag();
        }

        bindView(convertView, position);

        return convertView;
    }

    private void bindView(View convertView, int position)
    {
        Map<String, String> item = items.get(position);

        holder.priceView.setText(this.priceSymbol +item.get("fSalePrice"));
        holder.vipPriceView.setText(item.get("fDiscountSalePrice") + "");

        String colorName = item.get("colorName");
        if (TextUtils.isEmpty(colorName))
            colorName = context.getString(R.string.none);
        // Appending "" makes barcode and name non-null strings, so the equals calls in the bind
        // helpers never meet null for the current row.
        String barcode = item.get("sBarcode") + "";
        String productName = item.get("sProductName") + "";
        holder.sizeView.setText(item.get("size") + "");
        holder.qtyView.setText(item.get("nStockQty"));
        // Separators between rows come from each row's top line, so the first row hides it and
        // only the last row shows a bottom line.
        boolean isStartRow = (position == 0);
        boolean isEndRow = (getCount() - 1 == position);
        holder.topLine.setVisibility(isStartRow ? View.GONE : View.VISIBLE);
        holder.bottomLine.setVisibility(isEndRow ? View.VISIBLE : View.GONE);

        // Edit mode shows every cell and the check mark with all inner separators, and turns off
        // row clicks, so the position tags are not set here.
        if (editMode)
        {
            holder.barcodeView.setText(barcode);
            holder.checkView.setVisibility(View.VISIBLE);
            holder.checkView.setSelected(isChecked(item));
            holder.productNameView.setText(productName);
            holder.colorView.setText(colorName);
            holder.topBarcodeView.setVisibility(isStartRow ? View.GONE : View.VISIBLE);
            holder.topProductNameView.setVisibility(isStartRow ? View.GONE : View.VISIBLE);
            holder.topColorView.setVisibility(isStartRow ? View.GONE : View.VISIBLE);
            holder.bottomBarcodeView.setVisibility(isEndRow ? View.VISIBLE : View.GONE);
            holder.bottomProductNameView.setVisibility(isEndRow ? View.VISIBLE : View.GONE);
            holder.bottomColorView.setVisibility(isEndRow ? View.VISIBLE : View.GONE);
            holder.barcodeRow.setActivated(true);
            holder.productNameRow.setActivated(true);
            holder.colorRow.setActivated(true);
            holder.rowBackground.setClickable(false);
        }
        else
        {
            holder.barcodeRow.setActivated(false);
            holder.productNameRow.setActivated(false);
            holder.colorRow.setActivated(false);
            holder.checkView.setVisibility(View.GONE);

            // Left null at position 0; each bind helper tests isStartRow in its first condition,
            // so the later equals calls on these values are not reached there.
            String lastBarcode = null;
            String lastProductName = null;
            String lastColorName = null;
            if (position > 0)
            {
                Map<String, String> lastItem = items.get(position - 1);
                lastColorName = lastItem.get("colorName");
                if (TextUtils.isEmpty(lastColorName))
                    lastColorName = context.getString(R.string.none);
                lastBarcode = lastItem.get("sBarcode") + "";
                lastProductName = lastItem.get("sProductName") + "";
            }
            // Example: rows A/shirt/red, A/shirt/red, A/shirt/blue. Row 1 blanks barcode, name and
            // color; row 2 blanks barcode and name but shows "blue" with its top color separator
            // visible.
            bindBarcode(position, barcode, lastBarcode);
            bindProductName(position, productName, barcode, lastProductName, lastBarcode);
            bindColor(position, colorName, barcode, productName, lastColorName, lastBarcode, lastProductName);
            holder.rowBackground.setClickable(true);
            holder.rowBackground.setTag(R.id.tag_convertView, convertView);
            holder.rowBackground.setTag(R.id.tag_position, position);
        }
    }

    public void setEditMode(boolean isEditMode)
    {
        this.editMode = isEditMode;
        if (headerView != null)
            headerView.findViewById(R.id.tv_vip_price);

        // Leaving edit mode unchecks every item and clears selectAll, counting down as traced in
        // uncheck.
        if (!isEditMode){
            uncheck(null);
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void check(Map<String, String> target)
    {
        if (target == null)
        {
            // Marks every item: with 3 items and 1 already counted, the count goes 2, 3, 3, capped
            // at getCount even when an item that was already marked is marked again.
            selectAll = true;
            for (Map<String, String> item : items)
            {
                check(item);
            }
        }
        else
        {
            markChecked(target);
            if (checkedCount < getCount())
            {
                checkedCount++;
            }
        }
    }

    public void toggleChecked(View convertView, int position)
    {
        // Takes the holder from this row's own tag rather than the shared holder field, and flips
        // the check mark in place so no full refresh is needed.
        Map<String, String> item = items.get(position);
        boolean isSelected = isChecked(item);
        ((RetailProductViewHolder) convertView.getTag()).checkView.setSelected(!isSelected);
        if (isSelected)
        {
            uncheck(item);
        }
        else
        {
            check(item);
        }
    }

    public void markChecked(Map<String, String> target) {
        // Writes into the caller's map, so the mark stays with the data and is counted again if
        // the same maps are passed to setItems.
        target.put(KEY_IS_CHECKED, "true");
    }

    public void removeChecked(Map<String, ?> target) {
        target.remove(KEY_IS_CHECKED);
    }

    public void setCheckedCount(int checkedCount) {
        this.checkedCount = checkedCount;
    }

    public boolean isAllChecked() {
        // An empty list with a count of 0 reports all checked.
        return checkedCount == getCount();
    }

    /**
     * Adds the number of checked items to checkedCount.
     */
    public void countChecked() {
        // Does not reset first; setItems zeroes checkedCount before calling it.
        for (Map<String, String> item : items)
        {
            if (isChecked(item))
                checkedCount++;
        }
    }

    long[] getCheckedIds()
    {
        // Collects the "_id" of each checked item in list order, parsed by StringUtil.parseLong;
        // returns null rather than an empty array when nothing is checked.
        List<Long> checkedIds = new ArrayList<>();
        for (Map<String, String> item : items)
        {
            if (isChecked(item))
                checkedIds.add(StringUtil.parseLong(item.get("_id")));
        }
        if (checkedIds.isEmpty())
        {
            return null;
        }
        else
        {
            long[] ids = new long[checkedIds.size()];
            for (int i = 0; i < checkedIds.size(); i++)
            {
                ids[i] = checkedIds.get(i);
            }
            return ids;
        }
    }

    private void bindProductName(int position, String productName,
            String barcode, String lastProductName, String lastBarcode)
    {
        boolean isStartRow = (position == 0);
        // Taken on the first row, or when this and the previous name are both empty; otherwise the
        // name is blanked only when barcode and name both match the previous row.
        if ((StringUtil.isEmpty(lastProductName) && StringUtil.isEmpty(productName)) || isStartRow)
        {
            // last item is empty, and current item is empty
            holder.productNameView.setText(productName);
            holder.topProductNameView.setVisibility(View.GONE);
        }
        else if (lastBarcode.equals(barcode) && lastProductName.equals(productName))
        {
            holder.productNameView.setText("");
            holder.topProductNameView.setVisibility(View.GONE);
        }
        else
        {
            holder.productNameView.setText(productName);
            holder.topProductNameView.setVisibility(View.VISIBLE);
        }
        holder.bottomProductNameView.setVisibility(getCount() - 1 == position ?
                View.VISIBLE : View.GONE);
    }

    private void bindBarcode(int position, String barcode, String lastBarcode)
    {
        boolean isStartRow = (position == 0);
        // After the first row, the barcode is blanked and its separator hidden only when it equals
        // the previous one; a new barcode starts a group with a visible top separator.
        if ((StringUtil.isEmpty(lastBarcode) && StringUtil.isEmpty(barcode)) || isStartRow)
        {
            // last item is empty, and current item is empty
            holder.barcodeView.setText(barcode);
            holder.topBarcodeView.setVisibility(View.GONE);
        }
        else if (!lastBarcode.equals(barcode))
        {
            holder.barcodeView.setText(barcode);
            holder.topBarcodeView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.barcodeView.setText("");
            holder.topBarcodeView.setVisibility(View.GONE);
        }
        holder.bottomBarcodeView.setVisibility(getCount() - 1 == position ?
                View.VISIBLE : View.GONE);
    }

    private void bindColor(int position, String color,
            String barcode, String productName,
            String lastColor, String lastBarcode, String lastProductName)
    {
        boolean isStartRow = (position == 0);
        // Within the same barcode and name only a change of color shows the text and its
        // separator; a different barcode or name always shows the color.
        if ((StringUtil.isEmpty(lastColor) && StringUtil.isEmpty(color)) || isStartRow)
        {
            // last item is empty, and current item is empty
            holder.colorView.setText(color);
            holder.topColorView.setVisibility(View.GONE);
        }
        else if (lastBarcode.equals(barcode) && lastProductName.equals(productName))
        {
            // last item and current item is on the same group
            if (lastColor.equals(color))
            {
                holder.colorView.setText("");
                holder.topColorView.setVisibility(View.GONE);
            }
            else
            {
                holder.colorView.setText(color);
                holder.topColorView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            holder.colorView.setText(color);
            holder.topColorView.setVisibility(View.VISIBLE);
        }
        holder.bottomColorView.setVisibility(getCount() - 1 == position ?
                View.VISIBLE : View.GONE);
    }

    public interface OnItemCheckListener
    {
        void onItemCheck(View convertView, int position);
    }

    /**
     * Marker key written into item maps by markChecked and tested by isChecked.
     */
    static final String KEY_IS_CHECKED = "isChecked";

    /**
     * Top and bottom views are per-column separators above and below a row; the three row views
     * are set activated in edit mode and cleared in browse mode.
     */
    class RetailProductViewHolder {

        TextView barcodeView;
        TextView productNameView;
        TextView priceView;
        TextView vipPriceView;
        TextView colorView;
        TextView sizeView;
        TextView qtyView;
        View vipPriceLayout;
        View rowBackground;
        View checkView;
        View topBarcodeView;
        View topProductNameView;
        View topColorView;
        View topLine;
        View bottomLine;
        View bottomBarcodeView;
        View bottomProductNameView;
        View bottomColorView;

        View barcodeRow;
        View productNameRow;
        View colorRow;
    }
}
