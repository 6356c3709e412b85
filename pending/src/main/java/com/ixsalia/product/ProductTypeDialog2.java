/*
 * Drives a dialog that creates, edits and deletes one product type. The type has a name, an
 * optional second name, a stock-control switch or an upper switch chosen by type code, and a set
 * of spec attribute groups. fillAndShow sets the mode and fills the fields: a null type id means
 * create, and any other id means update, which also allows delete. create, update and delete share
 * one sequence: check the network, show the waiting dialog, change the row through ProductTypeDao
 * inside a transaction, sync the row to the server with SyncHelper, then report on the main thread
 * to a ResultListener. The selected attribute groups live in groupIds, which is rebuilt from the
 * select flags on specAttributes each time the group picker closes.
 */
package com.ixsalia.product;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.db.AppConfiguration;
import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.db.model.ProductDao;
import com.ixsalia.db.entity.DbInfoEntity;
import com.ixsalia.db.entity.SpecificationAttributesEntity;
import com.ixsalia.db.model.ProductModel;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.db.sync.SyncHelper;
import com.ixsalia.infrastructure.R;
import com.ixsalia.log.TrackLogger.ErrorLogger;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.DialogHelper;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.ClickEditTextListener;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.common.KeyboardUtil;
import com.ixsalia.util.common.StringUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse2;
import com.ixsalia.util.network.response.NetworkResponse3;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.q;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The constructor only wires views and handlers; fillAndShow (or showDialog) must run before the
 * confirm button is used, because it sets typeId, typeCode and the row visibility that create and
 * update read.
 */
public class ProductTypeDialog2 extends BaseDialog {

    private EditText nameEdit;
    @Nullable
    private EditText name2Edit;
    private ViewGroup upperLayout;
    private CheckBox upperCheck;
    /**
     * The stock-control state captured by fillAndShow; update compares it with the current
     * checkbox so the DAO learns whether stock control changed.
     */
    private boolean initialChecked;
    private CheckBox qtyCheck;
    private ViewGroup hotSaleLayout;
    private TextView hotSaleText;
    private ViewGroup qtyLayout;
    private View attributeLayout;
    private TextView attributeText;
    /**
     * Null selects create on the confirm button; otherwise delete and update parse it with
     * Long.parseLong.
     */
    private String typeId;
    private ConfirmDialog deleteDialog;
    private View deleteButton;
    /**
     * Passed unchanged to the DAO; fillAndShow also reads it to pick between the stock-control row
     * and the upper row.
     */
    private String typeCode;
    private WaitingDialog progressDialog;
    /**
     * Index into the three hot-sale picker entries (0 to 2); it is not reset by fillAndShow, so it
     * carries over from one fill to the next.
     */
    private int hotSaleRule;
    private AccountPickerDialog hotSaleRuleDialog;

    /**
     * Loaded from ProductModel; each entity's select flag holds the picker's working state until
     * the picker is dismissed.
     */
    private ArrayList<SpecificationAttributesEntity> specAttributes;
    /**
     * Joined list of selected group ids; a blank value is sent to the DAO as an empty string.
     */
    private String groupIds;
    /**
     * Replaced with a new picker on every showGroupDialog call, so refreshSpecAttributes can read
     * the previous one before it is replaced.
     */
    AccountPickerDialog groupDialog;

    SpecManageListener manageListener;

