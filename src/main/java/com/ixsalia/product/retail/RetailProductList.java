/*
 * Shows the locally stored retail products in a paged list beside a category sidebar, with a
 * barcode or name search and a status filter. Depending on the launching intent it works either as
 * a management screen (create, edit, batch move or delete, import, export by mail) or as a picker
 * that returns one or more chosen products to the caller. Category clicks, search edits and status
 * changes all end in initProductList, which builds SQL through RetailProductBusinessModel and
 * hands it to the list view, while row clicks funnel into clickProductListItem. The fields typeID,
 * filterTxt, productStatus, checkedProductList and nEditPosition carry state between these paths,
 * and onCreate must read intent flags and permissions before it builds the views that depend on
 * them.
 */
package com.ixsalia.product.retail;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixsalia.config.AppSettings;
import com.ixsalia.auth.PermissionChecker;
import com.ixsalia.barcode.BarcodeScannerActivity;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.R;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.base.UserLoginDb;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ColorInfo;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductHelper;
import com.ixsalia.db.entity.ProductPicture;
import com.ixsalia.product.models.SizeInfo;
import com.ixsalia.entity.MapWrapperEntity;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.entity.ProductPermissionEntity;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.pos.industry.setting.OrdinaryDataDialog;
import com.ixsalia.product.ExportProductActivity;
import com.ixsalia.product.ImportProductActivity;
import com.ixsalia.product.ProductEditActivity;
import com.ixsalia.product.ProductTypeDialog;
import com.ixsalia.product.models.ProductExcelManager;
import com.ixsalia.product.models.ProductExtModel;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.product.retail.product.clothes.ClothesProductEditActivity;
import com.ixsalia.setting.scale.entity.BarScaleProductEntity;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.FloatButton;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.DialogHelper;
import com.ixsalia.ui.dialog.SelectListDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.ui.dialog.SimpleSelectAdapter;
import com.ixsalia.ui.edittext.InputScanClearEditText;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.EmptyUtil;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.StringUtils;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.mail.smtp.MailSender;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the whole screen's state in fields because the list, the sidebar, dialogs and activity
 * results all read and change the same filter, category and selection values.
 */
public class RetailProductList extends ActivityRoot {

    //零售商品管理界面
    private final static String INIT_FILTER = "%%";
    /**
     * Request code for the product editor in create mode; onActivityResult uses it to insert the
     * returned product at the top of the list.
     */
    private static final int REQUEST_CODE_CREATE = 101;
    /**
     * Request code for the product editor in edit mode; the result is applied to the row at
     * nEditPosition.
     */
    private static final int REQUEST_CODE_UPDATE = 102;
    /**
     * Rows per page, passed to the list view and to the page bar so both split the same total the
     * same way.
     */
    private static final int PRODUCT_PAGE_SIZE = 100;

    /**
     * 是否在结果中返回选中商品
     */
    public static final String SELECT_GET_PRODUCT_LIST = "isGetProductList";
    /**
     * 是否获取商品列表List,key为productID,value为商品信息的结构Map<Long, Map<String,String>>(LinkedHashMap)
     */
    public static final String SELECT_GET_PRODUCT_LIST_SORT = "isGetProductListSort";
    public static final String SELECT_GET_PRODUCT_NAME = "isGetProductName";
    /**
     * 是否单选商品
     */
    public static final String SELECT_SINGLE_PRODUCT_KEY = "singleProduct";
    public static final String SELECT_SINGLE_BARCODE_PRODUCT_KEY = "barcodeProduct";
    /**
     * 预先选中的商品ID
     */
    public static final String SELECTED_PRODUCTIDS_KEY = "productIDs";
    public static final String SELECT_PRODUCT_KEY = "selectProduct";
    public static final String SELECT_SINGLE_CHECK_PRODUCT_TO_PRINT = "checkProductToPrint";
    /**
     * Public page-count constant for other screens; nothing in this class reads it.
     */
    public static final int PAGE_NUM_SIZE = 5;
    /**
     * True when the caller wants exactly one product back; a row click then finishes with that
     * product in the result.
     */
    private boolean isSelectSingleProduct;
    /**
     * True when the screen was opened as a picker; together with isSelectSingleProduct it chooses
     * single or multi pick, and onCreate derives canChangeProduct from it.
     */
    private boolean isSelectProducts;
    /**
     * Intent flag read in initTitle to decide whether the batch bar is shown in multi-pick mode;
     * defaults to true.
     */
    private boolean isHaveBatch;
    /**
     * 开启多选之后的商品列表
     */
    private LinkedHashMap<Long, Map<String, String>> checkedProductList;

    /**
     * Column names indexed by the search-type spinner position: 0 searches by barcode, 1 by
     * product name.
     */
    private String[] arrayFilter;
    /**
     * Current search pattern, the trimmed query wrapped in % on both sides; the empty search is
     * therefore %% and productChanged uses its length to tell "no products" from "nothing found".
     */
    private String filterTxt = INIT_FILTER;
    private int nBeforePosition = 0;
    private boolean isReloadList = false;
    private boolean isSelectBarcodeProducts;
    ArrayList<String> removeItems = new ArrayList<>();
    /**
     * Adapter over the current page; it is created on the first load and reused afterwards, and it
     * tracks edit mode and the checked rows.
     */
    private RetailProductListAdapter pAdapter;
    /**
     * Whether the cost-price column may be shown; set from permission 90022 in initPermission.
     */
    private boolean bHasStockPrice;
    /**
     * Whether the stock-quantity column is shown, taken from preferences.
     */
    boolean bHasStockQty = true;
    /**
     * Member-price column is shown for retail configurations and hidden when the configuration is
     * catering.
     */
    private boolean bHasVipPrice = false;
    /**
     * Gate for every list load and for onCheckedChange; initUI sets it to true before loading.
     */
    private boolean bhasProductsInlocal;
    private final int importRequestCode = 1;

    /**
     * Page size given to the list view; it starts at PRODUCT_PAGE_SIZE and is not changed
     * elsewhere.
     */
    private int nPageSize = PRODUCT_PAGE_SIZE;
    /**
     * Column name selected in the search-type spinner; getEditTextByType picks the visible query
     * field from it.
     */
    private String filter;
    /**
     * Selected category id: 0 means no category restriction and is replaced by 500000 when a
     * product is created; other values come from the sidebar rows.
     */
    private long typeID = 0;
    private FloatButton btn_create_product;
    private HorizontalLqkPageView pageNum;
    private LinearLayout ll_blank;
    private LinearLayout ll_product;
    private HorizontalRetailProductListView lv_product;
    private InputScanClearEditText et_input_query;
    private TextView tv_create_title;
    private ScanClearEditText et_query;
    private TextView tv_no_product;
    private RetailProductTypeListView typeListView;
    private ProductTypeListAdapter typeAdapter;
    private ImageView btn_import_export;
    private View processing_batch;
    private View rl_right;
    private Button move;
    private Button delete;
    /**
     * Category id used in place of type 500000 when opening the editor, but only if that category
     * is present in the sidebar.
     */
    private String defaultProductTypeID = "";
    private ProductTypeDialog typeDialog;

