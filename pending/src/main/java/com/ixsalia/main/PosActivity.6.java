package com.ixsalia.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.assistne.icondottextview.IconDotTextView;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.config.AppSettings;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.AttributePriceRuleSetting;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.db.entity.WeshopSettings;
import com.ixsalia.db.product.AttributeRuleDao;
import com.ixsalia.entity.PermissionEntity;
import com.ixsalia.entity.ProductPermissionEntity;
import com.ixsalia.entity.ProductStockInfoEntity;
import com.ixsalia.main.adapter.PosMainProductAdapter;
import com.ixsalia.main.presenter.ProductListPresenter;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.network.receiver.PushInitScheduler;
import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.pos.KeypadClickListener;
import com.ixsalia.pos.help.HelpActivity;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.pos.industry.weiorder.TakeOutGuideActivity;
import com.ixsalia.pos.industry.weiorder.WeshopHelper;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.monitor.FailedPrintJob;
import com.ixsalia.print.monitor.KitchenPrintFailedDialog;
import com.ixsalia.print.monitor.PrintFailureRecorder;
import com.ixsalia.print.monitor.PrintMonitor;
import com.ixsalia.print.monitor.PrintMonitorListener;
import com.ixsalia.print.retailDualscreen.DualScreenPresentation;
import com.ixsalia.print.retailDualscreen.DualScreenService;
import com.ixsalia.rhodolite.R;
import com.ixsalia.takeaway.ConcretePosMainTakeOut;
import com.ixsalia.takeaway.TakeAwayHelper;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.EditTextHelper;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.common.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class PosActivity extends ActivityRoot implements ProductListView {

    private AttributePriceRuleSetting attributePriceRuleSetting;
    ScanClearEditText et_search;
    private boolean isSalesOrder;
    private boolean isShowing;
    private KitchenPrintFailedDialog kitchenPrintFailedDialog;
    KeypadClickListener kocl;
    private IconDotTextView llMore;
    private View llOpenCashBox;
    private ListView lvSearchedProductList;
    private PosRetailResultListBaseAdapter mPosRetailResultListBaseAdapter;
    private ProductListPresenter mPresenter;//商品列表Presenter
    private View mVipInfoContainer;
    private PrintMonitor monitor;
    private View noType;
    private PosActivitySettlementDialogEntity posActivitySettlementDialogEntity;
    private PosMainProductAdapter posMainProductAdapter;
    private DualScreenPresentation presentation;
    private PrintManager printManager;
    private float printerShowTextSize;
    private TextView[] printerTextViews;
    private View[] printerViews;
    private ProductTypeAdapter productTypeAdapter;
    private View product_delete_button;
    ViewGroup producttype_body;
    private TextView rapidSettlementButton;
    private View return_mode;
    private View sale_return_button_cancel;
    private View searchResult;
    private SelectedProductAdapter selectedAdapter;
    private ListView selectedListView;
    private ProductTypeEntity selectedProductTypeEntitys;
    private HashMap<Long, ProductStockInfoEntity> serverProductStock;
    private IconDotTextView settings;
    private View settleInfo;
    private RelativeLayout settlementButton;
    private View settlementFinishButton;
    private IconDotTextView takeAway;
    private IconDotTextView takeOrdersCountButton;
    private IconDotTextView titleL;
    private TextView tvBanner;
    private TextView tvConfirm;
    private TextView tvExperienceAScanCodePayment;
    private ToggleButton tvNoNameProduct;
    private TextView tvSumQty;
    private TextView tvTitle;
    private TextView tv_Check;
    private View vProductNew;
    private View v_return_line;
    private View viewType;
    private View vipCardReaderStatus;
    private TextView vipConsumption;
    private TextView vipName;
    private View vipNoSelected;
    private TextView vipPhone;
    private TextView vipPoints;
    private View vip_l;
    private boolean hasOpenBoxAuthPermission = false;
    /**
     * The settlement dialog is created lazily on the first get() call, not when the activity is
     * built.
     */
    private LazyHolder<PosActivitySettlementDialog> settlementDialog = new LazyHolder<PosActivitySettlementDialog>() {
        @Override
        protected PosActivitySettlementDialog create() {
            return newSettlementDialog();
        }
    };
    private boolean isConfirm = false;
    private int nTopViewStatus = 0;
    private boolean bInitialBarcodeEditText = true;
    private String defaultProductTypeID = "";

    EditingOrder editingPendingOrder = null;//正在编辑的挂单


    /**
     * Several click listeners below call selectedAdapter before it is assigned further down. They
     * depend on no click arriving before this method returns.
     */
    private void initValue() {
        defaultProductTypeID = ToastUtil.getDefaultProductTypeId();
        kocl = new KeypadClickListener();

        // Attribute price rules are queried once here and not reloaded by this method.
        attributePriceRuleSetting = new AttributeRuleDao()
                .setFilter(new AttributeRuleDao.AttributeRuleFilter())
                .query();

        titleL = (IconDotTextView) findViewById(com.ixsalia.meituan.R.id.title_l);

        // Applied only when the industry flag resource is false, with a 72 by 36 dp size.
        if (!getResources().getBoolean(com.ixsalia.util.R.bool.is_ShowingIndustry)) {
            titleL.b("");
            titleL.a(DensityUtil.dipToPx(PosActivity.this, 72.0F), DensityUtil.dipToPx(PosActivity.this, 36.0F));
        }

        View topSettingView = findViewById(R.id.top_setting);

        if (LQKVersion.isIndustryVersion()) {
            View iconHelp = topSettingView.findViewById(com.ixsalia.meituan.R.id.title_l);
            setLatestNews(0);
            iconHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    AppSettings appSettings = AppSettings.getInstance();
                    // While expired, locked or in demo, the click is tracked but does nothing.
                    if (!appSettings.isExpired() && !appSettings.isLocked() && !appSettings.isDemo()) {
                        //过期、锁定或体验时不能点击
                        setLatestNews(0);
                        Intent intent = new Intent(PosActivity.this, HelpActivity.class);
                        startActivity(intent);
                    }

                }
            });
        }

        // News count is fetched only when the app is not expired, not locked and not the free
        // version.
        if (!AppSettings.getInstance().isExpired() && !AppSettings.getInstance().isLocked() && !LQKVersion.isFreeVersion())
            getNewsCount();

        takeAway = (IconDotTextView) topSettingView.findViewById(R.id.WeiXinFrame);//微信外卖
        // Hidden when expired or on the free version. The listener is still attached.
        takeAway.setVisibility(AppSettings.getInstance().isExpired()||LQKVersion.isFreeVersion() ? View.GONE : View.VISIBLE);//过期或免费版时不显示
        takeAway.setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            // Timers are checked before the take-away state is read.
            TimeIntervalSingle.INSTANCE.checkAllTimer();
            WeshopSettings settings = WeshopHelper.getInstance(PosActivity.this).getSettings();
            boolean hasTakeAwayOrder = TakeAwayHelper.getTakeAwayOrder(this) != null;
            boolean takeAwayEnabled = getIxsaliaPreferenceManager().isTakeAwayEnabled();
            // Any one of weshop enabled, an existing take-away order or the take-away preference
            // opens the take-out screen with all permissions granted. Otherwise the guide is
            // shown.
            if (settings.isWeshopEnabled()
                    || hasTakeAwayOrder
                    || takeAwayEnabled) {
                Intent intent = new Intent(this, ConcretePosMainTakeOut.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("userPermission", new PermissionEntity(true, true, true, new ProductPermissionEntity(true, true, true)));
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, TakeOutGuideActivity.class));
            }
        });
        showTakeOutNums();

        //开钱箱
        llOpenCashBox = findViewById(R.id.llOpenCashBox);
        // Hidden unless the open-box permission flag was already true when this runs. The listener
        // is attached either way.
        if (!hasOpenBoxAuthPermission) {
            llOpenCashBox.setVisibility(View.GONE);
        }
        llOpenCashBox.setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            openCashBox();
        });
        settings = (IconDotTextView) topSettingView.findViewById(R.id.llSetting);//设置
        settings.setOnClickListener(new ActivityStartClickListener(PosActivity.this, MainSetting.class) {
            @Override
            protected void onStartActivity(Intent intent) {
                super.onStartActivity(intent);
            }
        });
        llMore = (IconDotTextView) topSettingView.findViewById(R.id.llMore);//更多
        llMore.setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            showMoreDialog();
        });

        et_search = (ScanClearEditText) findViewById(R.id.et_search_product_bottom);
        et_search.addTextChangedListener(searchTextWatcher);
        EditTextHelper.bind(et_search);
        View bottom = findViewById(R.id.bottom_operation);
        product_delete_button = findViewById(R.id.product_delete_button);//删除商品
        product_delete_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                selectedAdapter.deleteSelected();

                // Once the last item is deleted, the list is no longer tied to the held order
                // being edited.
                if (selectedAdapter.getCount() == 0 && editingPendingOrder != null) {
                    //已挂单
                    editingPendingOrder = null;
                }
            }
        });//删除（底部操作条）
        takeOrdersCountButton = (IconDotTextView) findViewById(R.id.take_orders_button);//挂单（底部操作条）
        takeOrdersCountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                showPosHoldDialog();
            }
        });//挂单
        producttype_body = (ViewGroup) findViewById(R.id.producttype_body);

        viewType = findViewById(R.id.product_type_nodata_add);

        productTypeAdapter = new ProductTypeAdapter(this, viewType, new ProductTypeAdapter.TypeListener() {
            @Override
            public void a(ArrayList<ProductTypeEntity> list) {
                ArrayList<HashMap<String, String>> typeList = new ArrayList<>();
                // The all-products type id is the shop id with "50001" appended as text, so shop
                // id 123 gives 12350001. That type is left out of the list.
                long allProductId = ToastUtil.toLong(getIxsaliaPreferenceManager().getShopId() + "50001");
                for (ProductTypeEntity typeEntity : list) {
                    if (typeEntity.ID == allProductId) {
                        continue;
                    }
                    HashMap<String, String> typeMap = new HashMap<>();
                    typeMap.put("id", typeEntity.ID + "");
                    typeMap.put("name", typeEntity.name);
                    typeMap.put("isQty", typeEntity.hasQty ? "1" : "0");
                    typeList.add(typeMap);
                }
            }

            @Override
            public void b(ProductTypeEntity entity) {
                initSelectedProductTypeProduct();
            }

            @Override
            public void a(ProductTypeEntity entity) {
                selectedProductTypeEntitys = entity;
                initSelectedProductTypeProduct();
            }
        });
        producttype_body.addView(productTypeAdapter.getView());
        noType = findViewById(R.id.product_body_notype);
        return_mode = findViewById(R.id.return_mode);
        //取消退货按钮
        sale_return_button_cancel = findViewById(R.id.sale_return_button_cancel);
        v_return_line = findViewById(R.id.v_return_line);
        monitor = PrintFailureRecorder.getMonitor(this);
        // Both added and removed failed jobs refresh the kitchen-print banner, so it follows the
        // monitor's job list.
        monitor.addListener(new PrintMonitorListener() {
            @Override
            public void onJobAdded(FailedPrintJob domain) {
                updateFailedKitchenJobBanner();
            }

            @Override
            public void onJobRemoved(FailedPrintJob domain) {
                updateFailedKitchenJobBanner();
            }
        });
        kitchenPrintFailedDialog = new KitchenPrintFailedDialog(this);

        tvBanner = (TextView) findViewById(R.id.banner);
        tvBanner.setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            kitchenPrintFailedDialog.show();
        });

        sale_return_button_cancel.setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            // Cancelling a return switches back to sales and clears the selected member.
            changeSalesOrder(true, true);//取消退货
            setVipToSettlement(null, false);
            updateDefaultExperienceAScanCodePaymentViewVisibility();
        });
        View bottom_left = findViewById(R.id.bottom_operation_left);
        settlementButton = (RelativeLayout) findViewById(R.id.rlSettle);//结算
        settlementButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // In confirm mode the settlement button submits the typed barcode instead of
                // settling. Empty input shows a prompt and stays in confirm mode.
                if (isConfirm) {
                    String barcode = et_search.getText().toString().trim();
                    if (TextUtils.isEmpty(barcode)) {
                        ToastHelper.Companion.show(PosActivity.this, com.ixsalia.db.R.string.pos_main_input_firstly);
                        return;
                    }
                    // Confirm mode is left only once the input is non-empty. Barcode lookup is
                    // used when one applies; otherwise a no-barcode product is added, then the
                    // input and the no-name toggle are reset.
                    isConfirm = false;
                    if (isHasBarcode()) {
                        scanBarcode(barcode);
                    } else {
                        addNoBarcodeProduct(barcode);
                        initialBarcodeEditText();
                        tvNoNameProduct.setChecked(false);
                    }
                } else {
                    // With a pending footer, only positive sales volumes count. A non-empty list
                    // whose positive volumes sum to 0 is refused. An empty list goes on to the
                    // count check below.
                    if (selectedAdapter.isFooterPending()) {
                        double sumVolume = 0;
                        for (PosActivityProductEntity entity : selectedAdapter.getSelectedProducts()) {
                            if (entity.getSalesVolumes() > 0) {
                                sumVolume += entity.getSalesVolumes();
                            }
                        }

                        if (0 == sumVolume && selectedAdapter.getSelectedProducts().size() > 0) {
                            ToastUtil.showToast(R.string.pos_select_item);
                            return;
                        }
                    }

                    if (selectedAdapter.getCount() == 0) {
                        ToastUtil.showToast(R.string.pos_select_item);
                    } else {
                        ArrayList<PosActivityProductEntity> selectedProducts = selectedAdapter.getSelectedProducts();

                        boolean stockEnable = RootApplication.getDbHelper().isStockAllowed();
                        boolean allowNegativeStock = LQKConfiguration.getInstance().isAllowNegativeStock();

                        // The stock check applies only to sales orders, with stock tracking on and
                        // negative stock not allowed. Settlement stops when the presenter reports
                        // a shortage. Return orders skip it.
                        if (isSalesOrder &&
                                stockEnable &&
                                !allowNegativeStock &&
                                mPresenter.showNotEnoughQty(selectedProducts)) {
                            //库存不足 不能进行结算操作
                            return;
                        }
                        showSettlementDialogAfterStockCheck(false);
                    }
                }
            }

        });//底部操作条结算
        tvExperienceAScanCodePayment = (TextView) findViewById(R.id.tv_experience_a_scan_code_payment);//快速结算
        rapidSettlementButton = (TextView) findViewById(R.id.rapid_settlement_button);//快速结算
        // The scan-pay button is shown and activated only when login info exists.
        int visibility = ShopSyncHelper.hasLoginInfo() ? View.VISIBLE : View.GONE;
        if (ShopSyncHelper.hasLoginInfo()) {
            rapidSettlementButton.setActivated(true);
        }
        rapidSettlementButton.setVisibility(visibility);
        setExperienceAScanCodePaymentViewVisibility(ToastUtil.isExperienceEnabled());
        rapidSettlementButton.setText(com.ixsalia.vip.R.string.pos_sweep_code_payment);
        rapidSettlementButton.setSelected(true);
        //底部操作条
        settleInfo = findViewById(R.id.settleInfo);//结算信息
        TextView textView = (TextView) findViewById(R.id.tvSumAmount);//总金额

        tvSumQty = (TextView) findViewById(R.id.tvSumQty);//总件数

        searchResult = findViewById(R.id.searchResult);//搜索的商品
        vProductNew = findViewById(R.id.vProductNew);//新品
        tvTitle = (TextView) findViewById(com.ixsalia.db.R.id.tvTitle);

        lvSearchedProductList = (ListView) findViewById(R.id.lvSearchedProductList);//搜索出的商品
        lvSearchedProductList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvSearchedProductList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TrackViewHelper.trackViewOnClick(parent, view, position);
                ToastUtil.log("搜索商品选中变化" + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        lvSearchedProductList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging runs only in top view state 2, and only when the last visible row is the
                // adapter's last row and the scroll has gone idle. A fling therefore loads one
                // more page when it stops, not on every frame. With an empty adapter both sides
                // are -1, so an idle scroll also loads.
                if (nTopViewStatus == 2) {
                    int count = mPosRetailResultListBaseAdapter.getCount();
                    //判断是否滚动到底部
                    if (lvSearchedProductList.getLastVisiblePosition() == (count - 1)) {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            //加载更多功能的代码
                            System.out.println("加载更多");
                            ArrayList temp = getProductInfoByBarcode();
                            mPosRetailResultListBaseAdapter.addProducts(temp);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        selectedListView = (ListView) findViewById(R.id.product_body_selected);
        selectedAdapter = new SelectedProductAdapter(this, () -> {
            // This callback drops the held-order link as well as the list, so the next order does
            // not reuse it.
            editingPendingOrder = null;
            selectedAdapter.clearList(true);
            selectedAdapter.setFooterPending(false);
        }, selectedListView, new SelectedProductAdapter.SelectedListListener() {
            @Override
            public void onCountChanged(int count) {
                onChangeHasProduct(count > 0);

                //结算对话框已显示时重新打开
                if (settlementDialog.peek() != null && settlementDialog.get().isShowing()) {
                    settlementDialog.get().cancel();
                    showSettlementDialogAfterStockCheck(false);
                }
            }

            @Override
            public void onTotalsUpdated() {
                //刷新结算界面的数据
                newPosActivitySettlementEntity();
                // get() builds the dialog on first use. It is reset before open() so the refreshed
                // entity does not mix with earlier state.
                settlementDialog.get().reset();

                settlementDialog.get().open(true, posActivitySettlementDialogEntity);
            }

            @Override
            public void onListChanged() {
                //商品变化
                onItemDeleted();
                //全场优惠活动，商品变更时，并且编辑状态下
                if (selectedAdapter.isCanEdit() && !selectedAdapter.dialogShowing) {
                    // Promotions are reapplied only for sales orders flagged as changed, while the
                    // list is editable and no adapter dialog is showing.
                    if (isSalesOrder && selectedAdapter.promotionChanged) {
                        com.orhanobut.logger.Logger.d((Object) "触发全场优惠活动");
                        mPresenter.applyPromotions(selectedAdapter);
                    }
                }
            }

            @Override
            public void onItemDeleted() {
                //检查商品是否库存不足
                checkServerProductStock();
            }

            @Override
            public void onCleared() {
                // The stock snapshot is dropped when the list is cleared, so later checks do not
                // use stale quantities.
                serverProductStock = null;
            }

            @Override
            public void onProductsSubmitted(ArrayList<PosActivityProductEntity> posActivityProductEntities) {
                // An empty list is never held as an order.
                if (selectedAdapter.getSelectedProducts().size() == 0) {

                    return;
                }

                pendOrder();
            }

            @Override
            public void onProductChanged(PosActivityProductEntity entity) {
                posMainProductAdapter.updateProductPrice(entity);
            }

            @Override
            public boolean isRetailMode() {
                return ToastUtil.hasDefaultProductType(defaultProductTypeID);
            }

            @Override
            public void onFlagChanged(boolean b) {
            }
        });
        // The attribute rule setting queried at the start of this method must be loaded before it
        // is handed to the adapter.
        selectedAdapter.setAttributeSetting(attributePriceRuleSetting);
        selectedListView.setEmptyView(findViewById(R.id.empty));
        selectedAdapter.bindTotalViews(textView, null, tvSumQty, tv_Check);//底部操作条

        rapidSettlementButton.setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            clientRapidSettlement(true, false);
        });
        tvExperienceAScanCodePayment.setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            clientRapidSettlement(true, true);
        });

        View buttuons = bottom.findViewById(R.id.print_button_l);//打印按钮
        View printer1 = buttuons.findViewById(R.id.printer1);
        View printer2 = buttuons.findViewById(R.id.printer2);
        View printer3 = buttuons.findViewById(R.id.printer3);

        // Exactly three printer slots. Each is used both as a View and as a TextView, so each must
        // be a TextView in the layout.
        printerViews = new View[]{printer1, printer2, printer3};
        // The first printer's text size is kept as the reference size for the printer labels.
        printerShowTextSize = ((TextView) printer1).getTextSize();
        printManager = PrintManager.INSTANCE;

        printerTextViews = new TextView[]{
                (TextView) printer1,
                (TextView) printer2,
                (TextView) printer3,
        };
        //添加会员
        initMemberDialog();
        vip_l = bottom_left.findViewById(R.id.btn_select_vip);
        //新的会员选择控件
        mVipInfoContainer = findViewById(com.ixsalia.meituan.R.id.ll_vip_info);
        // Tapping the member info area clears the selected member.
        findViewById(com.ixsalia.meituan.R.id.ll_vip_info).setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            setVipToSettlement(null, false);
        });
        vipPhone =  (TextView) findViewById(R.id.vip_phone_value);
        vipName = (TextView) findViewById(R.id.vip_user_name);
        vipConsumption =  (TextView) findViewById(R.id.vip_consumption_value);
        vipPoints = (TextView) findViewById(R.id.vip_points_value);
        vipNoSelected = findViewById(R.id.vip_noselected);
        vipNoSelected.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                showMemberSelectionDialog();
            }
        });
        vipCardReaderStatus = vipNoSelected.findViewById(R.id.vip_card_reader_status) ;
        regReceiver();//注册广播

        tvConfirm = (TextView) findViewById(R.id.tvConfirm);
        settleInfo = findViewById(R.id.settleInfo);
        settlementFinishButton = findViewById(R.id.settlement_finish);

        // The dual-screen service is started and bound only when a presentation display exists.
        if (getPresentationDisplay() != null) {
            startService(new Intent(this, DualScreenService.class));
            bindDualScreenService();
        }

        PushInitScheduler pushInitScheduler = PushInitScheduler.getInstance();
        // 1000 * 60 * 60 = 3,600,000 ms, an interval of one hour.
        pushInitScheduler.configure(getApplicationContext(), 1000 * 60 * 60);
        pushInitScheduler.start();

        registerDevice();
        setImprestDialog();

        // The first-use time is written only while it is still 0, so later launches keep the
        // original value.
        if (getIxsaliaPreferenceManager().getFirstUseTime() == 0) {
            getIxsaliaPreferenceManager().setFirstUseTime(System.currentTimeMillis());
        }

        registerReceiver();

        registerSmsReceiver();

        registerStockWaringReceiver();
    }

    private void initValueAfterSettlement(boolean printerFullMode, boolean fromMainActivity) {
        // Return mode is left when printing in full mode or when the finish button is still
        // visible. The member is kept only in full-printer mode.
        if (printerFullMode || settlementFinishButton.getVisibility() != View.GONE) {
            //不进入退货模式
            changeSalesOrder(true, fromMainActivity);
            settlementFinishButton.setVisibility(View.GONE);

        }
        if (!printerFullMode) {
            setVipToSettlement(null, false);
        }
        if (presentation != null) {
            presentation.getAmountController().clear();
            // The customer display's amount input is enabled only while the finish button is not
            // selected.
            presentation.getAmountController().setEnabled(!settlementFinishButton.isSelected());
        }
        if (bInitialBarcodeEditText) {
            initialBarcodeEditText();
        }
        updateSettleRL();
    }

}
