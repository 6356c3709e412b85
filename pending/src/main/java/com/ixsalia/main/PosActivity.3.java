package com.ixsalia.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.config.AppSettings;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.Attribute;
import com.ixsalia.db.entity.AttributePriceRuleSetting;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductAttributeRuleEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.product.AttributeRuleDao;
import com.ixsalia.db.promotion.entity.PosActivityProductPromotionEntity;
import com.ixsalia.db.util.DataUploader;
import com.ixsalia.db.util.UploadStateHelper;
import com.ixsalia.entity.PosActivityPromotionEntity;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.entity.ProductStockInfoEntity;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.main.networkmode.NetworkModeUpgradeDialog;
import com.ixsalia.main.onlinemember.OnlineMemberUpgradeDialog;
import com.ixsalia.main.presenter.ProductListPresenter;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.member.MemberHelper;
import com.ixsalia.member.setting.VipModeSettingActivity;
import com.ixsalia.order.entity.OrderProduct;
import com.ixsalia.pending.PendingOrder;
import com.ixsalia.pos.PosDownloaderAfterLogin;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.print.PrinterSelection;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.product.ProductEditActivity;
import com.ixsalia.product.retail.product.clothes.ClothesProductEditActivity;
import com.ixsalia.promotion.presenter.PromotionPresenter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.MerchantCollectionAccountPaymentActivity;
import com.ixsalia.setting.scale.activty.ScaleSettingActivity;
import com.ixsalia.sync.view.Sync;
import com.ixsalia.syncrecord.check.MissedRecordChecker;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.PermissionDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.PayUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.logger.LqkLogHelper;
import com.ixsalia.util.network.ApiClient;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PosActivity extends ActivityRoot implements ProductListView {

    /**
     * The dialogs are built on the first get() call, not when the activity is created.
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

    private boolean isConfirm = false;

    private ConfirmDialog checkBarcodeBrandDialog;

    private ProductListPresenter           mPresenter;
    private PromotionPresenter             mPromotionPresenter;
    private AttributePriceRuleSetting      attributePriceRuleSetting;
    private PrintManager printManager;
    private ArrayList<PrinterSelection>    mSelections;

    private WaitingDialog waitingDialog;

    private PermissionSnapshot permissionUserEntity;
    @Deprecated
    private MemberHelper usbReadCard;
    private boolean isSalesOrder;

    PosActivityPromotionEntity posActivityPromotionEntity;
    private PosActivitySettlementDialogEntity posActivitySettlementDialogEntity;
    private SelectedProductAdapter selectedAdapter;
    private HashMap<Long, ProductStockInfoEntity> serverProductStock;

    /**
     * 商品pos上的默认类别
     */
    private String defaultProductTypeID = "";

    private void checkBarcodeBrandSetting() {
        // This prompt appears only in the old scale mode with barcode scales enabled and no brand
        // chosen yet. The dialog is created once and then reused.
        if (!AppSettings.getInstance().isNewScaleMode()  && LQKConfiguration.getInstance().isBarcodeScaleEnabled()) {
            if (TextUtils.isEmpty(LQKConfiguration.getInstance().getBarcodeScaleBrand())) {
                if (checkBarcodeBrandDialog == null) {
                    checkBarcodeBrandDialog = new ConfirmDialog(PosActivity.this, 1, new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onCancel() {
                            // Cancelling stores every brand from the resource array joined with
                            // "/". The brand is no longer empty, so this prompt does not return.
                            LQKConfiguration.getInstance().setBarcodeScaleConfirmed(true);
                            LQKConfiguration.getInstance().setBarcodeScaleDefaultApplied(true);
                            LQKConfiguration.getInstance().setBarcodeScaleBrand(StringUtil.join("/", getResources().getStringArray(R.array.barcode_scale_type)));
                        }

                        @Override
                        public void onOther() {

                        }

                        @Override
                        public void onConfirm() {
                            // Confirming only opens the scale settings. If no brand is chosen
                            // there, the prompt shows again on the next call.
                            Intent intent = new Intent(PosActivity.this, ScaleSettingActivity.class);
                            startActivity(intent);
                        }
                    });
                    checkBarcodeBrandDialog.setTitleText(getString(com.ixsalia.db.R.string.crash_m_dialog_t));
                    checkBarcodeBrandDialog.setMessage(getString(R.string.pos_please_barcode_scale_brand));
                    checkBarcodeBrandDialog.setCancelText(getString(R.string.pos_dialog_cancel));
                    checkBarcodeBrandDialog.setConfirmText((CharSequence) getString(R.string.pos_hint_xun_fei_inputmenthod_dialog_right_text));
                }
                checkBarcodeBrandDialog.show();
            }
        }
    }

    private void checkMultTerminal() {
        // When multi-terminal is enabled the reminder is skipped. Otherwise a new dialog is built
        // on every call, and only the "other" button acts.
        if (RootApplication.getDbHelper().isMultiTerminalEnabled()) {
            //多终端不提醒
            return;
        } else if (RootApplication.getDbHelper().hasMultipleDevices()) {
            ConfirmDialog dailog = new ConfirmDialog(PosActivity.this, 3, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onOther() {
                    Intent intent = new Intent(PosActivity.this, VipModeSettingActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                }

            });
            dailog.setTitle(com.ixsalia.db.R.string.important_reminder_title);
            dailog.setMessage(getString(com.ixsalia.db.R.string.has_mult_device_reminder));
            dailog.setConfirmText(getString(com.ixsalia.db.R.string.go_to_handler));
            dailog.show();
        }
    }

    private void checkOnlineMember() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            return;
        }
        if (!RootApplication.getDbHelper().isMemberUpgraded()) {
            return;
        }
        // This call's result is unused, and the next line reads the helper statically.
        RootApplication.getInstance();
        if (RootApplication.getDbHelper().isMultiTerminalEnabled()) {
            return;//会员功能升级后，已经开启多终端，
        }
        if (com.ixsalia.util.ToastUtil.isActivityDestroyed(this)) {
            return;
        }

        // The dialog cannot be cancelled, so it closes only through its own buttons. Dismissing it
        // disposes the dialog's resources.
        final OnlineMemberUpgradeDialog onlineMemberDialog = new OnlineMemberUpgradeDialog(this);
        onlineMemberDialog.setCancelable(false);
        onlineMemberDialog.setOnDismissListener(dialogInterface -> onlineMemberDialog.dispose());
        onlineMemberDialog.show();
    }

    private void checkOnlineNetworkMode() {
        //是否支持多终端模式
        if (!LQKConfiguration.getInstance().isNetworkModeSupported()) {
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(this)) {
            return;
        }
        // The upgrade is offered only while the network mode is 0.
        if (LQKConfiguration.getInstance().getNetworkMode() != 0) {
            return;
        }
        if (com.ixsalia.util.ToastUtil.isActivityDestroyed(this)) {
            return;
        }

        // The dialog cannot be cancelled, and it is disposed when dismissed.
        final NetworkModeUpgradeDialog networkModeDialog = new NetworkModeUpgradeDialog(this);
        networkModeDialog.setCancelable(false);
        networkModeDialog.setOnDismissListener(dialogInterface -> networkModeDialog.dispose());
        networkModeDialog.show();
    }


    /**
     * 在结账前先去服务器更新最新的库存
     *
     * @param settlement 结算回调
     */
    private void checkProductStockBeforeSettlement(Runnable settlement) {
        if (!shouldQueryServerProductStockBeforeSettlement()) {
            settlement.run();
            return;
        }

        ArrayList<PosActivityProductEntity> selectedProducts = selectedAdapter.getSelectedProducts();
        if (selectedProducts.size() <= 0) {
            com.ixsalia.util.ToastUtil.showToast(com.ixsalia.meituan.R.string.pos_product_mealset_product_no_selected);
            return;
        }

        final HashMap<Long, ProductStockInfoEntity> stockInfoEntityHashMap = serverProductStock;
        if (stockInfoEntityHashMap != null) {
            // The cached map is reused here without a new request. It is filled only by a
            // successful query below and dropped by clearServerProductStockState, so a failed or
            // invalidated query always leads to a fresh request.
            boolean shortage = ShopSyncHelper.applyStockQuantities(stockInfoEntityHashMap, selectedProducts);
            selectedAdapter.notifyDataSetChanged();
            if (shortage) {
                showProductStockShortageDialog();
            } else {
                settlement.run();
            }
        } else {
            // Without network a permission dialog is shown and the settlement callback is never
            // run.
            if (!checkProductStockNetwork()) {
                return;
            }
            serverProductStock = null;
            HashMap map = ShopSyncHelper.sumSalesVolumesById(selectedProducts);
            final String productIds = ShopSyncHelper.joinIds(map);
            showWaitingDialog(true);
            io.reactivex.q
                    .a((Callable<NetworkResponse3>) () -> ShopSyncHelper.requestProductDetail(productIds))
                    .b(io.reactivex.i0.b.b())
                    .a(io.reactivex.android.c.a.a())
                    .a((io.reactivex.d0.g_2<NetworkResponse3>) response -> {
                                showWaitingDialog(false);
                                if (response.isSuccess()) {
                                    try {
                                        // The summed sales volumes per product id are passed along
                                        // with the response, so that two lines of the same product
                                        // are checked against stock as one quantity.
                                        HashMap<Long, ProductStockInfoEntity> entityMap = ShopSyncHelper.parseStockInfo(response, map);
                                        serverProductStock = entityMap;
                                        boolean shortage = ShopSyncHelper.updateStockSufficiency(entityMap, selectedProducts);
                                        selectedAdapter.notifyDataSetChanged();
                                        // Settlement runs only when no selected line is short. On
                                        // a shortage the user sees the dialog and must start
                                        // settlement again.
                                        if (shortage) {
                                            showProductStockShortageDialog();
                                        } else {
                                            settlement.run();
                                        }
                                    } catch (Exception exception) {
                                        // Every failure path clears the cache and resets the flags
                                        // with showZero set to true. The next settlement attempt
                                        // then queries again instead of trusting half-parsed data.
                                        clearServerProductStockState(true);
                                        ToastUtil.INSTANCE.showToast(R.string.product_stock_query_failed);
                                        TrackLogger.ErrorLogger.logException(exception);
                                    }
                                } else {
                                    clearServerProductStockState(true);
                                    ToastUtil.INSTANCE.showToast(R.string.product_stock_query_failed);
                                }
                            },
                            (io.reactivex.d0.g_2<Throwable>) throwable -> {
                                showWaitingDialog(false);
                                clearServerProductStockState(true);
                                ToastUtil.INSTANCE.showToast(R.string.product_stock_query_failed);
                                TrackLogger.ErrorLogger.logException(throwable);
                            }
                    );
        }
    }

    /**
     * 检测网络是否可用
     */
    private boolean checkProductStockNetwork() {
        boolean networkOnline = NetworkUtil.isNetworkAvailable(this);
        if (!networkOnline) {
            new PermissionDialog(this).show();
        }
        return networkOnline;
    }

    private boolean checkScaleCode(String qrcode) {
        // A scale code must be numeric, exactly as long as the configured format, and start with
        // the configured prefix. For example, with a 13-character format and prefix "20",
        // "2012345678901" passes, but "201234567890" fails on length.
        if (!com.ixsalia.util.ToastUtil.isNumeric(qrcode)) {
            return false;
        }
        if (qrcode.length() != LQKConfiguration.getInstance().getScaleCodeFormat().length()) {
            return false;
        }
        if (!qrcode.startsWith(LQKConfiguration.getInstance().getScaleCodePrefix())) {
            return false;
        }
        return true;
    }

    private void checkServerProductStock() {
         if (shouldQueryServerProductStockBeforeSettlement()) {
            ArrayList<PosActivityProductEntity> products = selectedAdapter.getSelectedProducts();
            if (products.size() <= 0) {
                clearServerProductStockState(false);
                return;
            }
            // With no cached stock yet, only the flags are reset and the cache stays null. The
            // query waits until settlement starts.
            if (serverProductStock == null) {
                resetProductStockSufficientState(false);
                return;
            }

             // A cache that no longer matches the selected products is discarded, and the lines
             // are shown with zero stock until the next query.
             if (!isServerProductStockCacheValid(products)) {
                 clearServerProductStockState(true);
                 return;
             }

            // The cached quantities are applied to the lines again, because the selection may have
            // changed since the query. The shortage result is ignored here and is only acted on at
            // settlement.
            ShopSyncHelper.applyStockQuantities(serverProductStock, products);
            selectedAdapter.notifyDataSetChanged();
        } else {
            clearServerProductStockState(false);
        }
    }

    @SuppressLint("CheckResult")
    private void checkSyncResult() {
        Log.d("PosActivity", "checkSyncResult() called");

        final String shopId = RootApplication.getDbHelper().getShopId();
        io.reactivex.q.b(10L, TimeUnit.MINUTES);
        // The filter lets the dialog appear only when the missed-record JSON has at least one key.
        // If nothing was missed, the stream completes silently.
        io.reactivex.q
                .a((Callable<Pair>) () -> MissedRecordChecker.findMissedRecords())
                .c((io.reactivex.d0.n<Pair>) data -> ((JSONObject) data.first).length() > 0)
                .b(io.reactivex.i0.b.b())
                .a(io.reactivex.android.c.a.a())
                .a((io.reactivex.d0.g_2<Pair>) data -> {
                                    new AlertDialog.Builder(this)
                                            .setMessage(R.string.pos_has_data_need_upload)
                                            .setPositiveButton(R.string.pos_retry_upload_data, (dialog, which) -> {
                                                                   TrackViewHelper.trackViewOnClick(dialog, which);
                                                                   // Retrying uploads the missed records, refreshes the
                                                                   // upload state and reports them with the shop id
                                                                   // read when the check started. Only after all of
                                                                   // that does it open the sync screen. Any failure
                                                                   // goes to onRetryUploadError instead.
                                                                   io.reactivex.x
                                                                           .b(() -> {
                                                                               DataUploader result = new DataUploader.Impl(4);
                                                                               result.setContent(((JSONObject) data.first).toString());
                                                                               result.upload();
                                                                               UploadStateHelper.INSTANCE.refresh();
                                                                               MissedRecordChecker.reportMissedRecords((String) data.second, shopId);
                                                                               return new Object();
                                                                           })
                                                                           .b(io.reactivex.i0.b.b())
                                                                           .a(io.reactivex.android.c.a.a())
                                                                           .a(result -> startActivity(new Intent(PosActivity.this, Sync.class)),
                                                                                   PosActivity.this::onRetryUploadError
                                                                           );
                                                               }
                                            )
                                            .create()
                                            .show();
                                    // The missed records are logged as soon as the dialog is
                                    // shown, whether or not the user retries.
                                    LqkLogHelper.log(((JSONObject) data.first).toString(), "SYNC_MISSED_RECORD", true);
                                },
                        (io.reactivex.d0.g_2<Throwable>) this::onCheckSyncResultError
                );
    }

    private void checkZeroRating() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            return;
        }
        io.reactivex.q
                .a((Callable<Boolean>) () -> {
                    JSONObject jObject = new JSONObject();
                    jObject.put("shop_id", RootApplication.getDbHelper().getShopId());
                    final String respone = ApiClient.INSTANCE.post(jObject.toString(), ApiUrls.INSTANCE.getZeroRatingUrl(), 1);
                    JSONObject jsonRoot = new JSONObject(respone);
                    if (jsonRoot.has("result") && jsonRoot.getBoolean("result")) {
                        jObject = jsonRoot.getJSONObject("info");
                        if (jObject.has("status") && (jObject.getInt("status") == 1)) {
                            return true;
                        }
                    }
                    return false;
                })
                .b(io.reactivex.i0.b.b())
                .a(io.reactivex.android.c.a.a())
                .a((io.reactivex.d0.g_2<Boolean>) enable -> RootApplication.getDbHelper().setZeroRatingEnabled(enable), (io.reactivex.d0.g_2<Throwable>) e -> RootApplication.getDbHelper().setZeroRatingEnabled(false)
                );
    }

    /**
     * Clearing the cache forces the next settlement to query the server again. The showZero flag
     * controls how the lines are displayed until then.
     */
    private void clearServerProductStockState(boolean showZero) {
        serverProductStock = null;
        resetProductStockSufficientState(showZero);
    }

    private void clientRapidSettlement(boolean canCollectMoney, boolean isSingleBill) {
        // The checks run in a fixed order: network, mobile pay setup, payment availability, a
        // non-empty selection, then server stock. Any check that fails ends the flow before the
        // dialog opens.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            if (waitingDialog != null) {
                waitingDialog.show();
            }
            return;
        }

        if (com.ixsalia.util.ToastUtil.needsMobilePaySetup()) {
            if (canCollectMoney) {
                requestWalletAccount(isSingleBill);
            } else {
                if (AppSettings.getInstance().isChainShop()) {
                    showChainMobilePayBindHintDialog();
                } else {
                    startActivity(new Intent(this, MerchantCollectionAccountPaymentActivity.class));
                }
            }
            return;
        }
        // A true first value means payment is blocked, and the second value selects the error
        // message to show.
        kotlin.Pair<Boolean, Integer> checkResult = PayUtil.INSTANCE.checkPayAvailable(10022);
        if (checkResult.getFirst().booleanValue()){
            ToastUtil.INSTANCE.showToast(PayUtil.INSTANCE.getPayErrorMessage(checkResult.getSecond().intValue()));
            return;
        }


        if (selectedAdapter.getSelectedProducts().size() <= 0) {
            com.ixsalia.util.ToastUtil.showToast(com.ixsalia.meituan.R.string.pos_product_mealset_product_no_selected);
            return;
        }

        // The dismiss listener is set again each time, replacing the previous one. It clears the
        // trade number on every close, but clears the ignored settlement order number only when no
        // payment was sent, so a sent payment keeps its order number.
        checkProductStockBeforeSettlement(() -> {
            rapidSettlementDialog.get().setOnDismissListener(dialog -> {
                rapidSettlementDialog.get().setTradeNo((String) null);
                if (!rapidSettlementDialog.get().isPaymentSent()) {
                    TimeIntervalSingle.INSTANCE.clearIgnoreSettlementOrderNo();
                }
            });
            rapidSettlementDialog.get().showWithOrder(posActivitySettlementDialogEntity, 0, isSingleBill);
        });
    }

    /**
     * 结束USB刷卡
     */
    @Deprecated
    private void closeUsbReadCard() {
        if (usbReadCard != null) {
            usbReadCard.close();
        }
        // unregisterReceiver throws if the receiver was never registered. The exception is caught,
        // so closing twice does no harm.
        try {
            unregisterReceiver(USBReceiver);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 退出即交接班
     */
    private void confirmShift() {
        ConfirmDialog confirmDialog = new ConfirmDialog(PosActivity.this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                try {
                    showWaitingDialog(true);
                    RealTimeSync.INSTANCE.checkPendingAsync(result -> {
                        try {
                            // The waiting dialog is hidden and the database helper closed before
                            // the downloader screen starts. Open-table resources are released only
                            // after that screen has started.
                            showWaitingDialog(false);
                            RootApplication.getDbHelper().close();
                            Intent intent = new Intent();
                            intent.setClass(PosActivity.this, PosDownloaderAfterLogin.class);
                            intent.putExtra("SyncIntentExtraName", 3);
                            startActivity(intent);
                            com.ixsalia.opentable.common.OpenTableHelper.release();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        finish();
                    });
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                finish();
            }

            @Override
            public void onOther() {

            }

            @Override
            public void onCancel() {

            }
        });
        confirmDialog.setTitleText(getString(com.ixsalia.db.R.string.lqj_exit_all));
        confirmDialog.setMessage(getString(R.string.confirm_shift));
        confirmDialog.getCancelButton().setText(getString(com.ixsalia.db.R.string.lqj_cancel));
        confirmDialog.getConfirmButton().setText(getString(com.ixsalia.db.R.string.lqj_ok));
        confirmDialog.show();
    }

    private void connectPrinters() {
        // The observer is set before connecting, so no connection result is missed. The printer
        // state is refreshed once all connect calls have been made.
        printManager.setPrinterConnectionResultObserver(mConnectionObserver);

        for (PrinterSelection obj : mSelections) {
            printManager.connect(obj.getPrinter());
        }
        updatePrinterState();
    }

    private PosActivityProductEntity convert(OrderProduct orderProduct) {
        PosActivityProductPromotionEntity promotion = null;
        // A promotion is looked up only for lines with positive sales volumes. Calling
        // settlementDialog.get() creates the settlement dialog if it does not exist yet.
        if (posActivityPromotionEntity.isPromotionEnabled() && orderProduct.salesVolumes > 0) {
            promotion = mPromotionPresenter.getProductPromotion(orderProduct.productId, settlementDialog.get().getSelectedMember());
        }
        PosActivityProductEntity posActivityProductEntity =
                new PosActivityProductEntity(
                        new ProductEntity(orderProduct.productId, orderProduct.name, orderProduct.name2, orderProduct.price, 0,
                                600001, orderProduct.typeId, "", orderProduct.memberPrice, orderProduct.barcode, orderProduct.stockQuantity),
                        attributePriceRuleSetting,
                        promotion
                );
        if (orderProduct.itemNo != null) {
            posActivityProductEntity.setsItemNo(orderProduct.itemNo);
        }
        posActivityProductEntity.setClothesSizeInfo(orderProduct.clothesSizeInfo);
        posActivityProductEntity.setProductParentID(orderProduct.productParentId);
        // The original price saved by createPendingOrder already includes the attribute amount,
        // and it becomes both the price and the old sales price here.
        posActivityProductEntity.setPrice(orderProduct.originalPrice);
        posActivityProductEntity.setOldSalesPrice(orderProduct.originalPrice);
        posActivityProductEntity.setQuantity(orderProduct.quantity);
        posActivityProductEntity.setDateTime(orderProduct.dateTime);
        posActivityProductEntity.setOid(orderProduct.oid);
        posActivityProductEntity.setDeleteAll(orderProduct.deleteAll);
        posActivityProductEntity.setSalesVolumes(orderProduct.salesVolumes);
        // This marks the line as restored from a pending order.
        posActivityProductEntity.setFromPendingOrder(true);
        posActivityProductEntity.setTaxList(orderProduct.taxList);
        posActivityProductEntity.setsSpareField1(orderProduct.spareField1);
        // prepareProduct runs before calculationValueAmount, so the amount is computed from the
        // prepared entity.
        mPresenter.prepareProduct(posActivityProductEntity);
        posActivityProductEntity.calculationValueAmount();

        return posActivityProductEntity;
    }

    /**
     * Pos->Pending Product 转换
     *
     * @return 返回POS要保存的Pending Order
     */
    private PendingOrder createPendingOrder(ArrayList<PosActivityProductEntity> productList) {
        PendingOrder pendingOrder = new PendingOrder();
        pendingOrder.header.createTime = new Date(System.currentTimeMillis());
        IxsaliaPreferenceManager preferences = new IxsaliaPreferenceManager(this);
        String shop_id = preferences.getShopId();
        String staff_id = preferences.getUserId();
        preferences.close();//用完记得调用关闭这个对象
        // Long.valueOf throws NumberFormatException if the stored user or shop id is empty or not
        // numeric.
        pendingOrder.header.userId = Long.valueOf(staff_id);
        pendingOrder.header.shopId = Long.valueOf(shop_id);
        pendingOrder.header.status = 100001L;
        pendingOrder.header.orderType = 300002L;
        OrderProduct orderProduct;
        for (PosActivityProductEntity product : productList) {
            // Gift products are never saved into the pending order, so restoring it brings back
            // only paid lines.
            if(product.isGiftProduct()) continue;
            orderProduct = new OrderProduct();
            orderProduct.productId = product.ID;
            orderProduct.dateTime = product.getDateTime();
            orderProduct.itemNo = product.getsItemNo();
            orderProduct.oid = product.getOid();
            orderProduct.deleteAll = product.isDeleteAll();
            orderProduct.salesVolumes = product.getSalesVolumes();
            orderProduct.spareField1 = product.getsSpareField1();
            orderProduct.productParentId = product.getProductParentID();
            orderProduct.clothesSizeInfo = product.getClothesSizeInfo();
            String name = product.name;

            final ArrayList<ProductAttributeRuleEntity> productAttributeRuleEntities = product.getProductAttributeRuleEntities();
            // Attribute names are appended in brackets, so the saved name carries the chosen
            // attributes, for example "name[...]".
            if (productAttributeRuleEntities.size() != 0) {
                name += "[" + ProductAttributeRuleEntity.getNames(null, productAttributeRuleEntities).toString() + "]";
            }

            AttributePriceRuleSetting attributePriceRuleSetting = new AttributeRuleDao().withFilter(new AttributeRuleDao.AttributeRuleFilter()).getPriceRuleSetting();
            // This attribute amount uses a rule setting freshly loaded for each product.
            // originalPrice and memberPrice below instead add the amount already stored on the
            // product. For example, a sales price of 10 with an attribute amount of 2 saves a
            // price of 12.
            double sProductAttributeAmount = Attribute.calculationValue(product.getSalesPrice(), productAttributeRuleEntities, attributePriceRuleSetting);

            orderProduct.price = product.getSalesPrice();
            orderProduct.price += sProductAttributeAmount;
            orderProduct.name = name;
            orderProduct.name2 = product.name2;
            orderProduct.typeId = product.typeID;
            orderProduct.originalPrice = product.getOldSalesPrice();
            orderProduct.originalPrice += product.getProductAttributeAmount();
            orderProduct.memberPrice = product.getMemberPrice();
            orderProduct.memberPrice += product.getProductAttributeAmount();
            orderProduct.category = product.getCategory();
            if (product.getTaxList() != null) {
                // The tax list is copied into a new list, so later changes to the product's own
                // list do not alter the saved order.
                orderProduct.taxList = new ArrayList<>(product.getTaxList());
            }
            pendingOrder.products.add(orderProduct);
        }
        return pendingOrder;
    }

    private PosActivityProductEntity createPosActivityProductEntity(ProductEntity productEntity) {
        PosActivityProductPromotionEntity currentPromotion = null;
        // Promotions apply only when the current order is a sales order and promotion data has
        // been loaded.
        if (posActivityPromotionEntity != null && posActivityPromotionEntity.isPromotionEnabled() && isSalesOrder) {
            currentPromotion = mPromotionPresenter.getProductPromotion(productEntity.getID(), settlementDialog.get().getSelectedMember());
        }

        return new PosActivityProductEntity(productEntity, attributePriceRuleSetting, currentPromotion);
    }

    /**
     * 扫条码枪建新品
     */
    private void createProductByScanBarcode(String productCode, String productName, ArrayList<Map<String, Object>> productBarcodes) {
        // isConfirm is set even when the permission check below refuses creation.
        isConfirm = true;
        // Null code and name become empty strings, so the dialog entity never receives null.
        if (productCode == null) {
            productCode = "";
        }
        if (productName == null) {
            productName = "";
        }

        // Without product-management permission the user sees the "no barcode result" toast
        // instead of the editor.
        if (!permissionUserEntity.posEnabled) {//商品管理权限验证
            com.ixsalia.util.ToastUtil.showToast(R.string.pos_query_barcode_no_result);
            return;
        }

        final boolean hasProductType = com.ixsalia.util.ToastUtil.isNotEmpty(defaultProductTypeID);

        final ProductDialogEntity productEntity = new ProductDialogEntity.Builder()
                .setProductId("")
                .setProductName(productName)
                .setBarcode(productCode)
                .setProductName2("")
                .setPrice("")
                .setStatus(2)
                .setMemberPrice("")
                .setTypeId(hasProductType ? defaultProductTypeID : String.valueOf(500000L))
                .setStock("")
                .setCost("")
                .setStockWarningQuantity("0")
                .setCreatedFromPos("true")//pos新建商品
                .setBarcodes(productBarcodes)
                .setWeighed(false)
                .setDiscount("0")
                .setDescription("")
                .build();

        Intent intent;
        // 行业类型 5 使用服装商品编辑界面
        if (LQKVersion.getIndustryType() == 5) {
            intent = new Intent(this, ClothesProductEditActivity.class);
        } else {
            intent = new Intent(this, ProductEditActivity.class);
        }
        intent.putExtra("sProductAttributes", productEntity);
        intent.putExtra("isCreate", true);
        // The new product comes back through onActivityResult with request code 101.
        startActivityForResult(intent, 101);
    }


}
