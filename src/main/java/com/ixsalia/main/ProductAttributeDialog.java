/*
 * Base dialog for picking a product's attributes. open() records the product's starting taxed
 * amount and tax, reloads the attribute rules for the product's type into the shared
 * selectedAttributes list, applies the product's current selection to them, runs the subclass
 * hooks and shows. AttributeAdapter draws that list plus extra rows. A row click either zeroes
 * every quantity, hands off to onEmptyClick, or lets the attribute handle the click and redraws
 * its row. confirmSelection recalculates the product and reports the amount and tax differences to
 * the listener, so open must run before it.
 */
package com.ixsalia.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixsalia.db.R;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductAttributeRuleEntity;
import com.ixsalia.db.model.ProductDao;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;

/**
 * 选择属性对话框的基类
 */
public abstract class ProductAttributeDialog extends BaseDialog {

    /**
     * 对话框状态回调
     */
    interface AttributeDialogListener {
        void onDismissed();

        /**
         * 对话框确认
         *
         * @param view       传入的视图
         * @param entity     商品
         * @param amountDiff 选中属性带来的价格差
         * @param taxDiff    选中属性带来的税额差
         */
        void onConfirmed(View view, PosActivityProductEntity entity, double amountDiff, double taxDiff);

        void onProductChanged(PosActivityProductEntity newProduct);

        void onEditModeChanged(boolean add);
    }

    protected final Context context;
    /**
     * Shared by the adapter, the click handling and subclasses; it is cleared and refilled in
     * place, never replaced, so the adapter always reads the current contents.
     */
    protected final ArrayList<ProductAttributeRuleEntity> selectedAttributes;
    protected final AttributeDialogListener listener;
    protected final AbsListView listView;
    protected final AttributeAdapter adapter;
    /**
     * Read by AttributeAdapter's constructor and getView, so it must be set before the adapter is
     * built.
     */
    private boolean addHeightMode;
    protected PosActivityProductEntity product;
    /**
     * The view passed to open, handed back unchanged in onConfirmed.
     */
    private View view;
    private ProductDao attributeModel;

    private ArrayList<ProductAttributeRuleEntity> attributeRules;
    // 打开对话框时商品的含税金额与税额，用于计算属性带来的差值
    private double originalAmount = 0, originalTax = 0;

