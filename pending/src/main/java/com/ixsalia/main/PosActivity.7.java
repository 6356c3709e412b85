package com.ixsalia.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import com.assistne.icondottextview.IconDotTextView;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.binding.BindingHelper;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.entity.ProductStockInfoEntity;
import com.ixsalia.login.view.LoginActivity;
import com.ixsalia.main.presenter.ProductListPresenter;
import com.ixsalia.main.settlement.SettlementCallback;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.member.NfcCardReader;
import com.ixsalia.member.select.PosSelectVipDialog;
import com.ixsalia.models.LocalMessageModel;
import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.pendingorder.PendingOrder;
import com.ixsalia.pos.KeypadClickListener;
import com.ixsalia.pos.PosDownloaderAfterLogin;
import com.ixsalia.pos.VipEntityMapper;
import com.ixsalia.pos.hold.GradeNameDialog;
import com.ixsalia.pos.hold.HoldOrderDialog;
import com.ixsalia.print.PrinterSelection;
import com.ixsalia.print.PrinterUsage2;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.Printer;
import com.ixsalia.print.retailDualscreen.DualScreenPresentation;
import com.ixsalia.print.retailDualscreen.DualScreenService;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.print.usage.tag.model.TagPrintModel;
import com.ixsalia.product.StockManageActivity;
import com.ixsalia.product.StockWarningActivity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.ui.recycleview.pagerecyclerview.LqkPageView;
import com.ixsalia.ui.recycleview.pagerecyclerview.PageRecyclerView;
import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.common.NumberParser;
import com.ixsalia.util.log.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收银首页
 */
public class PosActivity extends ActivityRoot implements ProductListView {
    private static final String TAG = "PosActivity";

    ScanClearEditText et_search;
    private ImageCheckBox iv_keyBoard;
    private TextView tv_Check;
    private NfcCardReader nfcReadCard = null;
    KeypadClickListener kocl;
    private SelectedProductAdapter selectedAdapter;
    private LqkPageView pageNum;
    private ProductListPresenter mPresenter;

    private ConfirmDialog pcd;
    private PosSelectVipDialog vipDialog;
    private DualScreenPresentation presentation;
    private RelativeLayout settlementButton;
    private View rlNetworkHelp;
    private View ll_keyBoard;
    private View llOpenCashBox;
    private View ll_warning_info_one;
    private View ll_warning_info_two;
    private ImageView ivScannerProduct;
    private ToggleButton tvNoNameProduct;
    private TextView tvDataNeedDownLoad;
    private View product_body_c;
    private View llWarningHint;
    private IconDotTextView llStockManage;
    private View settlementFinishButton;

    private View rSettlementMessage;

    /**
     * Built on first get(). It captures selectedAdapter's selected products at that moment, so
     * selectedAdapter must be set before the first access.
     */
    private LazyHolder<SettlementDialog> settlementDialog = new LazyHolder<SettlementDialog>() {
        @Override
        protected SettlementDialog create() {
            return newSettlementDialog();
        }
    };

    private LazyHolder<BindingHelper> upgradeToIndividualMerchantDialog = new LazyHolder<BindingHelper>() {
        @Override
        protected BindingHelper create() {
            return new BindingHelper(PosActivity.this);
        }
    };

    private CompositeDisposable destroyDisposable = new CompositeDisposable();

    private boolean isOpenMemberPrice;//是否开启会员价
    private boolean isSelectMember;//用户是否选择过会员
    private boolean isPendingSettlement;//是否是挂单结算

    private PageRecyclerView rvProductList;
    private PosActivitySettlementDialogEntity posActivitySettlementDialogEntity;

    /**
     * 服务器的商品库存缓存
     */
    private HashMap<Long, ProductStockInfoEntity> serverProductStock;

    private HoldOrderDialog mPosHoldDialog = null;

