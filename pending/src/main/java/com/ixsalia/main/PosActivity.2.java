package com.ixsalia.main;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.assistne.icondottextview.IconDotTextView;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.config.AppSettings;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.log.ErrorLogger;
import com.ixsalia.main.adapter.PosMainProductAdapter;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.member.setting.MemberRankDiscountManager;
import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.order.entity.OrderGroup;
import com.ixsalia.order.entity.OrderProduct;
import com.ixsalia.pending.PendingOrder;
import com.ixsalia.pos.VipConverter;
import com.ixsalia.pos.hold.HoldOrderDialog;
import com.ixsalia.print.PrintHelper;
import com.ixsalia.print.UsbDeviceIdentifier;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.Printer;
import com.ixsalia.print.retailDualscreen.DualScreenPresentation;
import com.ixsalia.print.retailDualscreen.DualScreenService;
import com.ixsalia.print.usage.PrintContentForCommonUsage;
import com.ixsalia.print.usage.PrintUsageHelper;
import com.ixsalia.print.util.MainThreadUtil;
import com.ixsalia.rhodolite.R;
import com.ixsalia.takeaway.TakeawayManager;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.SingleChoiceDialog;
import com.ixsalia.usbdevice.LqkUsbManage;
import com.ixsalia.util.AppLog;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.SoundPlayer;
import com.ixsalia.util.StringUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import org.json.JSONException;
import org.json.JSONObject;

public class PosActivity extends ActivityRoot implements ProductListView {

    private final long checkTakeoutPeriod;

