package com.ixsalia.main;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.assistne.icondottextview.IconDotTextView;
import com.ixsalia.WalletInitializer;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.config.AppSettings;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.main.adapter.PosMainProductAdapter;
import com.ixsalia.main.presenter.ProductListPresenter;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.pendingorder.PendingOrder;
import com.ixsalia.pos.hold.HoldSoundPlayer;
import com.ixsalia.pos.model.PendingOrderDao;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.monitor.PrintMonitor;
import com.ixsalia.print.monitor.PrintMonitor2;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.promotion.presenter.PromotionPresenter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ReturnedInfoDialog;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.ui.recycleview.pagerecyclerview.LqkPageView;
import com.ixsalia.ui.recycleview.pagerecyclerview.PageRecyclerView;
import com.ixsalia.ui.webview.SimpleWebViewActivity;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.wallet.WalletService;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class PosActivity extends ActivityRoot implements ProductListView {


    /**
     * Page n of the product grid covers items n*16 to n*16+15.
     */
    private static final int MAX_SHOW_PRODUCTS_NUM = 16;// 商品列表每页最多展示的个数

    private RelativeLayout settlementButton;
    private View settlementFinishButton;
    /**
     * The dialog is created on the first get() and reused after that. Any method that reads it,
     * such as refreshVipInfo, forces its creation.
     */
    private LazyHolder<SettlementDialog> settlementDialog = new LazyHolder<SettlementDialog>() {
        @Override
        protected SettlementDialog create() {
            return newSettlementDialog();
        }
    };
    private ListView selectedListView;// 已经选择的商品列表
    private SelectedProductAdapter selectedAdapter;// 已经选择的商品列表的适配器
    private PosMainProductAdapter posMainProductAdapter;
    private ToggleButton tvNoNameProduct;
    /**
     * 文字提示的库存预警
     **/
    private StockWaringReceiver mStockWaringReceiver;
    private View mVipInfoContainer;

    private View vipNoSelected;
    private TextView vipPoints;
    private TextView vipPhone;
    private TextView vipName;
    private TextView vipConsumption;

    private PermissionSnapshot permissionUserEntity;

    private View searchResult;// 搜索结果的界面
    private ListView lvSearchedProductList;// 搜索结果的列表

    /**
     * 挂单数量
     */
    private IconDotTextView takeOrdersCountButton;


    private PageRecyclerView rvProductList;// 商品展示列表
    private LqkPageView pageNum;// 商品展示列表的分页

    private SmsReceiver smsReceiver;// 短信预警

    private PrintMonitor monitor;
    private int curDecimalPoint;//小数点
    private boolean isChangeDecimalPoint;//小数点位数有改变

    private boolean isOpenMemberPrice;
    private boolean isChangeMemberPriceState;//是否有改变会员价开关的状态
    private boolean currentMemberPrice;
    ScanClearEditText et_search;// 搜索框
    private boolean isConfirm = false;
    private boolean isChangeDataProduct;
    /**
     * 当前是否显示搜索结果
     **/
    private boolean topViewShowing = false;
    /**
     * 当前选择的类别
     **/
    private ProductTypeEntity selectedProductTypeEntitys;
    private int nPage = 0;
    private ProductSearchAdapter mPosRetailResultListBaseAdapter;//搜索结果的适配器
    private String sBarcode = "";// 扫描输入的字符串
    private PromotionPresenter mPromotionPresenter;
    private ReturnedInfoDialog infoDialog;
    private boolean bInitialBarcodeEditText = true;
    /**
     * -1 means no search result is selected.
     */
    private int nProductSelectedIndex = -1;
    private ProductListPresenter mPresenter;

    // *************************************业务接收者****************************************************************
    BroadcastReceiver takeAwayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showTakeOutNums();
        }
    };
    /**
     * 用来关闭收银界面。
     */
    BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again and finish is skipped if the activity is already
            // finishing, so a repeated broadcast does not finish it twice.
            if ("pos_change_account".equals(intent.getAction())
                    && !PosActivity.this.isFinishing()) {
                PosActivity.this.finish();
            }
        }
    };
    /**
     * 正打开的挂单
     */
    EditingOrder editingPendingOrder = null;
    /***
     * 接收开柜广播，实现开柜功能
     */
    BroadcastReceiver otherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_openbox".equals(intent.getAction())) {
                openCashBox();
            }
        }
    };

    public class StockWaringReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            bHasWarning = intent.getBooleanExtra("bHasWarning", false);
            setStockWarningView();
            CommonUtil.log("bHasWarning" + bHasWarning);
        }
    }

    public class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int SMS_LEFT_QUANTITY = intent.getIntExtra("SMS_QUANTITY_LEFT", 0);
            showSmsWarningDialog(SMS_LEFT_QUANTITY);
        }
    }


    private void refreshProductInfo(boolean onlyCurrent) {
        posMainProductAdapter.refreshCurrentPage();
        if (!onlyCurrent) {
            // Calling get() builds the settlement dialog if it does not exist yet. Promotions are
            // recalculated, and the second argument is true only while that dialog is hidden.
            selectedAdapter.recalculatePromotions(mPromotionPresenter, !settlementDialog.get().isShowing());
            selectedAdapter.notifyDataSetChanged();
            newPosActivitySettlementEntity();
        }
    }

    private void refreshVipInfo() {
        VipEntity entity = settlementDialog.get().getVipInfo();
        if (entity != null) {
            mVipInfoContainer.setVisibility(View.VISIBLE);
            vipNoSelected.setVisibility(View.GONE);

            vipName.setText("" + entity.name);
            vipPhone.setText(StringUtil.formatPhone(entity.phone, 999));
            vipConsumption.setText(CommonUtil.formatNumber(null, Double.valueOf(entity.totalConsume), true, true));
            vipPoints.setText(CommonUtil.formatNumber(null, Long.valueOf(entity.point), false, true));
        } else {
            mVipInfoContainer.setVisibility(View.GONE);
            vipNoSelected.setVisibility(View.VISIBLE);
        }
    }

    @Deprecated
    private void regReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.ixsalia.print.ACTION_USB_DEVICE_ATTACHED");

        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction("action_usb_card_read_once");
        intentFilter.addAction("com.ixsalia.USB_PERMISSION");
        intentFilter.addAction("pos_activity_change_data_cardreader");
        registerReceiver(USBReceiver, intentFilter);
        showUsbState();
    }

    private void regiestDevice() {
        new com.ixsalia.pos.industry.weiorder.WeiOrderSyncThread(getApplicationContext()).start();
    }

    /**
     * 注册自动备份数据
     */
    private void registAutoBackup() {
        String backupTime = RootApplication.getPreferences().getAutoBackupTime();
        // An empty setting counts as second 0. Otherwise the stored value is parsed as whole
        // seconds and reduced to a second within the hour, e.g. "7260" gives 60. A non-numeric
        // value throws NumberFormatException.
        int backupSecondOfHour = !TextUtils.isEmpty(backupTime) ? Integer.parseInt(backupTime) % 3600 : 0;
        long currentTimeMillis = System.currentTimeMillis();
        // Second within the current hour taken from epoch time, e.g. 3,661,000 ms is 3661 s, which
        // gives 61.
        long currentSecondOfHour = TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis) % 3600;
        long backupSecond = backupSecondOfHour;
        // 比较结果未被使用
        int compareResult = currentSecondOfHour < backupSecond ? -1 : currentSecondOfHour == backupSecond ? 0 : 1;
        settingAutoBackUp();
    }

    /**
     * 注册设备
     */
    private void registerDevice() {
        com.ixsalia.network.DeviceHeartbeat heartbeat = com.ixsalia.network.DeviceHeartbeat.getInstance();
        heartbeat.init(getApplicationContext(), DateUtils.HOUR_IN_MILLIS);
        heartbeat.start();
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pos_activity_change_data_all");
        intentFilter.addAction("pos_activity_change_data_product");
        intentFilter.addAction("pos_activity_change_data_producttype");
        intentFilter.addAction("pos_activity_change_data_producttype_undiscount");
        intentFilter.addAction("pos_activity_change_data_attribute");
        intentFilter.addAction("pos_activity_change_data_vip");
        intentFilter.addAction("pos_activity_change_data_vip_online");
        intentFilter.addAction("change_member_recharge_default_online_payment");
        intentFilter.addAction("pos_activity_change_data_paytype");
        intentFilter.addAction("pos_activity_change_data_printer");
        intentFilter.addAction("pos_activity_change_data_takeorderscount");
        intentFilter.addAction("setScanMode");
        intentFilter.addAction("pos_activity_change_query_product");
        intentFilter.addAction("pos_activity_change_promotion");
        intentFilter.addAction("have_data_need_down");
        intentFilter.addAction("pos_activity_network_disconnection");
        intentFilter.addAction("pos_activity_network_resume");
        intentFilter.addAction("update_back_up_setting");
        intentFilter.addAction("pos_shut_down");
        intentFilter.addAction("accept_customer_message_notification");
        intentFilter.addAction("android.intent.action.newServerMessage");
        intentFilter.addAction("show_settlement_message");
        registerAppReceiver(changeDataReceiver, intentFilter);

        IntentFilter timeIntentFilter = new IntentFilter();
        timeIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        timeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        // This filter holds only system time broadcasts, so the plain registerReceiver is used.
        // Any app-defined action added here would need registerAppReceiver instead.
        registerReceiver(timeTickReceiver, timeIntentFilter);

        registerAppReceiver(takeAwayReceiver, new IntentFilter("MainTakeOutBroadReceiver"));

        registerAppReceiver(accountReceiver, new IntentFilter("pos_change_account"));

        registerAppReceiver(otherReceiver, new IntentFilter("action_openbox"));

        registerAppReceiver(csReplyReceiver, new IntentFilter("customer_service_reply"));
    }

    /**
     * On Android 13 and later, app broadcasts are registered as not exported, so only this app's
     * own broadcasts reach them. Older versions have no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void registerSmsReceiver() {
        if (smsReceiver == null) {
            smsReceiver = new SmsReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SMS_QUANTITY_LEFT_RECEIVER");
        registerAppReceiver(smsReceiver, intentFilter);
    }

    private void registerStockWaringReceiver() {
        if (mStockWaringReceiver == null) {
            mStockWaringReceiver = new StockWaringReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("STOCK_WARING_RECEIVER");
        registerAppReceiver(mStockWaringReceiver, intentFilter);
    }

    private void registerWallet() {
        // Both callbacks start WalletService, so it starts whether the wallet initialisation
        // succeeds or fails.
        if (AppSettings.getInstance().shouldInitWalletWithCallback()) {
            WalletInitializer.initialize(RootApplication.getInstance(), new WalletInitializer.WalletCallback() {
                @Override
                public void onSuccess() {
                    WalletService.start();
                }

                @Override
                public void onFailure() {
                    WalletService.start();
                }
            });
        } else {
            io.reactivex.i0.b.b().a(() -> WalletService.start());
        }
    }

    private void removeProduct(int position) {
        int originCurrentPage = rvProductList.getCurrentPage();
        int maxPageNo = pageNum.getTotalPages() - 1;
        // Both page flags are read before the counts are reduced, because reduceTotalItemCount and
        // updatePageCount change what the pager reports.
        final boolean isLastPageSelected = originCurrentPage == maxPageNo;
        final boolean isOnLastPage = pageNum.isOnLastPage();
        // The pager and the adapter are each reduced by one, so their item counts stay equal.
        pageNum.reduceTotalItemCount();
        posMainProductAdapter.decrementItemCount();
        final boolean isHaveSelectPage = pageNum.isLastPageSelected();
        // A non-negative result from updatePageCount is taken to mean a last page still exists.
        final boolean isHaveLastPage = pageNum.updatePageCount() >= 0;
        if (isHaveSelectPage) {
            posMainProductAdapter.removeItem(position, isHaveLastPage);
            if (!isHaveLastPage) {
                if (isOnLastPage) {
                    pageNum.refreshCurrentPage();
                    if (isLastPageSelected) {
                        pageNum.goToPreviousPage();
                    }
                }
                // Drops adapter data past the remaining pages, e.g. with 2 pages everything from
                // index 32 on is removed.
                posMainProductAdapter.removeDataFrom(pageNum.getTotalPages() * MAX_SHOW_PRODUCTS_NUM);
            }
        } else {
            // When the removed item is not on the selected last page, the presenter queries the
            // current category again from the adapter's total count. This happens before the item
            // is removed.
            mPresenter.queryProductByType2(selectedProductTypeEntitys, false, posMainProductAdapter.getTotalCount(), 1, false, true);
            posMainProductAdapter.removeItem(position, true);
            // With more than one page of data, an empty tail starting at the last page drops that
            // page. With 3 pages both the check and the removal start at index 32.
            if (posMainProductAdapter.getData().size() > MAX_SHOW_PRODUCTS_NUM &&
                    posMainProductAdapter.isTailEmpty(pageNum.getTotalPages() * MAX_SHOW_PRODUCTS_NUM - MAX_SHOW_PRODUCTS_NUM)) {
                pageNum.refreshCurrentPage();
                posMainProductAdapter.removeDataFrom((pageNum.getTotalPages() - 1) * MAX_SHOW_PRODUCTS_NUM);
            }
        }
    }

    private void resetProductStockSufficientState(boolean needRefresh) {
        boolean needUpdate = false;
        for (PosActivityProductEntity product : selectedAdapter.getSelectedProducts()) {
            if (!product.isProductStockSufficient()) {
                // Every selected product is marked as having sufficient stock again.
                product.setProductStockSufficient(true);
                needUpdate = true;
            }
        }
        // The list is redrawn only when a flag changed or the caller asks for a refresh.
        if (needRefresh || needUpdate) {
            selectedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 记录正在编辑的挂单
     */
    private void saveEditingPendingOrder(PendingOrder pendingOrder) {
        editingPendingOrder = pendingOrder.editingOrder;
    }

    /**
     * 保存一个新挂单
     */
    private void saveNewPendingOrder(PendingOrder pendingOrder) {
        boolean pendingOrderSuccess;
        // A new DAO is opened for each save and closed right after it. The current time is passed
        // as the save timestamp.
        PendingOrderDao dao = new PendingOrderDao(this);
        long time = System.currentTimeMillis();
        pendingOrderSuccess = dao.save(pendingOrder, time);
        dao.close();
        if (!pendingOrderSuccess) {
            ToastUtil.instance.showToast(PosActivity.this, getString(R.string.pos_hold_order_fail));
        } else {
            // The hold report must be sent before clearList, because sendHoldOrder sums the
            // products that are still selected.
            sendHoldOrder(true);
            ToastUtil.instance.showToast(PosActivity.this, getString(R.string.pos_hold_success));
            HoldSoundPlayer.getInstance(this).play();
            selectedAdapter.clearList(true);
            // After a successful hold the cart and the selected member are both cleared, ready for
            // the next order.
            setVipToSettlement(null, true);


            PrintMonitor2 monitor2 = PrintMonitor2.getInstance();
            PrintManager manager = PrintManager.INSTANCE;
            // Receipts for a held order are printed only when hold printing is not disabled in
            // settings.
            if (!AppSettings.getInstance().isHoldPrintDisabled()) {
                ArrayList<PrintContent> printContentList = ReceiptPrintModel.getInstance(this).buildPrintContents(pendingOrder);
                for (PrintJob job : ReceiptPrintModel.getInstance(this).buildPrintJobs(printContentList)) {
                    job.setCallback(new PrintJob.Callback() {
                        @Override
                        public void onStatusChanged(PrintJob printJob, int statue) {
                            // 打印失败时提示
                            if (job.getStatus() == 5) {
                                PrintTableUtil.postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.instance.showToast(getActivity(), getActivity().getString(com.ixsalia.vip.R.string.printer_notify_receipt_print_failed));
                                    }
                                });
                            }
                            // Every status change adds the job to PrintMonitor2, not only a
                            // failure.
                            monitor2.addJob(job);
                        }
                    });
                    // The callback is attached before print is called, so no status change is
                    // missed.
                    manager.print(job);
                }
            }
        }
    }

    private void saveReturnedInfo() {
        if (infoDialog == null) {
            // The dialog is built once and reused. Its callback stores the returned info on the
            // settlement dialog and then calls freeReturn.
            infoDialog = new ReturnedInfoDialog(
                    this,
                    (info) -> {
                        settlementDialog.get().setReturnedInfo(info);
                        freeReturn();
                    });
        }
        if (!infoDialog.isShowing()) {
            infoDialog.show();
        }
    }

    private void scanBarcode(String sBarcode) {
        // nPage is set to -1 before every barcode search.
        nPage = -1;
        this.sBarcode = sBarcode;
        printLog("scanBarcode " + "查询前 " + sBarcode);
        ArrayList<ProductEntity> productEntity = getProductInfoByBarcode();
        printLog("scanBarcode " + "查询后 " + sBarcode);
        int searchResultNum = productEntity.size();
        if (searchResultNum == 1 && !sBarcode.equals(productEntity.get(0).barcode)) {
            // 只有一个结果，但条码不相同（可能是关键字匹配到了商品名称或者拼音），按多个结果处理
            searchResultNum = 2;
        }
        // Zero or one result never uses the result list, so an open result list is hidden.
        if ((searchResultNum == 0 || searchResultNum == 1) && topViewShowing) {
            toggleTopView(false);// 隐藏搜索结果区域
        }

        if (searchResultNum == 0) {//没有搜索结果
            // Scale barcodes are only tried when the code has the scale format and scale barcodes
            // are enabled in the configuration.
            if (checkScaleCode(sBarcode) && LQKConfiguration.getInstance().isScaleBarcodeEnabled()) {// 判断该编码是否来自电子秤
                PosActivityProductEntity posEntity = getProductInfoByScaleCode(sBarcode);
                if (posEntity != null) {// 电子秤编码规则解析后，在数据库查到了结果
                    printLog("scanBarcode " + "清空前0 " + sBarcode);
                    addProductInList(posEntity);
                    initialBarcodeEditText();
                    printLog("scanBarcode " + "清空后0 " + sBarcode);
                } else {
                    ToastUtil.instance.showToast(PosActivity.this, com.ixsalia.db.R.string.pos_main_no_this_product);
                    isConfirm = false;
                    printLog("scanBarcode " + "清空前1 " + sBarcode);
                    et_search.setText("");
                    updateSettleRL();
                    printLog("scanBarcode " + "清空后1 " + sBarcode);
                }
            } else if (sBarcode.length() >= 8 && !permissionUserEntity.productPermission.getHasProductCreatePermission()) {
                queryBarcodeLibrary();
            } else {
                printLog("scanBarcode " + "清空前2 " + sBarcode);
                ToastUtil.instance.showToast(PosActivity.this, com.ixsalia.db.R.string.pos_main_no_this_product);
                isConfirm = false;
                et_search.setText("");
                updateSettleRL();
                printLog("scanBarcode " + "清空后2 " + sBarcode);
            }
        } else if (searchResultNum == 1) {
            printLog("scanBarcode " + "清空前3 " + sBarcode);
            addProductInList(productEntity.get(0));
            initialBarcodeEditText();
            printLog("scanBarcode " + "清空后3 " + sBarcode);
        } else if (needGroup(productEntity)) {
            printLog("scanBarcode " + "清空前4 " + sBarcode);
            showClothesSearchDialog(productEntity);
            et_search.setText("");
            printLog("scanBarcode " + "清空后4 " + sBarcode);
        } else {
            isConfirm = true;
            switchTopViewStatus(2);
            mPosRetailResultListBaseAdapter = new ProductSearchAdapter(PosActivity.this, productEntity);
            mPosRetailResultListBaseAdapter.setShowImages(LQKConfiguration.getInstance().isShowProductImage());
            lvSearchedProductList.setAdapter(mPosRetailResultListBaseAdapter);
            lvSearchedProductList.setOnItemClickListener(oclPosSelectListener);
            // The index is reset to 0 to match the first row checked below. selectUp and
            // selectDown move it from there.
            nProductSelectedIndex = 0;
            lvSearchedProductList.setItemChecked(nProductSelectedIndex, true);// 默认选中第一个
            toggleTopView(true);// 展现搜索结果列表
        }
    }

    private void searchBarcodeInput() {
        // Input is trimmed. A URL opens the web view instead of a product search, and the search
        // box is cleared.
        final String barcode = et_search.getText().toString().trim();
        if (CommonUtil.isUrl(barcode)) {
            Intent intent = new Intent(this, SimpleWebViewActivity.class);
            intent.putExtra("url", barcode);
            intent.putExtra("title", getString(com.ixsalia.meituan.R.string.ui_titlebar_back));
            startActivity(intent);
            et_search.setText("");
            return;
        }

        // 搜索结果可见时，选择当前勾选的结果
        if (searchResult.getVisibility() == View.VISIBLE) {
            // The checked list position minus the header count gives the adapter position, so
            // Enter acts like a tap on the checked result.
            int namePosition = lvSearchedProductList.getCheckedItemPosition()
                    - lvSearchedProductList.getHeaderViewsCount();
            lvSearchedProductList.performItemClick(null, namePosition, 0);
            return;
        }

        // When the finish button is hidden, Enter triggers settlement and the barcode is not
        // searched.
        if (settlementFinishButton.getVisibility() == View.GONE) { //结算完成按钮隐藏时
            settlementButton.performClick(); //执行点击
            return;
        }

        // The flag is false only while initValueAfterSettlement runs, then it is set back to true.
        bInitialBarcodeEditText = false;
        initValueAfterSettlement(false, false);
        bInitialBarcodeEditText = true;

        // An empty barcode shows a prompt, but the search below still runs.
        if (TextUtils.isEmpty(barcode)) {
            CommonUtil.showToast(com.ixsalia.db.R.string.pos_main_enter_barcode_firstly);
        }
        if (!isHasBarcode()) {
            tvNoNameProduct.setChecked(false);
        }

        et_search.selectAll();
        printLog("selectAll " + barcode);
        scanBarcode(barcode);
        printLog("scanBarcode结束 " + barcode);
    }

    private void selectDown() {
        // 搜索结果的选择
        if (searchResult.getVisibility() == View.VISIBLE) {
            if (mPosRetailResultListBaseAdapter == null) {
                return;// 没有搜索结果，不需要选择
            }
            if (nProductSelectedIndex == mPosRetailResultListBaseAdapter.getCount() - 1) {
                return;// 已经是最后一个了，不需要选择
            }
            // The next row after the checked one. Row 0 is unchecked when moving past it.
            int namePosition = lvSearchedProductList.getCheckedItemPosition()
                    - lvSearchedProductList.getHeaderViewsCount() + 1;
            if (namePosition > 0) {
                lvSearchedProductList.setItemChecked(0, false);
            }
            lvSearchedProductList.setItemChecked(namePosition, true);
            nProductSelectedIndex = namePosition;
            return;
        }

        // 已经选择的商品的选择
        int position = selectedAdapter.getCheckedIndex();
        if (position == selectedAdapter.getCount() - 1) {// 当前选中的是最后一个
            return;
        }
        // List rows sit one position after getCheckedIndex. For example, checked index 3 is list
        // row 4, so moving down checks row 5 (index 4).
        selectedListView.setItemChecked(position + 2, true);
    }

    private void selectUp() {
        // 搜索结果的选择
        if (searchResult.getVisibility() == View.VISIBLE) {
            int index = lvSearchedProductList.getCheckedItemPosition()
                    - lvSearchedProductList.getHeaderViewsCount();
            if (index == 0) {
                //已经是第一个了，不需要选择
                return;
            }

            lvSearchedProductList.setItemChecked(index - 1, true);
            nProductSelectedIndex = index - 1;
            return;
        }

        // 已经选择的商品的选择
        int index = selectedAdapter.getCheckedIndex();
        if (index == 0) {
            //已经是第一个了，不需要选择
            return;
        }
        // With the same offset, checking row index moves up by one. For example, index 3 checks
        // row 3, which is index 2.
        selectedListView.setItemChecked(index, true);
    }

    /**
     * 发送挂单提醒
     *
     * @param holdOrder 是否新产生了挂单
     */
    private void sendHoldOrder(boolean holdOrder) {
        //获取挂单数量
        int count;
        try {
            // A missing tag, or one that is not an Integer, throws on the cast or unboxing. The
            // count then falls back to 0.
            count = (Integer) takeOrdersCountButton.getTag();
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }
        //如果是新增挂单数量则为挂单数量+1
        if (holdOrder) {
            // The count includes the order that was just held.
            count++;
        }

        //遍历所有商品 进行金额与数量统计
        double amount = 0.0;
        double sales = 0.0;
        for (PosActivityProductEntity product : selectedAdapter.getSelectedProducts()) {
            //金额统计
            amount += product.getAmount();
            //数量统计
            sales += product.getSalesVolumes();
        }
        // Totals are sent as text, e.g. an amount of 12.5 becomes "12.5".
        com.ixsalia.report.HoldOrderReporter.send(this, amount + "", sales + "", count + "");
    }

    private void setConfiguration() {
        CommonUtil.log("这里是收银界面，之前的小数点：" + curDecimalPoint + ",现在的小数点位数：" + RootApplication.dbVersion);
        // The flag is set only when the stored value differs from RootApplication.dbVersion. The
        // stored value is then brought up to date.
        isChangeDecimalPoint = curDecimalPoint != RootApplication.dbVersion;
        if (isChangeDecimalPoint) {
            curDecimalPoint = RootApplication.dbVersion;
        }

        ClothesAutoSaleSettings csettlemobj = new ClothesAutoSaleSettings(this);
        // The settings object is closed as soon as the flag has been read.
        boolean isShowAddProduct = csettlemobj.isShowAddProduct(false);
        csettlemobj.close();
        selectedAdapter.setShowAddFooter(isShowAddProduct);
        showProductType();

        isOpenMemberPrice = !LQKConfiguration.getInstance().isMemberPriceDisabled();
        changeOpenMemberPrice(isOpenMemberPrice);
        // 判断是否需要刷新商品列表(会员价与原价)
        if (currentMemberPrice != isOpenMemberPrice) {
            isChangeDataProduct = true;
            isChangeMemberPriceState = true;
        }
        currentMemberPrice = isOpenMemberPrice;

    }
}