    /**
     * Returns three lists indexed 0 = RECEIPT, 1 = TAG, 2 = KITCHEN. A printer with several usages
     * appears in each matching list, and other usages are ignored. As a side effect mSelections is
     * refreshed.
     */
    private ArrayList<Printer>[] obtainPrinters() {
        final ArrayList<Printer>[] pointPrinterList = new ArrayList[3];
        //RECEIPT, TAG, KITCHEN
        pointPrinterList[0] = new ArrayList<>();
        pointPrinterList[1] = new ArrayList<>();
        pointPrinterList[2] = new ArrayList<>();
        mSelections = PrintersProvider.getInstance(this).getPrinterSelections();
        for (PrinterSelection ps : mSelections) {
            Printer printer = PrintManager.INSTANCE.getPrinter(ps.getPrinter());
            for (PrinterUsage2 printerUsage2 : ps.getUsages()) {
                switch (printerUsage2) {
                    case RECEIPT:
                        pointPrinterList[0].add(printer);
                        break;
                    case TAG:
                        pointPrinterList[1].add(printer);
                        break;
                    case KITCHEN:
                        pointPrinterList[2].add(printer);
                        break;
                }
            }
        }
        return pointPrinterList;
    }

    private ArrayList<PrinterSelection> mSelections;

    EditingOrder editingPendingOrder = null;
    private long payMark;

    private void initView() {

        llWarningHint = findViewById(R.id.stock_warning);
        llWarningHint.setOnClickListener(new ActivityStartClickListener(this, StockWarningActivity.class));
        ll_warning_info_one = findViewById(R.id.ll_warning_info_one);
        ll_warning_info_two = findViewById(R.id.ll_warning_info_two);

        llStockManage = (IconDotTextView) findViewById(R.id.llStockManage);
        llStockManage.setOnClickListener(new ActivityStartClickListener(this, StockManageActivity.class));

        llOpenCashBox = ViewFinder.find(this,R.id.llOpenCashBox);
        iv_keyBoard = (ImageCheckBox) ViewFinder.find(this,R.id.iv_keyBoard);
        ll_keyBoard = ViewFinder.find(this,R.id.ll_keyBoard);
        tv_Check = (TextView) findViewById(R.id.tv_Check);
        product_body_c = findViewById(R.id.product_body_c);

        rvProductList = (PageRecyclerView) findViewById(com.ixsalia.vip.R.id.recyclerView);
        pageNum = (LqkPageView) findViewById(R.id.page_num);

        tvNoNameProduct = (ToggleButton) findViewById(R.id.tv_no_name_product);
        ivScannerProduct = (ImageView) findViewById(R.id.iv_ScannerProduct);
        tvDataNeedDownLoad = (TextView)findViewById(R.id.tvDataNeedDownLoad);
        rSettlementMessage = findViewById(R.id.r_settlement_message);
        rlNetworkHelp = findViewById(R.id.rl_click_to_view_network_help);

        // 对公户转个人户
        if (ShopSyncHelper.isMerchantUpgradeNeeded()) {
            final String upgradeUrl = RootApplication.getPreferences().getUpgradeUrl();
            upgradeToIndividualMerchantDialog.get().showUpgrade(0,
                    RootApplication.getPreferences().getUpgradeTitle(),
                    this.getString(R.string.payment_merchant_upgrade),
                    upgradeUrl);

        }
    }

    private void initialBarcodeEditText() {
        // Both the text field and the keypad buffer are cleared so they stay in step; focus
        // returns to the field for the next scan.
        et_search.setText("");
        kocl.clearInput();
        et_search.requestFocus();
    }

    private boolean isHasBarcode() {
        // An unchecked no-name toggle means the next product is entered by barcode.
        return !tvNoNameProduct.isChecked();
    }

