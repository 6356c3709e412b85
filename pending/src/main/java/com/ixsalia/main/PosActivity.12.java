package com.ixsalia.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.assistne.icondottextview.IconDotTextView;
import com.igexin.sdk.PushManager;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.db.sync.SyncSessionRegistry;
import com.ixsalia.entity.EntityCache;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.main.adapter.PosMainProductAdapter;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.member.select.PosSelectVipDialog;
import com.ixsalia.models.ReadMessageRecord;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.pos.ReprintActivity;
import com.ixsalia.pos.acceleration.AccelerationPackageBuyActivity;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.monitor.PrintFailureRecorder;
import com.ixsalia.print.monitor.PrintMonitor2;
import com.ixsalia.print.retailDualscreen.DualScreenPresentation;
import com.ixsalia.product.DailyUpdateAlarm;
import com.ixsalia.product.ProductTypeCache;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.ui.recycleview.pagerecyclerview.LqkPageView;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.common.StringUtil;
import com.ixsalia.util.message.request.LqkRequestMessageService;
import com.ixsalia.wallet.WalletService;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosActivity extends ActivityRoot implements ProductListView {
    private com.ixsalia.member.NfcCardReader nfcReadCard = null;
    private boolean isShowing;

    private TextView[] printerTextViews;
    private SearchProductDialog searchProductDialog;
    private com.ixsalia.print.monitor.PrintMonitor monitor;
    /**
     * The settlement dialog is built on the first get(). peek() looks at it without building it.
     */
    private LazyHolder<SettlementDialog> settlementDialog = new LazyHolder<SettlementDialog>() {@Override protected SettlementDialog create() { return PosActivity.this.newSettlementDialog(); }};
    private ProductTypeAdapter productTypeAdapter;
    private PosMainProductAdapter posMainProductAdapter;
    private PrintManager printManager;
    ScanClearEditText et_search;
    private PosSelectVipDialog vipDialog;
    private LqkPageView pageNum;

    private boolean bHasWarning = false;
    private IconDotTextView llStockManage;

    private SelectedProductAdapter selectedAdapter;
    private boolean isFirstLoadRapid = true;

    /**
     * Disposed in onDestroy, so subscriptions added here stop delivering results after the screen
     * is destroyed.
     */
    private CompositeDisposable destroyDisposable = new CompositeDisposable();

    private PermissionSnapshot permissionUserEntity;
    private DualScreenPresentation presentation;
    private TextView rapidSettlementButton;
    private View settlementFinishButton;
    private ToggleButton tvNoNameProduct;
    private StockWaringReceiver mStockWaringReceiver;
    private SmsReceiver smsReceiver;

    @Override
    protected void onDestroy() {
        // Observers and listeners that point back at this activity are detached before the
        // adapters and receivers are released.
        monitor.setObserver(null);
        printerTextViews = null;
        if (isNfcNotEmpty()) {
            nfcReadCard.release();
        }
        SyncSessionRegistry.instance.unregister(PosActivity.class);
        NoOpSyncListener.instance.onResult(null);
        DeviceIdHelper.unregisterListener(NoOpSyncListener.instance);
        printManager.setPrinterConnectionResultObserver(null);
        if (null != selectedAdapter) {
            selectedAdapter.releaseViews();
            selectedAdapter = null;
        }
        destroyDisposable.dispose();
        super.onDestroy();
        if (null != productTypeAdapter) {
            productTypeAdapter.release();
        }
        if (null != selectedAdapter) {
            selectedAdapter.close();
        }
        if (null != settlementDialog) {
            settlementDialog.get().release();
        }
        try {
            unregisterReceiver(changeDataReceiver);
            unregisterReceiver(timeTickReceiver);
            unregisterReceiver(takeAwayReceiver);
            unregisterReceiver(smsReceiver);
            unregisterReceiver(accountReceiver);
            unregisterReceiver(otherReceiver);
            unregisterReceiver(mStockWaringReceiver);
            unregisterReceiver(csReplyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        unbindDualScreenService();
        closeUsbReadCard();
        EntityCache.clear();
    }

    /**
     * NFC读卡数据返回
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 判断是否有nfc读卡事件
        if (isNfcNotEmpty() && intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            try {
                String cardNo = com.ixsalia.member.NfcCardReader.readCardNo(intent);
                //判断是否是会员弹窗读卡
                if (vipDialog != null && vipDialog.isShowing()) {
                    vipDialog.onCardRead(cardNo);
                } else {
                    readedCard(cardNo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setIntent(intent);
        }
    }

    private boolean resumed = false;

    /**
     * Foreground NFC dispatch must be turned off before super.onPause() returns, and it is turned
     * on again in onResume. Clearing the print listener here means failed print jobs only trigger
     * a printer reconnect while this screen is in front.
     */
    @Override
    protected void onPause() {
        resumed = false;
        if (isNfcNotEmpty()) {
            // 停用前台发布系统对nfc标签扫描
            nfcReadCard.nfcAdapter.disableForegroundDispatch(this);
        }
        MobclickAgent.onPause(this);
        super.onPause();

        // Set again in onResume.
        PrintMonitor2.getInstance().setListener((PrintMonitor2.Listener) null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isNfcNotEmpty()) {
            // 在前台发布系统进行nfc标签扫描
            nfcReadCard.nfcAdapter.enableForegroundDispatch(this, nfcReadCard.pendingIntent, nfcReadCard.intentFilters, nfcReadCard.techLists);
        }
        // permissionUserEntity is read below, so initPermission must run before the visibility
        // checks.
        resumed = true;
        initPermission();
        MobclickAgent.onResume(this);
        com.zhuge.analysis.b.a.c().b(this);
        PushManager.getInstance().initialize(getApplicationContext());
        llStockManage.a(ProductTypeCache.getCachedTypes().size() > 0);

        DailyUpdateAlarm.scheduleDailyUpdate(this);
        bHasWarning = RootApplication.getDbHelper().hasStockWarning();
        setStockWarningView();
        // The stock-management entry needs both the stock feature enabled and the canSettle
        // permission.
        llStockManage.setVisibility(RootApplication.getDbHelper().isStockManageEnabled() && permissionUserEntity.canSettle ? View.VISIBLE : View.GONE);
        tvNoNameProduct.setVisibility(permissionUserEntity.canDiscount ? View.VISIBLE : View.GONE);

        // Every failed print job starts a new printer connection pass.
        PrintMonitor2.getInstance().setListener(new PrintMonitor2.Listener() {
            @Override
            public void onJobUpdated(PrintJob printJob) {
                if (printJob.isFailed()) {
                    connectPrinters();
                }
            }
        });

        //初始化促销
        initPromotion();
    }

    /**
     * These dirty flags are set from outside and read in onStart. Each group clears its own flag
     * after handling it. isChangeDataAll, isChangeDataProductType and isChangeDataProduct are
     * cleared together at the end of onStart, because the branches before that still read them.
     */
    private boolean isChangeDataAll, isChangeDataPayType, isChangeDataProductType;
    private boolean isChangeDataProduct, isChangeDataPrinter, isChangeDataVip, isChangeDataVipOnline;
    private boolean isChangeDataAttribute, isChangeDecimalPoint, isChangeMemberPriceState, isChangeTakeOrdersCount;
 private boolean isChangeDataCardReade;

    /**
     * Before loading, the thread records its own name as the latest one, and getData receives that
     * same name.
     */
    private class DataThread extends Thread {
        @Override
        public void run() {
            super.run();
            threadNameLast = getName();
            getData(getName());
        }
    }

    private String threadNameLast;

    /**
     * ToastUtil is bound before anything in this method can toast. When isNeedClose() holds, the
     * screen finishes before any refresh runs.
     */
    @Override
    protected void onStart() {
        isShowing = true;
        ToastUtil.bindContext(this);
        super.onStart();


        TimeIntervalSingle.INSTANCE.checkAllTimer();

        if (isNeedClose()) {
            finish();
            return;
        }

        setConfiguration();

        boolean isNeedNotifyUI = false;

        // A full or type change refreshes the type list. The product reload runs only when the
        // types were left alone.
        if (isChangeDataAll || isChangeDataProductType) {
            productTypeAdapter.refresh();
            isNeedNotifyUI = true;
            ToastUtil.println("修改了全部数据，或者商品类型数据");
        } else if (isChangeDataProduct) {
            isNeedNotifyUI = true;
            initSelectedProductTypeProduct();
            ToastUtil.println("修改了商品数据");
        }
        if (isNeedNotifyUI && !productTypeAdapter.isEditing()) {
            if (productTypeAdapter.isSearching()) {
                productTypeAdapter.setSelectFirst(true);
                productTypeAdapter.refresh();
            }
        }

        if (isChangeMemberPriceState) {
            isChangeMemberPriceState = false;
            refreshProductInfo(false);
        }

        if (isChangeDecimalPoint) {
            isChangeDecimalPoint = false;
            ToastUtil.println("修改了小数点位数");
            // When isNeedNotifyUI is set, the product list is reloaded anyway, so only an
            // unchanged list needs its prices reformatted.
            if (!isNeedNotifyUI) posMainProductAdapter.refreshPrices();
            selectedAdapter.reformatAll();
            settlementDialog.get().refreshAmounts();
            refreshVipInfo();
        }

        if (isChangeDataAll || isChangeDataAttribute) {
            isChangeDataAttribute = false;
            selectedAdapter.openMenu();
        }
        if (isChangeDataAll || isChangeDataVipOnline) {
            isChangeDataVipOnline = false;
            setVipToSettlement(null, false);
            initMemberDialog();
        }
        if (isChangeDataAll || isChangeDataVip) {
            isChangeDataVip = false;
            afterUpdateVip();
        }

        if (isChangeDataAll || isChangeDataPayType) {
            isChangeDataPayType = false;
            settlementDialog.get().refreshPayTypes();
        }

        // The printer flag is cleared without being checked. Printers are reread and reconnected
        // on every start.
        isChangeDataPrinter = false;
        initCachedPrinters();
        connectPrinters();

        if (isChangeDataAll || isChangeDataCardReade) {
            isChangeDataCardReade = false;
            updateCardReaderState();
        }

        if (isChangeDataAll || isChangeTakeOrdersCount) {
            isChangeTakeOrdersCount = false;
            updateTakeOrdersCount();
        }


        // Cleared only here, after every branch above has read isChangeDataAll.
        isChangeDataAll = false;
        isChangeDataProductType = false;
        isChangeDataProduct = false;

        PrintFailureRecorder.getInstance(getActivity()).refresh();
        updateFailedKitchenJobBanner();
        // The secondary display's cart is rebuilt from the current selection. The cart is active
        // only while the settlement-finish button is not selected. peek() pushes the presentation
        // only into a dialog that already exists, so this step never builds the dialog.
        if (presentation != null) {
            presentation.getAmountController().reset();
            presentation.getAmountController().setProducts(selectedAdapter.getSelectedProducts());
            presentation.getAmountController().setCartActive(!settlementFinishButton.isSelected());
            if (settlementDialog.peek() != null) {
                settlementDialog.get().setPresentation(presentation);
            }
        }
        // Posted on every start and removed in onStop, so the takeout check does not run while the
        // screen is hidden.
        getContentView().post(checkTakeout);
    }
    Runnable checkTakeout;


    @Override
    protected void onStop() {
        isShowing = false;
        getContentView().removeCallbacks(checkTakeout);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The rapid-settlement hint appears at most once per activity instance, and only after the
        // window first gains focus. The flag is cleared only when the hint is actually shown.
        if (isFirstLoadRapid && hasFocus) {
            if (RootApplication.getDbHelper().isRapidSettlementEnabled()) {//开启快速收款
                if (ToastUtil.shouldShowRapidHint()) {
                    isFirstLoadRapid = false;
                    showRapidHit(rapidSettlementButton);
                }
            }
        }

        // A barcode scanned while this window had no focus is kept in the db helper. It is taken
        // when focus returns, but only if the search dialog is not showing and the search field
        // has focus; otherwise it stays stored. It is cleared before it is used, so each scan is
        // searched once.
        if (AmountFormatter.isEnabled()) {
            if (searchProductDialog == null || !searchProductDialog.isShowing()) {
                if (et_search.isFocused()) {
                    if (!TextUtils.isEmpty(RootApplication.getDbHelper().getScannedBarcode())) {
                        // 处理扫码枪
                        String str = RootApplication.getDbHelper().getScannedBarcode();
                        // Clear first, so a later focus change cannot feed the same code again.
                        RootApplication.getDbHelper().setScannedBarcode("");
                        et_search.setText(str);
                        searchBarcodeInput();
                    }
                }
            }
        }

        //初始化网络同步按钮
        updateNetworkLatencySolutionVisibility();

        //检查倒计时任务
        TimeIntervalSingle.INSTANCE.checkAllTimer();
    }

    BroadcastReceiver takeAwayReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showTakeOutNums();
        }

    };

    BroadcastReceiver accountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching account closes this screen. isFinishing() keeps a second broadcast from
            // finishing it twice.
            if ("pos_change_account".equals(intent.getAction())) {
                if (!isFinishing()) {
                    finish();
                }
            }
        }

    };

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

            // A missing extra reads as no warning.
            bHasWarning = intent.getBooleanExtra("bHasWarning", false);
            // 显示库存预警视图
            setStockWarningView();
            StringBuilder strReturn = new StringBuilder("bHasWarning");
            strReturn.append(bHasWarning);
            ToastUtil.println(strReturn.toString());
        }

    }

    @Override
    public void printLog(String msg) {
        Log.d("扫码测试", msg + "    原始数据" + et_search.getText().toString().trim());
    }

    public void lambda$made$19(Throwable e) throws Exception {
        e.printStackTrace();
    }

    /**
     * Only the id, name, barcode and image id vary. The image id fills both image fields, and
     * every other field is fixed.
     */
    private ProductEntity getProduct(long productId,String productName,String barcode,String thumImageId){
        return new ProductEntity(
                productId,productName,"",ToastUtil.toSafeString((CharSequence) thumImageId),0.0,
                600001,500000L,"",ToastUtil.toSafeString((CharSequence) thumImageId),barcode,0.0);
    }


    /**
     * Each query opens its own business model and closes it before returning the list.
     */
    private ArrayList<ProductEntity> getProductInfoByParentId(boolean showAllProducts, String typeId) {
        RetailProductBusinessModel retailProductBusinessModel = new RetailProductBusinessModel(this);
        ArrayList<ProductEntity> allProducts = retailProductBusinessModel.queryProducts(showAllProducts, typeId);
        retailProductBusinessModel.close();
        return allProducts;
    }

    /**
     * 通过商品类型获取商品列表
     *
     * @param showAllProducts true显示所有商品，false只显示上架的商品
     * @param typeId          商品类型id
     * @param isShowCloseProduct          是不是显示停用的商品
     */
    private ArrayList<ProductEntity> getProductInfoByParentId(boolean showAllProducts, String typeId, boolean isShowCloseProduct) {
        RetailProductBusinessModel retailProductBusinessModel = new RetailProductBusinessModel(this);
        ArrayList<ProductEntity> allProducts = retailProductBusinessModel.queryProductsWithClosed(showAllProducts, typeId, isShowCloseProduct);
        retailProductBusinessModel.close();
        return allProducts;
    }

    public void lambda$made$29(Throwable e) throws Exception {
        e.printStackTrace();
    }

    public class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing count reads as 0.
            int quantityLeft = intent.getIntExtra("SMS_QUANTITY_LEFT", 0);
            showSmsWarningDialog(quantityLeft);
        }

    }

    @Override
    public void productDropOffSuccess(int productId) {
        // The status written here is replaced by 600001 when the product is restored. 600001 is
        // also the status getProduct gives new entities.
        posMainProductAdapter.setItemStatus(productId, 600004);
    }

    @Override
    public void productRestoreSaleSuccess(int productId) {
        // A negative id means no single product was restored, so the whole list for the selected
        // type is reloaded.
        if (productId >= 0) {
            posMainProductAdapter.setItemStatus(productId, 600001);
        } else {
            initSelectedProductTypeProduct();
        }
    }

    public void productCancelSortTopSuccess(int productId) {
        initSelectedProductTypeProduct();
    }


    @Override
    public void productDeleteSuccess(int productId) {
        removeProduct(productId);
    }


    @Override
    public void setProductSortTopSuccess(int productId) {
        posMainProductAdapter.moveToFirst(productId);
    }

    @SuppressLint("CheckResult")
    public void requestWalletAccount(final boolean fromHttp) {
        Observable.fromCallable(WalletService::queryAccount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    clientRapidSettlement(false, fromHttp);
                }, e -> TrackLogger.ErrorLogger.logException(e));
    }

    @Override
    public void showMsg(String msg) {
        ToastUtil.showToast(msg);
    }

    /**
     * Flips the clicked view's selected state on each click.
     */
    public void oncl(View view) {
        view.setSelected(!view.isSelected());
    }

    /**
     * The single message object is wrapped in a one-element array, so it goes through the same
     * path as a list of channel messages. It is marked read only after that step succeeds. A
     * failed request or a parse error is logged, and the message stays unread. The subscription is
     * kept in destroyDisposable, so the result is dropped once the activity is destroyed.
     */
    public void queryServerMessage(final long messageId) {
        destroyDisposable.add(Observable.fromCallable(() -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("message_id", messageId);
            params.put("version", 1);
            params.put("username", RootApplication.getDbHelper().getUserName());
            NetworkRequester networkRequester = new NetworkRequester();
            return networkRequester.post(networkRequester.encodeParams(params), ServerConfig.ApiUrls.getQueryMessageUrl(), 1);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            TrackLogger.ErrorLogger.record("queryServerMessage", "" + messageId + " " + result);
            try {
                if (!StringUtil.isEmpty(result)) {
                    JSONObject respone = new JSONObject(result);
                    if (respone.has("result")) {
                        if (StringUtil.isTrue(respone.getString("result"))) {
                            JSONObject data = respone.getJSONObject("data");

                            JSONArray array = new JSONArray();
                            array.put(data);
                             getChannelMessage(array.toString());

                            ReadMessageRecord readMessageRecord = new ReadMessageRecord(RootApplication.getInstance());
                            readMessageRecord.markRead(messageId + "");
                            readMessageRecord.close();
                        }
                    }
                }
            } catch (Exception e) {
                TrackLogger.ErrorLogger.logException(e);
            }
        }, e -> {
            TrackLogger.ErrorLogger.logException(e);
            e.printStackTrace();
        }));
    }

    public void rePrint() {
        startActivity(ReprintActivity.getStarter(getActivity()));
    }

    /**
     * Nothing is sent while offline. A returned rate is both stored in the db and pushed into the
     * running request handler, so it holds now and after a restart.
     */
    public void requestMessageServiceRequestRate() {
        if (!NetworkUtil.isNetworkAvailable(getApplicationContext()))
            return;
        Observable.fromCallable(() -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("version", 1);
            params.put("username", RootApplication.getDbHelper().getUserName());
            NetworkRequester networkRequester = new NetworkRequester();
            return networkRequester.post(networkRequester.encodeParams(params), ServerConfig.ApiUrls.getMessageRateUrl(), 1);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            TrackLogger.ErrorLogger.record("requestMessageServiceRequestRate", result);
            try {
                if (!StringUtil.isEmpty(result)) {
                    JSONObject respone = new JSONObject(result);
                    if (respone.has("rate")) {
                        int rate = StringUtil.parseInt(respone.getString("rate"));
                        RootApplication.getDbHelper().setMessageRequestRate(rate);
                        LqkRequestMessageService.rateHandler.setRate(rate);
                    }
                }
            } catch (Exception e) {
                TrackLogger.ErrorLogger.logException(e);
            }
        }, e -> {
            e.printStackTrace();
        });
    }

    public void showProductType() {
        if (productTypeAdapter.isSearching() || productTypeAdapter.isEditing()) {
            productTypeAdapter.setSearching(false);
            productTypeAdapter.refresh();
        }
    }

    private WaitingDialog waitingDialog;
    /**
     * One non-cancelable dialog is created lazily and reused. Showing it again while it is visible
     * does nothing, and hiding it before it was ever created does nothing. Nothing runs once the
     * activity is gone.
     */
    protected void showWaitingDialog(final boolean showWaitingDialog) {
        if (ToastUtil.isActivityGone(this)) {
            return;
        }
        if (showWaitingDialog) {
            if (null == waitingDialog) {
                waitingDialog = new WaitingDialog(this);
                waitingDialog.setCancelable(false);
            }
            if (!waitingDialog.isShowing()) {
                waitingDialog.show();
            }
        } else {
            if (null != waitingDialog) {
                waitingDialog.cancel();
            }
        }
    }

    @Override
    public void setNewProductData(List<ProductMultiItem> data) {
        // The page indicator is sized from the adapter's data after the new list is set.
        posMainProductAdapter.setNewDataWithPadding(data, true);
        pageNum.setTotalItemCount(posMainProductAdapter.getData().size(),16);
    }

    @Override
    public void clearView() {

    }


    /**
     * Only confirm does anything: it opens the acceleration package purchase screen from the given
     * activity. Cancel and close simply dismiss the dialog.
     */
    public void showShopVipPayInfoTip(String tipMsg, ActivityRoot activity) {
        final ConfirmDialog errorDialog = new ConfirmDialog(activity, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onConfirm() {
                Intent intent = new Intent(activity, AccelerationPackageBuyActivity.class);
                activity.startActivity(intent);
            }
        });
        errorDialog.setTitleText(getString(com.ixsalia.db.R.string.crash_m_dialog_t));
        errorDialog.getCancelButton().setText(getString(R.string.later_processing));
        errorDialog.getConfirmButton().setText(getString(com.ixsalia.meituan.R.string.to_pay));
        errorDialog.setMessage(tipMsg);
        errorDialog.show();
    }
}
