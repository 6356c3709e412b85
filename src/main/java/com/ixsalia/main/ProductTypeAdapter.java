/*
 * Builds a horizontal, scrollable strip of category labels by hand. The adapter is not attached to
 * an AdapterView; notifyDataSetChanged itself creates, reuses and trims the strip's child views
 * through getView. Categories come from ProductTypeDao with the 'all' entry always first.
 * loadTypes refreshes the list, keeps the previous selection by id when it still exists, otherwise
 * selects the first entry, and reports through OnTypeListener. Editing needs both the edit
 * permission and sales mode; it opens ProductTypeDialog, and a successful change reloads the list.
 */
package com.ixsalia.main;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.product.ProductTypeDialog;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 商品分类条（收银、库存管理、补货界面商品区上方，横向可滚动）。第一项为"全部"，其余为在收银界面显示的分类。
 * 点击分类通知选中；有编辑权限时长按分类可修改，没有分类时显示"添加分类"入口。
 */
public class ProductTypeAdapter extends BaseAdapter {

    /**
     * 分类列表的回调
     */
    public interface OnTypeListener {
        /** 分类读取完成（含"全部"） */
        void onTypesLoaded(ArrayList<ProductTypeEntity> types);

        /** 重新读取后，选中的分类没有变：刷新它的商品 */
        void onTypeChanged(ProductTypeEntity type);

        /** 选中了另一个分类 */
        void onTypeSelected(ProductTypeEntity type);
    }

    private final Activity activity;
    private final View noDataAddView;
    private final OnTypeListener listener;
    private final HorizontalScrollView scrollView;
    private final LinearLayout strip;
    private final ArrayList<ProductTypeEntity> types = new ArrayList<>();

    private ProductTypeEntity selectedType;
    /**
     * Becomes true on the first load and is never reset; needReload and the add-category entry
     * depend on it.
     */
    private boolean loaded;
    private boolean editable;
    /**
     * True from opening the category dialog until it is dismissed, and reset by every load and by
     * release.
     */
    private boolean editing;
    private boolean searching;
    /**
     * One-shot: the next loadTypes reads it and then clears it.
     */
    private boolean selectFirst;
    private boolean salesOrder = true;