    /**
     * Scheduling starts elsewhere, but once running, checkTakeout reposts itself every
     * checkTakeoutPeriod (60000 ms, so once a minute). It does this whether or not any check
     * succeeded.
     */
    public PosActivity() {
        checkTakeoutPeriod = 60000L;
        lastCheckedStrJson = null;
        checkTakeout = new Runnable() {
            @Override
            public void run() {
                Log.d("tag", "checking takeout expired orders");
                IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(getActivity());
                String str = ixsaliaPreferenceManager.getWeixinOrdersJson();
                Log.d("tag", "all: "+ str);
                boolean shouldPrint = false;
                // The first pass only records a baseline: while lastCheckedStrJson is null or
                // empty, nothing is compared. Expiry checks begin on the next pass, 60 s later.
                if (!(TextUtils.isEmpty(lastCheckedStrJson) || TextUtils.isEmpty(str))) {
                    // If either the weixin orders JSON or the stored baseline fails to parse, this
                    // outer catch skips every platform for this pass.
                    try {
                        JSONObject stObj = new JSONObject(str);
                        JSONObject olderResult = new JSONObject(lastCheckedStrJson);
                        // Each platform has its own try block. Malformed JSON from one source is
                        // only logged, and the remaining sources are still checked.
                        try {
                            str = ixsaliaPreferenceManager.getWeixinEatInOrdersJson();
                            if (!TextUtils.isEmpty(str)) {
                                stObj = new JSONObject(str);
                                // hasExpiredOrders runs before the || so it is evaluated for every
                                // source, even after shouldPrint is already true. Swapping the
                                // operands would skip later checks.
                                shouldPrint = hasExpiredOrders(stObj, olderResult, "weixin_eat_in") || shouldPrint;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            str = ixsaliaPreferenceManager.getMeituanOrdersJson();
                            if (!TextUtils.isEmpty(str)) {
                                stObj = new JSONObject(str);
                                // Meituan and Eleme expiries go through
                                // TakeawayManager.remindExpiredOrders. They do not set
                                // shouldPrint, so they never trigger the sound below.
                                if (hasExpiredOrders(stObj, olderResult, "meituan")) {
                                    TakeawayManager.remindExpiredOrders("meituan");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            str = ixsaliaPreferenceManager.getElemeOrdersJson();
                            if (!TextUtils.isEmpty(str)) {
                                stObj = new JSONObject(str);
                                if (hasExpiredOrders(stObj, olderResult, "eleme")) {
                                    TakeawayManager.remindExpiredOrders("eleme");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The tdd check runs only when a tdd config exists. It reuses stObj, which
                        // holds the most recently parsed object from the blocks above.
                        if (TakeawayManager.getTddConfig(getActivity()) != null) {
                            try {
                                shouldPrint = hasExpiredOrders(stObj, olderResult, "tdd") || shouldPrint;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            str = ixsaliaPreferenceManager.getWeixinOrdersJson();
                            if (!TextUtils.isEmpty(str)) {
                                JSONObject weixinObj = new JSONObject(str);
                                shouldPrint = hasExpiredOrders(weixinObj, olderResult, "weixin") || shouldPrint;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Koubei orders are read only when Koubei is enabled in preferences.
                        if (ixsaliaPreferenceManager.isKoubeiEnabled()) {
                            try {
                                str = ixsaliaPreferenceManager.getKoubeiOrdersJson();
                                if (!TextUtils.isEmpty(str)) {
                                    JSONObject koubeiObj = new JSONObject(str);
                                    shouldPrint = hasExpiredOrders(koubeiObj, olderResult, "koubei") || shouldPrint;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ixsaliaPreferenceManager.close();
                // The baseline for the next pass is whichever JSON string was read last in this
                // pass. On the first pass, that is the weixin orders string.
                lastCheckedStrJson = str;
                getContentView().postDelayed(this, checkTakeoutPeriod);
                if (shouldPrint) {
                    Log.d("tag", "here should be print");
                    PrintContentForCommonUsage pcfcu = new PrintUsageHelper();
                    pcfcu.addText(getString(com.ixsalia.vip.R.string.print_content_order_due_tip), 3, 0);
                    for(int i=0; i<5; i++){
                        pcfcu.addLine("");
                    }
                    // The SoundPlayer is created once, on the first pass that has expired orders,
                    // and then reused.
                    if (sound == null) {
                        sound = new SoundPlayer(PosActivity.this);
                    }
                    sound.play(com.ixsalia.db.R.raw.sound_new_orders);
                }
            }
        };
    }

    /**
     * Temporarily unavailable products are stopped here with a dialog (position -1) and are never
     * added to the selected list.
     */
    private void addProductInList(ProductEntity entity) {
        if (isTemporarilyUnavailable(entity)) {
            showTemporarilyUnavailableDialog(entity, -1);
            return;
        }
        // Plain ProductEntity values are wrapped into a PosActivityProductEntity before they reach
        // the adapter.
        addProductToSelectedList(entity instanceof PosActivityProductEntity? ((PosActivityProductEntity) entity) : createPosActivityProductEntity(entity));
        IxsaliaPreferenceManager mIxsaliaPreferenceManager = RootApplication.getIxsaliaPreferenceManager();
        boolean hideHint = mIxsaliaPreferenceManager.isProductHintShown();
        mIxsaliaPreferenceManager.close();
        // Until the hint has been marked as shown, it is anchored to the view of the first
        // selected row (position 0).
        if (!hideHint) {
            showProductHint(selectedListView.getAdapter().getView(0, null, selectedListView));
        }
        checkServerProductStock();
    }

    private void addNoBarcodeProduct(String barcode) {
        // Invalid barcodes only show a toast; nothing is added.
        if (CommonUtil.isValidBarcode(barcode)) {
            addProductInList(getProduct(barcode));
        } else {
            CommonUtil.showToast(getString(R.string.pos_no_barcode_error));
        }
    }

    private boolean isConfirm = false;

    /**
     * A null or empty list is ignored. A single match is added directly. Multiple matches either
     * open the grouping dialog or fill the search list with the first row checked.
     */
    private void addProduct2SelectedList(ArrayList<ProductEntity> products) {
        if (products == null || products.isEmpty()) {
            return;
        }

        if (products.size() == 1 ) {
            addProductInList(products.get(0));
            initialBarcodeEditText();
        } else if (needGroup(products)) {
            showClothesSearchDialog(products);
        } else {
            isConfirm = true;
            switchTopViewStatus(2);

            mPosRetailResultListBaseAdapter = new ProductSearchAdapter(this, products);
            mPosRetailResultListBaseAdapter.setDisplaySetting(LQKConfiguration.getInstance().getSearchDisplaySetting());
            lvSearchedProductList.setAdapter(mPosRetailResultListBaseAdapter);
            lvSearchedProductList.setOnItemClickListener(oclPosSelectListener);

            nProductSelectedIndex = 0;
            lvSearchedProductList.setItemChecked(nProductSelectedIndex, true);

            toggleTopView(true);
        }
    }

    private void addProductToSelectedList(PosActivityProductEntity product) {
        selectedAdapter.addProduct(product, isUserVipPrice());
        updateSettleRL();
    }

    @Deprecated
    private void afterUpdateVip() {
        // This does nothing when the settlement dialog has no member set.
        if (settlementDialog.get().getVip() != null) {
            // In offline-member mode the member is re-read from the local database by ID. If no
            // row is found, the member is cleared from settlement.
            if (!RootApplication.getIxsaliaPreferenceManager().isOnlineMember()) {
                // 本地查询会员最新信息
                VipDao vipDao = new VipDao(this);
                Cursor cursor = vipDao.queryVip(settlementDialog.get().getVip().ID);
                if (cursor.moveToFirst()) {
                    setVipToSettlement(VipConverter.fromCursor(cursor), false);
                } else {
                    setVipToSettlement(null, false);
                }
                // The cursor and DAO are closed on both branches.
                cursor.close();
                vipDao.close();
            } else {
                Log.e("afterUpdateVip", "" + settlementDialog.get().getVip().balance);
                setVipToSettlement(settlementDialog.get().getVip(), false);
            }
        }
    }

    /**
     * cacheRanks runs on the io scheduler. The emitted value is ignored, and the stream never
     * completes.
     */
    private void cacheMemberRanks() {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            MemberRankDiscountManager.getInstance().cacheRanks();
            emitter.onNext(true);
        }).subscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    /**
     * Quantity and price edits apply to the adapter's currently selected row.
     */
    private void changProductNum(boolean increase) {
        int position = selectedAdapter.getSelectedPosition();
        CommonUtil.logDebug("\u952e\u76d8\u4fee\u6539\u5546\u54c1\u6570\u91cf" + position);
        selectedAdapter.changeQuantity(position, increase);
    }

    private void changProductPrice() {
        int position = selectedAdapter.getSelectedPosition();
        CommonUtil.logDebug("\u952e\u76d8\u4fee\u6539\u5546\u54c1\u4ef7\u683c" + position);
        selectedAdapter.changePrice(position);
    }

    private RelativeLayout settlementButton;
    private View settlementFinishButton,sale_return_button_cancel;
    private View return_mode,v_return_line;
    private IconDotTextView llMore;
    private ListView lvSearchedProductList;
    private ProductSearchAdapter mPosRetailResultListBaseAdapter;
    private ListView selectedListView;

    private PosMainProductAdapter posMainProductAdapter;
    private ProductTypeAdapter productTypeAdapter;
    /** 已选商品适配器 */
    private SelectedProductAdapter selectedAdapter;
    private SoundPlayer sound;

    /**
     * The settlement dialog is built on the first get(), so every settlementDialog.get() shares
     * one instance.
     */
    private LazyHolder<SettlementDialog> settlementDialog = new LazyHolder<SettlementDialog>() {
        @Override
        protected SettlementDialog create() {
            return newSettlementDialog();
        }
    };

    private boolean isChangeDataCardReade;

    private HoldOrderDialog mPosHoldDialog = null;

    EditingOrder editingPendingOrder = null;

    /**
     * 标志切换到销售或退货
     */
    private boolean isSalesOrder;

    private long payMark;
    /**
     * -1 means no search result row is selected. It is set to 0 when a multi-result search list is
     * shown.
     */
    private int nProductSelectedIndex = -1;// 商品列表
    /** 是否刚从待结算中选取出来的订单 */
    private boolean isPendingSettlement;
    private boolean hasNewReply = false;
    private String newReplyVersion = null;


    /**
     * 定位会员者模式
     * @param isLocationVipPrice true->会员价模式,false->售价模式
     */
    private void changeSelectMember(boolean isLocationVipPrice) {
        selectedAdapter.setMemberPriceMode(isLocationVipPrice);
        posMainProductAdapter.setMemberPriceMode(isLocationVipPrice);
    }

    private void changeOpenMemberPrice(boolean openMemberPrice) {
        selectedAdapter.setOpenMemberPrice(openMemberPrice);
        posMainProductAdapter.setOpenMemberPrice(openMemberPrice);
    }

    private DualScreenPresentation presentation;

    @Nullable
    String lastCheckedStrJson;
    Runnable checkTakeout;

    private void changeMemberPriceToPrice() {
        if (isUserVipPrice()) {
            changeSelectMember(false);//使用售价模式
            refreshProductInfo(true);
        }
    }

    private void changePriceToMemberPrice() {
        if (isUserVipPrice()) {
            changeSelectMember(true);//使用会员价
            refreshProductInfo(true);
        }
    }

    private boolean dualScreenServiceBounded = false;

    /**
     * The flag records that a bind was requested, so the binding can be paired with an unbind
     * later.
     */
    private void bindDualScreenService() {
        bindService(new Intent(PosActivity.this, DualScreenService.class), dualScreenConnection, BIND_AUTO_CREATE);
        dualScreenServiceBounded = true;
    }


    /**
     * 切换到销售模式
     */
    private void changeSalesOrder(boolean isSalesOrder, boolean cleanList) {
        this.isSalesOrder = isSalesOrder;
        /** 如果当前模式与“设置”模式不一致，则修改“销售模式” */
        if (settlementButton.isSelected() != isSalesOrder) {
            settlementButton.setSelected(isSalesOrder);
            settlementFinishButton.setSelected(isSalesOrder);

            settlementDialog.get().setSalesOrder(isSalesOrder);

            /** 侧边选择商品 */
            selectedAdapter.setSalesOrder(isSalesOrder);
            if (presentation != null)
                presentation.getScreenView().setReturnMode(!isSalesOrder);
            return_mode.setVisibility(isSalesOrder?View.GONE:View.VISIBLE);
            v_return_line.setVisibility(isSalesOrder?View.GONE:View.VISIBLE);
            sale_return_button_cancel.setVisibility(isSalesOrder?View.GONE:View.VISIBLE);
            productTypeAdapter.setSalesOrder(isSalesOrder);
        }
        selectedAdapter.reset(cleanList);
    }

    private void changeOnLineMode() {
        // Already online: nothing to do. Otherwise the switch to online mode, and the change
        // notification, run on the io scheduler.
        if(LQKConfiguration.getInstance().isOnlineMode()){
            return;
        }
        Observable.fromCallable(new Callable<String>() {
            public String call() {
                //自动变成在线模式
                LQKConfiguration.getInstance().setOnlineModeType(1);
                LQKConfiguration.getInstance().setOnlineMode(true);
                CommonUtil.onOnlineModeChanged();
                return "";
            }
        }).subscribeOn(Schedulers.io()).subscribe((Consumer<String>) new Consumer<String>() {
            @Override public void accept(String s) throws Exception {

            }
        });
    }

    BroadcastReceiver accountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("pos_change_account".equals(intent.getAction())) {
                // This avoids calling finish() again while the activity is already finishing.
                if (!PosActivity.this.isFinishing()) {
                    PosActivity.this.finish();
                }
            }
        }
    };

    private PrintManager.PrinterConnectionObserver mConnectionObserver = new PrintManager.PrinterConnectionObserver() {

        @Override
        public void onConnectionChanged(String printerName, boolean connected) {
            // The printer entry is updated in place, but updatePrinterState touches views. It is
            // therefore posted to the main thread, because this callback may arrive on another
            // thread.
            Printer findPrinter = findSelectedPrinter(printerName);
            if (findPrinter!=null) {
                findPrinter.setConnected(connected);
            }
            MainThreadUtil.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updatePrinterState();
                }
            });
        }

    };

    private HoldOrderCallback holdOrderCallback=new HoldOrderCallback() {
        @Override
        public void onDismissed() {}

        @Override
        public void onOrderSelected(PendingOrder pendingOrder, boolean forSettlement) {
            // The current list is cleared and sales mode is forced before the pending order is
            // loaded.
            selectedAdapter.reset(true);
            isPendingSettlement = forSettlement;
            changeSalesOrder(true,true);
            if (pendingOrder != null) {
                // Lines with a negative quantity are loaded with price, amount, original amount
                // and discount all set to 0. This applies to both loose products and grouped
                // products.
                for (int i = 0; i < pendingOrder.products.size(); i++) {
                    if (pendingOrder.products.get(i).quantity< 0) {
                        pendingOrder.products.get(i).price = 0;
                        pendingOrder.products.get(i).amount = 0;
                        pendingOrder.products.get(i).originalAmount = 0;
                        pendingOrder.products.get(i).discountAmount = 0;
                    }
                }
                for (OrderGroup orderGroup : pendingOrder.groups) {
                    for (OrderProduct orderProduct : orderGroup.products) {
                        if (orderProduct.quantity< 0) {
                            orderProduct.price = 0;
                            orderProduct.amount = 0;
                            orderProduct.originalAmount = 0;
                            orderProduct.discountAmount = 0;
                        }
                    }
                }
            }
            // A pending order carrying a tradeKey sets payMark to 4; any other order sets it to 0.
            if (!StringUtil.isNull(pendingOrder.header.tradeKey)){
                payMark = 4;
            }else {
                payMark = 0;
            }

            saveEditingPendingOrder(pendingOrder);

            selectedAdapter.setPendingMode(true);
            setVipToSettlement(null,true);
            // Adapter refresh is switched off during the bulk add. It is switched back on just
            // before the last line, so the list refreshes once.
            selectedAdapter.setRefreshOnAdd(false);

            // 使用pendingOrder中的内容填充
            int iPo = 0;
            for (OrderProduct orderProduct : pendingOrder.products) {
                iPo++;
                // With no groups, the last loose product is the final line. Otherwise the last
                // product of the last group is.
                if (pendingOrder.groups.size() == 0 && iPo == pendingOrder.products.size()) {
                    selectedAdapter.setRefreshOnAdd(true);
                }
                selectedAdapter.addProduct(convert(orderProduct), isUserVipPrice());
            }

            int gPo = 0;
            for (OrderGroup orderGroup : pendingOrder.groups) {
                gPo++;
                int pPo = 0;
                for (OrderProduct orderProduct : orderGroup.products) {
                    pPo++;
                    if (gPo == pendingOrder.groups.size() && pPo == orderGroup.products.size()) {
                        selectedAdapter.setRefreshOnAdd(true);
                    }
                    selectedAdapter.addProduct(convert(orderProduct), isUserVipPrice());
                }
            }

            updateSettleRL();
            try {
                // This scrolls past the end to show the newest line. Any failure is only logged.
                selectedListView.smoothScrollToPosition(selectedAdapter.getCount() + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancelled() {
            // Cancelling only discards the editing order when it was picked for settlement.
            if (isPendingSettlement) {
                editingPendingOrder=null;
                selectedAdapter.reset(true);
            }
        }
    };

    SingleChoiceDialog textSelectDialog =null;

    private void chainPromptBeforeQuit(){
        // The dialog is built once and reused. Auto-dismiss is off, so it stays open until an exit
        // choice is made.
        if(textSelectDialog==null){
            textSelectDialog=new SingleChoiceDialog(this,
                    new CharSequence[] { getString(R.string.simply_exit), },
                    (dialog, which, text) -> {
                        jumpSystemHome();
                    });
            textSelectDialog.setTitle(com.ixsalia.db.R.string.pos_product_please_select);
            textSelectDialog.setAutoDismiss(false);
        }
        if(!textSelectDialog.isShowing()){
            textSelectDialog.show();
        }
    }

    BroadcastReceiver otherReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_openbox".equals(intent.getAction())) {
                openCashBox();
            }

        }
    };

    BroadcastReceiver csReplyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("customer_service_reply".equals(intent.getAction())) {
                newReplyVersion = intent.getStringExtra("version_id");
                CommonUtil.log("客服回复的广播事件", newReplyVersion);
                // The more-button dot is set only when the broadcast carries a version_id.
                if (newReplyVersion != null) {
                    hasNewReply = true;
                    llMore.a(hasNewReply);
                }
            }
        }
    };

    BroadcastReceiver takeAwayReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showTakeOutNums();
        }
    };

    /**
     * Any exception while handling a USB broadcast is logged via ErrorLogger rather than thrown.
     */
    BroadcastReceiver USBReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.d("USBDevice", "onReceive() called with: device = [" + device + "]and action = ["+action+"]");
                boolean isUsbManageEnabled = AppSettings.getInstance().isUsbManageEnabled();
                // Both the system attach action and the app's own attach broadcast reload the
                // cached printers, reconnect, and identify the device.
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || "com.ixsalia.print.ACTION_USB_DEVICE_ATTACHED".equals(action)) {
                    initCachedPrinters();
                    connectPrinters();
                    showUsbState();
                    UsbDeviceIdentifier.getInstance(PosActivity.this).identify(device, new UsbDeviceIdentifier.Callback() {
                        @Override
                        public void onIdentified(UsbDeviceIdentifier.DeviceInfo deviceInfo) {
                            PrintHelper.handleUsbDevice(PosActivity.this, deviceInfo);
                        }
                    });
                    if (isUsbManageEnabled) {
                        LqkUsbManage.INSTANCE.onDeviceAttached();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    connectPrinters();
                    showUsbState();
                    if (isUsbManageEnabled) {
                        // With USB management enabled, a detached device is reported by its
                        // product ID.
                        LqkUsbManage.INSTANCE.onDeviceDetached(device.getProductId());
                    }
                } else if ("pos_activity_change_data_cardreader".equals(action)) {
                    isChangeDataCardReade = true;
                }
                // This permission branch sits outside the attach/detach chain. The USB state is
                // refreshed only when a device is present and permission was granted.
                if ("com.ixsalia.USB_PERMISSION".equals(action) || "com.ixsalia.USB_PERMISSION".equals(action)) {
                    AppLog.log("ACTION_USB_PERMISSION");
                    /**用户已经同意获取操作该设备的权限*/
                    UsbDevice useddevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (useddevice != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        showUsbState();
                    }
                }

                // A one-off card read passes the card number from the extra straight to
                // readedCard.
                if ("action_usb_card_read_once".equals(action)) {
                    readedCard(intent.getStringExtra("extra_card_read_number"));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    };

}