    /**
     * 需要同步设置或数据时跳转到下载页面
     *
     * @return true, 已跳转; false, 无需同步。
     */
    private boolean isNeedClose() {
        IxsaliaPreferenceManager ixsaliaPreferenceManager = getIxsaliaPreferenceManager();
        if (ixsaliaPreferenceManager.isNeedSyncSettings()
                || ixsaliaPreferenceManager.isNeedSyncData()) {
            Intent intent = new Intent();
            intent.setClass(PosActivity.this, PosDownloaderAfterLogin.class);
            if (ixsaliaPreferenceManager.isNeedSyncSettings()) {
                intent.putExtra("SyncIntentExtraName", 2);
            }
            if (ixsaliaPreferenceManager.isNeedSyncData()) {
                // When both sync flags are set this second putExtra overwrites the 2 written
                // above, so a data sync (1) takes precedence over a settings-only sync (2).
                intent.putExtra("SyncIntentExtraName", 1);
                try {
                    // The dual-screen service is stopped only for a data sync; a failure to stop
                    // it is logged and the sync still proceeds.
                    stopService(new Intent(this, DualScreenService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Both flags are cleared before the downloader starts, so returning to this screen
            // does not trigger the same sync again.
            ixsaliaPreferenceManager.setNeedSyncSettings(false);
            ixsaliaPreferenceManager.setNeedSyncData(false);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * 零售版下判断商品的条码和名称是否都相同
     */
    private boolean needGroup(ArrayList<ProductEntity> products) {
        // Grouping applies only when the version type is 5. An empty or single-item list returns
        // true, because there is nothing to differ from.
        if (LQKVersion.getVersionType() != 5) {
            return false;
        }
        String lastBarcode = "";
        String lastName = "";
        for (int i = 0; i < products.size(); i++) {
            if (i == 0) {
                lastBarcode = products.get(0).getBarcode();
                lastName = products.get(0).getProductName();
            } else if (!lastBarcode.equals(products.get(i).getBarcode())
                    || !lastName.equals(products.get(i).getProductName())) {
                return false;
            }
        }
        return true;
    }

    private void newPosActivitySettlementEntity() {
        final String orderName;
        if (editingPendingOrder != null) {
            orderName = editingPendingOrder.name;
        } else {
            orderName = null;
            // payMark is reset only for a fresh order; while a pending order is being edited its
            // existing payMark is carried into the entity.
            payMark = 0;
        }

        final PosActivitySettlementDialogEntity.Builder builder = new PosActivitySettlementDialogEntity.Builder();
        builder.setPayMark(payMark);
        builder.setPendingOrderName(orderName);
        builder.setTotalDiscountAmount(selectedAdapter.totalDiscountAmount);
        builder.setServiceChargeTaxName(selectedAdapter.serviceChargeTaxName);
        builder.setServiceChargeDiscount(selectedAdapter.serviceChargeDiscount);
        builder.setAmountNoTaxAfterPromo(selectedAdapter.amountNoTaxAfterPromo);
        builder.setActualDiscount(selectedAdapter.actualDiscount);
        builder.setOrderGiftDiscount(selectedAdapter.orderGiftDiscount);
        builder.setDiscountNoTax(selectedAdapter.discountNoTax);
        builder.setManualDiscount(selectedAdapter.manualDiscount);
        builder.setGiftAmount(selectedAdapter.giftAmount);
        builder.setItemLimit(selectedAdapter.itemLimit);
        builder.setPromotion(selectedAdapter.promotion);
        builder.setTotalQuantity(selectedAdapter.totalQuantity);
        // The coupon total goes through formatNumber and back through parseNumber, so the entity
        // receives the formatted value rather than the raw double.
        builder.setExtraCouponTotal(ToastUtil.parseNumber((CharSequence) ToastUtil.formatNumber(selectedAdapter.extraCouponTotal)));
        {
            double memberPointAmount = selectedAdapter.memberPointAmount;
            // Share of the member-point amount in the total; e.g. 30 member and 70 non-member
            // gives 0.3. When both amounts are 0 the double division yields NaN rather than
            // throwing.
            builder.setMemberPointRatio(memberPointAmount / (selectedAdapter.nonMemberPointAmount + memberPointAmount));
        }
        this.posActivitySettlementDialogEntity = builder.build();
        settlementDialog.get().setEntity(posActivitySettlementDialogEntity);
    }

    private PosActivityRapidSettlementDialog newRapidSettlementDialog() {
        AppLogger.debug(TAG, "newRapidSettlementDialog() called");
        return new PosActivityRapidSettlementDialog(this, selectedAdapter.getSelectedProducts(), new SettlementCallback() {
            @Override
            public void onSettlementFinished(PosActivitySettementEntity posActivitySettementEntity, boolean isOpenBox) {
                // The hold-order dialog is closed only when this payment settles a pending order.
                if (isPendingSettlement && (mPosHoldDialog != null)) {
                    mPosHoldDialog.dismiss();
                }
                payMark = 0;
                refreshVipInfo();//付款完成刷新当前绑定会员信息
                double changeTotal = 0;
                // Change is summed across all payment types before it is passed to the adapter.
                for (PosActivityPayTypeItem item : posActivitySettementEntity.payTypeList) {
                    changeTotal += item.change;
                }
                selectedAdapter.updatePayment(posActivitySettementEntity.receivedAmount, changeTotal);
                // Unlike the regular settlement dialog, the rapid flow also pushes the member and
                // preferential amount back to the screen.
                updateMemberInfo(posActivitySettementEntity.vipEntity, posActivitySettementEntity.preferentialAmount);
                if (isOpenBox) {
                    openCashBox();
                }

                settlementFinish();
            }

            @Override
            public void hideScanCodePayment() {
                setExperienceAScanCodePaymentViewVisibility(false);
            }

            @Override
            public void showWaiting(boolean visible) {
                showWaitingDialog(visible);
            }

            @Override
            public void openSettlementDialog() {
                // The rapid dialog can escalate to the full settlement dialog, which is shown only
                // after the stock check.
                showSettlementDialogAfterStockCheck(true);
            }
        });
    }

    private SettlementDialog newSettlementDialog() {
        Log.d(TAG, "newSettlementDialog() called");
        return new SettlementDialog(this, selectedAdapter.getSelectedProducts(), new SettlementCallback() {
            @Override
            public void onSettlementFinished(PosActivitySettementEntity posActivitySettementEntity, boolean isOpenBox) {
                if (isPendingSettlement && (mPosHoldDialog != null)) {
                    mPosHoldDialog.dismiss();
                }
                payMark = 0;
                refreshVipInfo();//付款完成刷新当前绑定会员信息
                double changeTotal = 0;
                for (PosActivityPayTypeItem item : posActivitySettementEntity.payTypeList) {
                    changeTotal += item.change;
                }
                selectedAdapter.updatePayment(posActivitySettementEntity.receivedAmount, changeTotal);
                if (isOpenBox) {
                    openCashBox();
                }

                settlementFinish();
            }

            @Override
            public void showWaiting(boolean visible) {
                showWaitingDialog(visible);
            }

            @Override
            public void openSettlementDialog() {

            }

            @Override
            public void hideScanCodePayment() {

            }
        });
    }

    private void onChangeHasProduct(boolean hasProduct) {
        // 已选商品的销量全为0时不视为无商品
        boolean isAllZeroQuantity = false;
        if (selectedAdapter.isQuantityCheckEnabled()) {
            double salesVolumesTotal = 0;
            for (PosActivityProductEntity product : selectedAdapter.getSelectedProducts()) {
                // Only positive quantities are summed, so a cart holding only zero or negative
                // lines (e.g. 0 and -1) totals 0 and counts as having no product.
                if (product.getSalesVolumes() > 0) {
                    salesVolumesTotal += product.getSalesVolumes();
                }
            }
            if (salesVolumesTotal == 0 && selectedAdapter.getSelectedProducts().size() > 0) {
                hasProduct = false;
                isAllZeroQuantity = true;
            }
        }
        settlementButton.setActivated(hasProduct);
        // An all-zero cart only deactivates the settlement button; the pending order being edited
        // and the dual-screen contents are kept.
        if (!hasProduct && !isAllZeroQuantity) {
            if (editingPendingOrder != null) {
                editingPendingOrder = null;
            }
            if (presentation != null) {
                presentation.getDualScreenView().clear();
                presentation.getDualScreenView().showIdlePage(!settlementFinishButton.isSelected());
            }
        }
    }

    private void openCashBox() {
        IxsaliaPreferenceManager preferenceManager = new IxsaliaPreferenceManager(this);
        String cashBoxSetting = preferenceManager.getCashBoxSetting();
        String cashBoxMode = preferenceManager.getCashBoxMode();
        // The preference manager is closed right after reading, before any printing starts.
        preferenceManager.close();
        // The drawer opens when the mode is "150001" or no cash box setting is stored. The command
        // is sent through both the receipt and the tag print models, so a drawer on either kind of
        // printer opens.
        if ("150001".equals(cashBoxMode) || "".equals(cashBoxSetting)) {
            PrintContent.Builder contentBuilder = new PrintContent.Builder();
            contentBuilder.addOpenCashBox();
            PrintContent content = contentBuilder.build();
            ReceiptPrintModel.getInstance(this).print(content);
            TagPrintModel.getInstance(this).print(content);
            ToastUtil.notifyCashBoxOpened();
        }
    }

    private void posFinish() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), LoginActivity.class);
        intent.putExtra("SyncIntentExtraName", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // finish() is skipped when the activity is already finishing.
        if (!isFinishing())
            finish();
    }

    private void jumpSystemHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is set because the home screen is started in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void posShutDown() {
        try {
            Intent intent = new Intent();
            intent.setClass(this, PosDownloaderAfterLogin.class);
            intent.putExtra("SyncIntentExtraName", 1);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The activity finishes even if starting the downloader throws.
        finish();
    }

    private void productSortTop(ProductEntity product, int index, CharSequence name) {
        // The name argument is not used; only the product and index reach the presenter.
        mPresenter.setProductSortTop(product, index);
    }

    private void queryBarcodeLibrary() {
        getWaitingDialog().show();
        new DataThread().start();
    }

    private class DataThread extends Thread {
        @Override
        public void run() {
            super.run();
            // threadNameLast is set before getData runs, so it always holds the name of the most
            // recently started lookup thread.
            threadNameLast = this.getName(); // 新线程
            getData(this.getName());
        }
    }

    private void queryLocalMessageServiceMessage() {
        // Reads the stored message ids, then queries the server for each on the main thread. Any
        // error turns the local message service setting off.
        destroyDisposable.b(io.reactivex.q.a((Callable<List>) () -> {
            LocalMessageModel messageModel = new LocalMessageModel(RootApplication.getAppContext());
            List<Pair<Long, String>> messages = messageModel.queryMessageIds();
            messageModel.close();
            return messages;
        }).b(io.reactivex.i0.b.b()).a(AndroidSchedulers.mainThread()).a((Consumer<List>) messages -> {
            for (Iterator iterator = messages.iterator(); iterator.hasNext(); ) {
                Pair pair = (Pair) iterator.next();
                // The second element of each pair holds the id as a string and is parsed to a
                // long.
                queryServerMessage(NumberParser.parseLong((String) pair.second));
            }
        }, (Consumer<Throwable>) e -> RootApplication.getPreferences().setLocalMessageServiceEnabled(false)));
    }

    private void pendOrder() {
        if (this.editingPendingOrder == null) {
            final GradeNameDialog pendingNameDialog = new GradeNameDialog(getActivity());
            pendingNameDialog.setCallback(new GradeNameDialog.GradeNameCallback() {
                @Override
                public void onConfirm(final String name) {
                    // Member prices are converted back to regular prices before the order is
                    // saved. Cancelling the name dialog restores member prices.
                    changeMemberPriceToPrice();
                    PendingOrder pendingOrder = createPendingOrder(selectedAdapter.getSelectedProducts());

                    // A new pending order uses the current time in milliseconds as its order
                    // number.
                    pendingOrder.order.orderNumber = System.currentTimeMillis() + "";
                    pendingOrder.order.name = name;

                    saveNewPendingOrder(pendingOrder);
                }

                @Override
                public void onCancel() {
                    changePriceToMemberPrice();
                }
            });

            pendingNameDialog.show();
        } else {
            changeMemberPriceToPrice();
            PendingOrder pendingOrder = createPendingOrder(selectedAdapter.getSelectedProducts());
            // Re-pending an order that is already being edited keeps its number and name.
            // editingPendingOrder is cleared before the update, so the next pend creates a new
            // order.
            pendingOrder.order.orderNumber = editingPendingOrder.orderNumber;
            pendingOrder.order.name = editingPendingOrder.name;
            editingPendingOrder = null;
            editPendingOrder(pendingOrder);
        }
    }

    private void promptBeforeQuit() {
        pcd = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                posShutDown();
            }

            @Override
            public void onClose() {

            }
        });
        pcd.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Keys are handled on key-up only: Escape presses cancel and confirm keys press
                // OK. Returning false leaves the dialog's own key handling in place.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                        if (pcd != null) {
                            pcd.getCancelButton().performClick();
                        }
                    }
                    if (ToastUtil.isConfirmKey(keyCode)) {
                        if (pcd != null) {
                            pcd.getConfirmButton().performClick();
                        }
                    }
                }
                return false;
            }
        });
        pcd.setTitleText(getString(com.ixsalia.db.R.string.lqj_exit_all));
        pcd.setMessageText(getString(R.string.pos_shut_down));
        pcd.getCancelButton().setText(getString(com.ixsalia.db.R.string.lqj_cancel));
        pcd.getConfirmButton().setText(getString(com.ixsalia.db.R.string.lqj_ok));
        pcd.show();
    }

    /**
     * Returns the order ids listed under "pending" (or "refund" when isRefund) in both objects, in
     * json1's order with duplicates collapsed. A null object or a missing key gives an empty
     * result.
     */
    private Set<Long> intersectOrders(@Nullable JSONObject json1, @Nullable JSONObject json2, boolean isRefund) throws JSONException {

        Set<Long> result = new LinkedHashSet<>();
        if (!isRefund) {
            Set<Long> set1 = new LinkedHashSet<>();
            Set<Long> set2 = new LinkedHashSet<>();
            if (json1 != null && json1.has("pending")) {
                JSONArray orderIDs = json1.getJSONArray("pending");
                for (int i = 0; i < orderIDs.length(); i++) {
                    set1.add(orderIDs.getLong(i));
                }
            }

            if (json2 != null && json2.has("pending")) {
                JSONArray orderIDs = json2.getJSONArray("pending");
                for (int i = 0; i < orderIDs.length(); i++) {
                    set2.add(orderIDs.getLong(i));
                }
            }

            set1.retainAll(set2);
            result.addAll(set1);
        } else {
            Set<Long> set1 = new LinkedHashSet<>();
            Set<Long> set2 = new LinkedHashSet<>();
            if (json1 != null && json1.has("refund")) {
                JSONArray orderIDs = json1.getJSONArray("refund");
                for (int i = 0; i < orderIDs.length(); i++) {
                    set1.add(orderIDs.getLong(i));
                }
            }

            if (json2 != null && json2.has("refund")) {
                JSONArray orderIDs = json2.getJSONArray("refund");
                for (int i = 0; i < orderIDs.length(); i++) {
                    set2.add(orderIDs.getLong(i));
                }
            }

            set1.retainAll(set2);
            result.addAll(set1);
        }
        return result;
    }

    private void readedCard(String card) {
        ToastUtil.debugToast("读取到的卡号是：" + card);

        VipEntity vipEntity = settlementDialog.get().getVipEntity();
        String memberCard = null;
        if (vipEntity != null) {
            memberCard = vipEntity.card;
        }
        // Empty input, or the card of the member already on the settlement, is ignored.
        if (!card.isEmpty() && (vipEntity == null || !card.equals(memberCard))) {

            //读卡的时候 选中会员
            VipDao mVipDao = new VipDao(this);
            //是否已经锁定
            boolean isBlock = false;
            // The card is matched as a substring, so several members can match. Exactly one match
            // is applied directly; zero or several fall through to the selection dialog.
            Cursor mCursor_Vip = mVipDao.queryByCard("%" + card + "%", 5, 1);
            int countVip = mCursor_Vip.getCount();
            if (countVip == 1) {
                mCursor_Vip.moveToNext();
                // A status value of 380003 in this column marks the card as locked; the member is
                // not applied and both the cursor and the DAO are closed first.
                if (mCursor_Vip.getInt(mCursor_Vip.getColumnIndex("nSpareField1")) == 380003) {
                    isBlock = true;
                }

                if (isBlock) {
                    ToastUtil.showToast(com.ixsalia.meituan.R.string.pos_member_card_lock);//会员卡已锁定
                    mCursor_Vip.close();
                    mVipDao.close();
                    return;
                }

                VipEntity vipToSettlement = VipEntityMapper.fromCursor(mCursor_Vip);
                mCursor_Vip.close();
                mVipDao.close();

                setVipToSettlement(vipToSettlement, false);
                return;
            } else if (countVip > 1) {
                vipDialog.e(card);
            }
            mCursor_Vip.close();
            mVipDao.close();
            showMemberSelectionDialog();
        }
    }

    /**
     * True only when every product id in the cart has a cached server stock entry; an empty cart
     * returns true. serverProductStock must be non-null here.
     */
    private boolean isServerProductStockCacheValid(ArrayList<PosActivityProductEntity> products) {
        for (Long productId : ShopSyncHelper.groupByProductId(products).keySet()) {
            if (!serverProductStock.containsKey(productId)) {
                return false;
            }
        }
        return true;
    }

    private boolean isTemporarilyUnavailable(ProductEntity productEntity) {
        // A null product is never treated as unavailable; only status 600004 counts.
        return productEntity != null &&
                productEntity.getStatus() == 600004;
    }

    private boolean isUserVipPrice() {
        // Member price applies only when the feature is on and a member has been selected.
        return isOpenMemberPrice && isSelectMember;
    }

    private boolean isNfcNotEmpty() {
        return nfcReadCard != null && nfcReadCard.card != null;
    }
}
