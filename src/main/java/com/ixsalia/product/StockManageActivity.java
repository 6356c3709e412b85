/*
 * Builds one stock order (in, out or loss) as a list of rows, taking products from scanned or
 * typed barcodes, a search dialog or a type-and-product grid, and submits the whole list at once.
 * Each row is a HashMap<String, String> in mList, which backs StockManageAdapter and is written to
 * StockListCache after every change, so reopening the screen restores the rows, their mode and
 * their order number. ModeManager holds the StockOperation for the current mode and sets mMode; a
 * mode change stamps every row with the new mode and a fresh order number. A barcode with no local
 * match goes to a bundled barcode database and then a remote barcode service on a worker thread,
 * and the answer returns through barcodeHandler. Submission also runs on a worker thread and
 * reports through handler, which prints, clears the list and starts a new order number on success.
 */
package com.ixsalia.product;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.ixsalia.auth.PermissionChecker;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.main.ProductListAdapter;
import com.ixsalia.main.ProductSearchAdapter;
import com.ixsalia.main.ProductTypeAdapter;
import com.ixsalia.main.SearchProductDialog;
import com.ixsalia.pos.KeypadClickListener;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.product.adapter.StockManageAdapter;
import com.ixsalia.product.barcode.BarcodeDbHelper;
import com.ixsalia.product.barcode.BarcodeDbPath;
import com.ixsalia.product.clothessize.RemarkDialog;
import com.ixsalia.product.clothessize.StockNumDialog;
import com.ixsalia.product.importing.StockOperation;
import com.ixsalia.product.importing.operations.InStockOperation;
import com.ixsalia.product.importing.operations.LossStockOperation;
import com.ixsalia.product.importing.operations.OutStockOperation;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.product.ui.ProductSearchPresenter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.util.BarcodeUtil;
import com.ixsalia.util.EditTextHelper;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.StringUtils;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.common.ToastHelper;
import com.ixsalia.util.encrypt.StringCipher;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.TagTemplatePrinter;
import com.zhuge.analysis.stat.ZhugeSDK;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Screen for one stock order; it handles clicks on the settle button, remark button and delete
 * button itself, and answers the adapter's load-more requests by slicing totalList.
 */
