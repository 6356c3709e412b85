/*
 * Attribute dialog in add-height layout that lists a product's attributes with a title and cancel,
 * clear and confirm buttons. An extra add row appears only when attribute adding is enabled in
 * configuration and permission flag 9 is set. Tapping that row opens a rule editor, and its
 * create, update and delete callbacks append any new rules to the list. Confirm keeps only
 * attributes with a quantity, stores them on the product, and lets the base class report the price
 * and tax differences. The dialog holds its own ProductDao, released by close(), and its own
 * reference to the bound product.
 */
package com.ixsalia.main;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.ixsalia.auth.PermissionChecker;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductAttributeRuleEntity;
import com.ixsalia.db.model.ProductDao;
import com.ixsalia.product.ProductAttributeRuleDialog;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;

/**
 * 已选商品属性对话框，用以查看和修改已选属性
 */
public class SelectedAttributeDialog extends ProductAttributeDialog {
    /**
     * Created once per dialog and used for reloads; close() releases it.
     */
    private ProductDao attributeModel2;

    private PosActivityProductEntity product2;

    private TextView titleView;
    private ActivityRoot activity;
    private ProductAttributeRuleDialog attributeRuleDialog;

    public SelectedAttributeDialog(ActivityRoot activity,
                                   AttributeDialogListener listener) {
        // Starts with an empty list, which the base class fills on each open.
        super(activity, R.layout.pos_activity_selected_attribute, listener, new ArrayList<ProductAttributeRuleEntity>());
        this.activity = activity;
        // 透明背景
        getWindow().setBackgroundDrawableResource(com.ixsalia.db.R.color.transparent);
        // 修改全屏宽度
        getWindow().getAttributes().width = activity.getResources().getDisplayMetrics().widthPixels;
        // The base class has only just finished building, so contentView and the adapter are ready
        // for bindButtons.
        attributeModel2 = new ProductDao(context);
        bindButtons();

    }

    private void bindButtons() {
        // 左侧商品名称标题，点击隐藏对话框
        View left = contentView.findViewById(com.ixsalia.db.R.id.left);
        titleView = left.findViewById(androidx.media.R.id.title);
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                cancel();
            }
        });
        // 底部按钮
        View bottom = left.findViewById(com.ixsalia.db.R.id.bottom);
        View button = bottom.findViewById(com.ixsalia.db.R.id.canal);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                cancel();
            }
        });
        button = bottom.findViewById(com.ixsalia.vip.R.id.tv_empty);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // 重新加载全部属性
                reloadAttributes(true);
                adapter.notifyDataSetChanged();
            }
        });
        button = bottom.findViewById(com.ixsalia.db.R.id.sure);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // 只保留有数量的属性项
                ArrayList<ProductAttributeRuleEntity> attributeItems = ProductAttributeRuleEntity.getSelectedData(selectedAttributes);
                // 传给回调的商品属性为已选属性，而不是刚开始点进来后看到的所有属性
                product2.setProductAttributeRuleEntities(attributeItems);
                cancel();
                // The filtered attributes are stored on the product first, so the recalculation in
                // confirmSelection covers only the chosen ones.
                confirmSelection();
            }
        });
    }

    @Override
    AbsListView createListView() {
        // Runs inside the base constructor before the adapter is built, so the adapter inflates
        // the add-height extra row.
        setAddHeightMode(true);
        return contentView.findViewById(R.id.attribute_body);
    }

    @Override
    protected void onEmptyClick() {
        // Created once and reused, so its change listener is registered only once.
        if (null == attributeRuleDialog) {
            attributeRuleDialog = new ProductAttributeRuleDialog(activity);
            attributeRuleDialog.setChangeListener(new ProductAttributeRuleDialog.RuleChangeListener() {
                @Override
                public void onCreated(boolean isOnlineSuccess, String productName, String textCode, String text, String imageUrl) {
                    refreshAttributes();
                }

                @Override
                public void onUpdated(boolean isOnlineSuccess, String productName, String textCode, String text, String imageUrl) {
                    refreshAttributes();
                }

                @Override
                public void onDeleted(boolean isOnlineSuccess, String productName, String textCode, String text, String imageUrl) {
                    refreshAttributes();
                }
            });
        }
        attributeRuleDialog.showWithRule(null, null, null, null, null);
    }

    @Override
    protected void initViews() {
        // 读取用户权限
        PermissionChecker checker = new PermissionChecker(context);
        Boolean[] permissions = checker.getPermissionFlags();
        checker.close();
        boolean attributePermission = permissions[9];
        // With a count of 0 in add-height mode the list shows only attributes, so the add row, and
        // this dialog's onEmptyClick, can only be reached when the count is 1.
        int extraCount = (LQKConfiguration.getInstance().isAttributeAddEnabled() && attributePermission) ? 1 : 0;
        adapter.setExtraCount(extraCount);
    }

    public void close() {
        if (null != attributeModel2) {
            attributeModel2.close();
        }
    }

    /**
     * Returns the live list shared with the adapter.
     */
    public ArrayList<ProductAttributeRuleEntity> getAttributes2() {
        return selectedAttributes;
    }

    public void refreshAttributes() {
        ToastUtil.log("查询了属性");
        // Appends rules without clearing, so quantities already chosen are kept.
        reloadAttributes(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onProductBound(PosActivityProductEntity entity) {
        // The same product the base class bound in open; reloads use its type id.
        product2 = entity;
        titleView.setText(entity.nameOfListShow);
    }

    void reloadAttributes(boolean clear) {
        ArrayList<ProductAttributeRuleEntity> attributes = attributeModel2.getAttributeRulesByType(product2 != null ? "" + product2.typeID : "");
        if (clear) {
            // 清空后重新加入全部属性
            selectedAttributes.clear();
            selectedAttributes.addAll(attributes);
        } else {
            // 只追加新增的属性
            for (int i = selectedAttributes.size(), size = attributes.size(); i < size; i++) {
                selectedAttributes.add(attributes.get(i));
            }
        }
    }

}