    public ProductAttributeDialog(Context context, int resId, AttributeDialogListener listener,
                                  ArrayList<ProductAttributeRuleEntity> selectedAttributes) {
        super(context, resId, R.style.dialog_fullscreenTranslucent);
        this.context = context;
        this.listener = listener;
        this.selectedAttributes = selectedAttributes;
        // createListView runs before the adapter is built, so a subclass can call setAddHeightMode
        // there and the adapter will inflate the matching extra row.
        listView = createListView();
        adapter = new AttributeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                handleItemClick(parent, view, position);
            }

        });
    }

    /**
     * 切换加高的列表项布局
     */
    public void setAddHeightMode(boolean addHeightMode) {
        this.addHeightMode = addHeightMode;
    }

    protected void refreshList() {
        // Lets every loaded attribute reformat its displayed value before the whole list is
        // redrawn.
        for (ProductAttributeRuleEntity entity : selectedAttributes) {
            if (entity != null) {
                entity.formatValue();
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    @Deprecated
    public void show() {
        super.show();
    }

    /**
     * 重新加载属性
     */
    private void loadAttributes(PosActivityProductEntity entity) {
        // Clearing and refilling keeps the same list object the adapter and subclasses hold.
        selectedAttributes.clear();

        // The product's type id is turned into a string for the rule query.
        attributeRules = attributeModel.getAttributeRulesByType(entity != null ? "" + entity.typeID : "");
        selectedAttributes.addAll(attributeRules);
    }

    protected void handleItemClick(AdapterView<?> parent, View view, int position) {
        // getItemAtPosition returns the adapter's getItem, so extra rows come back as null. In
        // normal mode, position 0 is the clear row. In add-height mode, null at position 0 only
        // happens when the list is empty, and that leads to onEmptyClick.
        ProductAttributeRuleEntity attribute = (ProductAttributeRuleEntity) parent.getItemAtPosition(position);
        boolean changed = false;
        if (null == attribute) {
            // 不选任何属性
            if (0 == position) {
                // 清空所有属性
                if (selectedAttributes.size() > 0) {
                    for (ProductAttributeRuleEntity entity : selectedAttributes) {
                        entity.qty = 0;
                    }
                    adapter.notifyDataSetChanged();
                    changed = true;
                } else {
                    // 子类重载，实现自定义行为
                    onEmptyClick();
                }
            } else {
                // 子类重载，实现自定义行为
                onEmptyClick();
            }
        } else {
            // 属性更新
            if (changed = attribute.performClick()) {
                // Only the clicked row is redrawn, using the holder that getView stored in the
                // row's tag.
                adapter.bindView((AttributeAdapter.AttributeViewHolder) view.getTag(), attribute);
            }
        }
        // Becomes true either when all quantities were zeroed, in which case onAttributeSelected
        // receives null, or when performClick reported a change.
        if (changed) {
            // 属性发生改变时通知子类
            onAttributeSelected(attribute);
        }
    }

    /**
     * 确认所选属性，返回属性结果
     */
    protected void confirmSelection() {
        // 选完属性后，重新计算下
        product.calculationValueAmount();
        // The differences are measured against the values captured in open. For example, if the
        // amount was 10.00 on opening and is 12.50 after recalculation, amountDiff is 2.50.
        listener.onConfirmed(view, product, product.getAmountContainTaxOfAddPrice() - originalAmount, product.getTaxValueOfAddPrice() - originalTax);
        cancel();
    }

    /**
     * 打开对话框并且开始从数据库装载属性
     */
    public void open(View view, PosActivityProductEntity entity) {
        // With no product, the dialog only shows a toast, is not shown, and keeps its previous
        // state.
        if (null == entity) {
            ToastUtil.showToast("编辑的商品时，商品传值为null");
            return;
        }
        this.view = view;
        this.product = entity;
        // Captured before any attributes are reloaded, so later differences cover only changes
        // made in this dialog.
        originalAmount = entity.getAmountContainTaxOfAddPrice();
        originalTax = entity.getTaxValueOfAddPrice();
        // Runs before loading, so a subclass can set the adapter's extra row count before the list
        // fills.
        initViews();
        attributeModel = new ProductDao(context);
        loadAttributes(entity);

        // Passes the freshly loaded rules to the product before the subclass binds and the dialog
        // appears.
        entity.setSelectedAttributeToAllAttribute(selectedAttributes);

        onProductBound(entity);
        // Calls the superclass directly because this class's show() is deprecated.
        super.show();
    }

    protected abstract void onProductBound(PosActivityProductEntity entity);

    /** 子类创建ListView视图 */
    abstract AbsListView createListView();

    /** 点击空行时调用，子类重载实现自定义行为 */
    protected void onEmptyClick() {
    }

    /** 打开对话框时调用，子类重载实现自定义行为 */
    protected void initViews() {
    }

    /** 某一个属性被选中后执行的操作 */
    protected void onAttributeSelected(ProductAttributeRuleEntity attribute) {

    }

    class AttributeAdapter extends BaseAdapter {

        private View addHeightView, clearView;
        private int extraCount;

        /**
         * Only the extra view used by the current mode is inflated, and extraCount starts at one
         * row.
         */
        AttributeAdapter() {
            if (addHeightMode) {
                addHeightView = View.inflate(context, com.ixsalia.rhodolite.R.layout.pos_activity_selected_attribute_item_add_height, null);
            } else {
                clearView = View.inflate(context, com.ixsalia.rhodolite.R.layout.pos_activity_selected_attribute_item_clear, null);
            }
            extraCount = 1;
        }

        @Override
        public int getCount() {
            // For example, 3 attributes with an extraCount of 1 give 4 rows.
            return selectedAttributes.size() + extraCount;
        }

        @Override
        public ProductAttributeRuleEntity getItem(int position) {
            // With 3 attributes in add-height mode, positions 0–2 are attributes and position 3 is
            // null. In normal mode, position 0 is null and positions 1–3 map to indexes 0–2.
            if (addHeightMode) {
                // 加高模式下属性项不向后移动
                return (position < selectedAttributes.size()) ? selectedAttributes.get(position) : null;
            } else {
                // 普通模式，第一行为空项
                if (position != 0 && (position - 1) < selectedAttributes.size()) {
                    return selectedAttributes.get(position - 1);
                } else {
                    return null;
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProductAttributeRuleEntity attribute = getItem(position);
            // Null rows return the single pre-inflated view rather than a recycled one.
            if (null == attribute) {
                if (addHeightMode) {
                    return addHeightView;
                } else {
                    // 添加空行显示
                    return (0 == position) ? clearView : addHeightView;
                }
            }

            AttributeViewHolder holder = null;
            // A recycled view is reused only when it carries a holder; the extra views have no
            // tag, so they are replaced with a freshly inflated row.
            if (null == convertView || null == (holder = (AttributeViewHolder) convertView.getTag())) {
                convertView = View.inflate(context, addHeightMode ? com.ixsalia.rhodolite.R.layout.pos_activity_selected_attribute_item_height :
                        com.ixsalia.rhodolite.R.layout.pos_activity_selected_attribute_item, null);
                TextView nameView = convertView.findViewById(R.id.name);
                TextView valueView = convertView.findViewById(com.ixsalia.meituan.R.id.value);
                TextView qtyView = convertView.findViewById(com.ixsalia.vip.R.id.qty);
                holder = new AttributeViewHolder(nameView, valueView, qtyView);
                convertView.setTag(holder);
            }


            bindView(holder, attribute);

            return convertView;
        }

        private void bindView(AttributeViewHolder holder, ProductAttributeRuleEntity attribute) {
            // 显示属性的名称和值
            holder.nameView.setText(attribute.name);
            holder.valueView.setText(attribute.valueShow);


            // 数量大于0表示选中
            if (attribute.qty > 0) {
                String valueShow = "x" + attribute.qty;
                holder.qtyView.setText(valueShow);
            } else {
                holder.qtyView.setText("");
            }
        }

        /**
         * 设置列表额外项的数量
         */
        public void setExtraCount(int extraCount) {
            // Does not notify the list; the new count applies from the next redraw.
            this.extraCount = extraCount;
        }

        class AttributeViewHolder {
            TextView nameView, valueView, qtyView;

            public AttributeViewHolder(TextView nameView, TextView valueView, TextView qtyView) {
                this.nameView = nameView;
                this.valueView = valueView;
                this.qtyView = qtyView;
            }
        }
    }
}
