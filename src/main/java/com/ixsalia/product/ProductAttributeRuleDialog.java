/*
 * Edits one product attribute rule: a name, a rule type picked from a list, a numeric value for
 * types that take one, and a comma-separated set of product type ids. showWithRule fills the
 * fields and opens the dialog. The type picker and the product type selector then update the
 * shared state in selectedIndex, ruleType and taxIds, which validateInput reads on save. Save and
 * delete first check the user's permission, then check for a network unless local mode is on. They
 * write through ProductDao, broadcast a change on success and report each outcome to the
 * RuleChangeListener.
 */
package com.ixsalia.product;

import android.app.Dialog;
import android.content.Intent;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.db.entity.ProductAttributeRuleEntity;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.db.inface.ProductTypeCallback;
import com.ixsalia.db.model.ProductDao;
import com.ixsalia.entity.ProductPermissionEntity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.DialogHelper;
import com.ixsalia.ui.dialog.ItemSelectDialog;
import com.ixsalia.util.ClickEditTextListener;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.filter.DecimalInputFilter;

import java.util.ArrayList;

public class ProductAttributeRuleDialog  extends BaseDialog {
    /**
     * Id of the rule being edited, or null when showWithRule got no id; null makes save insert
     * instead of update and hides the delete button.
     */
    private String ruleId;
    private String ruleType;

    private ActivityRoot activity;
    /*登陆用户权限限制*/
    private ProductPermissionEntity permission;


    private TextView typeNameView;
    private TextView classifyView;
    private EditText nameEdit;
    private View valueLayout;
    private TextView valueView;
    private TextView valueLabelView;
    private View signView;
    private View deleteButton;

    /**
     * Shared position into typeNames, typeNamesShort, typeLabels, typeValues and ruleTypeCodes,
     * set by the picker or by showWithRule and read by validateInput to pick the saved type.
     */
    private int selectedIndex;
    private String[] typeNames;
    private String[] typeNamesShort;
    private String[] typeLabels;
    private String[] typeValues;
    private String[] ruleTypeCodes;
    private AccountPickerDialog typeSpinner;

    /**
     * Reloaded on every setupTypeDialog call; buildTypeNames and getSelectedTypeIds compare
     * against its size and ids.
     */
    private ArrayList<ProductTypeEntity> productTypes;
    private ItemSelectDialog productTypeDialog;

    /**
     * Comma-separated product type ids such as "4,9"; an empty string stands for every type.
     */
    private String taxIds;

    private RuleChangeListener changeListener;

    private ConfirmDialog deleteDialog;