    public ProductTypeAdapter(Activity activity, View noDataAddView, OnTypeListener listener) {
        this.activity = activity;
        this.noDataAddView = noDataAddView;
        this.listener = listener;
        scrollView = new HorizontalScrollView(activity);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(activity);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Tapping the add entry opens the dialog for a new category, but only while editing is
        // allowed.
        if (noDataAddView != null) {
            noDataAddView.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                if (canEdit()) {
                    showTypeDialog(null);
                }
            });
        }
    }

    /**
     * 分类条的控件，由调用方放入界面
     */
    public View getView() {
        return scrollView;
    }

    /**
     * 数据变化后重建分类条上的各项
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Child i is passed to getView for reuse, and a new view is inserted at i only when
        // getView returns a different one. Listeners are rebound on every pass and capture the
        // position.
        for (int i = 0; i < getCount(); i++) {
            View old = i < strip.getChildCount() ? strip.getChildAt(i) : null;
            View item = getView(i, old, strip);
            if (item != old) {
                strip.addView(item, i);
            }
            final int position = i;
            item.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                select(getItem(position));
            });
            item.setOnLongClickListener(v -> {
                ProductTypeEntity type = getItem(position);
                // "全部"不能修改
                if (!canEdit() || type.ID == ProductTypeDao.DEFAULT_TYPE_ID) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
                showTypeDialog(type);
                return true;
            });
        }
        // Views left over from a longer list are removed: with 6 children and 4 types, children 4
        // and 5 go.
        if (strip.getChildCount() > getCount()) {
            strip.removeViews(getCount(), strip.getChildCount() - getCount());
        }
    }

    /**
     * 除"全部"外没有分类
     */
    @Override
    public boolean isEmpty() {
        // An 'all'-only list counts as empty, which is what shows the add-category entry.
        for (ProductTypeEntity type : types) {
            if (type.ID != ProductTypeDao.DEFAULT_TYPE_ID) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否有修改分类的权限
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        updateNoDataView();
    }

    /**
     * 退货模式下不能修改分类
     */
    public void setSalesOrder(boolean salesOrder) {
        this.salesOrder = salesOrder;
        updateNoDataView();
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditMode(boolean editing) {
        this.editing = editing;
    }

    /**
     * 商品区显示搜索结果时为 true，此时列表不标出选中的分类
     */
    public boolean isSearching() {
        return searching;
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
        // The rebuild applies or removes the selection highlight, since getView hides it while
        // searching.
        notifyDataSetChanged();
    }

    /**
     * 为 true 时下一次读取后选中第一项
     */
    public void setSelectFirst(boolean selectFirst) {
        this.selectFirst = selectFirst;
    }

    public void setShowing(boolean showing) {
        scrollView.setVisibility(showing ? View.VISIBLE : View.GONE);
    }

    /**
     * 还没有读取过分类
     */
    public boolean isFirstShow() {
        return !loaded;
    }

    /**
     * 还没有读取过，或数据库中的分类已和显示的不同
     */
    public boolean needReload() {
        if (!loaded) {
            return true;
        }
        // Reads the database on every call. The comparison is by position, id and name, so a
        // reorder or rename also counts as a change; String.valueOf lets null names compare as
        // text.
        ArrayList<ProductTypeEntity> current = queryTypes();
        if (current.size() != types.size()) {
            return true;
        }
        for (int i = 0; i < current.size(); i++) {
            ProductTypeEntity a = current.get(i);
            ProductTypeEntity b = types.get(i);
            if (a.ID != b.ID || !String.valueOf(a.name).equals(String.valueOf(b.name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 重新读取分类，尽量保持原来的选中项
     */
    public void reloadTypes() {
        loadTypes();
    }

    /**
     * 从数据库读取分类并通知回调；原选中的分类已不存在（或要求选中第一项）时选中第一项
     */
    public void loadTypes() {
        types.clear();
        types.addAll(queryTypes());
        loaded = true;
        // Any dialog-driven edit counts as finished once the list is reloaded.
        editing = false;
        ProductTypeEntity previous = selectedType;
        ProductTypeEntity keep = null;
        // The previous selection is matched by id against the new list, and the fresh object is
        // kept so a renamed category shows its new name.
        if (previous != null && !selectFirst) {
            for (ProductTypeEntity type : types) {
                if (type.ID == previous.ID) {
                    keep = type;
                    break;
                }
            }
        }
        // selectFirst applies to this one load only.
        selectFirst = false;
        updateNoDataView();
        notifyDataSetChanged();
        // Listeners get a copy, so changing it does not touch the adapter's list.
        listener.onTypesLoaded(new ArrayList<>(types));
        if (keep != null) {
            selectedType = keep;
            notifyDataSetChanged();
            listener.onTypeChanged(keep);
        } else {
            selectedType = null;
            // queryTypes always puts 'all' first, so without a kept selection the strip falls back
            // to 'all', reported through onTypeSelected instead of onTypeChanged.
            select(types.isEmpty() ? null : types.get(0));
        }
    }

    /**
     * 不再使用时释放：关闭修改分类的对话框
     */
    public void release() {
        editing = false;
        // The strip is rebuilt on the next notifyDataSetChanged.
        strip.removeAllViews();
    }

    private boolean canEdit() {
        return editable && salesOrder;
    }

    private void select(ProductTypeEntity type) {
        // Picking a category ends the search state, so the highlight shows again.
        searching = false;
        selectedType = type;
        notifyDataSetChanged();
        listener.onTypeSelected(type);
    }

    private ArrayList<ProductTypeEntity> queryTypes() {
        ArrayList<ProductTypeEntity> list = new ArrayList<>();
        ProductTypeDao dao = new ProductTypeDao(activity);
        try {
            boolean hasAll = false;
            for (HashMap<String, String> row : dao.queryTypeList(true, true, true)) {
                // Long.parseLong throws on a missing or non-numeric id, and the finally block
                // still closes the dao.
                long id = Long.parseLong(row.get("id"));
                ProductTypeEntity type = new ProductTypeEntity(id, row.get("name"), 100);
                // The stored 'all' row gets the localized name and moves to the front. If the
                // database has no such row, one is created below, so the list is never empty.
                if (id == ProductTypeDao.DEFAULT_TYPE_ID) {
                    hasAll = true;
                    type.name = activity.getString(R.string.product_type_all);
                    list.add(0, type);
                } else {
                    list.add(type);
                }
            }
            if (!hasAll) {
                list.add(0, new ProductTypeEntity(ProductTypeDao.DEFAULT_TYPE_ID, activity.getString(R.string.product_type_all), 100));
            }
        } finally {
            dao.close();
        }
        return list;
    }

    private void updateNoDataView() {
        if (noDataAddView != null) {
            // Shown only after a load, when there are no categories besides 'all' and editing is
            // allowed.
            noDataAddView.setVisibility(loaded && isEmpty() && canEdit() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 新增（type 为 null）或修改分类，保存后重新读取
     */
    private void showTypeDialog(ProductTypeEntity type) {
        editing = true;
        ProductTypeDialog dialog = new ProductTypeDialog(activity);
        dialog.setOnTypeChangeListener(new ProductTypeDialog.OnTypeChangeListener() {
            @Override
            public void onCreated(boolean success, String typeId, String typeName, boolean showOnCash) {
                // Create, update and delete reload the list only on success; failures leave the
                // strip unchanged.
                if (success) {
                    loadTypes();
                }
            }

            @Override
            public void onUpdated(boolean success, String typeId, String typeName, boolean showOnCash) {
                if (success) {
                    loadTypes();
                }
            }

            @Override
            public void onDeleted(boolean success, String typeId, String typeName) {
                if (success) {
                    loadTypes();
                }
            }
        });
        dialog.setOnDismissListener(d -> editing = false);
        if (type == null) {
            // A null id marks a new category.
            dialog.setData(null, "", "", true);
        } else {
            dialog.setData(String.valueOf(type.ID), type.name, "", true);
        }
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public ProductTypeEntity getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return types.get(position).ID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // Only a TextView is reused. Anything else gets a new label 44 dp tall and at least 88 dp
        // wide, which is 88 px by 176 px at density 2.0.
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = new TextView(parent.getContext());
            float density = parent.getResources().getDisplayMetrics().density;
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (44 * density)));
            textView.setMinWidth((int) (88 * density));
            textView.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setSingleLine(true);
        }
        ProductTypeEntity type = getItem(position);
        textView.setText(type.name);
        // Selection is matched by id, not by object, and is not shown while searching.
        boolean selected = !searching && selectedType != null && selectedType.ID == type.ID;
        textView.setSelected(selected);
        textView.setTextColor(selected ? Color.WHITE : Color.parseColor("#333333"));
        textView.setBackgroundColor(selected ? Color.parseColor("#3974F6") : Color.TRANSPARENT);
        return textView;
    }
}
