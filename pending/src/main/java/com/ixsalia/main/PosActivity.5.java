package com.ixsalia.main;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.recyclerview.widget.GridLayoutManager;

import com.assistne.icondottextview.IconDotTextView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ixsalia.barcode.BarcodeScannerActivity;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.datasync.download.DownloadCompressService;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.entity.EntityHelper;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.log.http.HttpLogWriter;
import com.ixsalia.main.adapter.PosMainProductAdapter;
import com.ixsalia.main.networklatency.NetworkLatencyDialog;
import com.ixsalia.main.presenter.ProductListPresenter;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.member.NfcCardReader;
import com.ixsalia.member.select.PosSelectLegacyVipDialog;
import com.ixsalia.member.select.PosSelectNewVipDialog;
import com.ixsalia.member.select.PosSelectVipDialog;
import com.ixsalia.models.DocTableModel;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.pos.VipEntityMapper;
import com.ixsalia.pos.VipSelectListener;
import com.ixsalia.pos.industry.setting.SettingDotHelper;
import com.ixsalia.print.PrinterSelection;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.product.LoadingWaitDialog;
import com.ixsalia.product.ProductEditActivity;
import com.ixsalia.product.retail.product.clothes.ClothesProductEditActivity;
import com.ixsalia.promotion.presenter.PromotionPresenter;
import com.ixsalia.report.onlinepay.OnlinePayReportActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.ui.recycleview.pagerecyclerview.LqkPageView;
import com.ixsalia.ui.recycleview.pagerecyclerview.PageRecyclerView;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.getui.push.GetuiHelper;
import com.ixsalia.util.network.util.HttpLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public class PosActivity extends ActivityRoot implements ProductListView {

    private LqkPageView pageNum;
    private ImageCheckBox iv_keyBoard;
    private View noType;
    private PageRecyclerView rvProductList;

    private PosMainProductAdapter posMainProductAdapter;
    private ProductTypeAdapter productTypeAdapter;
    private boolean isChangeDataAll;
    private View rlNetworkHelp;
    private View rSettlementMessage;

    // 是否具有使用钱箱的权限
    private boolean hasOpenBoxAuthPermission = false;
    private TextView tvDataNeedDownLoad;
    private LoadingWaitDialog dataDownLoadLoadingWaitDialog;
    private NfcCardReader nfcReadCard = null;
    private ToggleButton tvNoNameProduct;

    private ImageView ivScannerProduct;

    private View ll_keyBoard;
    private ProductListPresenter mPresenter;
    private PosSelectVipDialog vipDialog;
    private ProductTypeEntity selectedProductTypeEntitys;
    private SelectedProductAdapter selectedAdapter;
    private int productLongClickPosition;
    EntityHelper posActivityPromotionEntity;
    private PromotionPresenter mPromotionPresenter;
    private ArrayList<PrinterSelection> mSelections;
    private IconDotTextView settings;
    /**
     * Each dialog is built only on its first get() and reused afterwards.
     */
    private LazyHolder<SettlementDialog> settlementDialog = new LazyHolder<SettlementDialog>() {
        @Override
        protected SettlementDialog create() {
            return newSettlementDialog();
        }
    };
    private LazyHolder<PosActivityRapidSettlementDialog> rapidSettlementDialog = new LazyHolder<PosActivityRapidSettlementDialog>() {
        @Override
        protected PosActivityRapidSettlementDialog create() {
            return newRapidSettlementDialog();
        }
    };

    private PermissionSnapshot permissionUserEntity;
    /**
     * 创建商品窗口权限
     */
    private boolean hasProductCreatePermission;
    /**
     * 编辑商品窗口权限
     */
    private boolean hasProductEditPermission;
    /**
     * 删除商品窗口权限
     */
    private boolean hasProductDeletePermission;
    private List<ProductMultiItem> data = new ArrayList<>();
    /**
     * Empty means no default type is set, so the "all" type's own ID is used for new products.
     */
    private String defaultProductTypeID = "";
    private int curDecimalPoint;
    private boolean isOpenRetailQueryProduct;//是否开启快捷收银键盘

    private void initAdapter() {
        // Span count 4 on a horizontal grid must agree with setGridSize(4, 4), so each page holds
        // 16 tiles.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4, GridLayoutManager.HORIZONTAL, false);
        rvProductList.setLayoutManager(layoutManager);

        rvProductList.setupPaging();

        posMainProductAdapter = new PosMainProductAdapter(data);
        posMainProductAdapter.setGridSize(4, 4);
        // Load-more stays off because pages are switched through pageNum rather than by scrolling.
        posMainProductAdapter.setEnableLoadMore(false);
        posMainProductAdapter.bindToRecyclerView(rvProductList);

        posMainProductAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(BaseQuickAdapter i, View v, int position) {
                ProductMultiItem item = posMainProductAdapter.getItem(position);
                if (null == item) {
                    return;
                }

                // Type 2 is the add-product tile and opens the create editor; type 0 adds an
                // existing product to the order; any other type is ignored.
                switch (item.getItemType()) {
                    case 2:
                        // The configuration-wide restriction is checked before the employee's
                        // create permission, so each refusal shows its own message.
                        if (!LQKConfiguration.getInstance().isProductOperationAllowed()) {
                            ToastUtil.showToast(R.string.pos_under_the_designated_recipe_no_right_to_operate);
                            return;
                        }
                        if (!hasProductCreatePermission) {
                            ToastUtil.showToast(com.ixsalia.vip.R.string.tv_Insufficient_employee_rights);
                            return;
                        }
                        String productTypeId = "";
                        // Requires a selected product type; a null selectedProductTypeEntitys
                        // would throw NullPointerException here.
                        long typeID = selectedProductTypeEntitys.ID;
                        // ID 500000 is the "all" type. A product created while it is selected goes
                        // to defaultProductTypeID, and only if that is empty does "500000" itself
                        // become the new product's type.
                        if (typeID == 500000L) { // all
                            if (ToastUtil.isNotEmpty(defaultProductTypeID)) {
                                productTypeId = defaultProductTypeID;
                            } else {
                                productTypeId = selectedProductTypeEntitys.ID + "";
                            }
                        } else {
                            productTypeId = selectedProductTypeEntitys.ID + "";
                        }
                        // 添加商品
                        ProductDialogEntity.Builder builder = new ProductDialogEntity.Builder();
                        builder.productId("");
                        builder.productName("");
                        builder.barcode("");
                        builder.price("");
                        builder.qty("");
                        builder.showWhere(3);
                        builder.stockPrice("");
                        builder.type2(productTypeId);
                        builder.isStockManage2(false);
                        builder.vipPrice("");
                        builder.hotKey2("");
                        //costPrice 商品成本价
                        builder.costPrice("0");

                        builder.weight2("true");
                        builder.clothesSizeInfos2(new ArrayList<>());
                        builder.barcodeScaleOpen2(false);
                        builder.plu2("0");
                        builder.scaleCode2("");
                        ProductDialogEntity productAttributes = builder.build();

                        // Version type 5 opens the clothes editor; every other version uses the
                        // general product editor.
                        boolean isTshirt = LQKVersion.getVersionType() == 5;
                        Intent productEditIntent = new Intent(PosActivity.this, isTshirt ? ClothesProductEditActivity.class : ProductEditActivity.class);
                        productEditIntent.putExtra("sProductAttributes", productAttributes);
                        productEditIntent.putExtra("isCreate", true);
                        // Request code 101 identifies this create request when its result returns.
                        startActivityForResult(productEditIntent, 101);
                        break;
                    case 0:
                        // A product with ID 0 does nothing when tapped.
                        if (0 != item.getProduct().getID()) {
                            if (isTemporarilyUnavailable(item.getProduct())) {
                                // 暂不可用商品
                                showTemporarilyUnavailableDialog(item.getProduct(), position);
                            } else {
                                // If the parent product has sale specifications, the whole list is
                                // added to the selection instead of the single product.
                                ArrayList productInfoForSaleSpecifications =
                                        getProductInfoByParentId(true, item.getProduct().getProductParentID() + "");
                                if (productInfoForSaleSpecifications != null && !productInfoForSaleSpecifications.isEmpty()) {
                                    addProduct2SelectedList(productInfoForSaleSpecifications);
                                } else {
                                    addProductInList(item.getProduct());
                                }
                            }
                        }
                        break;
                }
            }
        });
        posMainProductAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter i, View v, int position) {
                productLongClickPosition = position;
                ProductMultiItem item = posMainProductAdapter.getItem(productLongClickPosition);
                // Position 0 and entries whose product ID is 0 never open the operation dialog.
                // Returning true consumes the long press even then, so the normal item click does
                // not also fire.
                if (position != 0 && null != item && item.getProduct().getID() != 0) showProductOperationDialog(item.getProduct(), position);
                return true;
            }
        });
        pageNum.setListener(new PosActivityPageListener(this));
    }

    private void initDefaultValue(){
        isChangeDataAll = true;
        curDecimalPoint = RootApplication.dbVersion;
        onChangeHasProduct(false);
        initValueAfterSettlement(true, true);
        productTypeAdapter.setEditPermission(hasProductEditPermission);
    }

    @Deprecated
    private void initMemberDialog() {
        if (RootApplication.getDbHelper().isNewMemberMode()) {
            Log.e("getBusinessMode", "" + RootApplication.getDbHelper().getBusinessMode());
            vipDialog = new PosSelectNewVipDialog(this);
        } else {
            Log.e("getBusinessMode", "" + RootApplication.getDbHelper().getBusinessMode());
            vipDialog = new PosSelectLegacyVipDialog(this);
        }

        vipDialog.setOnVipSelectListener(new VipSelectListener() {

            @Override
            public void onVipSelected(VipEntity vipElement) {
                setVipToSettlement(vipElement, false);
            }

            @Override
            public void onResult(HashMap<String, String> entity) {

            }

            @Override
            public void onVipRefresh() {
                // Re-reads the current member by ID. If the row exists, the member is selected
                // again and the old object's balance and card are updated. If it no longer exists,
                // the customer is cleared.
                VipEntity currentVip = settlementDialog.get().getVip();
                if (null == currentVip) {
                    return;
                }
                VipDao vipService = new VipDao(PosActivity.this);
                Cursor vipCS = vipService.queryVipById(currentVip.ID);
                if (vipCS != null) {
                    if (vipCS.moveToFirst()) {
                        onVipSelected(VipEntityMapper.fromCursor(vipCS));
                        double vipAmount = vipCS.getDouble(vipCS.getColumnIndex("fAmount"));
                        String tel = vipCS.getString(vipCS.getColumnIndex("sNumber"));
                        currentVip.balance = vipAmount;
                        currentVip.card = tel;
                    } else {
                        // Both settlement dialogs are cleared so neither keeps a member that has
                        // been removed; get() creates a dialog if it does not exist yet.
                        settlementDialog.get().setCustomer((VipEntity) null);
                        rapidSettlementDialog.get().setCustomer((VipEntity) null);
                    }
                    refreshVipInfo();
                    // The cursor is closed only when the query returned one; vipService is closed
                    // in both cases.
                    vipCS.close();
                }
                vipService.close();
            }
        });
    }


    /**
     * 数据库建表
     */
    @SneakyThrows
    private void initDocTable() {
        DocTableModel doc = null;
        try {
            doc = new DocTableModel(PosActivity.this);
            // Covers the last 24 hours: now minus 86,400,000 ms up to now. Exceptions are printed
            // and swallowed, and doc is always closed in finally.
            doc.createTables(System.currentTimeMillis() - 1000 * 60 * 60 * 24, System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (doc != null) {
                doc.close();
            }
        }
    }

    /**
     * 缓存打印机选择并刷新其连接状态
     */
    private void initCachedPrinters() {
        PrintersProvider cache = PrintersProvider.getInstance(this);
        PrintManager PRINT_DATA = PrintManager.INSTANCE;
        mSelections = cache.getPrinterSelections();
        // With no cached selections, mSelections stays null and no printer status is refreshed.
        if (mSelections == null)
            return;
        for (PrinterSelection mSelection : mSelections) {
            PrinterInfo printer2 = mSelection.getPrinter();
            // Each cached printer's connected flag is overwritten with PrintManager's current
            // state.
            printer2.setConnected(PRINT_DATA.isConnected(printer2));
        }
    }

    private synchronized void initSettingsDot() {
        SettingDotHelper.queryDotVisible("100001", visible -> settings.a(visible));
    }

    private void initNfc(){
        if (ToastUtil.isNfcSupported()){
            // On devices without NFC support, nfcReadCard stays null.
            nfcReadCard = new NfcCardReader(this);
        }
    }

    /**
     * 注册消息队列接收器
     */
    private void initChannelMessage() {
        int offset = 0;
        String string = RootApplication.getDbHelper().getShopId();
        if (!TextUtils.isEmpty(string)) {
            // Spreads shops across the hour: the numeric shop id modulo 3600 gives a second within
            // the hour, e.g. shop id "7205" gives offset 5. An empty id keeps offset 0, and a
            // non-numeric id makes parseInt throw NumberFormatException.
            offset = Integer.parseInt(string) % 3600;
        }
        long now = System.currentTimeMillis();
        // Current epoch seconds reduced to the second within the current hour, 0 to 3599, so it
        // can be compared with offset.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(now) % 3600;
        int compare = seconds < offset ? -1 : (seconds == offset ? 0 : 1);
        // The receiver is registered, given its callback and only then connected, so a handler is
        // already set when messages can start to arrive.
        DeviceIdHelper.register(ChannelMessageHolder.receiver);
        ChannelMessageHolder.receiver.setCallback(new ChannelMessageCallback(this));
        DeviceIdHelper.connect(ChannelMessageHolder.receiver);

        //初始化个推
        GetuiHelper.init(this.getApplicationContext());

    }

    private void initHttpRequestLog() {
        if (RootApplication.getDbHelper().isHttpLogEnabled()) {
            HttpLogUtil.Companion.getLogPaths().add(RootApplication.getDbHelper().getShopId() + "/" + DeviceIdHelper.getDeviceId() + ".html");
            HttpLogUtil.Companion.setLogger(HttpLogWriter::write);
        }
    }

    private void initListenerEvent() {
        // Check to see if the current version of the use of query mode
        isOpenRetailQueryProduct = LQKConfiguration.getInstance().isRetailQueryProductOpen();
        ll_keyBoard.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            iv_keyBoard.performClick();
        });

        // Reset before the listener is attached, so this initial change does not open or close any
        // search view.
        iv_keyBoard.setChecked(false);
        iv_keyBoard.setOnCheckedChangeListener((keyboardState, newState) -> {
            if (newState) {
                if (isOpenRetailQueryProduct) {
                    showQueryProductView();
                } else {
                    showSearchProductDialog();
                }
            }else{
                // Unchecking has an effect only in query mode; in the other mode nothing is
                // hidden.
                if (isOpenRetailQueryProduct) {
                    hideQueryProductView();
                }
            }


        });


        tvNoNameProduct.setOnCheckedChangeListener((buttonView, isChecked) -> {
            TrackViewHelper.trackViewOnClick(buttonView);
            if (isChecked) {
                showScanKeyBoardPopWindow(tvNoNameProduct);
            } else {
                dismissScanKeyBoardPopWindow(1);
            }
        });
        if (AmountFormatter.isCameraScanSupported()) {
            ivScannerProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    Intent intentGotoBarcodeScanner = new Intent(PosActivity.this, BarcodeScannerActivity.class);
                    intentGotoBarcodeScanner.putExtra("ScanBarcodeType", 2);
                    startActivity(intentGotoBarcodeScanner);
                }
            });
        } else {
            ivScannerProduct.setVisibility(View.GONE);
        }

        /**
         * 当前可能有数据需要下载，这需要提示用户
         */
        tvDataNeedDownLoad.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // A null tag means there is nothing to download, so the hint is hidden and the types
            // are reloaded. Otherwise the tag is passed on as the download argument.
            if (StringUtil.isNull((String) v.getTag())) {
                tvDataNeedDownLoad.setVisibility(View.GONE);
                productTypeAdapter.reloadData();
            } else {
                dataDownLoadLoadingWaitDialog = new LoadingWaitDialog(PosActivity.this);
                dataDownLoadLoadingWaitDialog.setMessage(getString(R.string.data_down_ing));
                dataDownLoadLoadingWaitDialog.show();

                final DownloadCompressService downloadCompressService = new DownloadCompressService(getApplicationContext());
                io.reactivex.q.a((Callable<Boolean>) () -> {
                    // The download service is reset and given its listener, running flag and type
                    // before download starts, so no state from an earlier run carries over.
                    downloadCompressService.getDownloadService().reset();
                    downloadCompressService.setDownloadListener(new DataDownloadListener(PosActivity.this));
                    downloadCompressService.getDownloadService().setRunning(true);
                    downloadCompressService.getDownloadService().setDownloadType("download_transaction"); // record the type of downloading

                    //下载数据
                    return downloadCompressService.download((String) v.getTag(), 0L, System.currentTimeMillis(), false);
                }).b(io.reactivex.i0.b.b()).a(io.reactivex.android.c.a.a()).a((io.reactivex.functions.Consumer<Boolean>) refreshResult -> {
                    // A false result and an error both show the failure toast; every outcome
                    // dismisses the waiting dialog.
                    if (refreshResult) {
                        ToastUtil.showToast(R.string.data_download_success);
                        tvDataNeedDownLoad.setVisibility(View.GONE);
                        productTypeAdapter.reloadData();
                    } else {
                        ToastUtil.showToast(R.string.data_down_fail);
                    }
                    dataDownLoadLoadingWaitDialog.dismiss();
                }, (io.reactivex.functions.Consumer<Throwable>) e -> {
                    e.printStackTrace();
                    ToastUtil.showToast(R.string.data_down_fail);
                    dataDownLoadLoadingWaitDialog.dismiss();
                });
            }
        });

        //在线支付消息的点击事件
        rSettlementMessage.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            rSettlementMessage.setVisibility(View.GONE);
            startActivity(new Intent(PosActivity.this, OnlinePayReportActivity.class));
        });

        rlNetworkHelp.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            NetworkLatencyDialog dialog = new NetworkLatencyDialog(this);
            dialog.setOnDismissListener(d -> {
                // 关闭后将连接超时提示时间设为0，不再显示解决方案提示
                RootApplication.getDbHelper().setNetworkTimeoutTime(0L);
                RootApplication.getDbHelper().setShowNetworkLatencySolution(false);
                updateNetworkLatencySolutionVisibility();
            });
            dialog.show();
        });
    }

    /**
     * 初始化权限资源数据
     */
    private void initPermission() {
        //获取权限
        permissionUserEntity = ShopSyncHelper.loadShopConfig();
        //添加权限
        hasProductCreatePermission = permissionUserEntity.productPermission.getHasProductCreatePermission();
        //编辑权限
        hasProductEditPermission = permissionUserEntity.productPermission.getHasProductEditPermission();
        //删除权限
        hasProductDeletePermission = permissionUserEntity.productPermission.getHasProductDeletePermission();
        //钱箱权限
        hasOpenBoxAuthPermission = permissionUserEntity.printEnabled;
    }

    /**
     * 加载促销活动
     */
    private void initPromotion() {
        mPromotionPresenter.loadPromotion(new PromotionPresenter.PromotionCallback() {
            @Override
            public void onLoaded(final EntityHelper point) {
                try {
                    // The promotion is applied only when one was loaded and the activity is still
                    // alive; any exception while applying it is printed and ignored.
                    if (null != point && !ToastUtil.isActivityDestroyed(PosActivity.this)) {
                        posActivityPromotionEntity = point;
                        selectedAdapter.setPromotionProvider(point);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {

            }
        });
    }

    /**
     * 查询选中种类的商品
     */
    private void initSelectedProductTypeProduct() {
        //有选中的种类
        if (selectedProductTypeEntitys != null) {
            mPresenter.queryProductByType2(selectedProductTypeEntitys, true, 0, 0, false, false);
            noType.setVisibility(View.GONE);
            pageNum.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the page indicator's space in the layout while the no-type view is
            // shown.
            pageNum.setVisibility(View.INVISIBLE);
            noType.setVisibility(View.VISIBLE);
            // With no type selected, the product grid is emptied.
            posMainProductAdapter.setNewDataWithPadding(new ArrayList<>(), false);
        }
    }


}