    public ProductAttributeRuleDialog(final ActivityRoot activity) {
        super(activity, R.layout.pos_product_attribute_rule_dialog);
        this.activity = activity;
        permission = ToastUtil.getProductPermission();
        initView();
        titleView = (TextView) contentView.findViewById(R.id.title);
        typeNameView = (TextView) contentView.findViewById(R.id.type);
        classifyView = (TextView) contentView.findViewById(R.id.classify);

        typeNames = activity.getResources().getStringArray(R.array.pos_product_attribute_rule_type_typeNames);
        typeNamesShort = activity.getResources().getStringArray(R.array.pos_product_attribute_rule_type_typeNames_short);
        typeLabels = activity.getResources().getStringArray(R.array.pos_product_attribute_rule_type_lab);
        typeValues = activity.getResources().getStringArray(R.array.pos_product_attribute_rule_type_value);
        // The five arrays are always indexed with the same position, so their entries must line up
        // one to one and each must cover every picker position.
        ruleTypeCodes = ProductAttributeRuleEntity.PRODUCT_ATTRIBUTE_RULE_OF_REAIL;

        typeSpinner = new AccountPickerDialog<String>(context, typeNames, new AccountPickerDialog.AccountSelectListener() {

            @Override
            public void onSelected(int select_position) {
                // Both the index and the code change, so validateInput and the delete callback see
                // the newly chosen type.
                selectedIndex = select_position;
                ruleType = ruleTypeCodes[select_position];
                typeNameView.setText(typeNamesShort[select_position]);
                // An empty label means the type takes no value: the row is hidden, and
                // validateInput then saves "0".
                if ("".equals(typeLabels[select_position])) {
                    valueLayout.setVisibility(View.GONE);
                } else {
                    valueLayout.setVisibility(View.VISIBLE);
                    valueLabelView.setText(typeLabels[select_position]);
                    valueView.setText(typeValues[select_position]);
                    // 类型 "3" 的数值为百分比，显示符号
                    if (ruleTypeCodes[select_position].equals("3")) {
                        signView.setVisibility(View.VISIBLE);
                    } else {
                        signView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onButtonClick(boolean rightButton) {
                DialogHelper.onButtonClick(this, rightButton);
            }
        });
        // The starting size is the full screen width by a quarter of it, e.g. 1080 by 270 pixels;
        // the click handler below resizes the picker to 400 by 400 after showing it.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        typeSpinner.setWidth(dm.widthPixels);
        typeSpinner.setHeight(dm.widthPixels / 4);
        setupTypeDialog();
        contentView.findViewById(R.id.type_l).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                titleView.requestFocus();
                typeSpinner.showWithSelection(selectedIndex);
                typeSpinner.setWidth(400);
                typeSpinner.setHeight(400);
                typeSpinner.setItemLayout(R.layout.pos_spinner_item_multi_line);
            }
        });
        contentView.findViewById(R.id.classify_l).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // The ids are read before setupTypeDialog reloads productTypes and builds a new
                // selector, so the current choice carries over; with empty taxIds every loaded
                // type is preselected.
                long[] selectedItems = getSelectedTypeIds();
                setupTypeDialog();
                productTypeDialog.setSelectedIds(selectedItems);
                productTypeDialog.show();
            }
        });
        nameEdit = (EditText) contentView.findViewById(R.id.name);
        contentView.findViewById(R.id.name_l).setOnClickListener(new ClickEditTextListener(context, nameEdit));
        valueLayout = contentView.findViewById(R.id.value_l);
        valueView = (TextView) valueLayout.findViewById(R.id.value);
        valueLabelView = (TextView) valueLayout.findViewById(R.id.value_lab);
        signView = valueLayout.findViewById(R.id.sign);
        valueLayout.setOnClickListener(new ClickEditTextListener(context, valueView));

        contentView.findViewById(R.id.canal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                cancel();
            }
        });
        contentView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                //权限，新建需创建权限，修改需编辑权限
                if (ruleId == null) {
                    if (!(permission.getHasProductCreatePermission())) {
                        ToastUtil.showResToast(R.string.authorization_verification_return);

                        return;
                    }
                } else {
                    if (!permission.getHasProductEditPermission()) {
                        ToastUtil.showResToast(R.string.authorization_verification_return);

                        return;
                    }
                }
                saveRule();
            }
        });

        deleteButton = contentView.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                if (!permission.getHasProductDeletePermission()) {
                    ToastUtil.showResToast( R.string.authorization_verification_return);
                    return;
                }

                confirmDelete();
            }
        });
    }

    /**
     * Shows the dialog without filling the fields; showWithRule sets the id, type, value and
     * classification before calling super.show.
     */
    @Deprecated
    @Override
    public void show() {
        super.show();
    }

    /**
     * Used after a failed DAO write: it shows the message and selects the whole name so it can be
     * retyped at once.
     */
    private void showError(String error) {
        ToastUtil.showMessage(context, error);
        ToastUtil.selectAll(nameEdit);
        ToastUtil.showSoftInput(context, nameEdit);
    }

    /**
     * Sent after each successful insert, update or delete, so receivers registered for this action
     * learn that rules changed.
     */
    private void sendUpdateBroadcast() {
        context.sendBroadcast(new Intent("pos_activity_change_data_attribute"));
    }


    /**
     * Returns {name, ruleType, value, taxIds} in the order saveRule unpacks them, or null after
     * showing a message and focusing the field at fault.
     */
    private String[] validateInput() {
        String name = nameEdit.getText().toString().trim();
        // The name is trimmed first; an empty name or one containing an apostrophe is refused.
        if (name.length() == 0 || name.contains("'")) {
            if (name.length() == 0) {
                ToastUtil.showResMessage(context, R.string.pos_product_attribute_rule_no_name);
            } else {
                ToastUtil.showResMessage(context, R.string.pos_product_name_error);
            }
            nameEdit.requestFocus();
            ToastUtil.showSoftInput(context, nameEdit);
            return null;
        }
        // The type is taken from selectedIndex, not from the ruleType field.
        String ruleType = ruleTypeCodes[selectedIndex];
        String taxIds = this.taxIds;
        String value;
        // A visible value row must be filled in; when the row is hidden the value saved is "0".
        if (valueLayout.getVisibility() == View.VISIBLE) {
            value = valueView.getText().toString().trim();
            String msg = null;
            if (value.length() == 0) {
                msg = valueLabelView.getText() + " " + context.getString(R.string.pos_product_attribute_rule_no_value);
            } else if (ruleType.equals("3")) {
                // Text that can't be parsed becomes -1 and so fails the 0 to 100 check like a real
                // out-of-range number: "150" and "abc" are both rejected, while "12.5" passes.
                double valueDouble = StringUtil.parseDouble(value, -1d);
                if (valueDouble < 0 || valueDouble > 100)
                    msg = context.getString(R.string.pos_product_attribute_rule_value_error0_100);
            }
            if (msg != null) {
                ToastUtil.showMessage(context, msg);
                valueView.requestFocus();
                ToastUtil.showSoftInput(context, valueView);
                return null;
            }
        } else {
            value = "0";
        }
        return new String[]{name, ruleType, value, taxIds};
    }

    /**
     * Built on the first delete and reused for later ones.
     */
    private ConfirmDialog getDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(context, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onCancel() {
                    deleteDialog.cancel();
                }

                @Override
                public void onConfirm() {
                    // The dialog closes only on success, but the listener hears about both
                    // outcomes and gets the name as currently typed.
                    boolean success = deleteRule();
                    deleteDialog.cancel();
                    if (success) {
                        cancel();
                        ToastUtil.showResMessage(context, R.string.pos_product_deleted);
                    }
                    if (changeListener != null) {
                        changeListener.onDeleted(success, ruleId, nameEdit.getText().toString(), ruleType, taxIds);
                    }
                }

                @Override
                public void onClose() {
                }
            });
            deleteDialog.setMessage(context.getString(R.string.pos_product_attribute_rule_delete_text));
        }
        return deleteDialog;
    }

    private void loadProductTypes() {
        ProductTypeDao productTypeDao = new ProductTypeDao(context);
        productTypes = productTypeDao.getProductTypes(true, null);
        productTypeDao.close();
    }

    /**
     * Turns taxIds into ids to preselect: empty taxIds selects every loaded type, otherwise "3,7"
     * gives {3, 7}.
     */
    private long[] getSelectedTypeIds() {
        long[] selectedTypeIds;
        if (StringUtil.isEmpty(taxIds)) {
            selectedTypeIds = new long[productTypes.size()];
            for (int i = 0; i < selectedTypeIds.length; i++) {
                selectedTypeIds[i] = productTypes.get(i).ID;
            }
        } else {
            String[] selectedIds = taxIds.split(",");
            selectedTypeIds = new long[selectedIds.length];
            for (int i = 0; i < selectedTypeIds.length; i++) {
                selectedTypeIds[i] = Long.valueOf(selectedIds[i]);
            }
        }

        return selectedTypeIds;
    }


    private void confirmDelete() {
        // Delete goes ahead only in local mode or when a network is available.
        if (!(LQKConfiguration.getInstance().isLocalMode() || NetworkUtil.isNetworkAvailable(activity))) {
            ToastUtil.showResToast(R.string.please_check_network);
            return;
        }
        getDeleteDialog().show();
    }

    /**
     * Returns false only when the network check or validation stops it; once the DAO has been
     * called it returns true whether or not the write succeeded.
     */
    private boolean saveRule() {
        if (!(LQKConfiguration.getInstance().isLocalMode() || NetworkUtil.isNetworkAvailable(activity))) {
            ToastUtil.showResToast( R.string.please_check_network);
            return false;
        }
        String[] args = validateInput();
        if (args == null) return false;
        String ruleType;
        String name;
        String value;
        String taxIds;
        name = args[0];
        ruleType = args[1];
        value = args[2];
        taxIds = args[3];
        ProductDao productDao = new ProductDao(context);
        boolean success;
        if (ruleId == null) {
            // A new rule's id is the current time in milliseconds, as text.
            String newId = "" + System.currentTimeMillis();
            success = productDao.insertRule(newId, name, ruleType, value, taxIds, "");
            // The listener is called before the toast and the close, and it is called on failure
            // as well.
            if (changeListener != null) changeListener.onCreated(success, newId, name, ruleType, taxIds);
        } else {
            success = productDao.updateRule(ruleId, name, ruleType, value, taxIds, "");
            if (changeListener != null) changeListener.onUpdated(success, ruleId, name, ruleType, taxIds);
        }
        if (success) {
            sendUpdateBroadcast();
            if (ruleId == null) {
                ToastUtil.showResMessage(context, R.string.pos_product_created);
            }else {
                ToastUtil.showResMessage(context, R.string.pos_product_updated);
            }
            cancel();
        } else {
            // On failure the dialog stays open and shows the DAO's error message.
            showError(productDao.getErrorMessage());
        }
        productDao.close();
        return true;
    }

    /**
     * Each callback gets the outcome, plus the id, name, type and product type ids of the rule
     * that was saved or deleted.
     */
    public interface RuleChangeListener {
        void onUpdated(boolean success, String id, String name, String ruleType, String taxIds);

        void onDeleted(boolean success, String id, String name, String ruleType, String taxIds);

        void onCreated(boolean success, String id, String name, String ruleType, String taxIds);
    }

    /**
     * 删除当前属性规则
     */
    protected boolean deleteRule() {
        // Deletes by the current ruleId and closes the DAO before broadcasting; the broadcast is
        // sent only on success.
        ProductDao productDao = new ProductDao(context);
        boolean success = productDao.deleteRule(ruleId);
        productDao.close();

        if (success) {
            sendUpdateBroadcast();
        }
        return success;
    }

    /**
     * Reloads product types and replaces productTypeDialog; its callback writes taxIds and the
     * classification text.
     */
    private void setupTypeDialog() {
        loadProductTypes();
        productTypeDialog = new ItemSelectDialog<>(activity, productTypes, new ProductTypeCallback<ProductTypeEntity>() {
            @Override
            public void onSelected(Dialog dialog, ArrayList<ProductTypeEntity> selectedItems) {
                // Ids and names are joined with commas in the order the selector returns them,
                // e.g. picking types 4 and 9 gives "4,9".
                StringBuilder sbIds = new StringBuilder();
                StringBuilder sbNames = new StringBuilder();
                for (int i = 0; i < selectedItems.size(); i++) {
                    if (i != 0) {
                        sbIds.append(",");
                    }
                    sbIds.append(selectedItems.get(i).ID);

                    if (i != 0) {
                        sbNames.append(",");
                    }
                    sbNames.append(selectedItems.get(i).name);
                }

                taxIds = sbIds.toString();
                // Picking every type or none shows the all label; picking none leaves taxIds
                // empty, which elsewhere also means every type.
                if (selectedItems.size() == productTypes.size() || selectedItems.size() == 0) {
                    classifyView.setText(R.string.pos_product_tax_all);
                } else {
                    classifyView.setText(sbNames.toString());
                }

                productTypeDialog.dismiss();
            }
        });
    }

    public void setChangeListener(RuleChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Fills every field from the given rule and then shows the dialog; a null id opens it for a
     * new rule.
     */
    public void showWithRule(String id, String name, String ruleType, String value, String taxIds) {
        this.ruleId = id;
        nameEdit.setText(name);
        // The filters are cleared so the stored value is set exactly as given; the decimal filter
        // is put back afterwards and applies to typing.
        InputFilter[] filters = {};
        valueView.setFilters(filters);
        if (ruleType != null) {
            this.ruleType = ruleType;
            // An unknown code leaves selectedIndex at its previous value, while ruleType still
            // keeps the given code.
            for (int i = 0; i < ruleTypeCodes.length; i++) {
                if (ruleType.equals(ruleTypeCodes[i])) {
                    selectedIndex = i;
                    break;
                }
            }
        }else{
            selectedIndex =0;
            this.ruleType = ruleTypeCodes[selectedIndex];
        }
        if(id == null){
            titleView.setText(R.string.pos_product_attribute_rule_add);
            nameEdit.requestFocus();
            deleteButton.setVisibility(View.GONE);
            // A new rule starts with the chosen type's default value from typeValues.
            valueView.setText(typeValues[selectedIndex]);
        }else{
            deleteButton.setVisibility(View.VISIBLE);
            valueView.setText(value);
            titleView.setText(R.string.pos_product_attribute_rule_update);
            titleView.requestFocus();
        }

        valueView.setFilters(DecimalInputFilter.getFilters(99));
        StringBuffer typeNameBuff = new StringBuffer();
        // This call also stores taxIds, as an empty string when none is given.
        StringBuffer names = buildTypeNames(taxIds, typeNameBuff);

        typeNameView.setText(typeNamesShort[selectedIndex]);
        classifyView.setText(names.toString());
        valueLabelView.setText(typeLabels[selectedIndex]);
        if (ruleTypeCodes[selectedIndex].equals("3")) {
            signView.setVisibility(View.VISIBLE);
        } else {
            signView.setVisibility(View.GONE);
        }
        // 类型 "2" 不需要填写数值
        if (ruleTypeCodes[selectedIndex].equals("2")) {
            valueLayout.setVisibility(View.GONE);
        } else {
            valueLayout.setVisibility(View.VISIBLE);
        }
        super.show();
    }

    /**
     * Builds the classification text and stores taxIds; when the id count equals the number of
     * loaded types it shows the all label without checking the ids themselves.
     */
    private StringBuffer buildTypeNames(String taxIds, StringBuffer typeNameBuff) {
        if (StringUtil.isEmpty(taxIds)) {
            this.taxIds = "";
            typeNameBuff.append(context.getString(R.string.pos_product_tax_all));
        } else {
            this.taxIds = taxIds;
            String[] ids = taxIds.split(",");
            if (ids.length == productTypes.size()) {
                typeNameBuff.append(context.getString(R.string.pos_product_tax_all));
            } else {
                int index = 0;
                for (int i = 0; i < productTypes.size(); i++) {
                    // Both sides are wrapped in commas so that id 1 doesn't match inside 12:
                    // ",1,12," contains ",1," and ",12," but not ",2,".
                    if (("," + this.taxIds + ",").contains("," + productTypes.get(i).ID + ",")) {
                        if (index != 0) {
                            typeNameBuff.append(",");
                        }
                        typeNameBuff.append(productTypes.get(i).name);
                        index++;
                    }
                }
            }
        }
        return typeNameBuff;
    }
}