    public ProductTypeDialog2(Activity activity, SpecManageListener manageListener) {
        super(activity, R.layout.pos_product_main_type_dialog);
        init();
        this.manageListener = manageListener;

        titleView = (TextView) dialogView.findViewById(R.id.title);
        ViewGroup mealsetInfo = (ViewGroup)dialogView.findViewById(R.id.mealset_info);
        View name = mealsetInfo.findViewById(R.id.type_name_l);
        nameEdit = (EditText) name.findViewById(R.id.name);
        name.setOnClickListener(new ClickEditTextListener(activity, nameEdit));

        View name2 = mealsetInfo.findViewById(R.id.name2_l);
        // When the resource flag is false, the second-name row is removed from the layout and
        // name2Edit stays null, so create and update pass a null second name.
        if (activity.getResources().getBoolean(R.bool.has_second_product_name)) {
            name2Edit = (EditText) name2.findViewById(R.id.name2);
            name2.setOnClickListener(new ClickEditTextListener(activity, name2Edit));
        } else {
            name2Edit=null;
            ((ViewGroup)name2.getParent()).removeView(name2);
        }

        // This row is shown only for type code 92. For any other code fillAndShow hides it and
        // nulls upperCheck.
        upperLayout = (ViewGroup)mealsetInfo.findViewById(R.id.upper_l);
        upperCheck = (CheckBox) upperLayout.findViewById(R.id.cb_upper);
        upperLayout.setOnClickListener(new ClickEditTextListener(activity, upperCheck));

        hotSaleLayout = (ViewGroup)mealsetInfo.findViewById(R.id.hot_sale_rule_l);
        hotSaleText = (TextView) hotSaleLayout.findViewById(R.id.tv_hot_sale_rule);
        hotSaleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                showHotSaleRuleDialog();
            }
        });

        qtyLayout = (ViewGroup)mealsetInfo.findViewById(R.id.qty_l);
        qtyCheck = (CheckBox) qtyLayout.findViewById(R.id.qty);
        qtyLayout.setOnClickListener(new ClickEditTextListener(activity, qtyCheck));

        deleteButton = dialogView.findViewById(R.id.delete);

        dialogView.findViewById(R.id.canal)
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View arg0) {
                        TrackViewHelper.trackViewOnClick(arg0);
                        cancel();
                    }
                });
        dialogView.findViewById(R.id.sure)
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View arg0) {
                        TrackViewHelper.trackViewOnClick(arg0);
                        // typeId is set by fillAndShow, so the same button performs either create
                        // or update.
                        if (ProductTypeDialog2.this.typeId == null) {
                            create();
                        } else {
                            update();
                        }
                    }
                });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                TrackViewHelper.trackViewOnClick(arg0);
                confirmDelete();
            }
        });

        attributeLayout = mealsetInfo.findViewById(R.id.llAttributeGroup);
        attributeText = attributeLayout.findViewById(R.id.tvAttributeGroup);
        attributeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                titleView.requestFocus();
                showGroupDialog();
            }
        });

    }

    /**
     * Sent only after a successful delete, so that receivers of this action can reload product
     * types.
     */
    private void broadcastTypeChange() {
        Intent intent = new Intent("pos_activity_change_data_producttype");
        activity.sendBroadcast(intent);
    }

    /**
     * Built once and reused; its confirm action runs delete, and delete's result handler closes
     * it.
     */
    private ConfirmDialog getDeleteDialog() {

        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(activity,
                    new ConfirmDialog.ConfirmCallback() {

                        @Override
                        public void onNeutral() {

                        }

                        public void onConfirm() {
                            delete();
                        }

                        public void onCancel() {
                            deleteDialog.cancel();
                        }
                    });
            deleteDialog
                    .setMessage(activity
                            .getString(R.string.pos_product_dialog_before_delete_type_text));
        }
        return deleteDialog;
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Rebuilds the picker from specAttributes. Entry 0 is the manage action, so picker index i
     * maps to specAttributes index i - 1; for example, tapping index 2 toggles
     * specAttributes.get(1). The initial marks and the select flags both come from groupIds.
     */
    private void showGroupDialog() {
        ArrayList<String> groupNames = new ArrayList<>();
        groupNames.add("+ 添加规格");
        HashMap<String, Integer> selectedMap = new HashMap<>();
        if (specAttributes != null) {
            for (SpecificationAttributesEntity entity : specAttributes) {
                groupNames.add(entity.getGroupName());
                // A group counts as selected when its id, as text, is found as a whole item in groupIds.
                if (!StringUtil.isBlankOrNull(groupIds) && containsGroupId(groupIds, entity.getGroupID() + "")) {
                    selectedMap.put(entity.getGroupName(), 1);
                    entity.setSelect(true);
                } else {
                    entity.setSelect(false);
                }
            }
        }
        groupDialog = new AccountPickerDialog<>(activity,
                groupNames.toArray(new String[0]), new AccountPickerDialog.AccountSelectListener() {

            @Override
            public void onStateChanged(boolean arg0) {
                DialogHelper.onStateChanged(this, arg0);
            }

            @Override
            public void onSelect(int arg0) {
                // the first entry opens the specification management
                if (arg0 == 0) {
                    // Without a manageListener, tapping entry 0 does nothing and the picker stays
                    // open.
                    if (manageListener != null) {
                        if (groupDialog != null) {
                            groupDialog.dismiss();
                        }
                        manageListener.onManage();
                    }
                } else {
                    // Only the flag is toggled here; groupIds and the label change when the picker
                    // is dismissed.
                    SpecificationAttributesEntity attr = specAttributes.get(arg0 - 1);
                    attr.setSelect(!attr.isSelect());
                }
            }
        }, false, true, selectedMap);
        groupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Rebuilds groupIds and the label from the flags, in specAttributes order,
                // whenever the picker closes, including when it closes through the manage entry.
                StringBuilder builder = new StringBuilder();
                StringBuilder groupNameBuilder = new StringBuilder();
                for (SpecificationAttributesEntity attr : specAttributes) {
                    if (attr.isSelect()) {
                        CommonUtil.appendItem(builder, attr.getGroupID() + "");
                        CommonUtil.appendItem(groupNameBuilder, attr.getGroupName() + "");
                    }
                }
                groupIds = builder.toString();
                attributeText.setText(groupNameBuilder.toString());
            }
        });
        groupDialog.show();
    }

    /**
     * Matches id only as a whole item, so that one id is not found inside a longer one. Example:
     * ids "12,3" and id "2" match at index 1, but the previous character '1' is a digit, so the
     * match is rejected; the next search from 2 finds nothing, and the result is false. With id
     * "3", the match at index 3 follows ',' and ends at the string's end, so the result is true.
     */
    private static boolean containsGroupId(String ids, String id) {
        int from = 0;
        int index;
        while ((index = ids.indexOf(id, from)) >= 0) {
            int end = index + id.length();
            boolean startOk = index == 0 || !Character.isLetterOrDigit(ids.charAt(index - 1));
            boolean endOk = end == ids.length() || !Character.isLetterOrDigit(ids.charAt(end));
            if (startOk && endOk) {
                return true;
            }
            // Restarting one character later still lets a later, properly bounded occurrence be
            // found.
            from = index + 1;
        }
        return false;
    }

    /**
     * The picker is built once, but its selected index is reset to hotSaleRule before each show,
     * so it reflects the last choice.
     */
    private void showHotSaleRuleDialog() {

        if (hotSaleRuleDialog == null) {

            hotSaleRuleDialog = new AccountPickerDialog<>(getContext()
                    , new String[]{
                    getContext().getString(R.string.hot_sale_rules_by_one_month_sale_top_10)
                    , getContext().getString(R.string.hot_sale_rules_by_every_type)
                    , getContext().getString(R.string.hot_sale_rules_by_custom)
            }, new AccountPickerDialog.AccountSelectListener() {

                @Override
                public void onStateChanged(boolean arg0) {
                    DialogHelper.onStateChanged(this,arg0);
                }

                @Override
                public void onSelect(int arg0) {
                    // The index is stored before the switch, so an index outside 0 to 2 would be
                    // kept while the label stays unchanged.
                    hotSaleRule=arg0;
                    switch (arg0) {
                        case 0: {
                            hotSaleText.setText(getContext().getString(R.string.hot_sale_rules_by_one_month_sale_top_10));

                        }
                        break;
                        case 1: {
                            hotSaleText.setText(getContext().getString(R.string.hot_sale_rules_by_every_type));
                        }
                        break;
                        case 2: {
                            hotSaleText.setText(getContext().getString(R.string.hot_sale_rules_by_custom));
                        }
                        break;
                        default:
                            break;
                    }
                }
            });
        }

        hotSaleRuleDialog.setSelectedIndex(hotSaleRule);
        hotSaleRuleDialog.show();
    }

    /**
     * A single waiting dialog that the user cannot dismiss; it is shown only when not already
     * visible, so repeated calls do not stack it.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new WaitingDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setProgressVisible(true);
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * 在服务器端创建
     */
    @Override
    public void create() {
        // checkNetwork returns true when the network is unavailable, after showing its own toast.
        if (checkNetwork())
            return;

        final String name = nameEdit.getText().toString().trim();
        // An empty name, or a name containing a single quote, is rejected before any database
        // work; focus and the soft keyboard return to the name field.
        if (name.length() == 0 || name.contains("'")) {
            if (name.length() == 0)
                ToastUtil.instance.showToast(activity,
                        R.string.pos_product_not_null);
            else {
                ToastUtil.instance.showToast(activity,
                        R.string.pos_product_name_error);
            }
            nameEdit.requestFocus();
            KeyboardUtil.instance.showSoftInput(activity,getCurrentFocus());
            return;
        }
        String name2=null;
        // The second name may be empty; only a single quote rejects it.
        if (null!=name2Edit) {
            name2 = name2Edit.getText().toString().trim();
            if (name2.contains("'")) {
                name2Edit.requestFocus();
                ToastUtil.instance.showToast(R.string.pos_product_name_error);
                KeyboardUtil.instance.showSoftInput(activity,getCurrentFocus());
                return;
            }
        }
        final boolean checkQty = qtyCheck.isChecked();
        // The DAO takes the stock-control flag as the text "1" or "0".
        final String checkQtyString = checkQty ? "1" : "0";
        showProgress();
        final String name2Final = name2;
        q.a(() -> {
            ProductTypeDao productTypeDao = new ProductTypeDao(activity);
            try {
                String upper;
                    // The stored flag is the inverse of the checkbox: checked gives "0" and
                    // unchecked gives "1". When the upper row is hidden, upperCheck is null and
                    // "0" is sent.
                    if (upperCheck != null) {
                        upper = upperCheck.isChecked() ? "0" : "1";
                    } else {
                        upper = "0";
                    }
                // The transaction is marked successful only after the server sync succeeds. Every
                // other return, and any exception, reaches the finally block without that mark.
                productTypeDao.beginTransaction();
                boolean createResult = productTypeDao
                        .createType(name, name2Final, checkQtyString, typeCode, upper, StringUtil.isBlankOrNull(groupIds) ? "" : groupIds);
                    // Read right after createType, before its result is checked; the value is kept
                    // in a field so the result handler can pass it to the listener.
                    newTypeId = productTypeDao
                            .getLastInsertedValue("_id");

                CommonUtil.log((Object) ("新建的商品类型ID："+newTypeId));

                if (!createResult) {
                    return new NetworkResponse3(false, 0, productTypeDao.getErrorMessage());
                }

                if (createResult) {
                    // Create passes 1 to buildDbInfo, while update and delete pass 2.
                    DbInfoEntity dbInfoEntity = DbSyncUtil.instance.buildDbInfo(newTypeId, 1);
                    NetworkResponse2<DbInfoEntity> response = SyncHelper.instance.syncToServer(dbInfoEntity, true, false);
                    if (response.getStatus().isSuccess()) {
                        productTypeDao.setTransactionSuccessful();
                        return new NetworkResponse3(true, 0, "");
                    }
                    return new NetworkResponse3(false, 0, response.getStatus().getMessage());
                }
                return new NetworkResponse3(false, 0, "");
            } catch (Exception e) {
                e.printStackTrace();
                return new NetworkResponse3(false, 0, e.getMessage());
            } finally {
                productTypeDao.endTransaction();
                productTypeDao.close();
            }
        })
        .b(io.reactivex.i0.b.b())
        .a(AndroidSchedulers.mainThread())
                .a((NetworkResponse3 result) -> {
                        // On failure, the handler shows the message from the DAO or the server, or
                        // a generic failure text when that message is blank, and focuses the name
                        // again. The listener is told in both cases.
                        dismissProgress();
                        if (result.isSuccess()) {
                            ToastUtil.instance.showToast(activity,
                                    R.string.pos_product_created);
                            cancel();
                        } else {
                            if (!StringUtil.isBlankOrNull(result.getMessage())) {

                                ToastUtil.instance.showToast(activity,
                                        result.getMessage());

                            } else {
                                ToastUtil.instance.showToast(activity,
                                        R.string.pos_product_batch_fail);
                            }
                            CommonUtil.focusInput(nameEdit);
                        }
                        if (resultListener != null) {
                            resultListener.onResultChecked(result.isSuccess(), newTypeId, name, checkQty);
                        }

                }, (Throwable e) -> {
                        // Reached only for errors not caught inside the lambda; it shows the
                        // throwable's message and does not call the listener.
                        dismissProgress();
                ToastUtil.instance.showToast(activity,
                        e.getMessage());
                });
    }
    private String newTypeId;

    /**
     * 删除类型
     */
    public void delete() {
        if (checkNetwork())
            return;

        showProgress();
        q.a(()->{
                ProductTypeDao productTypeDao = new ProductTypeDao(activity);
                // Parsed before the try block, so a non-numeric id throws before any transaction
                // begins and the finally block is not run.
                long id = Long.parseLong(typeId);
                try {
                    productTypeDao.beginTransaction();
                    boolean deleteResult = productTypeDao.deleteType(id);
                    if (deleteResult) {
                        DbInfoEntity dbInfoEntity = DbSyncUtil.instance.buildDbInfo(typeId, 2);
                        NetworkResponse2<DbInfoEntity> response = SyncHelper.instance.syncToServer(dbInfoEntity, true, false);
                        if (response.getStatus().isSuccess()) {
                            productTypeDao.setTransactionSuccessful();
                            return new NetworkResponse3(true, 0,"");
                        }
                        return new NetworkResponse3(false, 0, response.getStatus().getMessage());
                    } else {
                        return new NetworkResponse3(false, 0, productTypeDao.getErrorMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new NetworkResponse3(false, 0, e.getMessage());
                } finally {
                    productTypeDao.endTransaction();
                    productTypeDao.close();
                }
        }).b(io.reactivex.i0.b.b())
        .a(AndroidSchedulers.mainThread())
        .a((NetworkResponse3 result) -> {
                dismissProgress();
                if (result.isSuccess()) {
                    // Only a successful delete broadcasts the change and closes this dialog.
                    broadcastTypeChange();
                    cancel();
                    ToastUtil.instance.showToast(activity, R.string.pos_product_deleted);
                } else {
                    if (!StringUtil.isBlankOrNull(result.getMessage())) {
                        ToastUtil.instance.showToast(activity, result.getMessage());
                    } else {
                        ToastUtil.instance.showToast(R.string.pos_product_batch_fail);
                    }
                }
                    // delete is reached only through the confirm dialog, so deleteDialog is
                    // already built here; it is closed whatever the result. The listener receives
                    // the name currently in the edit box.
                    deleteDialog.cancel();
                    if (resultListener != null) {
                        resultListener.onResult(result.isSuccess(), typeId, nameEdit.getText().toString());
                    }


        }, (Throwable e) -> {
            dismissProgress();
            ToastUtil.instance.showToast(activity,
                    e.getMessage());});
    }

    /**
     * 删除前的确认
     */

    protected void confirmDelete() {
        // Checked against local data before the confirm dialog opens: a type that still has
        // products cannot be deleted.
        if (new ProductDao(activity).hasProductsOfType(typeId)){
            ToastUtil.instance.showToast(activity,
                    R.string.pos_product_dialog_delete_has_child);
            return;
        }
        getDeleteDialog().show();
    }

    /**
     * Reloads the attributes, for example after they were managed through the picker's first
     * entry, and reopens the group picker. It carries the old picker's confirm-button text over to
     * the new one. Any exception is logged, not shown.
     */
    public void refreshSpecAttributes() {
        try {
            ProductModel productModel = new ProductModel(getContext());
            specAttributes = productModel.getSpecificationAttributes();
            productModel.close();
            titleView.requestFocus();

            String selectedText = "";
            if (groupDialog != null) {
                // Read before showGroupDialog replaces groupDialog; a blank text is not copied
                // over.
                Button button = groupDialog.getConfirmButton();
                if (button != null) {
                    selectedText = button.getText().toString();
                }
            }

            showGroupDialog();

            if (groupDialog != null) {
                Button button = groupDialog.getConfirmButton();
                if (button != null && !StringUtil.isBlankOrNull(selectedText)) {
                    button.setText(selectedText);
                }
            }
        } catch (Exception e) {
            ErrorLogger.instance.log(e);
        }

    }

    /**
     * 在服务器端更新
     */
    public void update() {
        // Same validation and sequence as create, but it works on the existing row named by
        // typeId.
        if (checkNetwork())
            return;
        final String name = nameEdit.getText().toString().trim();
        if (name.length() == 0 || name.contains("'")) {
            if (name.length() == 0)
                ToastUtil.instance.showToast(activity,
                        R.string.pos_product_not_null);
            else {
                ToastUtil.instance.showToast(activity,
                        R.string.pos_product_name_error);
            }
            nameEdit.requestFocus();
            KeyboardUtil.instance.showSoftInput(activity,getCurrentFocus());
            return;
        }
        String name2=null;
        if (null!=name2Edit) {
            name2 = name2Edit.getText().toString().trim();
            if (name2.contains("'")) {
                name2Edit.requestFocus();
                ToastUtil.instance.showToast(R.string.pos_product_name_error);
                KeyboardUtil.instance.showSoftInput(activity,getCurrentFocus());
                return;
            }
        }

        final boolean checkQty = qtyCheck.isChecked();
        final String checkQtyString = checkQty ? "1" : "0";

        showProgress();
        final String name2Final = name2;
        q.a(() -> {
            ProductTypeDao productTypeDao = new ProductTypeDao(activity);
            Pair updateResult;
            try {
                productTypeDao.beginTransaction();
                // Parsed inside the try block, so a bad id becomes a failed result and the
                // transaction is still ended.
                long id = Long.parseLong(typeId);
                // There are three DAO call shapes. With the upper row shown and stock control
                // hidden, the stock arguments are left out and the boolean result is wrapped in a
                // Pair with an empty list. With the upper row shown and stock control visible,
                // every argument is passed. With the upper row hidden, the upper flag is left out.
                if (upperCheck!=null) {
                    String upper = upperCheck.isChecked() ? "0" : "1";

                    // stock control is hidden for this type, so it is not updated
                    if (qtyLayout.getVisibility()== View.GONE){
                        boolean booleanResult = productTypeDao.updateType(id, name, name2Final, typeCode,
                                upper, hotSaleRule, StringUtil.isBlankOrNull(groupIds) ? "" : groupIds);
                        updateResult = new Pair<>(booleanResult, new ArrayList<>());
                    }else {
                        // The fifth argument is true only when the user changed stock control from
                        // the value given to fillAndShow.
                        updateResult = productTypeDao.updateType(id, name, name2Final, checkQtyString, initialChecked != checkQty, typeCode,
                                upper, hotSaleRule, StringUtil.isBlankOrNull(groupIds) ? "" : groupIds);
                    }
                } else {
                    updateResult = productTypeDao.updateType(id, name, name2Final, checkQtyString, initialChecked != checkQty, typeCode,
                            hotSaleRule, StringUtil.isBlankOrNull(groupIds) ? "" : groupIds);
                }
                // first holds the DAO's success flag; second is the list passed on to buildDbInfo
                // for the sync.
                if ((Boolean) updateResult.first) {
                    DbInfoEntity dbInfoEntity = DbSyncUtil.instance.buildDbInfo(typeId,
                            2, (ArrayList) updateResult.second);
                    NetworkResponse2<DbInfoEntity> response = SyncHelper.instance.syncToServer(dbInfoEntity, true, false);
                    if (response.getStatus().isSuccess()) {
                        if ((Boolean) updateResult.first) {
                            productTypeDao.setTransactionSuccessful();
                        }
                        return new NetworkResponse3(true, 0, "");
                    }
                    return new NetworkResponse3(false, 0, response.getStatus().getMessage());
                } else {
                    return new NetworkResponse3(false, 0, productTypeDao.getErrorMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new NetworkResponse3(false, 0, e.getMessage());
            } finally {
                productTypeDao.endTransaction();
                productTypeDao.close();
            }
        })
                .b(io.reactivex.i0.b.b())
                .a(AndroidSchedulers.mainThread())
                .a((NetworkResponse3 result) -> {

                        if (result.isSuccess()) {
                            ToastUtil.instance.showToast(
                                    activity,
                                    R.string.pos_product_updated);
                            cancel();
                        } else {
                            if (!StringUtil.isBlankOrNull(result.getMessage())) {
                                ToastUtil.instance.showToast(activity,
                                        result.getMessage());
                            } else {
                                ToastUtil.instance.showToast(activity,
                                        R.string.pos_product_batch_fail);
                            }
                            CommonUtil.focusInput(nameEdit);
                        }
                        if (resultListener != null) {
                            // Unlike the stored text flag, this reports the upper checkbox's
                            // checked state directly, and reports true when the row is hidden.
                            resultListener.onResultFull(result.isSuccess(), typeId, name, qtyCheck.isChecked(), hotSaleRule, upperCheck == null ? true: upperCheck.isChecked());
                        }
                        // In this path the progress dialog is dismissed after the toasts and the
                        // listener call.
                        dismissProgress();

                }, (Throwable e) -> {
                        dismissProgress();
                ToastUtil.instance.showToast(activity,
                        e.getMessage());
                });
    }

    /**
     * A plain show does not set typeId or the row visibility; fillAndShow is the call that
     * prepares the dialog.
     */
    @Override
    @Deprecated
    public void show() {
        super.show();
    }

    /**
     * Sets groupIds, reloads the attributes, sets each select flag, and writes the names of the
     * selected groups to the label. A null or blank groupIds selects nothing and clears the label.
     */
    private void loadGroupSelection(String groupIds) {
        this.groupIds = groupIds;
        ProductModel productModel = new ProductModel(getContext());
        specAttributes = productModel.getSpecificationAttributes();
        productModel.close();
        StringBuilder builder = new StringBuilder();
        if (specAttributes != null) {
            for (SpecificationAttributesEntity attr : specAttributes) {
                if (!StringUtil.isBlankOrNull(this.groupIds) && containsGroupId(this.groupIds, attr.getGroupID() + "")) {
                    CommonUtil.appendItem(builder, attr.getGroupName() + "");
                    attr.setSelect(true);
                } else {
                    attr.setSelect(false);
                }
            }
        }
        attributeText.setText(builder);
    }

    /**
     * delete reports through onResult, create through onResultChecked, and update through
     * onResultFull.
     */
    public interface ResultListener{
        void onResult(boolean isSuccess, String typeID, String name);

        void onResultChecked(boolean isSuccess, String typeID, String name, boolean stockControllable);
        void onResultFull(boolean isSuccess, String typeID, String name, boolean stockControllable, int hotSaleRule, boolean isReitemable);
    }

    private ResultListener resultListener;

     /**
      * Fills the dialog without preselected attribute groups.
      */
     public void showDialog(String typeID, String typeName, String name2, boolean stockControllable, String typeCode) {
        fillAndShow(typeID, typeName, name2, stockControllable, typeCode, null);
    }

    /**
     * A null typeID opens create mode: the fields are enabled, the second name is cleared and
     * delete is hidden. Any other id opens update mode, where editing and delete depend on the
     * chain setting.
     */
    public void fillAndShow(String typeID, String typeName, String name2, boolean stockControllable, String typeCode, String groupIDs) {
        this.typeId = typeID;
        loadGroupSelection(groupIDs);
        nameEdit.setText(typeName);
        if (typeID == null) {
            titleView.setText(R.string.pos_product_type_title_add);
            deleteButton.setVisibility(View.GONE);
            nameEdit.requestFocus();
            nameEdit.setEnabled(true);
            attributeLayout.setEnabled(true);
            if (null!=name2Edit){
                name2Edit.setEnabled(true);
                name2Edit.setText(null);
            }

        } else {
            titleView.setText(R.string.pos_product_type_title_update);
            // With chain mode off, the name, the second name and the attribute row are disabled,
            // and delete is hidden.
            boolean openChain = AppConfiguration.getInstance().isOpenChain();
            nameEdit.setEnabled(openChain);
            attributeLayout.setEnabled(openChain);
            if (null!=name2Edit){
                name2Edit.setEnabled(openChain);
                name2Edit.setText(name2);
            }
            if (openChain) {
                deleteButton.setVisibility(View.VISIBLE);
                CommonUtil.focusInput(nameEdit);
            } else {
                deleteButton.setVisibility(View.GONE);
            }

        }
        // Stored here as the baseline that update compares with.
        this.initialChecked=stockControllable;
        qtyCheck.setChecked(stockControllable);

        this.typeCode=typeCode;
        // type code 92 shows the upper switch instead of stock control
        if (null!=typeCode && CommonUtil.parseLong(typeCode) == 92L){
            qtyLayout.setVisibility(View.GONE);
            upperLayout.setVisibility(View.VISIBLE);
            // Looked up again because an earlier fill with another code nulled upperCheck; it
            // always starts checked.
            upperCheck = (CheckBox) upperLayout.findViewById(R.id.cb_upper);
            upperCheck.setChecked(true);
        }else{
            // The row is hidden for this fill. A later fill with code 92 shows it again.
            qtyLayout.setVisibility(View.VISIBLE);
            upperCheck=null;
            if (null!=upperLayout) {
                upperLayout.setVisibility(View.GONE);
            }
        }

        // The hot-sale row is hidden on every fill, so hotSaleRule changes only through code that
        // shows the row.
        hotSaleLayout.setVisibility(View.GONE);

        super.show();
    }

    public void setResultListener(ResultListener listener){
        this.resultListener=listener;
    }

    /**
     * The result is inverted: true means the network is unavailable, and the toast has already
     * been shown.
     */
    private boolean checkNetwork(){
        if (!NetworkUtil.isNetworkAvailable(getContext())){
            ToastUtil.instance.showToast(R.string.pos_upgrade_network_err);
            return true;
        }
        return false;
    }

    public interface SpecManageListener {
        void onManage();
    }
}
