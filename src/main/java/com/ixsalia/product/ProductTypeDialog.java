/*
 * Edits one product type: it creates a type, renames one (with an optional second name and a
 * show-on-cash flag) or deletes one. setData loads a type and opens the dialog, where a null
 * typeId means a new type. The sure button or the Enter key runs saveProduct, and the delete
 * button runs confirmDelete and then a confirmation dialog. When the cloud mode is 0, changes go
 * straight to the local ProductTypeDao; otherwise SaveTypeTask sends them to the server and, on
 * success, applies the same change locally. Each successful change sends the
 * "pos_activity_change_data_producttype" broadcast and is reported to the OnTypeChangeListener.
 */
package com.ixsalia.product;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.DbConfiguration;
import com.ixsalia.db.chaininventory.ProductTypeDao;
import com.ixsalia.db.preference.UserPreferences;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.ClickEditTextListener;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductTypeDialog extends BaseDialog {

    /**
     * onCreated and onUpdated receive the success value, the type id, the name as typed and the
     * show-on-cash state; onDeleted leaves out the flag.
     */
    public static interface OnTypeChangeListener {
        void onCreated(boolean success, String typeId, String typeName, boolean showOnCash);
        void onUpdated(boolean success, String typeId, String typeName, boolean showOnCash);
        void onDeleted(boolean success, String typeId, String typeName);
    }

    /**
     * Null while creating a type; saveProduct replaces the preset "500000" with defaultTypeId.
     */
    private String typeId;
    private EditText nameEdit;
    @Nullable
    private EditText name2Edit;
    private CheckBox showCashCheckBox;

    private ConfirmDialog deleteConfirmDialog;
    private View deleteButton;
    private OnTypeChangeListener listener;
    private String defaultTypeId = "";
    /**
     * Sent to the server as the "category" parameter and stored with local creates and updates.
     */
    private int category = 0;

    public ProductTypeDialog(Activity activity) {
        super(activity, R.layout.pos_retail_product_main_type_dialog);
        setupDialog();

        defaultTypeId = ToastUtil.getDefaultTypeId();

        titleView = (TextView) rootView.findViewById(androidx.media.R.id.title);

        ViewGroup mealsetInfo = (ViewGroup) rootView.findViewById(com.ixsalia.vip.R.id.mealset_info);

        //内容部分
        View typeNameLayout = mealsetInfo.findViewById(com.ixsalia.db.R.id.type_name_l);
        nameEdit = (EditText) typeNameLayout.findViewById(com.ixsalia.db.R.id.name);
        // Tapping the name row edits the name, except for the preset type "500000", where
        // onViewClick returns true without enabling the field.
        typeNameLayout.setOnClickListener(new ClickEditTextListener(this.activity, nameEdit){
            @Override
            protected void onEditResult(boolean isInputMethodActive) {
                super.onEditResult(isInputMethodActive);
                // When the edit ends without the input method active, a toast reports the preset
                // as not editable.
                if (!isInputMethodActive) {
                    ToastUtil.showToast(R.string.pos_system_preset_not_editable);
                }
            }

            @Override
            protected boolean onViewClick(View view, View clickEditText) {
                if ("500000".equals(typeId)) {
                    return true;
                } else {
                    nameEdit.setEnabled(true);
                    nameEdit.setSelection(nameEdit.getText().toString().length());
                    return super.onViewClick(view, clickEditText);
                }
            }
        });

        View type2NameLayout = mealsetInfo.findViewById(com.ixsalia.vip.R.id.name2_l);
        // The second-name row exists only when the has_second_product_name resource is true.
        // Otherwise it is removed from the layout and name2Edit stays null, which every later use
        // checks for.
        if(this.activity.getResources().getBoolean(com.ixsalia.vip.R.bool.has_second_product_name)) {
            name2Edit = (EditText) type2NameLayout.findViewById(com.ixsalia.vip.R.id.name2);
            type2NameLayout.setOnClickListener(new ClickEditTextListener(this.activity, name2Edit));
        }else {
            name2Edit = null;
            ((ViewGroup)type2NameLayout.getParent()).removeView(type2NameLayout);
        }

        View showCashLayout = mealsetInfo.findViewById(R.id.show_cash_l);
        showCashCheckBox = (CheckBox) showCashLayout.findViewById(R.id.show_cash);
        showCashLayout.setOnClickListener(new ClickEditTextListener(this.activity, showCashCheckBox));

        deleteButton = rootView.findViewById(com.ixsalia.db.R.id.delete);

        rootView.findViewById(com.ixsalia.db.R.id.canal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                ProductTypeDialog.this.cancel();
            }
        });

        rootView.findViewById(com.ixsalia.db.R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                saveProduct();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                confirmDelete();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handles Enter on key release by clicking the sure button, so saving from the keyboard
        // takes the same path as a tap.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if (ToastUtil.isEnterKey(keyCode)) {
                ToastUtil.performClick(rootView.findViewById(com.ixsalia.db.R.id.sure));
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Defers to the base dialog; setData ends with super.show() after filling the fields.
     */
    @Override
    @Deprecated
    public void show() {
        super.show();
    }

    private void closeDialog() {
        cancel();
    }

    /**
     * Id of a type created through this dialog, set after a successful local create or from the
     * server reply; setData clears it.
     */
    private String generatedTypeId;
    /**
     * Chooses the callback by typeId: null is reported as a creation with generatedTypeId, and any
     * other value as an update with the current id.
     */
    private void notifyResult(boolean success) {
        if (listener != null) {
            final String typeName = nameEdit.getText().toString();
            if (typeId == null) {
                listener.onCreated(success, generatedTypeId, typeName, showCashCheckBox.isChecked());
            } else {
                listener.onUpdated(success, typeId, typeName, showCashCheckBox.isChecked());
            }
        }
    }

    private void broadcastDataChange() {
        activity.sendBroadcast(new Intent("pos_activity_change_data_producttype"));
    }


    //删除类别
    private ConfirmDialog getDeleteConfirmDialog() {
        // Built once and reused for later deletes; the message is set only when the dialog is
        // created.
        if (deleteConfirmDialog == null) {
            deleteConfirmDialog = new ConfirmDialog(activity, new ConfirmDialog.ConfirmCallback() {

                @Override
                public void onCancelClick() {
                    deleteConfirmDialog.cancel();
                }

                @Override
                public void onConfirmClick() {
                    deleteConfirmDialog.cancel();

                    // In cloud mode 0 the type is deleted locally at once and the result is
                    // reported here. Other modes start SaveTypeTask in delete mode, which reports
                    // from onPostExecute.
                    if (DbConfiguration.getInstance().getCloudMode() == 0) {
                        final boolean result = deleteType();
                        if (listener != null) {
                            listener.onDeleted(result, typeId, nameEdit.getText().toString());
                        }
                    } else {
                        final SaveTypeTask task = new SaveTypeTask();
                        task.mode = 2;
                        task.execute();
                    }
                }

                @Override
                public void onDismissed() {

                }
            });

            deleteConfirmDialog.setMessage(activity.getString(com.ixsalia.db.R.string.pos_product_dialog_before_delete_type_text));
        }

        return deleteConfirmDialog;
    }

    /**
     * 确定请求哪个服务器
     *  0 商品spu新增
     *  1 商品spu更新
     *  2 类别删除
     */
    public String getServerUrl(int modeType){
        // Any mode outside 0 to 2 yields an empty string.
        switch (modeType){
            case 0:
                return ServerConfig.apiUrls.getTypeCreateUrl();
            case 1:
                return ServerConfig.apiUrls.getTypeUpdateUrl();
            case 2:
                return ServerConfig.apiUrls.getTypeDeleteUrl();
            default:
                return "";
        }
    }


    /**
     * A type that still has child types cannot be deleted, so only a childless type reaches the
     * confirmation dialog.
     */
    protected void confirmDelete() {
        RetailProductBusinessModel model = new RetailProductBusinessModel(activity);
        if(model.hasChildType(typeId))//判断时候有子类别
            ToastUtil.showToast(activity, com.ixsalia.db.R.string.pos_product_dialog_delete_has_child);
        else
            getDeleteConfirmDialog().show();
    }
    /**
     * Validates the input, then creates or updates the type either locally or through
     * SaveTypeTask. It returns whether the type was saved or, in cloud mode, whether the request
     * was started. Every return path closes the DAO it opened.
     */
    protected boolean saveProduct() {
        ProductTypeDao dao = new ProductTypeDao(activity);

        //数据校验
        boolean isTypeNameValid;
        final String typeName = nameEdit.getText().toString().trim();
        // The name must be non-empty after trimming and must not contain a single quote; e.g.
        // "Fruit's" fails with the name-error message.
        isTypeNameValid = typeName.length() != 0 && !typeName.contains("'");

        if (!isTypeNameValid) {
            if (typeName.length() == 0) {
                ToastUtil.showToast(activity, com.ixsalia.db.R.string.pos_product_not_null);
            } else {
                ToastUtil.showToast(activity, com.ixsalia.db.R.string.pos_product_name_error);
            }

            nameEdit.requestFocus();
            ToastUtil.showSoftInput(activity, getCurrentFocus());
            dao.close();
            return false;
        }

        final String typeName2;
        // The second name may be empty but follows the same single-quote rule.
        if(name2Edit != null) {
            typeName2 = name2Edit.getText().toString().trim();
            if (typeName2.contains("'")) {
                name2Edit.requestFocus();
                ToastUtil.showToast(com.ixsalia.db.R.string.pos_product_name_error);
                ToastUtil.showSoftInput(activity, getCurrentFocus());
                dao.close();
                return false;
            }
        }else
            typeName2 = null;

        // The stored flag is inverted relative to the checkbox: checked gives "0" and unchecked
        // gives "1". SaveTypeTask uses the same mapping.
        final String isShowOnCash = showCashCheckBox.isChecked() ? "0" : "1";

        boolean isCreated = false;
        // The preset type "500000" takes the create path under defaultTypeId. Because typeId is
        // then no longer null, a successful save shows the updated toast and notifyResult calls
        // onUpdated.
        if (typeId == null || typeId.equals("500000")) {
            if (typeId != null && typeId.equals("500000")) {
                typeId = defaultTypeId;
            }

            //创建
            if (DbConfiguration.getInstance().getCloudMode() != 0) {
                //新增类别，请求服务器
                if (NetworkUtil.isNetworkConnected(getContext())) {
                    // Returning true here means only that the request has started; the outcome,
                    // toasts and listener call come from onPostExecute.
                    final SaveTypeTask task = new SaveTypeTask();
                    task.mode = 0;
                    task.execute();
                    dao.close();
                    return true;
                } else {
                    ToastUtil.showToast(R.string.pos_um_update_upload_fail);
                    dao.close();
                    return false;
                }
            } else {
                // A local create without an id uses the current time in milliseconds, as a decimal
                // string, for the new id.
                String newTypeId = typeId == null ? System.currentTimeMillis() + "" : typeId;
                isCreated = dao.createType(typeName, typeName2, isShowOnCash, newTypeId, "", category);
                if (isCreated) {
                    generatedTypeId = newTypeId;
                }
            }
        } else {
            //编辑

            if (DbConfiguration.getInstance().getCloudMode() != 0) {
                //更新商品spu类别
                if (NetworkUtil.isNetworkConnected(getContext())) {
                    final SaveTypeTask task = new SaveTypeTask();
                    task.mode = 1;
                    task.execute();
                    dao.close();
                    return true;
                } else {
                    ToastUtil.showToast(R.string.pos_um_update_upload_fail);
                    dao.close();
                    return false;
                }
            } else {
                try {
                    // typeId must parse as a long; a non-numeric id makes the update fail and
                    // leads to the error toast.
                    long nTypeID = Long.parseLong(typeId);
                    isCreated = dao.updateType(nTypeID, typeName, typeName2, isShowOnCash, "", category);
                } catch (NumberFormatException e) {
                    isCreated = false;
                    e.printStackTrace();
                }
            }
        }

        // The dialog closes only on success. On failure it stays open, shows the DAO's error
        // message and selects the name for retyping.
        if (isCreated) {
            broadcastDataChange();
            cancel();

            if (typeId == null) {
                ToastUtil.showToast(activity, com.ixsalia.db.R.string.pos_product_created);
            } else {
                ToastUtil.showToast(activity, com.ixsalia.db.R.string.pos_product_updated);
            }
        } else {
            ToastUtil.showToast(activity, dao.getErrorMessage());

            ToastUtil.selectAll(nameEdit);
        }

        dao.close();

        // The listener is told after the dialog has closed, with the same success value this
        // method returns.
        notifyResult(isCreated);
        return isCreated;
    }

    public void setOnTypeChangeListener(OnTypeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Loads a type into the fields and opens the dialog. It must be called for each use because it
     * also resets generatedTypeId. A null typeId sets up creation, with the delete button hidden
     * and the second name cleared.
     */
    public void setData(String typeId, String typeName, String type2Name, boolean isShowOnCash) {
        this.typeId = typeId;
        generatedTypeId = null;

        //name
        nameEdit.setText(typeName);

        //typeId
        if (typeId == null) {
            titleView.setText(com.ixsalia.db.R.string.pos_product_type_title_add);
            deleteButton.setVisibility(View.GONE);

            nameEdit.requestFocus();
            nameEdit.setEnabled(true);
            if (name2Edit != null) {
                name2Edit.setText(null);
            }
        } else {
            titleView.setText(com.ixsalia.db.R.string.pos_product_type_title_update);

            boolean showDelete = DbConfiguration.getInstance().isTypeEditable();
            // The default type and the preset "500000" can be neither renamed nor deleted,
            // whatever isTypeEditable says. Other types follow isTypeEditable for both renaming
            // and deleting.
            boolean disableEdit = typeId != null && (typeId.equals(defaultTypeId) || "500000".equals(typeId));

            if (disableEdit) {
                showDelete = false;
                nameEdit.setEnabled(false);
                if (name2Edit != null) {
                    name2Edit.setEnabled(false);
                    name2Edit.setText(type2Name);
                }
            } else {
                nameEdit.setEnabled(showDelete);
                if (name2Edit != null) {
                    name2Edit.setEnabled(showDelete);
                    name2Edit.setText(type2Name);
                }
            }

            if (showDelete) {
                deleteButton.setVisibility(View.VISIBLE);
                ToastUtil.selectAll(nameEdit);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        }

        showCashCheckBox.setChecked(isShowOnCash);

        super.show();
    }

    /**
     * Deletes the local row for typeId, which must parse as a long. On success it broadcasts, adds
     * a sync log entry when sync logging is enabled, closes the dialog and shows a toast; on
     * failure it shows the DAO's error. It runs directly in cloud mode 0, and after the server
     * confirms the delete in other modes.
     */
    protected boolean deleteType() {
        ProductTypeDao dao = new ProductTypeDao(activity);
        final long nTypeID = Long.parseLong(typeId);
        boolean result = dao.deleteType(nTypeID);
        if (result) {
            broadcastDataChange();
            if(DbConfiguration.getInstance().isSyncLogEnabled()){
                DbSyncUtil dbSyncUtil = DbSyncUtil.instance;
                dbSyncUtil.addSyncLog(nTypeID, "删除商品分类", 7);
            }
            cancel();

            ToastUtil.showToast(activity, com.ixsalia.db.R.string.pos_product_deleted);
        } else {
            ToastUtil.showToast(activity, dao.getErrorMessage());
        }
        dao.close();

        return result;
    }

    /**
     * mode selects create (0), update (1) or delete (2). doInBackground builds the request from
     * the field values read in onPreExecute, when the task starts.
     */
    private class SaveTypeTask extends AsyncTask<Void, Void, NetworkResponse3> {
        /**
         * One requester per task, used for both the name check and the save request.
         */
        NetworkRequester client = new NetworkRequester();
        private int mode;//0新增，1修改，2删除
        private String taskTypeName;
        private String requestTypeId;
        private boolean showOnCash;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            taskTypeName = nameEdit.getText().toString().trim();
            requestTypeId = typeId;
            showOnCash = showCashCheckBox.isChecked();
        }

        @Override
        protected NetworkResponse3 doInBackground(Void... params) {
            final String typeName = taskTypeName;
            NetworkResponse3 response;
            // A delete needs no name check, so it starts from a success response built here.
            if (mode == 2) {
                response = new NetworkResponse3(true, 4, "");
            } else {
                response = checkTypeName(typeName);
            }

            if (response.isSuccess()) {
                UserPreferences preferences = new UserPreferences(RootApplication.getInstance());
                String username = preferences.getUserName();
                String password = preferences.getPassword();
                String shopId = preferences.getShopId();
                preferences.close();

                Map<String, String> parameter = new HashMap<String, String>();
                // type_id is sent only when an id exists, so a create request leaves it out.
                if(!TextUtils.isEmpty(requestTypeId)){
                    parameter.put("type_id", String.valueOf(requestTypeId));
                }
                parameter.put("user_name", username);
                parameter.put("password", password);
                parameter.put("auth_type", "0");
                parameter.put("shop_id", shopId);
                parameter.put("version", "2");
                parameter.put("type_name", typeName);
                parameter.put("category", "" + category);
                parameter.put("device_id", DeviceIdHelper.getDeviceId());
                // Inverted like the local flag: a checked box sends "0".
                parameter.put("is_show_on_cash",(!showOnCash ? "1" : "0"));

                try {
                    //mode 0新增spu，1修改spu，2商品类别删除
                    return client.postParams(parameter, getServerUrl(mode), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return response;
            }
        }

        /**
         * Asks the server how many types already use this name, sending the type's own id (null on
         * create) with it. A count above 0 fails with the pos_product_exit message. A reply
         * without "count", or any exception, fails with the unknown-exception message. A failed
         * request is passed through unchanged.
         */
        private NetworkResponse3 checkTypeName(String typeName) {
            try {
                HashMap<String, Object> postObject = new HashMap<String, Object>();
                postObject.put("typeName", typeName);
                postObject.put("id", requestTypeId);
                String postData = client.toPostData(postObject);
                NetworkResponse3 response = client.postJson(postData, ServerConfig.apiUrls.getTypeNameCheckUrl(), 1);
                if (response.isSuccess()) {
                    JSONObject result = new JSONObject(response.getMessage());
                    if(result.has("count")) {
                        Integer count = ToastUtil.parseInt(result.getString("count"));
                        if(count > 0) {
                            return new NetworkResponse3(false, 4, RootApplication.getInstance()
                                    .getString(com.ixsalia.vip.R.string.pos_product_exit));
                        } else {
                            return new NetworkResponse3(true, 4, "");
                        }
                    } else {
                        return new NetworkResponse3(false, 4, RootApplication.getInstance()
                                .getString(com.ixsalia.vip.R.string.pos_msg_unknown_exception));
                    }
                } else {
                    return response;
                }
            } catch (Exception e) {
                e.printStackTrace();

                return new NetworkResponse3(false, 4, RootApplication.getInstance()
                        .getString(com.ixsalia.vip.R.string.pos_msg_unknown_exception));
            }
        }

        @Override
        protected void onPostExecute(NetworkResponse3 response) {
            super.onPostExecute(response);

            // A null response means the save request threw an exception.
            if (response == null) {
                ToastUtil.showToast("请求服务器处理失败");
            } else {
                if (response.isSuccess()) {
                    // The create reply is read as a JSON array whose first object holds nTypeID as
                    // the new id and nSpareField5 as its version (0 when absent). If parsing
                    // throws, id stays null and version stays 0, and the local create below still
                    // runs with those values.
                    if (mode == 0) {
                        String id = null;
                        long version = 0;
                        //新增spu
                        try {
                            JSONArray replyArray = new JSONArray(response.getMessage());
                            JSONObject typeJson;
                            typeJson = new JSONObject(replyArray.get(0).toString());
                            id = typeJson.optString("nTypeID");
                            version = typeJson.optLong("nSpareField5", 0);

                            if(!StringUtil.isEmpty(id)){
                                generatedTypeId = id;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //更新本地商品分类
                        ProductTypeDao dao = new ProductTypeDao(activity);
                        // The local copy takes the current name field, no second name and the
                        // inverted show-on-cash flag.
                        boolean result = dao.createTypeWithVersion(nameEdit.getText().toString().trim(), null, showCashCheckBox.isChecked() ? "0" : "1", id, "", category,version);

                        if (result) {
                            broadcastDataChange();
                            closeDialog();

                            if (typeId == null) {
                                ToastUtil.showToast(activity, com.ixsalia.db.R.string.pos_product_created);
                            } else {
                                ToastUtil.showToast(activity, com.ixsalia.db.R.string.pos_product_updated);
                            }
                        } else {
                            ToastUtil.showToast(activity, dao.getErrorMessage());

                            ToastUtil.selectAll(nameEdit);
                        }
                        dao.close();
                        notifyResult(result);
                    } else if (mode == 1){
                        //更新商品spu类别
                        //更新本地商品分类
                        ProductTypeDao dao = new ProductTypeDao(activity);
                        // Mirrors the server update into the local table; typeId must parse as a
                        // long, otherwise the update counts as failed.
                        boolean result = false;
                        try {
                            result = dao.updateType(Long.parseLong(typeId), nameEdit.getText().toString().trim(), null, showCashCheckBox.isChecked() ? "0" : "1", "", category);
                        } catch (NumberFormatException e) {
                            result = false;
                            e.printStackTrace();
                        }

                        if (result) {
                            broadcastDataChange();
                            closeDialog();

                            if (typeId == null) {
                                ToastUtil.showToast(activity, com.ixsalia.db.R.string.pos_product_created);
                            } else {
                                ToastUtil.showToast(activity, com.ixsalia.db.R.string.pos_product_updated);
                            }
                        } else {
                            ToastUtil.showToast(activity, dao.getErrorMessage());

                            ToastUtil.selectAll(nameEdit);
                        }
                        dao.close();
                        notifyResult(result);
                    } else if (mode == 2) {
                        //删除商品类别
                        final boolean result = deleteType();
                        if (listener != null) {
                            listener.onDeleted(result, typeId, nameEdit.getText().toString());
                        }
                    }
                } else {
                    // That exact server message on a delete is shown as the has-child toast; any
                    // other failure shows the server's message as given.
                    if (mode == 2 && "please delete product in this type.".equals(response.getMessage())) {//云端说该类别下有商品，删除失败
                        ToastUtil.showToast(com.ixsalia.db.R.string.pos_product_dialog_delete_has_child);
                    } else {
                        ToastUtil.showToast(response.getMessage());
                    }
                }
            }
        }
    }
}
