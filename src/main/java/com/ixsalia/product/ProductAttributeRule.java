/*
 * Shows the product attribute rules stored in the database as a grid and lets the user add or edit
 * them through a dialog. The adapter loads the rules through ProductDao. When own-diet is allowed
 * it appends a null entry, which is drawn as an "add" cell, and makes every cell clickable. A
 * click checks the create or edit permission and then opens one shared ProductAttributeRuleDialog,
 * filled with the clicked rule's fields or left empty for a new rule. The dialog's create, update
 * and delete callbacks all reload the list from the database.
 */
package com.ixsalia.product;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.ProductAttributeRuleEntity;
import com.ixsalia.db.model.ProductDao;
import com.ixsalia.entity.ProductPermissionEntity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;

/**
 * 属性管理
 */
public class ProductAttributeRule extends ActivityRoot {
    /**
     * Read once in onCreate and consulted on every cell click to decide whether adding or editing
     * is permitted.
     */
    ProductPermissionEntity productPermissions;
    private boolean mAllowOwnDiet;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.pos_product_attribute_rule);
        setTitleTextViewHideRightView(R.string.pos_product_attribute_rule);
        productPermissions = ToastUtil.getProductPermission();
        // Must be set before the adapter is built below, because the adapter constructor calls
        // loadAttributes, which reads this flag to decide whether to append the add placeholder.
        mAllowOwnDiet = LQKConfiguration.getInstance().isAllowOwnDiet();
        GridView gridView = (GridView) findViewById(R.id.body);
        gridView.setAdapter(new ProductAttributeAdapter(gridView));
    }

    /**
     * 产品属性的adapter
     */
    class ProductAttributeAdapter extends BaseAdapter {
        private GridView gridView;
        private ArrayList<ProductAttributeRuleEntity> items;
        private ProductDao dataModel;
        private View noDataView;
        /**
         * Created lazily on the first click and then reused for every later click, so its change
         * listener is registered only once.
         */
        private ProductAttributeRuleDialog dialog;

        public ProductAttributeAdapter(GridView gv) {
            gridView = gv;
            dataModel = new ProductDao(ProductAttributeRule.this);
            noDataView = findViewById(R.id.no_data);
            // Fills items before the grid asks for a count; getCount and getItem assume items is
            // non-null.
            loadAttributes();//加载属性
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            AttributeItemHolder holder;
            if (convertView == null) {
                convertView = View.inflate(ProductAttributeRule.this, R.layout.pos_product_attribute_rule_item, null);
                View view = convertView.findViewById(R.id.add);
                View attribute = convertView.findViewById(R.id.attribute_l);
                TextView nameTextView = attribute.findViewById(R.id.name);
                TextView valueTextView = attribute.findViewById(R.id.value);
                holder = new AttributeItemHolder(view, attribute, nameTextView, valueTextView);
                convertView.setTag(holder);
                // The click listener is attached only when a cell is first inflated; recycled
                // cells keep it, which works because mAllowOwnDiet does not change after onCreate.
                if(mAllowOwnDiet) {
                    convertView.setOnClickListener(itemClickListener);
                }
            } else {
                holder = (AttributeItemHolder) convertView.getTag();
            }
            ProductAttributeRuleEntity item = getItem(i);
            // The entity is stored on the attribute layout's tag so the click handler can recover
            // it through the holder; a null tag marks the add cell.
            holder.attributeLayout.setTag(item);
            if (item == null) {
                holder.addView.setVisibility(View.VISIBLE);
                holder.attributeLayout.setVisibility(View.GONE);
            } else {
                holder.addView.setVisibility(View.GONE);
                holder.attributeLayout.setVisibility(View.VISIBLE);

                holder.nameView.setText(item.name);
                holder.valueView.setText(item.valueShow);
            }
            return convertView;
        }

        @Override
        public ProductAttributeRuleEntity getItem(int i) {
            return items.get(i);
        }

        /**
         * Replaces items wholesale with a fresh query and, when own-diet is allowed, appends a
         * null placeholder. Because of that placeholder the count is never zero in that mode, so
         * the no-data view only appears when own-diet is off and the query returns nothing.
         */
        public void loadAttributes() {
            ToastUtil.log("查询了属性");
            items = dataModel.getProductAttributeRules("");
            if(mAllowOwnDiet) {
                items.add(null);
            }
            notifyDataSetChanged();
            if (getCount() == 0) {
                noDataView.setVisibility(View.VISIBLE);
            } else {
                noDataView.setVisibility(View.GONE);
                // Scrolls back to the first cell after each reload.
                gridView.setSelection(0);
            }
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; nothing here uses item ids.
            return 0;
        }


        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                //弹出弹框，修改或新增
                if (dialog == null) {
                    dialog = new ProductAttributeRuleDialog(getRule());
                    dialog.setChangeListener(new ProductAttributeRuleDialog.RuleChangeListener() {
                        @Override
                        public void onCreated(boolean operatingResult, String id, String name, String typeID, String value) {
                            //新增成功,刷新新增
                            loadAttributes();
                        }

                        @Override
                        public void onUpdated(boolean operatingResult, String id, String name, String typeID, String value) {
                            loadAttributes();
                        }

                        @Override
                        public void onDeleted(boolean operatingResult, String id, String name, String typeID, String value) {
                            loadAttributes();
                        }
                    });
                }
                // The clicked view is the cell's root, whose tag is the holder set in getView.
                AttributeItemHolder holder = (AttributeItemHolder) view.getTag();
                ProductAttributeRuleEntity productAttributeRuleEntity = (ProductAttributeRuleEntity) holder.attributeLayout.getTag();
                if (null == productAttributeRuleEntity) {
                    //新增
                    if (!productPermissions.getHasProductCreatePermission()) {
                        ToastUtil.show(R.string.authorization_verification_return);
                        return;
                    }
                } else {
                    //修改
                    if (!productPermissions.getHasProductEditPermission()) {
                        ToastUtil.show(R.string.authorization_verification_return);
                        return;
                    }
                }
                // All five values stay null for the add cell, so the dialog opens empty; for an
                // existing rule they are filled below.
                String sRuleRowID = null;
                String name = null;
                String sProperty = null;
                String rule = null;
                String commodityType = null;
                //修改
                if (productAttributeRuleEntity != null) {
                    //将值传过去
                    sRuleRowID = productAttributeRuleEntity.id + "";
                    name = productAttributeRuleEntity.name;
                    sProperty = productAttributeRuleEntity.ruleType + "";
                    rule = productAttributeRuleEntity.value + "";
                    commodityType = productAttributeRuleEntity.typeIds;
                }
                dialog.showWithRule(sRuleRowID, name, sProperty, rule, commodityType);
            }
        };

        final ProductAttributeRule getRule() {
            return ProductAttributeRule.this;
        }

        class AttributeItemHolder {
            View addView;
            View attributeLayout;
            TextView nameView;
            TextView valueView;

            public AttributeItemHolder(View add, View attribute, TextView nameTextView, TextView valueTextView) {
                this.addView = add;
                this.attributeLayout = attribute;
                nameView = nameTextView;
                valueView = valueTextView;
            }
        }


    }

}