@DebugLog
public class StockManageActivity extends ActivityRoot implements View.OnClickListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Request code for ProductEditActivity launches from createProduct and the grid's
     * onProductDialog; onActivityResult matches on it to take the new product.
     */
    private static final int REQUEST_CODE_CREATE = 101;
    private static final int REQUEST_CODE_UPDATE = 102;
    /**
     * 当前商品处于编辑状态
     */
    private static final int nProductEdit = 1;
    /**
     * 当前商品处于被选中状态
     */
    private static final int nProductSelected = 2;
    /**
     * 当前商品处于新建状态
     */
    private static final int nProductNew = 3;
    /**
     * Index order matches the mode picker and ModeManager.setMode: 0 is in (code 5), 1 is out
     * (code 6), 2 is loss (code 2). The strings are read once, when the class is loaded.
     */
    private static final String[] MODE_LABELS = {
            RootApplication.getInstance().getString(R.string.pos_stock_manage_in_mode),
            RootApplication.getInstance().getString(R.string.pos_stock_manage_out_mode),
            RootApplication.getInstance().getString(R.string.pos_stock_manage_loss_mode)
    };
    /**
     * Rows per load-more page; onLoadMoreRequested uses it to slice totalList.
     */
    private static final int PAGE_SIZE = 50;
    private static final String TAG = StockManageActivity.class.getSimpleName();
    ScanClearEditText et_search;
    ScanClearEditText etProductInput;
    KeypadClickListener kocl;
    SearchProductDialog searchProductDialog;
    /**
     * Set to true by barcodeHandler just before it dismisses the waiting dialog, so the dismiss
     * listener can tell a finished lookup from one dismissed early; the listener resets it to
     * false afterwards.
     */
    private boolean bQueryProductFinish;
    private Context mContext;
    /**
     * Load-more page counter; it starts at 0 and is raised before each slice, so the first request
     * reads rows 50 to 99.
     */
    private int page;
    private RecyclerView mRecyclerView;
    private boolean mIsPrint;
    private String orderNo;
    private RemarkDialog mRemarkDialog;
    private WaitingDialog mWaitingDialog;
    /**
     * 完成按钮
     */
    private TextView tvConfirm;
    private boolean mIsTagPrint;
    private String mRemark;
    private AccountPickerDialog psDialog;
    private LoadingWaitDialog progressDialog;
    private boolean isProductSelecting = false;
    private View ll_tag_print, ll_keyBoard;
    private View noType;

    /**
     * Rows of the current order. Keys used here are nProductID, sBarcode, sProductName,
     * nProductQty, fStockPrice, productSalePrice, amount, colorSizeName, mMode, sOrderNo, fPrice
     * and fMemberPrice, all as strings; saving the cache, totals, mode changes, printing and
     * submission all read this list.
     */
    private List<HashMap<String, String>> mList = new ArrayList<>();
    /**
     * Rows restored from StockListCache; initData copies them all into mList, and
     * onLoadMoreRequested slices pages from it.
     */
    private List<HashMap<String, String>> totalList = new ArrayList<>();

    /*------------------搜索商品页面-----------------*/
    ScanClearEditText tempEditText;
    /**
     * Read once in initPermission; when false the amount total is hidden, and the flag is passed
     * to the row adapter, the product grid, the quantity dialog and the receipt content.
     */
    boolean hasStockPricePermission = false;
    /**
     * Mode code: 5 in, 6 out, 2 loss. It picks the order-number prefix, is stamped into every row
     * as "mMode", turns off the stock check only for 5, shows totals and the tag-print option only
     * for 5, and allows the remote barcode lookup only for 5.
     */
    private int mMode;
    private ModeManager mManager;
    private TextView spinner;
    /**
     * Text of the latest search; the barcode worker thread and the search list's paging both read
     * it after scanBarcode sets it.
     */
    private String sBarcode;
    /**
     * Product currently being added; onAdd in showEditDialog builds its row from this object, so
     * it must be set before the quantity dialog opens for a new row.
     */
    private ProductEntity mTempProduct;
    private ImageCheckBox iv_keyBoard;
    private StockScanDialog scanKeyBoardPopWindow;
    private View productL, rlSettle;
    private View rl_scan, deleteButton;
    private View rl_search_product;
    private ProductSearchPresenter mPresenter;
    private View searchResult;
    private View vSearchedProductList;
    private TextView tvTitle;
    private ListView lvSearchedProductList;
    private ProductSearchAdapter mPosRetailResultListBaseAdapter;

    /**
     * Shown only in scan-only mode, and widened there by settingCashRegisterMode.
     */
    private TextView tv_main_product_name, tv_main_barcode, tv_remark, tv_orderNo;
    private ProductTypeDialog typeDialog;
    private StockManageAdapter mAdapter;
    /*------------------搜索商品页面-----------------*/
    private ViewGroup producttype_body;
    private ProductTypeAdapter productTypeAdapter;
    private ProductListAdapter productAdapter;
    private View viewTypeNodataAdd;
    private TextView tvTotalCount;
    private TextView tvTotalAmount;
    private View rlTotalInfo;
    /**
     * Next page of search results to fetch; scanBarcode reads page 0 and sets it to 1, and the
     * list's scroll listener reads later pages.
     */
    private int nPage = 0;

    /**
     * Message codes for barcodeHandler: a hit in the bundled barcode database, or a list (possibly
     * empty) from the remote service.
     */
    private static final int QUERY_LOCAL_BARCODE = 1;
    private static final int QUERY_SERVER_BARCODE = 2;

    /**
     * One client per screen; getData calls it synchronously, on the worker thread only.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Results of the last remote lookup, kept so that the picker's chosen index can be mapped back
     * to a barcode and a name.
     */
    private ArrayList<HashMap<String, Object>> arrProducts = new ArrayList<>();
    private AccountPickerDialog productPickerDialog;
    private boolean isOnlyScan;
    /**
     * Name of the newest lookup thread; getData posts its result only when its own thread name
     * still matches, so a slower earlier lookup is dropped.
     */
    private String threadNameLast;
    private StockNumDialog stockManageNumDialog;
    /**
     * Adapter positions of the previously and currently highlighted rows; newSelect is the row
     * that onUpdate and deleteSelect act on, and it is -1 while the list is empty.
     */
    private int oldSelect;
    private int newSelect;
    private boolean hasProductEditPermission;

    /**
     * Mode picker callback. A valid pick changes the mode, the totals and the tag-print option.
     * After that, a new order number is generated and written into every row, and the rows are
     * saved, so the cache and the submission carry a single mode and order number.
     */
    AccountPickerDialog.AccountSelectListener selectFileListeners = new AccountPickerDialog.AccountSelectListener() {
        @Override
        public void onSelected(int which) {
            if (which > -1) {
                // Maps the picker index to the mode code; for example, a pick of 1 gives 6, and
                // getOrderNo then uses the "CK" prefix. ModeManager.setMode sets the same code
                // again.
                mMode = which == 0 ? 5 : which == 1 ? 6 : 2;
                mManager.setMode(which);
                showTotalInfoByMode();
                updateQtyAndAmount();
            }

            // Runs after the mode is set so that the prefix matches the new mode.
            getOrderNo();
            for (int i = 0, size = mList.size(); i < size; i++) {
                HashMap<String, String> product = mList.get(i);
                product.put("mMode", "" + mMode);
                product.put("sOrderNo", orderNo);
            }
            if (mList.size() > 0) {
                mAdapter.notifyDataSetChanged();
                StockListCache.save(mList);
            }
            spinner.setText(MODE_LABELS[which]);
            tv_orderNo.setText(orderNo);
        }
    };


    /**
     * Result of endOperation's submission, run on the thread that created the activity. msg.obj is
     * the text returned by submitRecords, and an empty or null text means success.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String errorText = (String) msg.obj;
            if (progressDialog != null && !isFinishing()) {
                progressDialog.dismiss();
            }
            if (TextUtils.isEmpty(errorText)) {
                // Sent only on success, before printing or clearing, with the action
                // pos_activity_change_data_product.
                sendBroadcast(new Intent("pos_activity_change_data_product"));

                // Printing reads mList, so it must run before clearView empties the list.
                if (isNeedReceiptPrint()) {/*添加出入库操作记录，点击保存并小票打印，会实际去打印小票*/
                    HashMap<String, Object> stockManage = new HashMap<>();
                    stockManage.put("出入库类型", mMode);
                    ZhugeSDK.getInstance().track(mContext, "出入库操作", stockManage);
                    ReceiptPrintModel receiptPrintModel = ReceiptPrintModel.getInstance(mContext);
                    if (mList.size() == 0) {
                        return;
                    }
                    receiptPrintModel.print(receiptPrintModel.createStockManageContent(new Date(System.currentTimeMillis())
                            , RootApplication.getDbHelper().getUserName()
                            , mList// 小票打印内容
                            , mRemark
                            , hasStockPricePermission), null);
                }

                // Tag printing comes after the receipt. An exception is caught and logged so that
                // the list is still cleared and a new order number is still started.
                if (isNeedTagPrint()) {
                    if (mList.size() == 0) {
                        return;
                    }
                    try {
                        TagTemplatePrinter.printTags(mList);
                    } catch (Exception e) {
                        TrackLogger.trackException(e);
                    }

                }
                // Clears rows, remark and cache, then starts the next order in the same mode with
                // a new number.
                clearView();
                getOrderNo();
                tv_orderNo.setText(orderNo);
                mManager.showMessage(getString(R.string.pos_stock_manage_success));
                updateQtyAndAmount();
            } else {
                mManager.showMessage(errorText);
            }
            // confirmOrEnd made the delete button unclickable before submitting; it is enabled
            // again here for both success and error.
            deleteButton.setClickable(true);
        }
    };
    /*------------------保存商品页面-----------------*/
    /**
     * 顶部view是否正在被显示
     */
    private boolean topViewShowing = false;
    private int nTopViewStatus = 0;

    /**
     * Sets orderNo from the mode prefix: "SH" for 2, "RK" for 5, "CK" for 6. Any other code leaves
     * orderNo unchanged.
     */
    private void getOrderNo() {
        switch (mMode) {
            case 2:
                orderNo = ToastUtil.createOrderNo("SH", new Date());
                break;
            case 5:
                orderNo = ToastUtil.createOrderNo("RK", new Date());
                break;
            case 6:
                orderNo = ToastUtil.createOrderNo("CK", new Date());
                break;
            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_manage);

        mContext = this;
        // Permission flags are read first because initView and setAdapter pass
        // hasStockPricePermission to the adapters.
        initPermission();
        mPresenter = new ProductSearchPresenter(mContext);
        initSp();
        initManager();
        initView();
        // Must follow initView: it points kocl, which initKeyboardViews creates, at the chosen
        // input, and it looks up ll_keyBoard, which initListenerEvent needs later.
        settingCashRegisterMode();
        // Restores the cached rows and, through initOrderNo, the mode and order number, before
        // setAdapter hands mList to the adapter.
        initData();
        setAdapter();
        updateConfirm();
        initListenerEvent();
        showProductType();
        showTotalInfoByMode();
        updateQtyAndAmount();
    }

    /**
     * The checker is closed right after the single check it is used for.
     */
    private void initPermission() {
        final PermissionChecker mPermissionChecker = new PermissionChecker(RootApplication.getInstance());
        //是否拥有进货价权限
        hasStockPricePermission = mPermissionChecker.hasPermission(90022);
        //回收
        mPermissionChecker.close();
    }

    /**
     * 改变商品为新建模式或选择模式时，顶部view的样式
     */
    private void switchTopViewStatus(int nTopViewStatus) {
        // nTopViewStatus starts at 0, so the first call always applies. Repeated calls with the
        // same status are skipped, which keeps the title and visibility from being reset.
        if (this.nTopViewStatus == nTopViewStatus) {
            return;
        }

        this.nTopViewStatus = nTopViewStatus;
        switch (nTopViewStatus) {/*更改标题样式*/
            // Edit hides the result list; New shows both the list and the new-product view;
            // Selected shows the list and hides the new-product view.
            case nProductEdit:
                vSearchedProductList.setVisibility(View.GONE);
                tvTitle.setText(com.ixsalia.db.R.string.pos_product_editor);
                break;
            case nProductNew:
                vSearchedProductList.setVisibility(View.VISIBLE);
                vProductNew.setVisibility(View.VISIBLE);
                tvTitle.setText(com.ixsalia.db.R.string.pos_search_results);
                break;
            case nProductSelected:
                vSearchedProductList.setVisibility(View.VISIBLE);
                vProductNew.setVisibility(View.GONE);
                tvTitle.setText(com.ixsalia.db.R.string.pos_search_results);
                break;
            default:
                break;
        }
    }

    private View vProductNew;

    /**
     * Restores the remark and both print switches saved by earlier visits. isOnlyScan is true when
     * the cash-register mode is 0. Entry 10 of the permission array gates editing of product types
     * and the grid's add row.
     */
    private void initSp() {
        mRemark = RootApplication.getDbHelper().getStockManageRemark();
        mIsPrint = RootApplication.getDbHelper().isStockManagePrint();
        mIsTagPrint = RootApplication.getDbHelper().isStockManageTagPrint();
        isOnlyScan = LQKConfiguration.getInstance().getCashRegisterMode() == 0;
        PermissionChecker pc = new PermissionChecker(this);
        Boolean[] permissions = pc.getPermissionArray();
        pc.close();
        hasProductEditPermission = permissions[10];
    }

    private void initManager() {
        mManager = new ModeManager(mContext);
    }

    private void initView() {
        /*top*/
        ll_tag_print = findViewById(R.id.ll_tag_print);
        etProductInput = findViewById(R.id.etProductInput);
        et_search = findViewById(com.ixsalia.vip.R.id.et_search);
        ImageCheckBox cbPrint = (ImageCheckBox) findViewById(R.id.cbPrint);
        final ImageCheckBox cbTagPrint = (ImageCheckBox) findViewById(R.id.cbTagPrint);
        /*bottom*/
        rlSettle = findViewById(R.id.rlSettle);
        tvConfirm = (TextView) findViewById(R.id.tvConfirm);
        /*auto*/
        mRecyclerView = (RecyclerView) findViewById(R.id.product_body_selected);
        tv_remark = (TextView) findViewById(com.ixsalia.meituan.R.id.tv_remark);
        tv_orderNo = (TextView) findViewById(R.id.tv_orderId);
        final View remarkButton = findViewById(R.id.remark_button);
        deleteButton = findViewById(R.id.product_delete_button);
        deleteButton.setOnClickListener(this);
        remarkButton.setOnClickListener(this);
        rlSettle.setSelected(true);
        rlSettle.setOnClickListener(this);
        spinner = (TextView) findViewById(R.id.spinner);
        productL = ViewFinder.findView(this, com.ixsalia.vip.R.id.product_body_l);
        iv_keyBoard = (ImageCheckBox) ViewFinder.findView(this, R.id.iv_keyBoard);
        // The text watcher below is attached only to the field chosen here;
        // settingCashRegisterMode picks the field again from the same setting.
        tempEditText = isOnlyScan ? etProductInput : et_search;
        rl_search_product = ViewFinder.findView(this, R.id.rl_search_product);

        final View horizontalLine = ViewFinder.findView(this, R.id.horizontalLine);
        tv_main_product_name = (TextView) ViewFinder.findView(this, R.id.tv_main_product_name);
        tv_main_barcode = (TextView) ViewFinder.findView(this, R.id.tv_main_barcode);
        View verticalLine_top = ViewFinder.findView(this, R.id.verticalLine_top);
        rl_scan = ViewFinder.findView(this, R.id.rl_scan);
        verticalLine_top.setVisibility(isOnlyScan ? View.GONE : View.VISIBLE);
        // The divider spans 1024 in scan-only mode and 400 when the grid is shown.
        ViewFinder.setWidth(this, horizontalLine, isOnlyScan ? 1024.0F : 400.0F);
        cbPrint.setChecked(mIsPrint);
        EditTextHelper.setup(etProductInput);
        EditTextHelper.setup(et_search);
        // Both print switches are saved at once, so the next visit starts with the same choice.
        cbPrint.setOnCheckedChangeListener(new ImageCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ImageCheckBox imageCheckBox, boolean isChecked) {
                mIsPrint = isChecked;
                RootApplication.getDbHelper().setStockManagePrint(mIsPrint);
            }
        });

        cbTagPrint.setChecked(mIsTagPrint);

        cbTagPrint.setOnCheckedChangeListener(new ImageCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ImageCheckBox imageCheckBox, boolean isChecked) {
                mIsTagPrint = isChecked;
                RootApplication.getDbHelper().setStockManageTagPrint(mIsTagPrint);
            }
        });

        // Each click builds a new picker with nothing preselected (index -1); the pick arrives in
        // selectFileListeners.
        spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                psDialog = new AccountPickerDialog(mContext, MODE_LABELS, selectFileListeners);
                psDialog.setGravity(Gravity.CENTER);
                psDialog.setDialogWidth(250);
                psDialog.setSelectedIndex(-1);
                psDialog.setShowSelection(true);
                psDialog.show();
            }
        });

        setScanInputTextChangedListener(tempEditText);
        initKeyboardViews();
        /*顶部view*/
        searchResult = findViewById(R.id.searchResult);
        vProductNew = findViewById(R.id.vProductNew);
        vSearchedProductList = findViewById(R.id.vSearchedProductList);
        tvTitle = (TextView) findViewById(com.ixsalia.db.R.id.tvTitle);
        lvSearchedProductList = (ListView) findViewById(R.id.lvSearchedProductList);
        // Pages in more search results only while the multi-result list is showing. It fetches
        // once the last row is visible and scrolling has stopped, using the sBarcode and nPage
        // left by scanBarcode.
        lvSearchedProductList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (nTopViewStatus == nProductSelected) {
                    int count = mPosRetailResultListBaseAdapter.getCount();
                    if (lvSearchedProductList.getLastVisiblePosition() == count - 1 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        ArrayList<ProductEntity> products = mPresenter.searchProducts(sBarcode, nPage);
                        mPosRetailResultListBaseAdapter.addProducts(products);
                        nPage++;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        setRemark(mRemark);
        //商品操作
        producttype_body = (ViewGroup) findViewById(R.id.producttype_body);
        viewTypeNodataAdd = findViewById(R.id.product_type_nodata_add);
        noType = productL.findViewById(R.id.product_body_notype);
        // Type adapter for the grid. onTypesLoaded turns the types into maps ("id", "name",
        // "isQty" as "1" or "0") and skips the type whose ID equals the shop id with "50001"
        // appended, read as a long; a shop id "12", for example, gives 1250001.
        productTypeAdapter = new ProductTypeAdapter(this, viewTypeNodataAdd, new ProductTypeAdapter.OnTypeListener() {
            @Override
            public void onTypesLoaded(ArrayList<ProductTypeEntity> arr) {
                ArrayList<HashMap<String, String>> datas = new ArrayList<>();
                String id = getIxsaliaPreferenceManager().getShopId() + "50001";
                final long productUnclassifiedID = ToastUtil.parseLong(id);
                for (ProductTypeEntity type : arr) {
                    if (type.ID == productUnclassifiedID) {
                        /*未分类项不显示，所以需要排除*/
                        continue;
                    }
                    HashMap<String, String> data = new HashMap<>();
                    data.put("id", "" + type.ID);
                    data.put("name", type.name);
                    data.put("isQty", type.hasQty ? "1" : "0");
                    datas.add(data);
                }
                productAdapter.setLegacyData(datas);
            }

            @Override
            public void onTypeChanged(ProductTypeEntity type) {
                productAdapter.setProductType(type);
            }

            @Override
            public void onTypeSelected(ProductTypeEntity type) {
                productAdapter.setProductType(type);
            }
        });
        producttype_body.addView(productTypeAdapter.getView());
        GridView productBody = (GridView) productL.findViewById(com.ixsalia.vip.R.id.product_body);
        // Grid callbacks: picking a product makes it mTempProduct and opens the quantity dialog,
        // the add row opens the product editor for creation, and loading uses the same waiting
        // dialog as the barcode lookup.
        productAdapter = new ProductListAdapter(this, hasStockPricePermission, productTypeAdapter, productBody, findViewById(com.ixsalia.vip.R.id.product_query_l), new ProductListAdapter.ProductListener() {

            @Override
            public void onProductSelected(ProductEntity product) {
                mTempProduct = product;
                updateTempProduct();
            }

            @Override
            public void onProductsLoaded(ArrayList<ProductEntity> products) {
                // The no-type hint depends on whether the type adapter is empty, not on how many
                // products were loaded.
                if (productTypeAdapter.isEmpty()) {
                    noType.setVisibility(View.VISIBLE);
                } else {
                    noType.setVisibility(View.GONE);
                }
            }

            @Override
            public void onProductDialog(ProductDialogEntity productDialogInput) {
                Intent it = new Intent(StockManageActivity.this, ProductEditActivity.class);
                it.putExtra("sProductAttributes", productDialogInput);
                it.putExtra("isCreate", true);
                startActivityForResult(it, REQUEST_CODE_CREATE);
            }

            @Override
            public void onLoadingChanged(boolean loading) {
                // This is the same dialog whose dismiss listener resets the input when
                // bQueryProductFinish is false, so closing it after a grid load also clears any
                // pending search text.
                Dialog dialog = getWaitingDialog();
                if (loading) {
                    if (dialog.isShowing()) {
                        return;
                    }
                    dialog.show();
                } else {
                    dialog.dismiss();
                }
            }
        });
        productAdapter.setQueryEnabled(true);
        productTypeAdapter.setEditable(hasProductEditPermission);
        productAdapter.setAddRowEnabled(hasProductEditPermission);

        tvTotalCount = findViewById(R.id.tv_total_count);
        tvTotalAmount = findViewById(R.id.tv_total_amount);
        rlTotalInfo = findViewById(R.id.rl_total_info);

        // INVISIBLE keeps the amount's space, so the quantity total stays where it is.
        if (!hasStockPricePermission) {
            tvTotalAmount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clearing the text fires afterTextChanged, which sets isProductSelecting to false and
     * refreshes the settle button; the keypad's own buffer is cleared as well.
     */
    private void initialBarcodeEditText() {
        tempEditText.setText("");
        kocl.clear();
        tempEditText.requestFocus();
    }

    /**
     * 初始化键盘
     */
    private void initKeyboardViews() {
        final Button btnPosPayNumber7 = (Button) findViewById(com.ixsalia.db.R.id.btnPosPayNumber7);
        btnPosPayNumber7.setTag("ixsalia_number_7");
        final Button btnPosPayNumber8 = (Button) findViewById(com.ixsalia.db.R.id.btnPosPayNumber8);
        btnPosPayNumber8.setTag("ixsalia_number_8");
        final Button btnPosPayNumber9 = (Button) findViewById(com.ixsalia.db.R.id.btnPosPayNumber9);
        btnPosPayNumber9.setTag("ixsalia_number_9");
        final Button btnPosPayNumber4 = (Button) findViewById(com.ixsalia.db.R.id.btnPosPayNumber4);
        btnPosPayNumber4.setTag("ixsalia_number_4");
        final Button btnPosPayNumber5 = (Button) findViewById(com.ixsalia.db.R.id.btnPosPayNumber5);
        btnPosPayNumber5.setTag("ixsalia_number_5");
        final Button btnPosPayNumber6 = (Button) findViewById(com.ixsalia.db.R.id.btnPosPayNumber6);
        btnPosPayNumber6.setTag("ixsalia_number_6");
        final Button btnPosPayNumber1 = (Button) findViewById(com.ixsalia.db.R.id.btnPosPayNumber1);
        btnPosPayNumber1.setTag("ixsalia_number_1");
        final Button btnPosPayNumber2 = (Button) findViewById(com.ixsalia.db.R.id.btnPosPayNumber2);
        btnPosPayNumber2.setTag("ixsalia_number_2");
        final Button btnPosPayNumber3 = (Button) findViewById(com.ixsalia.db.R.id.btnPosPayNumber3);
        btnPosPayNumber3.setTag("ixsalia_number_3");
        final Button btnPosPayNumber0 = (Button) findViewById(com.ixsalia.db.R.id.btnPosPayNumber0);
        btnPosPayNumber0.setTag("ixsalia_number_0");
        final Button btnPosPayNumberDot = (Button) findViewById(com.ixsalia.db.R.id.btnPosPayNumberDot);
        btnPosPayNumberDot.setTag("ixsalia_number_dot");
        final View btnPosPayNumberBack = findViewById(com.ixsalia.db.R.id.btnPosPayNumberBack);
        btnPosPayNumberBack.setTag("ixsalia_number_back");
        // Each digit key shows its letters on a second line, at size 12 in the color 0xff999999.
        btnPosPayNumber2.setText(StringUtil.styleSubText("2\nABC", "ABC", 12, 0xff999999));
        btnPosPayNumber3.setText(StringUtil.styleSubText("3\nDEF", "DEF", 12, 0xff999999));
        btnPosPayNumber4.setText(StringUtil.styleSubText("4\nGHI", "GHI", 12, 0xff999999));
        btnPosPayNumber5.setText(StringUtil.styleSubText("5\nJKL", "JKL", 12, 0xff999999));
        btnPosPayNumber6.setText(StringUtil.styleSubText("6\nMNO", "MNO", 12, 0xff999999));
        btnPosPayNumber7.setText(StringUtil.styleSubText("7\nPQRS", "PQRS", 12, 0xff999999));
        btnPosPayNumber8.setText(StringUtil.styleSubText("8\nTUV", "TUV", 12, 0xff999999));
        btnPosPayNumber9.setText(StringUtil.styleSubText("9\nWXYZ", "WXYZ", 12, 0xff999999));
        kocl = new KeypadClickListener();
        kocl.setCallback(new KeypadClickListener.Callback() {
            @Override
            public void onConfirm() {
            }
        });
        kocl.setEditText(tempEditText);
        btnPosPayNumber7.setOnClickListener(kocl);
        btnPosPayNumber8.setOnClickListener(kocl);
        btnPosPayNumber9.setOnClickListener(kocl);
        btnPosPayNumber4.setOnClickListener(kocl);
        btnPosPayNumber5.setOnClickListener(kocl);
        btnPosPayNumber6.setOnClickListener(kocl);
        btnPosPayNumber1.setOnClickListener(kocl);
        btnPosPayNumber2.setOnClickListener(kocl);
        btnPosPayNumber3.setOnClickListener(kocl);
        btnPosPayNumber0.setOnClickListener(kocl);
        btnPosPayNumberDot.setOnClickListener(kocl);
        btnPosPayNumberBack.setOnClickListener(kocl);
    }

    private void initListenerEvent() {
        // The toggle starts unchecked. Checking it opens the product search dialog; unchecking it
        // closes the scan keypad popup if one exists.
        iv_keyBoard.setChecked(false);
        iv_keyBoard.setOnCheckedChangeListener(new ImageCheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(ImageCheckBox imageCheckBox, boolean isChecked) {
                if (isChecked) {
                    showSearchProductDialog();
                } else {
                    if (!isFinishing() && scanKeyBoardPopWindow != null) {
                        scanKeyBoardPopWindow.dismiss();
                    }
                }
            }
        });
        // A click anywhere on the keyboard row is forwarded to the toggle, so the whole row
        // switches it.
        ll_keyBoard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                iv_keyBoard.performClick();
            }
        });
    }

    private void setScanInputTextChangedListener(ScanClearEditText etProductInput) {
        etProductInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString().trim();
                isProductSelecting = str.length() != 0;
                if (str.length() == 0 && topViewShowing && nProductSelected == nTopViewStatus) {
                    toggleTopView(false);
                }
                // 选择商品按钮与撤销按钮的文字
                updateConfirm();
            }
        });
    }

    /**
     * 更新选择商品按钮与撤销按钮的文字
     */
    private void updateConfirm() {
        if (isProductSelecting) {
            rlSettle.setActivated(true);
            tvConfirm.setText(R.string.pos_stock_manage_confirm);
        } else {
            if (mList.size() == 0) {
                rlSettle.setActivated(false);
                tvConfirm.setText(R.string.pos_stock_manage_confirm);
            } else {
                rlSettle.setActivated(true);
                tvConfirm.setText(R.string.pos_stock_manage_end);
            }
        }
    }


    @SuppressLint("HandlerLeak")
    /** 条码查询结果的回调 */
    Handler barcodeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            bQueryProductFinish = true;
            if (!isFinishing()) {
                getWaitingDialog().dismiss();
            }

            switch (msg.what) {
                case QUERY_LOCAL_BARCODE:
                    // A hit in the bundled database arrives as {barcode, name}.
                    String[] product = (String[]) msg.obj;
                    createProduct(product[0], product[1]);
                    break;
                case QUERY_SERVER_BARCODE:
                    String barcode = null;
                    String productName = null;
                    ArrayList products = (ArrayList) msg.obj;
                    arrProducts.clear();
                    arrProducts.addAll(products);
                    // The remote list decides the flow: one entry goes straight to the editor,
                    // several open a picker, and none opens the editor with only the typed
                    // barcode.
                    if (arrProducts.size() > 0) {
                        if (arrProducts.size() == 1) {
                            barcode = arrProducts.get(0).get("sBarcode").toString().trim();

                            productName = arrProducts.get(0).get("sProductName").toString().trim();
                            createProduct(barcode, productName);

                        } else if (arrProducts.size() > 1) {
                            // Keeps the settle button in its confirm state while the picker is
                            // open.
                            isProductSelecting = true;
                            String[] items = new String[arrProducts.size()];
                            for (int i = 0; i < arrProducts.size(); i++) {
                                // Each line shows the barcode and the name, separated by four
                                // spaces.
                                items[i] = (arrProducts.get(i).get("sBarcode").toString() + "    " + arrProducts.get(i).get("sProductName").toString());
                            }
                            // The picker is built once and later refilled with the new items.
                            if (productPickerDialog == null) {
                                productPickerDialog = new AccountPickerDialog(mContext, items, selectListeners, false, true);
                            } else {
                                productPickerDialog.setItems(items);
                            }
                            productPickerDialog.setDialogWidth(500);
                            productPickerDialog.show();

                        }
                    } else {
                        createProduct(sBarcode, null);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Picker callback for several remote matches; the index is read from arrProducts, which still
     * holds the list that was shown.
     */
    AccountPickerDialog.AccountSelectListener selectListeners = new AccountPickerDialog.AccountSelectListener() {

        @Override
        public void onSelected(int which) {
            if (which >= 0) {
                // 关闭商品选择弹框
                productPickerDialog.cancel();
                String barcode = arrProducts.get(which).get("sBarcode").toString().trim();
                String productName = arrProducts.get(which).get("sProductName").toString().trim();
                createProduct(barcode, productName);
            }
        }
    };

    // 查询商品的线程
    private class QueryBarcodeThread extends Thread {
        @Override
        public void run() {
            super.run();
            threadNameLast = getName();
            getData(getName());
        }
    }


    /**
     * Synchronized on the activity, so lookups run one at a time. The bundled database is checked
     * first and is closed before any network call. For the remote service, a failed response, a
     * non-success status and an exception all produce an empty QUERY_SERVER_BARCODE list, and
     * barcodeHandler turns that into a new-product editor with just the barcode.
     */
    private synchronized void getData(String threadName) {
        // 得到本地条形码库中的数据
        BarcodeDbHelper barcodeDbHelper = new BarcodeDbHelper(this, BarcodeDbPath.appDataDir(this) + "/barcode.db", R.raw.barcode);
        String localProductName = barcodeDbHelper.findProductName(sBarcode);
        barcodeDbHelper.close();
        Message msg = new Message();
        ArrayList<HashMap<String, Object>> mapArr = new ArrayList<>();
        if (localProductName != null) {
            msg.what = QUERY_LOCAL_BARCODE;
            String[] product = new String[]{sBarcode, localProductName};
            msg.obj = product;
        } else {
            Log.e("getCreateData", "server");
            Request.Builder builder = new Request.Builder();
            // GET request for this barcode; the body is decrypted with StringCipher before
            // JsonParser reads it as a list of maps.
            builder.url(BarcodeUtil.getBarcodeUrl(sBarcode));
            Request request = builder.build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    ArrayList<HashMap<String, Object>> productArr = JsonParser
                            .parseList(
                                    StringCipher.instance.decrypt(response.body()
                                            .string()));
                    if (productArr != null)
                        mapArr.addAll(productArr);
                    msg.obj = mapArr;
                    msg.what = QUERY_SERVER_BARCODE;
                } else {
                    msg.obj = mapArr;
                    msg.what = QUERY_SERVER_BARCODE;
                }
            } catch (Exception e) {
                msg.obj = mapArr;
                msg.what = QUERY_SERVER_BARCODE;
            }
        }
        // Posts only if the waiting dialog is still up and no newer lookup has started; otherwise
        // the result is dropped.
        if (getWaitingDialog().isShowing() && threadName.equals(threadNameLast))
            barcodeHandler.sendMessage(msg);
    }

    /**
     * The dialog is shown before the thread starts, because getData posts only while the dialog is
     * showing.
     */
    private void queryBarcodeLibrary() {
        /*本地库中是否存在此条形码*/
        getWaitingDialog().show();
        Thread thread = new QueryBarcodeThread();
        thread.start();
    }

    @SuppressLint("InflateParams")
    private WaitingDialog getWaitingDialog() {
        if (mWaitingDialog == null) {
            mWaitingDialog = new WaitingDialog(this);
            mWaitingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!bQueryProductFinish) {
                        isProductSelecting = false;
                        initialBarcodeEditText();
                        updateConfirm();
                    }
                    bQueryProductFinish = false;
                }
            });
        }
        return mWaitingDialog;
    }

    /**
     * Wires the row list: an empty view with a hint, the initial selection on the last row (-1
     * when there are no rows), and load-more switched off.
     */
    private void setAdapter() {
        View mNullData = getLayoutInflater().inflate(R.layout.pos_stock_manage_nodata, (ViewGroup) mRecyclerView.getParent(),
                false);
        ((TextView) mNullData.findViewById(com.ixsalia.meituan.R.id.tv_no_data)).setText(R.string.pos_stock_manage_check_product_hint);

        mAdapter = new StockManageAdapter(mList, hasStockPricePermission);
        mAdapter.setOnLoadMoreListener(this);

        mAdapter.setEmptyView(mNullData);
        // 刚开始默认选中的是最后一行
        newSelect = oldSelect = mList.size() - 1;
        mAdapter.setSelectedPosition(newSelect);
        mAdapter.notifyDataSetChanged();
        mAdapter.setOnlyScan(isOnlyScan);
        mRecyclerView.setAdapter(mAdapter);


        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // All cached rows are listed from the start (initData), so load-more is switched off.
        mAdapter.loadMoreEnd(true);
        // Only onChanged does any work: notifyDataSetChanged calls, such as those from clearView
        // and mode changes, refresh the settle button. The other callbacks only log.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                super.onChanged();

                Log.e(TAG, "onChanged" + newSelect + "共" + mList.size());
                updateConfirm();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);

                Log.e(TAG, "数据变化了" + newSelect + "共" + mList.size());
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                Log.e(TAG, "数据增加了" + newSelect + "共" + mList.size());
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);

                Log.e(TAG, "数据减少了" + newSelect + "共" + mList.size());
            }
        });
        // Tapping a row moves the highlight, repainting both the old and the new row, then opens
        // the quantity dialog with that row's stored values. A missing colorSizeName becomes "".
        mRecyclerView.addOnItemTouchListener(new OnItemChildClickListener() {

            @Override
            public void onSimpleItemChildClick(final BaseQuickAdapter adapter, View view, final int position) {
                mAdapter.setSelectedPosition(position);

                oldSelect = newSelect;
                adapter.notifyItemChanged(oldSelect);
                // 选中
                newSelect = position;
                adapter.notifyItemChanged(newSelect);

                HashMap<String, String> product = mList.get(position);
                String productId = product.get("nProductID");
                String productName = product.get("sProductName");
                double price = StringUtil.parseDouble(product.get("productSalePrice"));
                String barcode = product.get("sBarcode");
                String quantity = product.get("nProductQty");
                String stockPrice = product.get("fStockPrice");
                String colorSizeName = product.containsKey("colorSizeName") ? product.get("colorSizeName") : "";
                showEditDialog(productId, productName, price, barcode, quantity, stockPrice, true, colorSizeName);
            }
        });
    }

    /**
     * Existing rows are loaded before initOrderNo so that the restored mode and order number come
     * from them.
     */
    private void initData() {
        List<HashMap<String, String>> savedList = StockListCache.load();
        if (totalList != null) {
            totalList.addAll(savedList);
            // Every cached row is listed at once: saving the cache, the totals, a mode change and
            // the submission all work on the listed rows, so a row left for a later page was lost.
            mList.addAll(totalList);
        }

        initOrderNo();

    }

    /**
     * With no rows, a new "RK" order in mode 5 (picker index 0) is started. Otherwise the first
     * row's order number and mode are reused: 5 maps to index 0, 6 to 1 and any other code to 2.
     * Cached rows with mMode "6", for example, restore the out label and OutStockOperation.
     */
    private void initOrderNo() {
        int which = 0;
        if (mList.size() == 0) {
            orderNo = ToastUtil.createOrderNo("RK", new Date());
            mMode = 5;
        } else {
            HashMap<String, String> product = mList.get(0);
            orderNo = product.get("sOrderNo");
            mMode = ToastUtil.parseInt(product.get("mMode"));
            switch (mMode) {
                case 5:
                    which = 0;
                    break;
                case 6:
                    which = 1;
                    break;
                default:
                    which = 2;
                    break;
            }
        }
        mManager.setMode(which);
        tv_orderNo.setText(orderNo);
        spinner.setText(MODE_LABELS[which]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data.getBooleanExtra("hasCreateProductType", false)) {
                productTypeAdapter.reloadTypes();// 重新加载分组
            }
            productAdapter.queryProducts();
            switch (requestCode) {
                case REQUEST_CODE_CREATE:
                    initialBarcodeEditText();
                    if (isProductSelecting) {
                        isProductSelecting = false;
                        updateConfirm();
                    }
                    mTempProduct = (ProductEntity) data
                            .getSerializableExtra("productAttributes");
                    break;
            }
        }
    }

    /**
     * 新建商品后把它加入列表
     */
    private void afterCreateProduct() {
        if (mTempProduct != null) {
            double quantity = mTempProduct.getQuantity();
            HashMap<String, String> map = new HashMap<>();
            String barcode = mTempProduct.getBarcode();
            double stockPrice = mTempProduct.getStockPrice();
            map.put("nProductID", String.valueOf(mTempProduct.getID()));
            map.put("sBarcode", TextUtils.isEmpty(barcode) ? getString(R.string.pos_barcode_none) : barcode);
            map.put("sProductName", mTempProduct.getName());
            map.put("nProductQty", ToastUtil.formatNumber(quantity, false, false));
            map.put("fStockPrice", ToastUtil.formatNumber(stockPrice, false, false));
            map.put("mMode", "" + mMode);
            map.put("sOrderNo", orderNo);
            addProductInList(map);
        }
    }

    /** 没有找到商品时打开新建商品页面 */
    private void createProduct(String barcode, String productName) {
        if (LQKVersion.getVersionType() != 5) {
            // Stays true until onActivityResult or a new search clears it, so the settle button
            // keeps its confirm state.
            isProductSelecting = true;
            ProductDialogEntity.Builder builder = new ProductDialogEntity.Builder();
            builder.productId(null);
            builder.productName(productName);
            builder.barcode(barcode);
            builder.typeName(null);
            builder.price(null);
            builder.showWhere(2);
            builder.stockPrice("0");
            builder.type("500000");
            builder.qty("0");
            builder.vipPrice("0");
            ProductDialogEntity entity = builder.build();
            Intent it = new Intent(StockManageActivity.this, ProductEditActivity.class);
            it.putExtra("sProductAttributes", entity);
            it.putExtra("isCreate", true);
            startActivityForResult(it, REQUEST_CODE_CREATE);
        } else {
            ToastHelper.instance.showToast(StockManageActivity.this, com.ixsalia.db.R.string.pos_main_no_this_product);
        }
    }

    /**
     * 点击具体商品后的回调
     */
    private void showEditDialog(final String productID, final String productName, final double price, final String barcode,
                                String quantity, final String inPrice, boolean hasPermission, String colorSizeName) {
        if (stockManageNumDialog == null) {
            stockManageNumDialog = new StockNumDialog(mContext, hasStockPricePermission);
        }
        stockManageNumDialog.setCallback(new StockNumDialog.StockChangeListener() {
            @Override
            public void onAdd(double newQty, double newStockPrice, double salePrice, double amount) {
                HashMap<String, String> map = new HashMap<>();
                final String sBarcode = mTempProduct.getBarcode();
                double mQty;
                // For a new row, the current stock is the quantity held by mTempProduct, and
                // checkNegativeQty compares it with the entered quantity.
                mQty = mTempProduct.getQuantity();
                map.put("nProductID", String.valueOf(mTempProduct.getID()));
                map.put("sBarcode", TextUtils.isEmpty(sBarcode) ? getString(R.string.pos_barcode_none) : sBarcode);
                map.put("sProductName", mTempProduct.getName());
                map.put("nProductQty", String.valueOf(newQty));
                map.put("fStockPrice", String.valueOf(newStockPrice));
                map.put("productSalePrice", String.valueOf(salePrice));
                map.put("amount", String.valueOf(amount));
                map.put("colorSizeName", mTempProduct.getClothesSizeInfo() == null ? "" : mTempProduct.getClothesSizeInfo().getColorSizeNameString());
                map.put("mMode", "" + mMode);
                map.put("sOrderNo", orderNo);
                map.put("fPrice", String.valueOf(mTempProduct.getPrice()));
                map.put("fMemberPrice", String.valueOf(mTempProduct.getMemberPrice()));
                // In out mode with stock 3, an entry of 5 is rejected when negative stock is not
                // allowed, and no row is added.
                if (checkNegativeQty(newQty, mQty)) {
                    addProductInList(map);
                }
            }

            @Override
            public void onUpdate(double newQty, double newStockPrice, double salePrice, double amount) {
                // Edits the highlighted row in place, then repaints it, recounts the totals and
                // saves the cache.
                if (mList.size() > 0) {
                    HashMap<String, String> product = mList.get(newSelect);

                    RetailProductBusinessModel model = new RetailProductBusinessModel(mContext);
                    // Current stock is read again from the database for the row's product, and
                    // compared with the new quantity before the row is changed; a rejected
                    // quantity leaves the row as it was.
                    double mQty = model.getStockQuantity(ToastUtil.parseLong(product.get("nProductID")));
                    model.close();

                    if (checkNegativeQty(newQty, mQty)) {
                        product.put("nProductQty", String.valueOf(newQty));
                        product.put("fStockPrice", String.valueOf(newStockPrice));
                        product.put("amount", String.valueOf(amount));
                        mAdapter.notifyItemChanged(newSelect);
                        updateQtyAndAmount();
                        StockListCache.save(mList);
                    }
                }
            }

            @Override
            public void onDelete() {
                deleteSelect();
                updateQtyAndAmount();
            }
        });
        stockManageNumDialog.showItem(productID, productName, price, barcode, quantity, inPrice, hasPermission, mMode);
    }

    /**
     * In-stock mode (5) is never checked. Otherwise a quantity above current stock is rejected
     * unless negative stock is allowed: with stock 2, an entry of 2 passes and 2.5 fails with a
     * toast.
     */
    private boolean checkNegativeQty(double newQty, double mQty) {
        boolean allowNegativeStore = LQKConfiguration.getInstance().isAllowNegativeStock();
        if (mQty < newQty && mMode != 5 && !allowNegativeStore) {
            ToastUtil.showToast(R.string.pos_product_qty_not_enough);
            return false;
        }
        return true;
    }

    /**
     * 添加商品到列表中
     *
     * @param map 商品信息
     */
    private void addProductInList(HashMap<String, String> map) {
        oldSelect = newSelect;
        mAdapter.notifyItemChanged(oldSelect);
        newSelect = mList.size();
        mAdapter.setSelectedPosition(newSelect);

        mAdapter.addData(map);
        updateQtyAndAmount();
        mRecyclerView.scrollToPosition(mList.size() - 1);
        StockListCache.save(mList);
    }

    /**
     * The label only shows whether a remark exists; the text itself stays in mRemark.
     */
    private void setRemark(String remark) {
        if (TextUtils.isEmpty(remark)) {
            tv_remark.setText(R.string.remark);
            tv_remark.setTextColor(getResources().getColor(com.ixsalia.db.R.color.setting_text_color1));
        } else {
            tv_remark.setText(R.string.remarked);
            tv_remark.setTextColor(getResources().getColor(com.ixsalia.db.R.color.red_color_10500));
        }
    }

    /**
     * 删除当前选中的商品
     */
    private void deleteSelect() {
        Log.e(TAG, "删除前选中的是" + newSelect + "共" + mList.size());
        if (mList.size() == 0)
            return;

        mAdapter.remove(newSelect);

        newSelect = newSelect != 0 ? newSelect - 1 : 0;
        oldSelect = newSelect;
        mAdapter.setSelectedPosition(newSelect);
        mAdapter.notifyItemChanged(newSelect);

        StockListCache.save(mList);
        Log.e(TAG, "删除后选中的是" + newSelect + "共" + mList.size());
    }

    /**
     * Also clears the saved remark and writes an empty cache; notifyDataSetChanged triggers the
     * adapter observer, which resets the settle button.
     */
    public void clearView() {
        getIxsaliaPreferenceManager().setStockManageRemark("");
        mRemark = "";
        setRemark(mRemark);
        mList.clear();
        mAdapter.notifyDataSetChanged();
        StockListCache.save(mList);
    }

    @Override
    public void onLoadMoreRequested() {
        // Raised before slicing. With 120 cached rows, page 1 gives rows 50 to 99 (exactly 50, so
        // loading continues), and page 2 gives rows 100 to 119 (20, so loading ends).
        page = page + 1;
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.log(TAG, "onLoadMoreRequested----" + page);
                List<HashMap<String, String>> morelist = new ArrayList<>();
                // Pages are slices of totalList. initData lists every cached row and setAdapter
                // switches load-more off, so this runs only for a screen opened with no cached rows,
                // and ends loading at once.
                if (totalList.size() - page * PAGE_SIZE > PAGE_SIZE) {
                    morelist = totalList.subList(page * PAGE_SIZE, page * PAGE_SIZE + PAGE_SIZE);
                } else if (totalList.size() > 0) {
                    morelist = totalList.subList(page * PAGE_SIZE, totalList.size());
                }
                if (morelist.size() > 0) {
                    mAdapter.addData(morelist);
                    if (morelist.size() == PAGE_SIZE) {
                        mAdapter.loadMoreComplete();
                    } else {
                        mAdapter.loadMoreEnd(true);
                    }
                } else {
                    mAdapter.loadMoreEnd(true);
                }
            }
        });
    }

    /**
     * Dispatches the three views registered in initView; every click is tracked first.
     */
    @Override
    public void onClick(View v) {
        TrackViewHelper.trackViewOnClick(v);
        switch (v.getId()) {
            case R.id.rlSettle:
                confirmOrEnd();
                break;
            case R.id.remark_button:
                showRemarkDialog();
                break;
            case R.id.product_delete_button:
                deleteSelect();
                updateQtyAndAmount();
                break;
            default:
                break;
        }
    }

    /**
     * One dialog is reused. A confirmed remark is saved through the database helper, and initSp
     * reads it back on the next visit.
     */
    private void showRemarkDialog() {
        if (mRemarkDialog == null) {
            mRemarkDialog = new RemarkDialog(mContext);
        }
        mRemarkDialog.setCallback(new RemarkDialog.RemarkListener() {
            @Override
            public void onConfirm(String remark) {
                mRemark = remark;
                setRemark(mRemark);
                RootApplication.getDbHelper().setStockManageRemark(remark);
            }
        });
        mRemarkDialog.showRemark(mRemark);
    }

    /**
     * 是否需要小票打印
     */
    public boolean isNeedReceiptPrint() {
        return mIsPrint;
    }

    /**
     * 是否需要标签打印
     */
    public boolean isNeedTagPrint() {
        return mIsTagPrint && ll_tag_print.getVisibility() == View.VISIBLE;
    }

    /**
     * With rows pending, asks first. With no rows, clears the saved remark and leaves.
     */
    @Override
    public void onBackPressed() {
        if (mList.size() > 0) {
            showExitingDialog(true);
        } else {
            RootApplication.getDbHelper().setStockManageRemark("");
            finish();
        }
    }

    /**
     * When exiting, cancel leaves while keeping the cached rows, and confirm clears the rows,
     * remark and cache before leaving. Otherwise confirm submits through confirmOrEnd, and its
     * label is the first two characters of the mode label.
     */
    private void showExitingDialog(final boolean isExite) {
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
                if (isExite)
                    finish();
            }

            @Override
            public void onConfirm() {
                if (isExite) {
                    mList.clear();
                    // 清除备注
                    RootApplication.getDbHelper().setStockManageRemark("");
                    setRemark("");
                    StockListCache.save(mList);
                    finish();
                } else {
                    // 操作进货单
                    confirmOrEnd();
                }
            }

            @Override
            public void onClose() {

            }
        });
        dialog.setTitleText(getString(com.ixsalia.db.R.string.pos_dialog_title_prompt));
        dialog.setMessageText(getString(isExite ? R.string.pos_product_stock_manage_exit_dialog_info : R.string.pos_stock_manage_chang_mode_hint));
        dialog.setConfirmText(isExite ? getString(R.string.pos_product_warning_exit_dialog_right) : spinner.getText().toString()
                .subSequence(0, 2)
        );
        dialog.setCancelText(getString(isExite ? R.string.pos_product_warning_exit_dialog_left : R.string.pos_dialog_cancel));
        dialog.show();
    }

    /**
     * 确认按钮回调方法
     */
    private void confirmOrEnd() {
        if (isProductSelecting) {
            if (topViewShowing) {
                if (nProductEdit == nTopViewStatus) {
                    return;
                }

                if (nProductNew == nTopViewStatus) {
                    return;
                }
            }

            String product = tempEditText.getText().toString().trim();
            if (TextUtils.isEmpty(product)) {
                ToastHelper.instance.showToast(mContext, com.ixsalia.db.R.string.pos_main_input_firstly);
                tempEditText.setText("");
                return;
            }
            isProductSelecting = false;
            scanBarcode(product);
        } else {
            if (mList.size() == 0) {
                ToastUtil.showToast(R.string.pos_select_item);
            } else {
                // Stops rows from being deleted while the submission runs; handler enables the
                // button again.
                deleteButton.setClickable(false);
                endOperation();
            }
        }
    }

    /**
     * The printer checks and submitRecords run on a new thread. When a print option is on and its
     * printer is not ready, the loading dialog is dismissed and nothing is submitted or posted;
     * otherwise the returned error text goes to handler.
     */
    private void endOperation() {
        progressDialog = new LoadingWaitDialog(mContext);
        progressDialog.setLoadingText(getString(R.string.pos_operate_loading));
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 需要打印但打印机不可用时不提交
                if (isNeedReceiptPrint() && isNeedTagPrint() && !mPresenter.isReceiptPrinterReady() && !mPresenter.isTagPrinterReady()) {
                    if (!isFinishing()) {
                        progressDialog.dismiss();
                    }
                } else if (isNeedReceiptPrint() && !mPresenter.isReceiptPrinterReady()) {
                    if (!isFinishing()) {
                        progressDialog.dismiss();
                    }
                } else if (isNeedTagPrint() && !mPresenter.isTagPrinterReady()) {
                    if (!isFinishing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    Message message = handler.obtainMessage();
                    message.obj = mManager.submitRecords(mList);
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * 扫描/输入条形码回车时的回调
     */
    private void scanBarcode(String barcode) {
        nPage = 0;
        sBarcode = barcode;
        ArrayList<ProductEntity> products = mPresenter.searchProducts(sBarcode, nPage);
        nPage++;
        int size = products.size();

        // A new search with zero or one match closes a result list left open by the previous
        // search.
        if ((size == 0 || size == 1) && topViewShowing) {
            toggleTopView(false);
        }
        if (size == 0) {
            if (sBarcode.length() >= 8 && mMode == 5) {
                // 如果输入条形码，开始查询条形码库，手机在主线程中坚决不能请求网络，所以自能开启线程
                queryBarcodeLibrary();
            } else {
                ToastHelper.instance.showToast(mContext, com.ixsalia.db.R.string.pos_main_no_this_product);
                isProductSelecting = false;
                tempEditText.setText("");
                updateConfirm();
            }
        } else if (size == 1) {
            mTempProduct = products.get(0);
            initialBarcodeEditText();
            updateTempProduct();
        } else {
            isProductSelecting = true;
            switchTopViewStatus(nProductSelected);
            mPosRetailResultListBaseAdapter = new ProductSearchAdapter(this, products);
            lvSearchedProductList.setAdapter(mPosRetailResultListBaseAdapter);
            lvSearchedProductList.setOnItemClickListener(oclPosSelectListener);
            toggleTopView(true);
        }

    }

    /**
     * Picking from the result list makes that product mTempProduct, opens its quantity dialog and
     * closes the list.
     */
    AdapterView.OnItemClickListener oclPosSelectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TrackViewHelper.trackViewOnClick(parent, view, position);
            mTempProduct = mPosRetailResultListBaseAdapter.getItem(position);
            updateTempProduct();
            toggleTopView(false);
        }
    };

    /**
     * Opens the quantity dialog for mTempProduct with an empty quantity and stock price. A product
     * already in the list gets a toast instead. If the color/size info can't be read, the
     * exception is caught and colorSizeName stays "".
     */
    private void updateTempProduct() {
        final String barcodeSingle = mTempProduct.getBarcode();
        final String barcodeSingleCopy = TextUtils.isEmpty(barcodeSingle) ? getString(R.string.pos_barcode_none) : barcodeSingle;
        final String productName = mTempProduct.getName();
        final String productID = "" + mTempProduct.getID();
        final double price = mTempProduct.getPrice();
        String colorSizeName = "";
        try {
            //商品属性规格
            colorSizeName = mTempProduct.getClothesSizeInfo().getColorSizeNameString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Compares using the placeholder for an empty barcode, because rows store that same
        // placeholder.
        if (isSelected(barcodeSingleCopy, mTempProduct.ID))
            return;
        showEditDialog(productID, productName, price, barcodeSingleCopy, "", "", false,colorSizeName);
    }

    /**
     * Does nothing when the view is already in the requested state. Showing slides the view down
     * from one screen height above and fades it in over 300 ms. Hiding ends the pending search,
     * clears the input and points the keypad back at tempEditText; it sets GONE right after
     * starting the exit animation.
     */
    private void toggleTopView(final boolean show) {
        if (topViewShowing == show) {
            return;
        }
        topViewShowing = show;

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        if (show) {
            searchResult.setVisibility(View.VISIBLE);
            // 展开动画
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
            alphaAnimation.setDuration(300);
            TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0.0F, -size.y, 0.0F);
            translateAnimation.setDuration(300);
            AnimationSet showAnimation = new AnimationSet(false);
            showAnimation.addAnimation(translateAnimation);
            showAnimation.addAnimation(alphaAnimation);
            searchResult.startAnimation(showAnimation);
        } else {
            isProductSelecting = false;
            updateConfirm();
            initialBarcodeEditText();
            // 收起动画
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(300);
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -size.y);
            translateAnimation.setDuration(300);
            AnimationSet hideAnimation = new AnimationSet(false);
            hideAnimation.addAnimation(translateAnimation);
            hideAnimation.addAnimation(alphaAnimation);
            searchResult.startAnimation(hideAnimation);
            searchResult.setVisibility(View.GONE);
            kocl.setEditText(tempEditText);
        }
    }

    /**
     * Public with a View parameter, the signature an XML onClick attribute needs; it hides the top
     * view.
     */
    public void close(View view) {
        toggleTopView(false);
    }

    /**
     * Linear scan over all rows; a row matches only when both the barcode and the product id are
     * equal, and a match shows the already-selected toast.
     */
    private boolean isSelected(String barcode, long productID) {
        for (HashMap<String, String> product : mList) {
            String tempBarcode = product.get("sBarcode");
            long tempProductID = StringUtil.parseLong(product.get("nProductID"));
            if (StringUtils.isEqual(barcode, tempBarcode) && StringUtils.isEqual(productID, tempProductID)) {
                ToastUtil.showToast(R.string.pos_stock_manage_already_select);
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 扫码或输入条码后按回车，按条码查询商品
        if ((ToastUtil.isEnterKey(event.getKeyCode()) || event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT) && event.getAction() == KeyEvent.ACTION_UP) {
            String temp = tempEditText.getText().toString().trim();
            if (TextUtils.isEmpty(temp)) {
                ToastUtil.showToast(com.ixsalia.db.R.string.pos_main_enter_barcode_firstly);
            }

            tempEditText.selectAll();
            scanBarcode(temp);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Lets the grid adapter release its resources before the activity is torn down.
        if (productAdapter != null) {
            productAdapter.dispose();
        }
        super.onDestroy();
    }

    /**
     * Holds the StockOperation for the current mode and keeps mMode in step with the picker index;
     * submission and result toasts go through it.
     */
    class ModeManager {

        private StockOperation modeAdapter;

        private Context context;

        ModeManager(Context context) {
            this.context = context;
        }

        void setMode(int mode) {
            // An index outside 0 to 2 keeps the previous operation and mode code.
            switch (mode) {
                case 0://进货模式
                    modeAdapter = new InStockOperation(context);
                    StockManageActivity.this.mMode = 5;
                    break;
                case 1://出货模式
                    modeAdapter = new OutStockOperation(context);
                    StockManageActivity.this.mMode = 6;
                    break;
                case 2://损溢模式
                    modeAdapter = new LossStockOperation(context);
                    StockManageActivity.this.mMode = 2;
                    break;
                default:
                    break;
            }
            // 标签打印只有进货模式有
            showPrintVisibility();
            // The operation is told the mode code after the tag-print row is updated.
            modeAdapter.setMode(mMode);
        }

        /**
         * Called on endOperation's worker thread; the returned text is empty or null on success
         * and holds the error message otherwise.
         */
        public String submitRecords(List<HashMap<String, String>> mList) {
            return modeAdapter.operate(mList, mRemark);
        }

        public void showMessage(String message) {
            modeAdapter.showToast(message);
        }
    }

    /**
     * 扫码枪等类型，是否关闭商品库
     */
    private void settingCashRegisterMode() {
        isOnlyScan = LQKConfiguration.getInstance().getCashRegisterMode() == 0;
        rl_search_product.setVisibility(isOnlyScan ? View.GONE : View.VISIBLE);
        if (scanKeyBoardPopWindow != null && scanKeyBoardPopWindow.isShowing() && !isFinishing()) {
            scanKeyBoardPopWindow.dismiss();
        }
        if (isOnlyScan) {
            etProductInput.requestFocus();
            tempEditText = etProductInput;
        } else {
            et_search.requestFocus();
            tempEditText = et_search;
        }
        kocl.setEditText(tempEditText);
        tv_main_barcode.setVisibility(isOnlyScan ? View.VISIBLE : View.GONE);
        tv_orderNo.setVisibility(isOnlyScan ? View.VISIBLE : View.GONE);
        viewTypeNodataAdd.setVisibility(isOnlyScan ? View.GONE : View.VISIBLE);
        rl_scan.setVisibility(isOnlyScan ? View.VISIBLE : View.GONE);
        producttype_body.setVisibility(isOnlyScan ? View.GONE : View.VISIBLE);
        productL.setVisibility(isOnlyScan ? View.GONE : View.VISIBLE);

        ViewFinder.setWidth(this, tv_main_product_name, isOnlyScan ? 273.0F : 200.0F);
        ll_keyBoard = ViewFinder.findView(this, R.id.ll_keyBoard);
        ll_keyBoard.setVisibility(isOnlyScan ? View.GONE : View.VISIBLE);
    }

    /**
     * Reloads types only when the adapter asks for it and the grid is in use.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (productTypeAdapter.needReload()) {
            if (!isOnlyScan) {
                productTypeAdapter.setShowing(!isOnlyScan);
                productTypeAdapter.loadTypes();
            }
        }
    }

    public void showProductType() {
        if (!isOnlyScan)
            productTypeAdapter.loadTypes();
    }

    /**
     * The dialog is created once. A product picked there goes to the quantity dialog. Dismissing
     * it clears the search, unchecks the keyboard toggle so it matches the closed dialog, and
     * gives focus back to the input.
     */
    private void showSearchProductDialog() {
        if (searchProductDialog == null) {
            searchProductDialog = new SearchProductDialog(this);
            searchProductDialog.setOnProductSelectedListener(mTempProduct -> {
                this.mTempProduct = mTempProduct;
                updateTempProduct();
            });
            searchProductDialog.setOnDismissListener(di -> {
                searchProductDialog.clearSearch();
                iv_keyBoard.setChecked(false);
                tempEditText.requestFocus();
            });
        }
        searchProductDialog.showDialog();
    }

    /**
     * 弹出用于扫描的按键面板
     *
     * @param view 弹出框相对位置的view
     */
    private void showKeyPosWindow(View view) {
        if (scanKeyBoardPopWindow == null) {
            scanKeyBoardPopWindow = new StockScanDialog(this, kocl, tempEditText);
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        scanKeyBoardPopWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] - scanKeyBoardPopWindow.getHeight());
    }

    private void showPrintVisibility() {
        // INVISIBLE keeps the row's space when tag printing is not offered.
        ll_tag_print.setVisibility(mMode == 5 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 只有进货模式显示合计信息，其他模式隐藏并清零
     */
    private void showTotalInfoByMode() {
        if (mMode == 5) {
            rlTotalInfo.setVisibility(View.VISIBLE);
        } else {
            rlTotalInfo.setVisibility(View.GONE);
            tvTotalCount.setText(String.format(getString(R.string.total_qty), "0"));
            tvTotalAmount.setText(String.format(getString(R.string.pos_report_shfit_head_amount), "0.00"));
        }
    }

    /**
     * Sums nProductQty and amount over the adapter's rows: rows with quantities 2 and 1.5 and
     * amounts 10 and 4.5 give 3.5 and 14.5. The quantity is formatted, parsed back and passed to
     * formatQty; the amount uses formatNumber with its first flag set to true.
     */
    public void updateQtyAndAmount() {
        if (mMode != 5) {    //出入库界面主界面只在进货模式显示数量和金额
            return;
        }
        List<HashMap<String, String>> products = mAdapter.getData();
        double totalQty = 0;
        double totalAmount = 0;
        for (HashMap<String, String> product : products) {
            totalQty += StringUtil.parseDouble(product.get("nProductQty"));
            totalAmount += StringUtil.parseDouble(product.get("amount"));
        }
        String qtyText = ToastUtil.formatNumber(totalQty, false, false);
        String amountText = ToastUtil.formatNumber(totalAmount, true, false);
        tvTotalCount.setText(String.format(getString(R.string.total_qty), ToastUtil.formatQty(StringUtil.parseDouble(qtyText))));
        tvTotalAmount.setText(String.format(getString(R.string.total_product_amount), amountText));
    }

}