    private View batch_operation_l;
    private View batch_operation;
    private TextView batch_canal;
    private TextView batch_select_all;
    private View addType;
    private View addTypeLine;
    /**
     * 右上角确定按钮
     */
    private View confirm_right;
    /**
     * Cleared before opening the export screen so the next onResume skips one category reload;
     * onResume sets it back to true.
     */
    private boolean isNeedUpdate = true;
    private SelectListDialog exportSelectDialog;
    private PopupWindow sendToMail;
    private SimpleSelectAdapter exportSelectAdapter;
    private ArrayList<HashMap<String, String>> exportSelectData;
    private TextView mailSendFail;
    private WaitingDialog exportDialog;
    private PopupWindow popupWindow;
    private ConfirmDialog barcodeUploadDialog;
    private boolean checkProductToPrint;
    /**
     * Status codes passed to the product query; set by the status spinner, and a length of 3 marks
     * the first spinner entry, which afterUpdateProduct treats as no status restriction.
     */
    private int[] productStatus;
    private ConfirmDialog mWarningDialog;
    private boolean isGetProductList;
    private boolean isGetProductListSort;
    private boolean isGetProductName;
    /**
     * IDs waiting for batch-delete confirmation; getBeforeBatchDeleteDialog stores them and
     * deleteProduct reads them on a background thread.
     */
    private long[] checkedProductIDs;
    private LinearLayout pos_auto_listview_outer;
    private ImageView ivScannerProduct;
    private ConfirmDialog beforeBatchDeleteDialog;
    private ProductPermissionEntity productPermissions;
    /**
     * Edit permission from the product permissions, further ANDed with mAllowOwnDiet in
     * initPermission.
     */
    private boolean bHasProductEdit;
    private boolean bHasProductCreate;
    private boolean mAllowOwnDiet;
    /**
     * Whether tapping a row opens the editor; when false the screen behaves as a picker and taps
     * select products.
     */
    private boolean canChangeProduct;
    /**
     * Index of the row last opened in the editor, set by getProductAttributes and used to update
     * or remove that row when the editor returns.
     */
    private int nEditPosition;
    private long nProductID;
    private View firstView;
    /**
     * Holds RxJava subscriptions so onDestroy can dispose a pending batch delete before its
     * callback touches the views.
     */
    private CompositeDisposable destroyDisposable = new CompositeDisposable();
    /**
     * Sidebar edit-icon handler: the first tap on an unselected category only selects it, and a
     * tap on the already activated row opens the category edit dialog.
     */
    View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View parent) {
            TrackViewHelper.trackViewOnClick(parent);
            boolean checked = parent.isActivated();
            // The row's HashMap is stored as the view tag by the type adapter; its "id" value is
            // matched back to a sidebar position.
            HashMap<String, String> item = (HashMap<String, String>) parent.getTag();
            String itemId = item.get("id");
            if (!checked) {
                int position = typeAdapter.findPositionById(itemId);
                performItemClickInTypeListView(position);
                return;
            }
            showTypeDialog(item);
        }
    };
    /**
     * Runs a fresh search from page one on every edit of either query field; clearEtQuery detaches
     * it while clearing text so the clear does not trigger a reload.
     */
    TextWatcher product_query_Watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {
            String text = arg0.toString().trim();

            // Example: typing " tea " gives filterTxt "%tea%"; clearing the field gives "%%", the
            // same as INIT_FILTER.
            filterTxt = "%" + text + "%";
            initProductList(filterTxt, true);

        }
    };
    /**
     * 新建商品按钮
     */
    View.OnClickListener btn_create_product_lsn = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            // Checked at click time so the button refuses creation even when it is visible.
            if (!productPermissions.getHasProductCreatePermission()) {
                ToastUtil.show(R.string.authorization_verification_return);
                return;
            }
            // With no category selected (typeID 0) new products default to type 500000; otherwise
            // they go into the selected category.
            long type = typeID == 0 ? 500000 : typeID;
            String productType = type + "";
            // An empty size list is passed so the clothes editor starts with no colour or size
            // rows.
            List<ClothesSizeInfo> clothesSizeInfos = new ArrayList<>();
            ProductDialogEntity.Builder builder = new ProductDialogEntity.Builder();
            builder.productId("");
            builder.productName("");
            builder.barcode("");
            builder.clothesSizeInfos(clothesSizeInfos);
            builder.price("");
            builder.qty("0");
            builder.showWhere(1);
            builder.stockPrice("");
            builder.type(productType);
            builder.vipPrice("");
            builder.hotKey("");
            builder.priceType("0");
            builder.weight("true");
            builder.barcodeScaleOpen(false);
            builder.scaleCode("");
            builder.plu("0");
            ProductDialogEntity productDialogEntity = builder.build();
            // Industry type 5 routes both create and edit to the clothes editor; every other
            // industry uses the plain product editor.
            boolean clothesMode = LQKVersion.getIndustryType() == 5;
            Intent intent = new Intent(RetailProductList.this, clothesMode ? ClothesProductEditActivity.class : ProductEditActivity.class);
            intent.putExtra("sProductAttributes", productDialogEntity);
            // The editor receives isCreate so it can tell this empty entity from an existing
            // product.
            intent.putExtra("isCreate", true);
            startActivityForResult(intent, REQUEST_CODE_CREATE);
        }
    };
    View.OnClickListener btn_import_export_lsn = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            showPopUpWindow(v);
        }
    };
    /**
     * Product IDs the caller asked to have pre-checked; onCreate copies them into
     * checkedProductList with null row data.
     */
    private long[] selectedProductIDFromFilter;
    /**
     * 焦点商品列表商品点击事件管理
     */
    AdapterView.OnItemClickListener s_listView_Lsn = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
            TrackViewHelper.trackViewOnClick(arg0, view, position);
            if (pAdapter.isEditMode()) {
                clickProductListItem(view, position);
            }
        }
    };
    /**
     * Applies a product returned from the create editor to the list without a full reload where
     * possible.
     */
    private void afterCreateProduct(ProductEntity product) {
        HashMap<String, String> item = productEntityToHashMap(product);
        // With no list shown yet, a full rebuild switches the screen from the empty layout to the
        // list layout.
        if (!bhasProductsInlocal) {
            //空白列表到有列表的变化
            initUI();
        } else {
            // New product goes to the top of the current page so the user sees it at once.
            lv_product.getList().add(0, item);

            // Registers the new row with the list view's change tracking; the last argument 0 is
            // the value this method passes for an insert, while afterUpdateProduct passes 1.
            lv_product.addRemoveItem("" + product.getID(), product.getBarcode(), 0);

            // If the new row is the only one and no search is active, the whole screen is rebuilt
            // so the empty-state views are replaced; otherwise only the view is refreshed.
            if (lv_product.getList().size() == 1 && INIT_FILTER.equals(filterTxt)) {//如果有列表，并且新添了一个产品，则刷新整个界面。
                initUI();
            } else {
                // Transcript mode is turned off before refreshing so the list does not jump to the
                // bottom; it then scrolls to row 0 where the new product sits.
                lv_product.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                lv_product.notifyData();
                lv_product.setListViewPos(0);
                // Reselects the sidebar category of the new product, which reloads the list
                // filtered to that category.
                performItemClickInTypeListView(typeAdapter.findPositionById("" + product.getTypeID()));
            }
        }
    }

    /**
     * Applies an edit result to the row at nEditPosition: removes it on delete, on a status change
     * that the current filter excludes, or on a move to another category.
     */
    private void afterUpdateProduct(Intent data) {
        boolean isDelete = data.getBooleanExtra("isDelete", false);
        boolean isUpdate = data.getBooleanExtra("isUpdate", false);
        if (isDelete) {
            removeProduct();
        }

        // The size check guards against nEditPosition pointing past the list after a page reload.
        if (isUpdate && !lv_product.getList().isEmpty() && lv_product.getList().size() > nEditPosition) {
            Map<String, String> map = (Map<String, String>) lv_product.getList().get(nEditPosition);
            ProductEntity product = (ProductEntity) data.getSerializableExtra("productAttributes");
            // Example: with the status filter on entry 2 (codes {600004}), a product whose status
            // changes away from 600004 no longer belongs on this page and is removed; with the
            // first entry (three codes) it stays.
            if (productStatus.length != 3 && ToastUtil.parseInt(map.get("nProductStatus")) != product.status) {
                //状态有变，删除当前商品
                removeProduct();
            } else {
                // Marks the row as changed in the list view's tracking; 1 is the value used for an
                // update here.
                lv_product.addRemoveItem("" + product.getID(), product.getBarcode(), 1);
                if (nEditPosition >= lv_product.getList().size()) {
                    return;
                }

                // Copies every field of the edited entity over the existing row map, so keys the
                // entity does not supply, such as colour or size, keep their old values.
                HashMap<String, String> item = productEntityToHashMap(product);
                for (Map.Entry<String, String> entry : item.entrySet()) {
                    map.put(entry.getKey(), entry.getValue());
                }

                //类别有变化时，从当前位置移除
                String temp = item.get("nProductType");
                int len = lv_product.getList().size();

                // Only a specific category view (typeID above 0) drops a row whose category
                // changed; the unrestricted view (typeID 0) keeps it.
                if (typeID > 0 && !temp.equals(typeID + "") && len > 0) {
                    if (nEditPosition >= 0 && nEditPosition < len)
                        lv_product.getList().remove(nEditPosition);
                }

                // Refreshes without auto-scrolling; if the last row was removed, productChanged
                // switches to the empty-state text.
                lv_product.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                lv_product.notifyData();

                //列表为空时刷新空状态
                if (lv_product.getList().size() == 0)
                    productChanged();
            }
        }
    }

    /**
     * Moves all checked products into a category picked from a list dialog, then reselects that
     * category so the list shows the moved products.
     */
    private void batchMove() {
        // A null result means nothing to move, so no dialog is shown.
        final long[] ids = pAdapter.getCheckedIds();
        if (ids == null) {
            return;
        }
        // Copies the adapter's types so the indices shown in the picker stay matched to typeList
        // while the dialog is open.
        final ArrayList<HashMap<String, String>> typeList = new ArrayList<>(typeAdapter.getTypes());
        String[] types = new String[typeList.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = typeList.get(i).get("name");
        }
        AccountPickerDialog<String> dialog = new AccountPickerDialog<>(this, types, new AccountPickerDialog.AccountSelectListener() {

            @Override
            public void onSelected(int witch) {
                String typeId = typeList.get(witch).get("id");
                RetailProductBusinessModel db = new RetailProductBusinessModel(RetailProductList.this);
                boolean moved = db.moveProductsToType(ids, typeId);
                // The model is closed right after the single update so the database handle is not
                // held while the UI refreshes.
                db.close();
                if (moved) {
                    ToastUtil.showToast(RetailProductList.this, R.string.pos_product_updated);
                    int po = typeAdapter.findPositionById(typeId + "");
                    // If the target category has no sidebar position, falls back to the last
                    // header row so some list is still shown.
                    if (po < 0) {
                        po = typeAdapter.getLastHeaderIndex();
                    }
                    performItemClickInTypeListView(po);
                } else {
                    ToastUtil.showToast(RetailProductList.this, R.string.pos_product_batch_fail);
                }
                // Leaves batch mode in the UI after either outcome: the batch bar hides and the
                // create button returns.
                processing_batch.setVisibility(View.GONE);
                btn_create_product.setVisibility(View.VISIBLE);
            }

            @Override
            public void onButtonClick(boolean chooseWhat) {
                DialogHelper.onButtonClick(this, chooseWhat);
            }
        });
        dialog.show();
    }

    /**
     * Empties both query fields without firing the search watcher; each field's listener is
     * removed, the text cleared, and the listener re-added.
     */
    private void clearEtQuery() {
        et_query.removeTextChangedListener(product_query_Watcher);
        et_query.setText("");
        et_query.addTextChangedListener(product_query_Watcher);
        et_input_query.removeTextChangedListener(product_query_Watcher);
        et_input_query.setText("");
        et_input_query.addTextChangedListener(product_query_Watcher);
    }

    /**
     * Handles a choice in the export dialog: a null address opens ExportProductActivity, and
     * "mail" shows a popup asking for a mail address before sending the export by mail.
     */
    private void clickExportType(String address) {
        if (address == null) {
            startActivity(new Intent(this, ExportProductActivity.class));
            // Opening the export screen would otherwise trigger a category reload in onResume when
            // it returns; this skips that one reload.
            isNeedUpdate = false;
            if (exportSelectDialog != null) {
                exportSelectDialog.dismiss();
            }
        } else if (StringUtils.isEqual(address, "mail")) {
            // The mail popup and its listeners are built once and reused; later calls only clear
            // the error text and show it again.
            if (sendToMail == null) {
                View outer = View.inflate(this, R.layout.pos_export_mail, null);
                final EditText editText = outer.findViewById(R.id.address);
                final TextView domain = outer.findViewById(R.id.domain);
                mailSendFail = outer.findViewById(R.id.tvError);
                // The domain picker is shown unless settings disable or lock the mail domain; in
                // that case the user types the full address.
                final boolean bIsShouldShowDomain = !(AppSettings.getInstance().isMailDomainDisabled() || AppSettings.getInstance().isMailDomainLocked());
                if (bIsShouldShowDomain) {
                    // A resource flag selects which list of domain suffixes is offered.
                    boolean isChinese = getResources().getBoolean(com.ixsalia.util.R.bool.is_ShowingIndustry);
                    int mailAddressResource;
                    if (isChinese) {
                        mailAddressResource = R.array.pos_mail_address;
                    } else {
                        mailAddressResource = R.array.pos_mail_address_foreign;
                    }
                    final String[] addresses = getResources().getStringArray(mailAddressResource);
                    // A previously saved address is restored as two parts, local part and domain;
                    // without one the field is empty, focused and the keyboard is opened.
                    String[] mails = getIxsaliaPreferenceManager().getExportMailParts();
                    if (mails != null) {
                        editText.setText(mails[0]);
                        domain.setText(mails[1]);
                        outer.requestFocus();
                    } else {
                        editText.setText("");
                        editText.requestFocus();
                        domain.setText(addresses[0]);
                        ToastUtil.showKeyboard(this, editText);
                    }
                    final AccountPickerDialog<String> dialog = new AccountPickerDialog<>(this, addresses, new AccountPickerDialog.AccountSelectListener() {

                        @Override
                        public void onSelected(int witch) {
                            domain.setText(addresses[witch]);
                        }

                        @Override
                        public void onButtonClick(boolean chooseWhat) {
                            DialogHelper.onButtonClick(this, chooseWhat);
                        }
                    });
                    domain.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            TrackViewHelper.trackViewOnClick(arg0);
                            dialog.show();
                        }
                    });
                } else {
                    domain.setVisibility(View.GONE);
                }
                // Focusable popup so the address field can take input; the empty background
                // drawable lets outside touches dismiss it.
                sendToMail = new PopupWindow(outer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                sendToMail.setBackgroundDrawable(new ColorDrawable());
                sendToMail.setOutsideTouchable(true);
                outer.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TrackViewHelper.trackViewOnClick(v);
                        String mail = editText.getText().toString().trim();
                        // The final address is the typed part plus the chosen domain text, or the
                        // typed part alone when no domain is shown.
                        String suffix = bIsShouldShowDomain ? domain.getText().toString() : "";
                        // Checks run in order: empty input first, then network; only when both
                        // pass does the export start on a background thread.
                        if (mail.length() == 0) {
                            mailSendFail.setText(R.string.pos_report_export_mail_no_input);
                        } else if (!NetworkUtil.isNetworkAvailable(RetailProductList.this)) {
                            mailSendFail.setText(R.string.pos_report_export_mail_no_network);
                        } else {
                            mailSendFail.setText(null);
                            // The waiting dialog is cancelled by handler once the thread reports
                            // its result.
                            exportDialog.show();
                            new ProductMailExportThread(mail + suffix).start();
                        }
                    }
                });
                outer.findViewById(R.id.canal).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        TrackViewHelper.trackViewOnClick(arg0);
                        sendToMail.dismiss();
                    }
                });
            }
            // The popup is placed using the export dialog's right and top edges as offsets from
            // the centre.
            Rect rect = new Rect();
            View showView = exportSelectDialog.getDialogView();
            showView.getGlobalVisibleRect(rect);
            int x = rect.right;
            int y = rect.top;
            mailSendFail.setText(null);
            sendToMail.showAtLocation(showView, Gravity.CENTER,
                    x, y);
        }
    }

    /**
     * Central row-click handler: in management mode it toggles a checkbox in batch mode or opens
     * the editor; in picker mode it either returns one product or updates checkedProductList.
     */
    private void clickProductListItem(View view, int position) {
        // Position -1 is ignored so a click with no row behind it does nothing.
        if (position == -1) {
            return;
        }
        if (canChangeProduct) {//是否能点击修改商品
            if (bHasProductEdit) {//是否有对商品的操作权限
                if (pAdapter.isEditMode()) {
                    pAdapter.toggleChecked(view, position);
                    onCheckedChange();
                } else {
                    // Opening the editor additionally needs the edit-or-delete permission; without
                    // it a toast is shown and nothing opens.
                    if (!productPermissions.isHasEditOrDeletePermission()) {
                        ToastUtil.show(R.string.authorization_verification_return);
                        return;
                    }

                    boolean showClothesProduct = LQKVersion.getIndustryType() == 5;
                    // Loads the full editor data for this row and records its index in
                    // nEditPosition; 4 is the showWhere value used for edits, while create uses 1.
                    ProductDialogEntity productDialogEntity = getProductAttributes(position, 4);
                    Intent intent = new Intent(RetailProductList.this, showClothesProduct ? ClothesProductEditActivity.class
                            : ProductEditActivity.class);
                    intent.putExtra("sProductAttributes", productDialogEntity);
                    intent.putExtra("isCreate", false);
                    //跳转到编辑页面
                    startActivityForResult(intent, REQUEST_CODE_UPDATE);
                }

            }
        } else {
            Map<String, String> item = (Map<String, String>) lv_product
                    .getList().get(position);

            // Single pick returns at once; the chosen id is also stored in preferences before the
            // result is set.
            if (isSelectSingleProduct) {
                long itemId = Long.parseLong(item.get("_id"));
                getIxsaliaPreferenceManager().setSelectedProductId(itemId);
                AppLogger.log("select goods is ", "productID" + itemId + "sProductName" + item.get("sProductName"));
                Bundle b = new Bundle();
                // Barcode-scale pickers receive a BarScaleProductEntity built from the row, with
                // nSpareField3 parsed as the scale code; other callers get id, name and sale
                // price.
                if (isSelectBarcodeProducts) {
                    BarScaleProductEntity.Builder builder = new BarScaleProductEntity.Builder();
                    builder.setName(item.get("sProductName"));
                    builder.setPrice(item.get("fSalePrice"));
                    builder.setScaleCode(ToastUtil.parseInt(item.get("nSpareField3")));
                    builder.setBarcode(item.get("sBarcode"));
                    BarScaleProductEntity entity = builder.build();
                    entity.setProductId(String.valueOf(itemId));
                    b.putSerializable("barcodeProducts", entity);

                } else {
                    //存的是商品ID和名字，还有原价
                    b.putLong("_id", itemId);
                    b.putString("name", item.get("sProductName"));
                    b.putString("price", item.get("fSalePrice"));
                }
                // The result is added to the intent that started this activity, so the caller also
                // gets its own extras back.
                setResult(RESULT_OK, getIntent().putExtras(b));
                finish();
            } else {
                // Reads the checked state before the toggle below, so an already checked product
                // is removed from checkedProductList and an unchecked one is added.
                boolean isCheck = pAdapter.isChecked(item);
                long productId = ToastUtil.parseLong(item.get("_id"));
                if (isCheck) {
                    checkedProductList.remove(productId);
                } else {
                    checkedProductList.put(productId, item);
                }
            }
        }
        // In multi-pick mode the checkbox itself is toggled after checkedProductList was updated
        // above, and the batch buttons are refreshed.
        if (isSelectProducts && !isSelectSingleProduct) {
            //如果是多选商品模式，不是单选商品模式(有checkBox)
            pAdapter.toggleChecked(view, position);
            onCheckedChange();
        }
    }

    /**
     * Starts the export flow; in data mode 1 the basic data is downloaded first and the export
     * dialog opens only after a successful download.
     */
    private void exportFile() {

        if (LQKConfiguration.getInstance().getDataMode() == 1) {
            // Data mode 1 needs the network for that download, so without it only a toast is
            // shown.
            if (!NetworkUtil.isNetworkAvailable(RetailProductList.this)) {
                ToastUtil.show(R.string.pos_report_export_mail_no_network);
            } else {
                final OrdinaryDataDialog dialog = new OrdinaryDataDialog(this,
                        new OrdinaryDataDialog.Callback() {

                            @Override
                            public void onSuccess() {
                                setExport();
                                popupWindow.dismiss();
                                // 关闭模态框
                            }

                            @Override
                            public void onFailure(final int error) {

                                ToastUtil.show(com.ixsalia.rhodolite.R.string.pos_download_basic_info_data_failure);
                            }
                        });
                dialog.show();
                dialog.startDownload();
            }
        } else {
            setExport();
            popupWindow.dismiss();
        }

    }

    /**
     * Wires every listener once after the views exist; onCreate calls it after
     * getComponentsInThisView and before initUI.
     */
    private void getAllListenerEvents() {
        if (AmountFormatter.isCameraScanSupported()) {
            // The camera scan button opens the barcode scanner; the scanned code is picked up
            // later in onWindowFocusChanged.
            ivScannerProduct.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                Intent intent = new Intent(RetailProductList.this, BarcodeScannerActivity.class);
                intent.putExtra("ScanBarcodeType", 2);
                startActivity(intent);
            });
        } else {
            ivScannerProduct.setVisibility(View.GONE);
        }
        // After each page load in batch mode the adapter recounts checked rows so the select-all
        // label and button states match the new page.
        lv_product.setOnLoadLsn(() -> {
            //加载商品完成之后计算

            if (pAdapter.isEditMode()) {
                pAdapter.countChecked();
                onCheckedChange();
            }
        });

        //创建产品按钮
        btn_create_product.setOnClickListener(btn_create_product_lsn);
        btn_import_export.setOnClickListener(btn_import_export_lsn);
        //商品列表的item点击监听事件
        lv_product.setOnItemClickListener(s_listView_Lsn);
        //根据输入的商品编码查找商品
        et_query.addTextChangedListener(product_query_Watcher);
        et_input_query.addTextChangedListener(product_query_Watcher);
        // Empty placeholder row shown when the current page has no items; initProductList toggles
        // it.
        firstView = findViewById(com.ixsalia.meituan.R.id.first_blank_item);
        // Hides or shows the optional columns on every row in ll_blank according to the permission
        // flags read in initPermission.
        setLineVi(bHasStockPrice, com.ixsalia.rhodolite.R.id.tv_stock_price);
        setLineVi(bHasStockQty, com.ixsalia.rhodolite.R.id.tv_product_qty);
        setLineVi(bHasVipPrice, com.ixsalia.rhodolite.R.id.tv_vip_price);
    }

    /**
     * Builds the batch-delete confirmation once and reuses it; the IDs are stored in a field on
     * each call so a confirm deletes the current selection.
     */
    private ConfirmDialog getBeforeBatchDeleteDialog(long[] ids) {
        checkedProductIDs = ids;
        if (beforeBatchDeleteDialog == null) {
            beforeBatchDeleteDialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {

                @Override
                public void onCancel() {
                    beforeBatchDeleteDialog.cancel();
                }

                @Override
                public void onConfirm() {
                    deleteProduct();
                }

                @Override
                public void onDismiss() {
                }
            });
            beforeBatchDeleteDialog.setMessage(getString(R.string.pos_product_batch_delete_prompt));
        }
        return beforeBatchDeleteDialog;
    }

    /**
     * get view in this viewGroup
     */
    private void getComponentsInThisView() {

        btn_create_product = findViewById(com.ixsalia.rhodolite.R.id.btn_create_product);
        pageNum = findViewById(com.ixsalia.rhodolite.R.id.page_num);
        ll_blank = findViewById(com.ixsalia.meituan.R.id.ll_blank_views);
        ll_product = findViewById(com.ixsalia.meituan.R.id.ll_product);
        // The product list belongs to the paging view, so page changes and list data share one
        // owner.
        lv_product = pageNum.getProductListView();
        lv_product.setPageSize(nPageSize);
        tv_create_title = findViewById(com.ixsalia.rhodolite.R.id.tv_create_title);
        et_query = findViewById(com.ixsalia.meituan.R.id.et_query);
        et_input_query = findViewById(com.ixsalia.rhodolite.R.id.et_input_query);
        tv_no_product = findViewById(com.ixsalia.rhodolite.R.id.tv_no_product);
        btn_import_export = findViewById(com.ixsalia.rhodolite.R.id.btn_import_export);
        initTypeList();
        intiBatch();

        // A stored path of -1 means the user has not yet chosen, so the prompt is shown; confirm
        // stores 1 and cancel stores 0, so it is not shown again.
        int path = LQKConfiguration.getInstance().getBarcodeUploadPath();
        if (path == -1) {
            barcodeUploadDialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {

                @Override
                public void onDismiss() {
                }

                @Override
                public void onConfirm() {
                    LQKConfiguration.getInstance().setBarcodeUploadPath(1);
                }

                @Override
                public void onCancel() {
                    LQKConfiguration.getInstance().setBarcodeUploadPath(0);
                }
            });
            barcodeUploadDialog.setTitleText(getString(R.string.barcode_upload_title));
            barcodeUploadDialog.setMessage(getString(R.string.barcode_upload_message));
            barcodeUploadDialog.setCancelText(getString(R.string.barcode_upload_cancel));
            barcodeUploadDialog.setConfirmText(getString(R.string.barcode_upload_ok));
            // The prompt is half the screen width.
            barcodeUploadDialog.setWidth(getResources().getDisplayMetrics().widthPixels / 2);
            barcodeUploadDialog.show();
        }

        Spinner sp_product_status = findViewById(com.ixsalia.rhodolite.R.id.sp_product_status);
        String[] filterStatusEntry = getResources().getStringArray(com.ixsalia.rhodolite.R.array.product_status);
        ArrayAdapter<String> filterArrayAdapter = new ArrayAdapter<>(this, R.layout.item_spinselect, filterStatusEntry);
        filterArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_product_status.setAdapter(filterArrayAdapter);
        sp_product_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                // Maps the three spinner entries to status-code sets; entry 0 holds all three
                // codes and is the case afterUpdateProduct recognises by length 3.
                switch (position) {
                    case 0:
                        productStatus = new int[]{600001, 600002, 600004};
                        break;
                    case 1:
                        productStatus = new int[]{600001, 600002};
                        break;
                    case 2:
                        productStatus = new int[]{600004};
                        break;
                }
                // Any status change restarts the list from page one with the search pattern reset
                // to %%.
                initProductList(INIT_FILTER, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sp_product_status.setSelection(0);
    }


    /**
     * Returns the query field for the current search column: name search uses et_input_query, all
     * other columns use et_query, and the other field is hidden.
     */
    public ScanClearEditText getEditTextByType() {
        if (filter != null && filter.equals("sProductName")) {
            et_query.setVisibility(View.GONE);
            et_input_query.setVisibility(View.VISIBLE);
            return et_input_query;
        } else {
            // INVISIBLE rather than GONE keeps the name field's space in the layout while the
            // barcode field is shown.
            et_input_query.setVisibility(View.INVISIBLE);
            et_query.setVisibility(View.VISIBLE);
            return et_query;
        }


    }

    /**
     * Builds the editor entity for one row by combining the row map with extra JSON, dialog
     * settings and same-style variants from the database; it also records position in
     * nEditPosition.
     */
    private ProductDialogEntity getProductAttributes(int position, int showWhere) {
        nEditPosition = position;
        Map<String, String> item = (Map<String, String>) lv_product.getList().get(position);
        String id = item.get("_id");
        // Round-trips the id through Long, so a non-numeric "_id" throws NumberFormatException
        // here.
        String productID = "" + Long.valueOf(id + "");
        // String concatenation turns a missing key into the text "null", so these values are never
        // Java null.
        String productName = "" + item.get("sProductName");
        String barcode = "" + item.get("sBarcode");
        String costPrice = "" + item.get("fStockPrice");
        String productType = "" + item.get("nProductType");
        // Products in type 500000 are shown to the editor under the default category when that
        // category is in the sidebar.
        if (String.valueOf(500000L).equals(productType)) {
            boolean hasDefaultType = typeAdapter.findPositionById(defaultProductTypeID) >= 0;
            productType = hasDefaultType ? defaultProductTypeID : item.get("nProductType");
        }
        String price = "" + item.get("fSalePrice");
        // Prices and stock are reformatted for display before they reach the editor.
        price = ToastUtil.formatNumber(this, price, true);
        String stock = "" + item.get("nStockQty");
        stock = ToastUtil.formatNumber(stock, false, false, 3);
        String priceVip = "" + item.get("fDiscountSalePrice");
        priceVip = ToastUtil.formatNumber(this, priceVip, true);
        String nSpareField3 = item.get("nSpareField3");
        String weightFlag = item.get("weightFlag");
        RetailProductBusinessModel ext = new RetailProductBusinessModel(this);
        // The pair holds the extra JSON first and the stored image data second.
        Pair<String, String> pair = ext.loadProductExtras(productID);
        String json = pair.first, images = pair.second;
        ext.close();

        String origin = "", introduce = "", imgUrls = "";
        double coupon = 0;
        try {
            // Origin, ingredient text, extra coupon and the default image URLs come from the JSON;
            // a missing key falls back to the given default, and bad JSON leaves all four at their
            // defaults.
            if (!TextUtils.isEmpty(json)) {
                JSONObject extra = new JSONObject(json);
                origin = extra.optString("placeOfOrigin", "");
                introduce = extra.optString("ingredientDescription", "");
                coupon = extra.optDouble("extraCoupon", 0);
                imgUrls = extra.optString("default", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ProductExtModel db = new ProductExtModel(this);
        ProductDialogEntity ent = db.loadProductDialog(productID);
        db.close();

        List<ClothesSizeInfo> clothesSizeInfos = new ArrayList<>();
        RetailProductBusinessModel model = new RetailProductBusinessModel(this);
        //款式id
        String styleId = item.get("parentId");
        // Loads every product sharing this row's parentId so the clothes editor can show all
        // colour and size variants of the style.
        ArrayList<ProductEntity> productEntityArrayList = model.getProductsByParentId(styleId, true);

        model.close();

        if (productEntityArrayList != null && !productEntityArrayList.isEmpty()) {
            for (ProductEntity productEntity : productEntityArrayList) {
                ClothesSizeInfo clothesSizeInfo = productEntity.getClothesSizeInfo();
                clothesSizeInfos.add(clothesSizeInfo);
            }
        } else {
            //没有同款商品时，用当前行的颜色和尺码构造
            int colorId = StringUtil.toInt(item.get("color"));
            String colorName = item.get("colorName");
            ColorInfo colorInfo = new ColorInfo(colorId, colorName, false, true, StringUtil.toLong(item.get("colorID")));

            SizeInfo sizeInfo = new SizeInfo(item.get("size"), StringUtil.toLong(item.get("sizeID")), false, true, StringUtil.toLong(item.get("sizeGroupID")));
            // Stock is parsed as a double and truncated, so "12.7" becomes 12; a missing or
            // non-numeric nStockQty throws here.
            ClothesSizeInfo clothesSizeInfo = new ClothesSizeInfo(colorInfo, sizeInfo, Double.valueOf(item.get("nStockQty")).intValue(), true, System.currentTimeMillis(), 0.0);
            clothesSizeInfos.add(clothesSizeInfo);
        }

        List<ProductPicture> urls = null;
        try {
            //解析本地图片、多图片数据
            urls = ProductHelper.INSTANCE.parsePicturesWithFallback(Long.parseLong(productID), imgUrls, images);
        } catch (JSONException e) {
            e.printStackTrace();
            //返回一个空集合
            urls = new ArrayList<>();
        }

        ProductDialogEntity.Builder builder = new ProductDialogEntity.Builder();
        builder.productId(productID);
        builder.imgUrls(urls);
        builder.productName(productName);
        builder.barcode(barcode);
        builder.price(price);
        builder.qty(stock);
        builder.showWhere(showWhere);
        builder.stockPrice(costPrice);
        // The same cost value is given to both stockPrice and costPrice.
        builder.costPrice(costPrice);
        builder.type(productType);
        builder.vipPrice(priceVip);
        builder.hotKey(ent.getHotKey());
        builder.priceType(ent.getPriceType());
        builder.weight(weightFlag);
        builder.barcodeScaleOpen(ent.isBarcodeScaleOpen());
        builder.plu(ent.getPlu());
        builder.scaleCode(nSpareField3);
        builder.parentProductId(styleId);
        builder.productSpecification(ent.getProductSpecification());
        builder.guaranteePeriod(ent.getGuaranteePeriod());
        builder.productOrigin(origin);
        builder.extraCoupon(coupon);
        builder.partInMemberPoint(ent.isPartInMemberPoint());
        builder.productStatus(ToastUtil.parseInt(item.get("nProductStatus")));
        builder.ingredientDescription(introduce);
        builder.clothesSizeInfos(clothesSizeInfos);

        ProductDialogEntity productDialogEntity = builder.build();
        // The style id is set on the built entity as well as through the builder.
        productDialogEntity.setParentProductID(styleId);
        return productDialogEntity;
    }

    /**
     * Collects the checked IDs and asks for confirmation; a null ID array shows no dialog.
     */
    private void goBatchDelete() {
        long[] ids = pAdapter.getCheckedIds();
        AppLogger.log(Arrays.toString(ids));
        if (ids == null) {
            return;
        }
        ConfirmDialog dialog = getBeforeBatchDeleteDialog(ids);
        dialog.show();
    }

    /**
     * Returns whether at least one product matches the all-products query, reading at most one
     * page of 10 rows.
     */
    private boolean hasProductsInlocal() {
        UserLoginDb userLoginDb = new UserLoginDb(this);
        String[] mFilter;
        Cursor c;
        String sql;
        RetailProductBusinessModel db = new RetailProductBusinessModel(this);
        sql = db.buildQuerySql(INIT_FILTER, 1);
        int productCount = 0;
        if (sql != null) {
            mFilter = db.buildFilterArgs(INIT_FILTER);
            c = userLoginDb.queryPage(sql, mFilter, 10, 0);
            productCount = c.getCount();
            c.close();
            db.close();
        }
        return productCount > 0;
    }

    /**
     * Reads display and permission flags; mAllowOwnDiet must be set before this call because edit
     * and create permissions are ANDed with it.
     */
    private void initPermission() {
        bHasStockQty = getIxsaliaPreferenceManager().isShowProductQty();
        bHasVipPrice = !LQKConfiguration.getInstance().isCatering();
        String posMode = getIxsaliaPreferenceManager().getPosMode();
        // Row editing is first allowed only in pos mode "1200"; onCreate later replaces this with
        // the picker check.
        canChangeProduct = "1200".equals(posMode);
        PermissionChecker permissionChecker = new PermissionChecker(this);
        bHasProductEdit = productPermissions.getHasProductEditPermission();
        bHasProductCreate = productPermissions.getHasProductCreatePermission();
        bHasStockPrice = permissionChecker.hasPermission(90022);//是否有成本价权限
        permissionChecker.close();
        bHasProductEdit = bHasProductEdit && mAllowOwnDiet;
        bHasProductCreate = bHasProductCreate && mAllowOwnDiet;
    }

    /**
     * Reloads the product list for the current category, status set and search pattern; resetPage
     * starts again from page one, otherwise the current list state is kept.
     */
    private void initProductList(String initFilter, boolean resetPage) {
        // Nothing is queried until initUI has marked the screen as having products.
        if (!bhasProductsInlocal) {
            return;
        }

        if (resetPage) {
            lv_product.initData();
            // A reset clears the remembered product id and marks the load as a full reload.
            nProductID = -1;
            isReloadList = true;
        } else {
            isReloadList = false;
        }
        // Gives the list the floating create button so the list view can show or hide it while
        // scrolling.
        lv_product.setButtonFloat(btn_create_product);
        RetailProductBusinessModel model = new RetailProductBusinessModel(this);
        int posId = LQKConfiguration.getInstance().getPosId();
        String sql = model.buildProductListSql(productStatus, posId, typeID);
        String[] filter = model.buildFilterArgs(initFilter);
        // Row map keys loaded for each product; adapters and getProductAttributes read rows by
        // these names.
        String[] from = new String[]{"sBarcode", "sProductName", "fSalePrice", "nStockQty", "fStockPrice", "nProductType", "fDiscountSalePrice", "nSpareField3", "nSpareField4", "sSpareField1", "nSpareField5", "nProductStatus", "color", "size", "colorID", "sizeID", "sizeGroupID", "parentId", "colorName"};
        // checkedProductList is passed so rows already picked are shown checked as pages load.
        lv_product.setData(this, sql, filter, from, checkedProductList);
        // Counts all matches separately from the paged query so the page bar can show the total.
        int totalCount = model.countProducts(productStatus, posId, typeID, initFilter);
        pageNum.setTotalItemCount(totalCount, PRODUCT_PAGE_SIZE);
        if (EmptyUtil.isEmpty(lv_product.getList().size())) {
            firstView.setVisibility(View.VISIBLE);
        } else {
            firstView.setVisibility(View.GONE);
        }
        // The adapter is created once with a row callback into clickProductListItem, then only
        // given the new list on later loads.
        if (pAdapter == null) {
            pAdapter = new RetailProductListAdapter(this, lv_product.getList(), lv_product, bHasStockPrice, (view, position) -> clickProductListItem(view, position));
        } else {
            pAdapter.setItems(lv_product.getList());
        }
        lv_product.setAdapter(pAdapter);
        // Updates the empty-state and batch-button visibility for the freshly loaded rows.
        productChanged();
        lv_product.initTouch();
    }

    /**
     * Sets up the search-type spinner; position 0 searches barcodes and position 1 names, and each
     * switch clears and focuses the matching field.
     */
    private void initSearchMessage() {
        Spinner searchType = findViewById(com.ixsalia.rhodolite.R.id.sp_product_query);
        String[] searchedEntry = {getString(com.ixsalia.rhodolite.R.string.product_search_filter_barcode), getString(com.ixsalia.rhodolite.R.string.product_search_filter_product_name)};
        final String[] queryHint = {getString(com.ixsalia.rhodolite.R.string.product_search_filter_barcode_hint), getString(com.ixsalia.rhodolite.R.string.product_search_filter_product_name_hint)};
        arrayFilter = new String[]{"sBarcode", "sProductName"};
        ArrayAdapter<String> searchedArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinselect, searchedEntry);
        searchedArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchType.setAdapter(searchedArrayAdapter);
        searchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                // The column must be stored before getEditTextByType, which chooses the visible
                // field from it.
                filter = arrayFilter[position];
                EditText editText = getEditTextByType();
                // Clearing the text fires the search watcher, which reloads the list with %%.
                editText.setText("");
                editText.requestFocus();
                editText.selectAll();
                editText.setHint(queryHint[position]);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        searchType.setSelection(0);
        // Set directly as well, so the correct field is chosen before the spinner delivers its
        // first selection.
        filter = arrayFilter[0];
        EditText editText = getEditTextByType();
        editText.setHint(queryHint[0]);
        editText.requestFocus();
    }

    /**
     * Switches the adapter into checkbox mode, if it exists yet, and refreshes the batch buttons.
     */
    private void initSelectBatchStatus() {
        if (pAdapter != null) {
            pAdapter.setEditMode(true);
        }
        onCheckedChange();
    }

    /**
     * Hides the management controls when rows cannot be edited, and in multi-pick mode turns on
     * checkboxes and shows the confirm button that returns the selection.
     */
    private void initTitle() {
        if (!canChangeProduct || !bHasProductEdit) {
            addType.setVisibility(View.INVISIBLE);
            addTypeLine.setVisibility(View.INVISIBLE);

            btn_import_export.setVisibility(View.GONE);

            batch_operation.setVisibility(View.GONE);
            btn_create_product.setVisibility(View.GONE);

        }
        if (isSelectProducts && !isSelectSingleProduct) {

            initSelectBatchStatus();
            lv_product.notifyData();
            // The batch bar is shown in multi-pick mode unless the caller passed isHaveBatch
            // false.
            if (isHaveBatch) {
                processing_batch.setVisibility(View.VISIBLE);
            } else {
                processing_batch.setVisibility(View.GONE);
            }
            confirm_right = findViewById(R.id.confirm_right);
            confirm_right.setVisibility(View.VISIBLE);
            confirm_right.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    onClickSure();

                }
            });
        }

    }

    /**
     * Creates the category dialog and its callbacks; every successful create, update or delete
     * reloads the sidebar and closes the dialog.
     */
    private void initTypeDialog() {
        typeDialog = new ProductTypeDialog(this);
        typeDialog.setOnTypeChangeListener(new ProductTypeDialog.OnTypeChangeListener() {

            @Override
            public void onUpdated(boolean updated, String newId, String name,
                                      boolean showOnCash) {

                if (updated) {
                    typeAdapter.reload();
                    typeDialog.cancel();
                }
            }

            @Override
            public void onCreated(boolean created, String newId, String name,
                                      boolean showOnCash) {
                if (created) {
                    typeAdapter.reload();
                    typeDialog.cancel();
                    // After a create the new category is selected, which loads its (empty) product
                    // list.
                    int po = typeAdapter.findPositionById(newId);

                    performItemClickInTypeListView(po);
                }

            }

            @Override
            public void onDeleted(boolean deleted, String id, String fullTypeV2) {
                if (deleted) {
                    typeAdapter.reload();
                    typeDialog.cancel();
                    // After a delete, selects the entry just before the last header index, the
                    // lowest position performItemClickInTypeListView accepts.
                    performItemClickInTypeListView(typeAdapter.getLastHeaderIndex() - 1);
                }
            }
        });
    }

    /**
     * Builds the category sidebar and the single-choice click handler that turns a sidebar row
     * into typeID and reloads the list.
     */
    private void initTypeList() {
        addTypeLine = findViewById(R.id.line);
        addType = findViewById(com.ixsalia.rhodolite.R.id.addType);
        addType.setOnClickListener(new View.OnClickListener() {//创建类别
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                showTypeDialog(null);//新增类别，弹出类别的修改框
            }
        });
        typeListView = findViewById(com.ixsalia.vip.R.id.type_body);
        // The adapter gets the edit permission and the edit-icon listener, so rows can show a
        // control for editing the category.
        typeAdapter = new ProductTypeListAdapter(this, typeListView, bHasProductEdit, updateClickListener, isSelectProducts);
        typeListView.setAdapter(typeAdapter);
        typeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        int po = typeAdapter.getLastHeaderIndex();
        // Starts with the last header row checked.
        typeListView.setItemChecked(po, true);
        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                BaseAdapter adapter = typeAdapter;
                // Header rows have no adapter item, so their map is null; the view's tag is tried
                // next.
                HashMap<String, String> map = (position - typeListView.getHeaderViewsCount() < 0) ? (null)
                        : ((HashMap<String, String>) adapter
                        .getItem(position
                                - typeListView.getHeaderViewsCount()));
                if (map == null && view != null) {
                    map = (HashMap<String, String>) view.getTag();
                }
                // A row without a map or id gets -1, which is then resolved by position below.
                long typeID = (map == null) ? (-1) : (StringUtil.toLong(map.get("id")));

                if (typeID < 0) {
                    AppLogger.log("position=" + position);
                    // For header rows, position 1 means no category restriction (0) and position 2
                    // means type 500000; any other unresolved position keeps typeID unchanged.
                    if (position == 1) {
                        typeID = 0;
                    } else if (position == 2) {
                        typeID = 500000L;
                    }
                }

                if (typeID >= 0) {
                    RetailProductList.this.typeID = typeID;
                }
                // In multi-pick mode checkboxes stay on across category changes and the cost
                // column is hidden; in management mode any open batch operation is closed.
                if (isSelectProducts) {
                    if (!isSelectSingleProduct) {
                        initSelectBatchStatus();
                        // 如果是 选择批量操作的商品，不出现成本价
                        setLineVi(false, com.ixsalia.rhodolite.R.id.tv_stock_price);
                    }
                } else {
                    setOpenBatchOperation(false);
                }
                if (!bhasProductsInlocal) {
                    return;
                }
                AppLogger.log("" + btn_create_product.isShow);
                // Brings back the create button if scrolling had hidden it.
                if (!btn_create_product.isShow) {
                    btn_create_product.show();
                }
                showProductListUI();


                if (typeID >= 0) {
                    RetailProductList.this.typeID = typeID;
                    initProductList(INIT_FILTER, true);
                    AppLogger.log("更新商品列表");
                }

            }
        });
    }

    /**
     * Rebuilds the list screen from scratch: clears the search without firing the watcher, shows
     * the list layout and loads page one for %%.
     */
    private void initUI() {
        clearEtQuery();//清楚数据
        bhasProductsInlocal = true;
        if (bhasProductsInlocal) {
            showProductListUI();
            initProductList(INIT_FILTER, true);
        } else {
            showCreateUI();
            batch_operation.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the batch bar views and wires its buttons; the meaning of move and delete depends on
     * picker mode, so isSelectProducts must already be set.
     */
    private void intiBatch() {
        rl_right = findViewById(com.ixsalia.wallet.R.id.rl_right);
        batch_operation_l = findViewById(com.ixsalia.vip.R.id.batch_operation_l);
        batch_canal = findViewById(com.ixsalia.vip.R.id.batch_canal);
        batch_canal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Cancelling closes batch mode, and the list is redrawn so checkboxes disappear.
                setOpenBatchOperation(false);
                lv_product.notifyData();//刷新一下列表
            }
        });
        batch_select_all = findViewById(com.ixsalia.vip.R.id.batch_select_all);
        batch_operation = findViewById(com.ixsalia.vip.R.id.batch_operation);
        processing_batch = findViewById(com.ixsalia.rhodolite.R.id.processing_batch);
        batch_operation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                setOpenBatchOperation(true);
                lv_product.notifyData();
            }
        });

        move = findViewById(com.ixsalia.rhodolite.R.id.move);
        delete = findViewById(R.id.delete);
        if (isSelectProducts) {//选中商品
            // In multi-pick mode the move button clears the selection on this page and the delete
            // button takes over as select-all.
            if (!isSelectSingleProduct) {//不是单选商品模式
                move.setText(com.ixsalia.rhodolite.R.string.pos_clear_select_product);
                move.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackViewHelper.trackViewOnClick(v);
                        pAdapter.uncheck(null);
                        // Only rows on the current page are removed from checkedProductList; picks
                        // from other pages or categories remain.
                        for (Map<String, String> item : pAdapter.items) {
                            checkedProductList.remove(ToastUtil.parseLong(item.get("_id")));
                        }
                        pAdapter.uncheck(null);
                        delete.setEnabled(true);
                        lv_product.notifyData();
                    }
                });
                delete.setEnabled(true);
                // batch_select_all is reassigned before its listener is attached below, so the
                // select-all listener lands on the delete button in this mode.
                batch_select_all = delete;//全选按钮与多选模式中间按钮交换
            }
        } else {
            move.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    batchMove();
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    // Delete permission is checked at click time before any confirmation is shown.
                    if (!productPermissions.getHasProductDeletePermission()) {
                        ToastUtil.show(R.string.authorization_verification_return);
                        return;
                    }
                    goBatchDelete();
                }
            });
        }
        batch_select_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Toggles the whole page: all checked becomes none, otherwise all rows are
                // checked, and checkedProductList follows row by row.
                if (pAdapter.isAllChecked()) {
                    pAdapter.uncheck(null);
                    for (Map<String, String> item : pAdapter.items) {
                        checkedProductList.remove(ToastUtil.parseLong(item.get("_id")));
                    }
                } else {
                    pAdapter.check(null);
                    for (Map<String, String> item : pAdapter.items) {
                        checkedProductList.put(ToastUtil.parseLong(item.get("_id")), item);
                    }
                }
                onCheckedChange();
                lv_product.notifyData();
            }
        });

        /**
         * 监听底部页面
         * **/
        pageNum.setPageChangeListener(new HorizontalLqkPageView.PageChangeListener() {
            @Override
            public void onPageChanged(int newPageIndex, boolean resetPage) {
                // Resets the checked count before the new page loads; the load callback set in
                // getAllListenerEvents recounts it in edit mode.
                pAdapter.setCheckedCount(0);
                lv_product.setListPage(newPageIndex);
            }
        });
    }

    /**
     * Confirm handler for multi-pick mode: either prints the picked products or returns them in
     * the result, then always closes the screen.
     */
    private void onClickSure() {
        boolean selectAll = false;
        if (pAdapter != null) {
            selectAll = pAdapter.isSelectAll();
        }
        // In print mode an empty selection does nothing and keeps the screen open; with no receipt
        // printer only a toast is shown before closing.
        if (checkProductToPrint) {
            ReceiptPrintModel receiptPrintMoudle = ReceiptPrintModel.getInstance(this);
            if (checkedProductList.size() == 0) {
                return;
            }
            if (PrintersProvider.getInstance(this).getReceiptPrinters().size() == 0) {
                ToastUtil.show(com.ixsalia.rhodolite.R.string.pos_please_connect_receiptr);
            } else {
                ToastUtil.show(com.ixsalia.rhodolite.R.string.pos_check_product_toast_print);
                receiptPrintMoudle.print(receiptPrintMoudle.buildProductJobs(checkedProductList), null);
            }
        } else {
            ArrayList<Long> list = new ArrayList<>();
            ArrayList<String> nameList = new ArrayList<>();
            if (typeID == 0 && selectAll) {
                if (!checkedProductList.isEmpty()) {
                    // IDs are returned in insertion order of checkedProductList; preselected
                    // entries with null row data add an ID but no name.
                    for (long key : checkedProductList.keySet()) {
                        Map<String, String> value = checkedProductList.get(key);
                        list.add(key);
                        if (value != null) {
                            nameList.add(value.get("sProductName"));
                        }
                    }
                }
                selectAll = true;
            } else {
                if (!checkedProductList.isEmpty()) {
                    for (long key : checkedProductList.keySet()) {
                        Map<String, String> value = checkedProductList.get(key);
                        list.add(key);
                        if (value != null) {
                            nameList.add(value.get("sProductName"));
                        }
                    }
                }
            }
            Bundle data = new Bundle();
            data.putBoolean("isSelectAll", selectAll);
            if (isGetProductName) {
                data.putStringArray("names", getStringArray(nameList));
            }
            if (isGetProductList) {
                // The raw map and the wrapped sorted form use the same key, so when both flags are
                // set the wrapped form replaces the raw one.
                data.putSerializable("checkedProductList", checkedProductList);
            }
            if (isGetProductListSort) {
                data.putSerializable("checkedProductList", new MapWrapperEntity<>(checkedProductList));
            }
            data.putLongArray("IDs", getLongArray(list));
            setResult(RESULT_OK, getIntent().putExtras(data));
        }
        finish();

    }

    /**
     * 左边类别点击事件
     *
     * @param position
     */
    private void performItemClickInTypeListView(int position) {
        if (position >= typeAdapter.getLastHeaderIndex() - 1) {
            if (pAdapter != null) {
                // Leaves batch edit mode before the reload so the new list starts without
                // checkboxes.
                pAdapter.setEditMode(false);
            }
            // Calls the listener with a null view, so the handler must resolve the category from
            // the adapter item or from the position.
            typeListView.getOnItemClickListener().
                    onItemClick(typeListView, null, position, 0);
            typeListView.setItemChecked(position, true);
            typeListView.setSelection(position);
        }
    }

    /**
     * Chooses between the list and the empty-state text after each load or removal.
     */
    private void productChanged() {
        if (lv_product.getList().size() == 0) {
            // Example: "%%" has length 2 and shows the no-products text; any search such as "%a%"
            // has length 3 or more and shows the not-found text.
            if (filterTxt.length() > 2) {
                tv_no_product.setText(R.string.pos_product_not_find);
            } else {
                tv_no_product.setText(R.string.pos_no_product);
            }
        }

        if (lv_product.getList().size() == 0) {
            ll_product.setVisibility(View.GONE);
            AppLogger.log("ll_product GONE");
            tv_no_product.setVisibility(View.VISIBLE);
            batch_operation.setVisibility(View.GONE);
        } else {
            // The batch button appears only for users who can edit and only in management mode.
            if (bHasProductEdit && canChangeProduct) {
                batch_operation.setVisibility(View.VISIBLE);
            }

            ll_product.setVisibility(View.VISIBLE);
            tv_no_product.setVisibility(View.GONE);

        }
    }

    @NonNull
    private HashMap<String, String> productEntityToHashMap(ProductEntity product) {
        HashMap<String, String> item = new HashMap<>();
        item.put("_id", "" + product.getID());
        item.put("sProductName", "" + product.getName());
        item.put("sBarcode", "" + product.getBarcode());
        item.put("fStockPrice", "" + product.getStockPrice());

        item.put("nProductType", "" + product.getTypeID());
        item.put("fSalePrice", "" + product.getPrice());
        item.put("nStockQty", "" + product.getQuantity());

        item.put("fDiscountSalePrice", "" + product.getMemberPrice());
        item.put("nSpareField3", "" + product.getnSpareField3());
        item.put("nSpareField4", "" + product.priceType);
        item.put("nProductStatus", "" + product.getStatus());
        return item;
    }

    /**
     * Removes the row at nEditPosition, then reselects the current category to reload it, or
     * rebuilds the whole screen when the page is left empty.
     */
    private void removeProduct() {
        lv_product.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        int size = lv_product.getList().size();
        if (size > 0) {
            //删除掉的
            if (nEditPosition >= 0 && nEditPosition < size)
                lv_product.getList().remove(nEditPosition);
        }
        lv_product.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        lv_product.notifyData();
        if (lv_product.getList().size() > 0) {
            int pos = typeAdapter.findPositionById(typeID + "");
            performItemClickInTypeListView(pos);
        } else {
            initUI();
        }
    }

    /**
     * Builds the export choice dialog on first use with two entries, file export (address null)
     * and mail (address "mail"), and shows it; a new waiting dialog is created on every call.
     */
    private void setExport() {
        exportDialog = new WaitingDialog(RetailProductList.this);
        if (exportSelectData == null) {
            exportSelectData = new ArrayList<>();
            HashMap<String, String> hmItem = new HashMap<>();
            hmItem.put("name", getString(R.string.pos_report_export_to_u));
            hmItem.put("state", null);
            hmItem.put("address", null);
            exportSelectData.add(hmItem);
            hmItem = new HashMap<>();
            hmItem.put("name", getString(R.string.pos_report_export_to_mail));
            hmItem.put("state", null);
            hmItem.put("address", "mail");
            exportSelectData.add(hmItem);
        }

        if (exportSelectDialog == null) {
            exportSelectAdapter = new SimpleSelectAdapter(this, exportSelectData, R.layout.pos_choose_item, new String[]{"name", "state"}, new int[]{R.id.spinner_text, R.id.spinner_right});

            exportSelectDialog = new SelectListDialog(this, false);
            exportSelectDialog.setAdapter(exportSelectAdapter);
            exportSelectDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TrackViewHelper.trackViewOnClick(parent, view, position);
                    HashMap<String, String> item = exportSelectData.get(position);
                    // The row's "address" value drives clickExportType.
                    clickExportType(item.get("address"));
                }
            });
            exportSelectDialog.setTitle(R.string.pos_report_export_to);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            exportSelectDialog.setScreenWidth(dm.widthPixels);
            exportSelectDialog.setScreenHeight(dm.heightPixels);
            // The dialog is inset by a quarter of the screen width.
            exportSelectDialog.setHorizontalMargin(dm.widthPixels / 4);
        }
        exportSelectAdapter.notifyDataSetChanged();
        exportSelectDialog.show();
    }

    /**
     * Sets one column's visibility on every child row of ll_blank; a child lacking that id throws
     * NullPointerException, which the catch absorbs, stopping the loop at that child.
     */
    private void setLineVi(boolean show, int id) {
        try {
            int nChildCount = ll_blank.getChildCount();
            AppLogger.log("nChildCount=" + nChildCount);
            int visible = show ? View.VISIBLE : View.GONE;
            for (int i = 0; i < nChildCount; i++) {
                View viewById = ll_blank.getChildAt(i).findViewById(id);
                viewById.setVisibility(visible);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Switches between batch mode (batch bar visible, create button and right panel hidden) and
     * normal mode, and mirrors the state into the adapter.
     */
    private void setOpenBatchOperation(boolean shouldOpenEdit) {
        if (shouldOpenEdit) {
            processing_batch.setVisibility(View.VISIBLE);
            btn_create_product.setVisibility(View.GONE);
            if (canChangeProduct && bHasProductEdit) {
                batch_operation_l.setVisibility(View.VISIBLE);
            }
            rl_right.setVisibility(View.GONE);
        } else {
            processing_batch.setVisibility(View.GONE);
            if (canChangeProduct && bHasProductCreate) {
                btn_create_product.setVisibility(View.VISIBLE);
            }
            batch_operation_l.setVisibility(View.GONE);
            rl_right.setVisibility(View.VISIBLE);
        }
        // The cost column is hidden while batch mode is on and shown again when it ends, but only
        // if the user may see cost prices.
        if (bHasStockPrice) {
            setLineVi(!shouldOpenEdit, com.ixsalia.rhodolite.R.id.tv_stock_price);
        }
        if (pAdapter != null) {
            pAdapter.setEditMode(shouldOpenEdit);
        }
        onCheckedChange();
    }

    /**
     * 显示新建产品布局
     */
    private void showCreateUI() {
        ll_product.setVisibility(View.GONE);
        tv_create_title.setVisibility(View.VISIBLE);
        tv_create_title.setId(com.ixsalia.rhodolite.R.id.tv_create_title);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(btn_create_product.getLayoutParams().width, btn_create_product.getLayoutParams().height);
        params.addRule(RelativeLayout.ABOVE, com.ixsalia.rhodolite.R.id.tv_create_title);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btn_create_product.setLayoutParams(params);
        btn_create_product.setAttributes();
    }

    /**
     * 导入/导出
     *
     * @param aroundView
     */
    private void showPopUpWindow(View aroundView) {
        if (popupWindow == null) {
            View outer = View.inflate(this, com.ixsalia.rhodolite.R.layout.pos_product_import_export_menu, null);
            outer.findViewById(R.id.btn_import).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    popupWindow.dismiss();
                    // Import opens the import screen only when the configuration allows it;
                    // otherwise a dialog tells the user to import elsewhere.
                    if (LQKConfiguration.getInstance().isImportAllowed()) {
                        Intent intent = new Intent(RetailProductList.this, ImportProductActivity.class);
                        startActivityForResult(intent, importRequestCode);
                    } else {
                        showWarningDialog();
                    }
                }
            });
            outer.findViewById(R.id.btn_export).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    exportFile();

                }
            });
            popupWindow = new PopupWindow(outer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
        }
        Rect rect = new Rect();
        aroundView.getGlobalVisibleRect(rect);
        int x = rect.right;
        int y = rect.top;

        popupWindow.showAsDropDown(aroundView, DensityUtil.dpToPx(this, -130.0F),
                DensityUtil.dpToPx(this, -60.0F));
    }

    /**
     * Restores the list layout and pins the create button to the bottom-right corner with 100 px
     * right and 36 px bottom margins.
     */
    private void showProductListUI() {

        ll_product.setVisibility(View.VISIBLE);
        AppLogger.log("ll_product VISIBLE");
        tv_create_title.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(btn_create_product.getLayoutParams().width, btn_create_product.getLayoutParams().height);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, 100, 36);
        btn_create_product.setLayoutParams(params);
        btn_create_product.setAttributes();
    }

    /**
     * Opens the category dialog for creating (item null) or editing an existing category, each
     * behind its own permission check.
     */
    private void showTypeDialog(HashMap<String, String> item) {
        if (typeDialog == null) {
            initTypeDialog();
        }
        if (item == null) {//新建类别
            if (!productPermissions.getHasProductCreatePermission()) {
                ToastUtil.show(R.string.authorization_verification_return);
                return;
            }
            typeDialog.setData(null, null, "", true);
        } else {                //编辑类别
            if (!productPermissions.getHasProductEditPermission()) {
                ToastUtil.show(R.string.authorization_verification_return);
                return;
            }
            // A showOnCash value of "0" is passed as true, any other value as false.
            typeDialog.setData(item.get("id"), item.get("name"), "", ("0").equals(item.get("showOnCash")) ? true : false);
        }
    }

    /**
     * Rebuilds pinyin data on a plain background thread with the application context so it does
     * not hold the activity.
     */
    private void updatePinyin() {
        new Thread() {
            public void run() {
                RetailProductBusinessModel db = new RetailProductBusinessModel(getApplicationContext());
                db.refreshPinyin();
                db.close();
            }
        }.start();
    }

    /**
     * Deletes the confirmed IDs on an RxJava io thread and handles the result on the main thread;
     * the subscription is disposed in onDestroy.
     */
    public void deleteProduct() {
        destroyDisposable.add(Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            boolean deleted;
            RetailProductBusinessModel db = new RetailProductBusinessModel(RootApplication.getInstance());
            deleted = db.deleteProducts(checkedProductIDs, true);
            db.close();
            emitter.onNext(deleted);
            emitter.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>) deleted -> {
            // Skips UI updates if the activity is already finishing when the delete completes.
            if (!isFinishing()) {
                beforeBatchDeleteDialog.cancel();
                if (deleted) {
                    ToastUtil.show(R.string.pos_product_deleted);
                    // A successful delete rebuilds the list from page one and refreshes the batch
                    // buttons.
                    initUI();
                    onCheckedChange();
                } else {
                    ToastUtil.show(R.string.pos_product_batch_fail);
                }
            }
        }));

    }

    /**
     * Unboxes the list into a primitive array for the result bundle; a null list yields an empty
     * array.
     */
    public long[] getLongArray(ArrayList<Long> list) {
        if (list != null) {
            int len = list.size();
            long[] result = new long[len];
            for (int i = 0; i < len; i++) {
                result[i] = list.get(i).longValue();
            }
            return result;
        } else {
            return new long[0];
        }
    }

    /**
     * Copies the names into an array for the result bundle; a null list yields an empty array.
     */
    public String[] getStringArray(ArrayList<String> list) {
        if (list != null) {
            int len = list.size();
            String[] result = new String[len];
            for (int i = 0; i < len; i++) {
                result[i] = list.get(i);
            }
            return result;
        } else {
            return new String[0];
        }
    }

    /**
     * Returns true when the touch is outside the barcode query field's bounds; for any other view,
     * or null, it returns false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if ((v != null) && (v == et_query)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes editor and import results; when the refresh-all setting is on, changes trigger a
        // full rebuild instead of patching rows in place.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Any return from the import screen reloads everything, whatever the result code.
            case importRequestCode:
                initUI();
                break;
            case REQUEST_CODE_CREATE:
                // 如果选择新建商品提交
                if (LQKVersion.isRefreshAllOnResult()) {
                    initUI();
                } else {
                    if (resultCode == RESULT_OK) {
                        // 获取刚创建的商品
                        ProductEntity product = (ProductEntity) data.getSerializableExtra("productAttributes");
                        if (product != null) {
                            afterCreateProduct(product);
                        }
                    }
                }
                break;
            case REQUEST_CODE_UPDATE:
                // 如果选择修改商品提交
                if (LQKVersion.isRefreshAllOnResult() && data != null) {
                    boolean isDelete = data.getBooleanExtra("isDelete", false);
                    boolean isUpdate = data.getBooleanExtra("isUpdate", false);
                    if (isDelete || isUpdate) {
                        initUI();
                    }
                } else {
                    if (resultCode == RESULT_OK) {
                        afterUpdateProduct(data);// 更新
                    }
                }
                break;
        }
    }

    /**
     * Refreshes the select-all label and enables or disables move and delete from the adapter's
     * checked count.
     */
    public void onCheckedChange() {
        // Without products both batch buttons are disabled and nothing else is touched.
        if (!bhasProductsInlocal) {
            delete.setEnabled(false);
            move.setEnabled(false);
            return;
        }

        if (pAdapter == null) {
            return;
        }

        //全选时显示“取消全选”，否则显示“全选”
        if (pAdapter.isAllChecked() && !isSelectProducts) {
            batch_select_all.setText(R.string.pos_product_batch_select_notall);
        } else {
            batch_select_all.setText(R.string.pos_product_batch_select_all);
        }

        if (pAdapter.checkedCount > 0) {
            delete.setEnabled(true);
            move.setEnabled(true);
        } else {
            // In picker mode the buttons stay enabled with nothing checked, since they clear the
            // page or select all there.
            if (!isSelectProducts) {
                delete.setEnabled(false);
                move.setEnabled(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.log("onCreate");
        // The custom title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(com.ixsalia.rhodolite.R.layout.activity_product_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, com.ixsalia.rhodolite.R.layout.pos_product_title);
        Intent intent = getIntent();
        productPermissions = ToastUtil.getProductPermission();
        isSelectSingleProduct = intent.getBooleanExtra(SELECT_SINGLE_PRODUCT_KEY, false);
        isSelectProducts = intent.getBooleanExtra(SELECT_PRODUCT_KEY, false);
        isSelectBarcodeProducts = intent.getBooleanExtra(SELECT_SINGLE_BARCODE_PRODUCT_KEY, false);
        isGetProductList = intent.getBooleanExtra(SELECT_GET_PRODUCT_LIST, false);
        isGetProductListSort = intent.getBooleanExtra(SELECT_GET_PRODUCT_LIST_SORT, false);
        isGetProductName = intent.getBooleanExtra(SELECT_GET_PRODUCT_NAME, false);
        selectedProductIDFromFilter = intent.getLongArrayExtra(SELECTED_PRODUCTIDS_KEY);
        isHaveBatch = intent.getBooleanExtra("isHaveBatch", true);
        checkProductToPrint = intent.getBooleanExtra(SELECT_SINGLE_CHECK_PRODUCT_TO_PRINT, false);
        defaultProductTypeID = ToastUtil.getDefaultProductTypeId();
        // Must be read before initPermission, which combines it with the edit and create
        // permissions.
        mAllowOwnDiet = LQKConfiguration.getInstance().isAllowOwnDiet();
        ivScannerProduct = findViewById(R.id.iv_scannerProduct);
        initPermission();
        setTitleTextView(com.ixsalia.rhodolite.R.string.mainmenu_product_management);
        getComponentsInThisView();
        getAllListenerEvents();
        // From here on rows are editable exactly when the screen is not a picker, replacing the
        // value initPermission derived from the pos mode.
        canChangeProduct = !isSelectProducts;
        initSearchMessage();
        // Created after the views but before initUI, whose first load passes it to the list view.
        checkedProductList = new LinkedHashMap<>();
        if (selectedProductIDFromFilter != null) {
            for (int i = 0; i < selectedProductIDFromFilter.length; i++) {
                // Preselected IDs are stored with null row data; onClickSure then returns their
                // IDs but no names for them.
                checkedProductList.put(selectedProductIDFromFilter[i], null);
            }
        }
        initUI();
        initTitle();
    }

    @Override
    protected void onDestroy() {
        // Disposes the pending delete before the views go away, then closes the list view's
        // resources.
        destroyDisposable.dispose();
        lv_product.close();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reloads the categories on each resume except the one directly after the export screen
        // was opened.
        if (isNeedUpdate) {
            AppLogger.log("onResume");
            MobclickAgent.onResume(this);
            typeAdapter.reload();
        } else {
            isNeedUpdate = true;
        }
        super.onResume();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ScanClearEditText editText = getEditTextByType();
        if (AmountFormatter.isCameraScanSupported() && (editText.isFocused())) {
            if (!TextUtils.isEmpty(RootApplication.getDbHelper().getScannedBarcode())) {
                String result = RootApplication.getDbHelper().getScannedBarcode();
                // The stored code is cleared before use so it is applied once; setting the text
                // then runs the search watcher.
                RootApplication.getDbHelper().setScannedBarcode("");
                editText.setText(result);
                editText.selectAll();
            }
        }
    }

    /**
     * Shows a one-button notice that importing is not available here; the dialog is built once and
     * its callbacks do nothing.
     */
    public void showWarningDialog() {

        if (mWarningDialog == null) {
            mWarningDialog = new ConfirmDialog(RetailProductList.this, 3,
                    new ConfirmDialog.ConfirmCallback() {

                        @Override
                        public void onDismiss() {
                        }

                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }

        String msg = getString(R.string.please_use_web_client_import_product);
        mWarningDialog.setMessage(msg);
        mWarningDialog.setConfirmText(getString(R.string.pos_dialog_button_ok));
        if (mWarningDialog != null) {
            mWarningDialog.show();
        }
    }




    /**
     * Background worker that writes the product export file and mails it, reporting the outcome to
     * handler as a null or error message.
     */
    private class ProductMailExportThread extends Thread {

        private String mailAddress;

        private ProductMailExportThread(String mailAddress) {
            this.mailAddress = mailAddress;
        }

        @Override
        public void run() {
            super.run();
            ProductExcelManager downloader = new ProductExcelManager(RetailProductList.this);
            downloader.initExcelFilePath(getString(R.string.pos_product_product_title));
            // Retail and catering exports use different column header sets.
            boolean bIsRetail = !LQKConfiguration.getInstance().isCatering();
            File tmp = downloader.exportToFile(bIsRetail,
                    getString(R.string.pos_product_product_title),
                    bIsRetail ? ProductExcelManager.Companion.getExportHeaderKeys() : ProductExcelManager.Companion.getHeaderKeys(),
                    getString(com.ixsalia.rhodolite.R.string.pos_import_product_description));
            String errorMsg = null;
            // A null file means the export failed, so no mail is sent and the export-failure text
            // is reported.
            if (tmp == null) {
                errorMsg = getString(R.string.pos_report_export_u_fail);
            } else {
                boolean sent = MailSender.send(new String[]{mailAddress},
                        getString(com.ixsalia.rhodolite.R.string.pos_report_export_mail_title_product),
                        getString(com.ixsalia.rhodolite.R.string.pos_mail_appendix_product_data),
                        new String[]{tmp.getAbsolutePath()});
                if (!sent) {
                    errorMsg = getString(R.string.pos_report_export_mail_send_fail);
                }
            }
            // The address is remembered only after a successful send, so the popup offers it next
            // time.
            if (errorMsg == null) {
                getIxsaliaPreferenceManager().setExportMail(mailAddress);
            }
            // Posts the outcome to the main thread, where handler updates the UI.
            handler.obtainMessage(0, errorMsg).sendToTarget();
        }

    }

    protected final String exportTypeMail = "mail";
    /**
     * Receives the mail thread's result on the main thread: a null message means success and
     * closes the popup and export dialog; otherwise the error is shown in the popup.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            exportDialog.cancel();
            if (msg.obj == null) {
                ToastUtil.showToast(RetailProductList.this, R.string.pos_report_export_mail_send_suc);
                if (sendToMail != null) {
                    sendToMail.dismiss();
                }
                exportSelectDialog.cancel();
            } else {
                mailSendFail.setText(String.format("%s", msg.obj));
            }
        }
    };

}
