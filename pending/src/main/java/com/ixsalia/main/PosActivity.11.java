package com.ixsalia.main;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.assistne.icondottextview.IconDotTextView;
import com.ixsalia.AlipayWechatCheckCertificationDialog;
import com.ixsalia.MobileCertificationDialog;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.config.AppSettings;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.model.GuiderUserDao;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.sync.SyncManager;
import com.ixsalia.db.sync.SyncSuccessCallback;
import com.ixsalia.db.util.DbUtil;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.main.adapter.PosMainProductAdapter;
import com.ixsalia.main.presenter.ProductListPresenter;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.member.MemberHelper;
import com.ixsalia.pos.KeypadClickListener;
import com.ixsalia.pos.model.ProductDocQuery2;
import com.ixsalia.print.PrintHelper;
import com.ixsalia.print.PrinterBytesRegister;
import com.ixsalia.print.PrinterSettingsActivity;
import com.ixsalia.print.cardreader.CardReaderHelper;
import com.ixsalia.print.cardreader.CardReaderManager;
import com.ixsalia.print.cardreader.CardReaderSelection;
import com.ixsalia.print.model.Printer;
import com.ixsalia.print.monitor.PrintMonitor;
import com.ixsalia.print.retailDualscreen.DualScreenPresentation;
import com.ixsalia.print.util.UiThreadUtil;
import com.ixsalia.promotion.presenter.PromotionPresenter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.ui.recycleview.pagerecyclerview.LqkPageView;
import com.ixsalia.usbdevice.LqkUsbManage;
import com.ixsalia.util.CommonUtils;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.message.request.LqkRequestMessageService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 功能：收银界面
 */
public class PosActivity extends ActivityRoot implements ProductListView {
    @Deprecated
    private MemberHelper usbReadCard;
    ScanClearEditText et_search;
    private ListView lvSearchedProductList;
    private SelectedProductAdapter selectedAdapter;
    private IconDotTextView takeOrdersCountButton;
    private LqkPageView pageNum;
    private Context mContext;
    private ProductListPresenter mPresenter;
    /**
     * Built on first get(). The result callback ignores its argument.
     */
    private LazyHolder<MobileCertificationDialog> chainMobileWechatCertificationDialog = new LazyHolder<MobileCertificationDialog>() {
        @Override
        protected MobileCertificationDialog create() {
            return new MobileCertificationDialog(PosActivity.this, result -> null);
        }
    };
    private LazyHolder<AlipayWechatCheckCertificationDialog> wechatCertificationDialog = new LazyHolder<AlipayWechatCheckCertificationDialog>() {
        @Override
        protected AlipayWechatCheckCertificationDialog create() {
            return new AlipayWechatCheckCertificationDialog(PosActivity.this, result -> null);
        }
    };
    private LazyHolder<MobileCertificationDialog> chainMobileAlipayCertificationDialog = new LazyHolder<MobileCertificationDialog>() {
        @Override
        protected MobileCertificationDialog create() {
            return new MobileCertificationDialog(PosActivity.this, result -> null);
        }
    };
    private LazyHolder<AlipayWechatCheckCertificationDialog> alipayCertificationDialog = new LazyHolder<AlipayWechatCheckCertificationDialog>() {
        @Override
        protected AlipayWechatCheckCertificationDialog create() {
            return new AlipayWechatCheckCertificationDialog(PosActivity.this, result -> null);
        }
    };
    private PromotionPresenter mPromotionPresenter;
    private RelativeLayout settlementButton;
    private View settleInfo;
    private TextView tvConfirm;
    private View settlementFinishButton;
    private TextView tvTitle;
    private TextView tvBanner;
    private View vProductNew;
    private View vipCardReaderStatus;
    private View rlNetworkHelp;
    private View[] printerViews;
    private TextView[] printerTextViews;
    private float printerShowTextSize;
    private boolean hasBarcode = true;
    private View llWarningHint;
    private View ll_warning_info_one;
    private View ll_warning_info_two;
    /**boolean: next operaiton will be checkout*/
    private boolean isConfirm = false;

    /**
     * Only a status that differs from nTopViewStatus hides the new-product view and sets the
     * search-results title. The stored status is not assigned here.
     */
    private void switchTopViewStatus(int topViewStatus) {
        if (this.nTopViewStatus != topViewStatus) {
            vProductNew.setVisibility(View.GONE);
            tvTitle.setText(com.ixsalia.db.R.string.pos_search_results);
        }
    }

    /**
     * Any open search results are closed before the barcode flag flips. The key code is only
     * logged.
     */
    private void toggleBarcode(int keyCode, boolean isSbuKey) {
        if (topViewShowing) {
            toggleTopView(false);
        }
        hasBarcode = !hasBarcode;
        AppLogger.INSTANCE.log("KeyToggle", "" + keyCode);
    }
    /**指示搜索结果列表是否显示，默认隐藏*/
    private boolean topViewShowing = false;

    /**
     * Asking for the current state returns at once, so repeated calls never replay the animation
     * or reset the barcode.
     */
    private void toggleTopView(boolean isShowing) {
        if (topViewShowing == isShowing) { return; }
        topViewShowing = isShowing;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // 获得屏幕高度像素
        int height = point.y;
        if (isShowing) {//做入场动画，searchResult visibilty:gone->visible
            searchResult.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
            alphaAnimation.setDuration(300);
            // The panel slides in from one full screen height above, e.g. from y = -1080 on a 1080
            // px tall screen, while fading in over the same 300 ms.
            TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, -height, 0);
            translateAnimation.setDuration(300);
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(translateAnimation);
            animationSet.addAnimation(alphaAnimation);
            searchResult.startAnimation(animationSet);
        } else {

            // Hiding the results also leaves confirm mode, so the settle button goes back to its
            // cart-based state before the barcode field is cleared.
            isConfirm = false;
            updateSettleRL();

            printLog("scanBarcode 清空前5 " + sBarcode);

            initialBarcodeEditText();

            printLog("scanBarcode 清空前5 " + sBarcode);

            final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
            alphaAnimation.setDuration(300);
            TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, -height);
            translateAnimation.setDuration(300);
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(translateAnimation);
            animationSet.addAnimation(alphaAnimation);
            searchResult.startAnimation(animationSet);
            searchResult.setVisibility(View.GONE);
            // Keypad input is routed back to the search field once the results panel is closed.
            kocl.attach(et_search);
        }
    }

    private boolean bIsTextConfirm = false;
    private View searchResult;

    private int nTopViewStatus = 0;
    private String sBarcode = "";


    /**
     * 关闭条码识别结果推出
     */
    public void close(View view) {
        toggleTopView(false);
    }

    private DualScreenPresentation presentation;// 副屏Presentation
    private PrintMonitor monitor;
    private PosMainProductAdapter posMainProductAdapter;
    KeypadClickListener kocl;

    private int productLongClickPosition;

    SyncSuccessCallback syncSuccessCallback = () -> checkSyncResult();

    private boolean dualScreenServiceBounded = false;
    private CompositeDisposable destroyDisposable = new CompositeDisposable();

    /**
     * The flag keeps a second call from unbinding again. The controller is released before the
     * service is unbound.
     */
    private void unbindDualScreenService() {
        if (dualScreenServiceBounded) {
            DualScreenPresentation presentation = this.presentation;
            if (presentation != null) {
                presentation.getController().release();
            }
            unbindService(dualScreenConnection);
            dualScreenServiceBounded = false;
        }
    }

    @SuppressLint("CheckResult")
    private void updateTakeOrdersCount() {
        io.reactivex.q.a((Callable<Integer>) () -> {
            int ordersCount = 0;
            try (ProductDocQuery2 docQuery = new ProductDocQuery2(PosActivity.this)) {
                ordersCount = docQuery.countOrders();
            } catch (Exception ignored) {
            }
            return ordersCount;
        }).b(io.reactivex.i0.b.b()).a(AndroidSchedulers.mainThread())
                .b((Consumer<Integer>) integer -> {
                    // A count of 0 hides the badge. Above 99 it shows "99+", e.g. 150 gives "99+"
                    // and 42 gives "42".
                    if (integer == 0) {
                        takeOrdersCountButton.setVisibility(View.GONE);
                    } else {
                        takeOrdersCountButton.setVisibility(View.VISIBLE);
                        String count = integer > 99 ? "99+" : "" + integer;
                        takeOrdersCountButton.a(count);
                    }
                });
    }

    @Deprecated
    private void updateCardReaderState() {
        // allSuccess starts as hasReader, so with no selected readers the USB reader below is
        // always stopped.
        ArrayList<CardReaderSelection> readers = CardReaderManager.getInstance(this).getSelections();
        boolean hasReader = !readers.isEmpty();
        boolean allSuccess = hasReader;
        if (hasReader) {
            CardReaderHelper scanHelper = CardReaderHelper.getInstance(this);
            vipCardReaderStatus.setVisibility(View.VISIBLE);
            // 如果有两个读卡器，两个都要连上才行
            for (CardReaderSelection reader : readers) {
                if (!scanHelper.isConnected(reader.getReader())) {
                    scanHelper.connect(reader.getReader());
                    allSuccess = false;
                }
            }
            vipCardReaderStatus.setActivated(allSuccess);
        } else {
            vipCardReaderStatus.setVisibility(View.GONE);
        }

        if (usbReadCard == null) {
            usbReadCard = MemberHelper.getInstance();
        }
        // init runs on every call, before start or stop is chosen.
        usbReadCard.init(this, 3000L, null);
        if (allSuccess && MemberHelper.isUsbReaderEnabled(PosActivity.this)) {
            usbReadCard.start();
        } else {
            usbReadCard.stop();
        }
    }

    private void updateDefaultExperienceAScanCodePaymentViewVisibility() {
        setExperienceAScanCodePaymentViewVisibility(CommonUtils.isExperienceEnabled());

    }

    private void updateExperienceAScanCodePaymentViewVisibility() {
        setExperienceAScanCodePaymentViewVisibility(false);
    }

    /**
     * 显示厨打失败任务数量
     */
    private void updateFailedKitchenJobBanner() {
        // The work is posted to the UI thread, so this may be called from any thread. The text is
        // reset before the banner is hidden.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int failedCount = monitor.getFailedJobCount();
                if (failedCount != 0) {
                    tvBanner.setVisibility(View.VISIBLE);
                    tvBanner.setText(String.format(getString(R.string.pos_kitchen_fail), failedCount));
                } else {
                    tvBanner.setText("...");
                    tvBanner.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Each non-empty printer group takes the next free view slot in order, so slots are compacted.
     * If only the tag and kitchen groups exist, slot 0 shows the tag title and slot 1 the kitchen
     * title. titles[i] assumes at most three groups in receipt, tag, kitchen order.
     */
    private void updatePrinterState() {
        try {
            String[] titles = {
                    getString(R.string.pos_cash_print_title),
                    getString(R.string.pos_cash_tag_print_setting),
                    getString(R.string.pos_cash_kitchen_print_setting),
            };

            int printerIndex = 0;
            ArrayList<Printer>[] printerArrays = obtainPrinters();
            boolean allSuccess;
            for (int i = 0; i < printerArrays.length; i++) {
                if (printerArrays[i].isEmpty()) {
                    continue;
                }
                allSuccess = true;
                for (Printer printer : printerArrays[i]) {
                    if (!printer.isConnected()) {
                        allSuccess = false;
                        break;
                    }
                }

                // A slot is hidden when every printer in its group is connected and shown when any
                // one is not.
                printerViews[printerIndex].setVisibility(allSuccess ? View.GONE : View.VISIBLE);
                printerViews[printerIndex].setActivated(allSuccess);
                printerViews[printerIndex].setSelected(allSuccess);
                printerTextViews[printerIndex].setText(titles[i]);
                printerIndex++;
            }
            float textSize = printerShowTextSize;
            // More visible slots give smaller text: 2 slots use 90% and 3 slots 80%, e.g. 20 px
            // becomes 18 or 16 px. 0 or 1 slot keeps the full size.
            switch (printerIndex) {
                case 2:
                    textSize = printerShowTextSize / 10f * 9f;
                    break;
                case 3:
                    textSize = printerShowTextSize / 10f * 8f;
                    break;
            }

            // The listener, first-hint and warning-row steps sit inside this loop and repeat for
            // every slot. The warning rows read slots 0 to 2, so printerViews needs at least three
            // entries.
            for (int i = 0; i < printerViews.length; i++) {
                if (i < printerIndex) {
                    ((TextView) printerViews[i]).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                } else {
                    printerViews[i].setVisibility(View.GONE);
                }
                //如果是第一次使用则显示一个打印按钮
                printerViews[i].setOnClickListener(v -> {
                    TrackViewHelper.trackViewOnClick(v);
                    if ("isFirstHintPrint".equals(v.getTag())) {
                        RootApplication.getDbHelper().setFirstPrintHintShown();
                    }
                    startActivity(new Intent(PosActivity.this, PrinterSettingsActivity.class));
                });
                boolean isFirstHint = RootApplication.getDbHelper().isFirstPrintHintShown();
                // With no printer group configured and the hint not yet shown, slot 0 becomes a
                // generic printer button. Clicking it marks the hint as shown.
                if (printerIndex == 0 && !isFirstHint) {
                    printerViews[0].setVisibility(View.VISIBLE);
                    printerViews[0].setActivated(false);
                    printerViews[0].setSelected(false);
                    printerViews[0].setTag("isFirstHintPrint");
                    printerTextViews[0].setText(com.ixsalia.db.R.string.pos_printer);
                }

                if (llWarningHint.getVisibility() == View.VISIBLE || printerViews[0].getVisibility() == View.VISIBLE) {
                    ll_warning_info_one.setVisibility(View.VISIBLE);
                } else {
                    ll_warning_info_one.setVisibility(View.GONE);
                }

                if (printerViews[1].getVisibility() == View.VISIBLE ||printerViews[2].getVisibility() == View.VISIBLE) {
                    ll_warning_info_two.setVisibility(View.VISIBLE);
                } else {
                    ll_warning_info_two.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            TrackLogger.INSTANCE.trackException(e);
        }
    }

    @Override
    public void addProductData(List<PosProductItem> list, int pageIndex, boolean isAppend, boolean clearOld) {
        if (isAppend) {
            posMainProductAdapter.appendData(list, pageIndex, 80);
        } else {
            posMainProductAdapter.setProductData(list, clearOld);
        }
        // The page view is recomputed from the full adapter data after both the append and the
        // replace path.
        pageNum.setTotalItemCount(posMainProductAdapter.getData().size(), 16);
    }

    /**
     * Chain shops get a different quit prompt. true is returned in both cases.
     */
    @Override
    public boolean beforeCloseActivity() {
        if(AppSettings.getInstance().isChainShop()){
            chainPromptBeforeQuit();
        }else{
            promptBeforeQuit();
        }
        return true;
    }

    public void checkoutShopVipExpire() {
        // 未开通会员身份的,不做检测,否则直接检测
        if (!AppSettings.getInstance().isShopVip()) {
            return;
        }

        long shopVipExpire = RootApplication.getDbHelper().getShopVipExpireTime();
        long now = RootApplication.getDbHelper().getCurrentTime();

        long differ = shopVipExpire - now;
        // 已过期则不提示
        if (now > shopVipExpire) {
            return;
        }


        // 获取剩余天数
        boolean needPopup = differ < 8L * 86400 * 1000// 倒计时不大于8天
                || differ < 31L * 86400 * 1000 && differ >= 30L * 86400 * 1000// 31天极限
                || differ < 16L * 86400 * 1000 && differ >= 15L * 86400 * 1000;// 16天极限
        if (needPopup) {

            String expiredAgo = String.valueOf(differ / (1000 * 60 * 60 * 24));
            showShopVipPayInfoTip(
                    getString(R.string.acceleration_package_still_service, expiredAgo), this);

        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        String name = KeyEvent.keyCodeToString(event.getKeyCode());
        CommonUtils.debugLog("收银界面按键", (Object) (event.getKeyCode() + "按键名字" + name + "getAction" + event.getAction()));

        // Enter keys and left Ctrl share one handler for both down and up events. Every event
        // still reaches super.
        if (CommonUtils.isEnterKey(event.getKeyCode()) || event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT) {
            handleEnterKeyEvent(event);
        } else {
            handleOtherKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);

    }

    /**
     * Any touch while the finish button is visible resets the post-settlement state before the
     * touch is delivered.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (settlementFinishButton.getVisibility() == View.VISIBLE) {
            initValueAfterSettlement(false, true);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Header rows are subtracted first. No checked row gives -1 from the list, which leads to a
     * toast and -1.
     */
    public int getCheckedProductIndex() {
        int i = lvSearchedProductList.getCheckedItemPosition()
                - lvSearchedProductList.getHeaderViewsCount();
        if (i < 0 || i >= lvSearchedProductList.getCount()) {
            CommonUtils.showToast(PosActivity.this, R.string.pos_select_item);
            return -1;
        } else {
            return i;
        }
    }

    /**
     * This uses the print.dualscreen presentation, not the retailDualscreen one held in the
     * presentation field.
     */
    private void updateMemberInfo(VipEntity vipEntity, Double vipPrefer) {

        com.ixsalia.print.dualscreen.DualScreenPresentation presentation = com.ixsalia.print.dualscreen.DualScreenPresentation.getInstance();
        if (presentation != null) {
            presentation.showMember(vipEntity, vipPrefer);
        }
    }

    private void updateNetworkLatencySolutionVisibility() {
        if (RootApplication.getDbHelper().isNetworkHelpVisible()) {
            rlNetworkHelp.setVisibility(View.VISIBLE);
        } else {
            rlNetworkHelp.setVisibility(View.GONE);
        }
    }

    /**
     * Confirm mode always shows the OK text. Otherwise an empty cart deactivates the button and a
     * non-empty one shows the settle info. bIsTextConfirm tracks whether the OK text is showing.
     */
    private void updateSettleRL() {
        if (isConfirm) {
            settlementButton.setActivated(true);
            settleInfo.setVisibility(View.GONE);
            tvConfirm.setVisibility(View.VISIBLE);
            tvConfirm.setText(com.ixsalia.db.R.string.soft_keyboard_ok_bt);
            bIsTextConfirm = true;
        } else {
            bIsTextConfirm = false;
            if (selectedAdapter.getCount() == 0) {//空白收银台
                settlementButton.setActivated(false);
                settleInfo.setVisibility(View.GONE);
                tvConfirm.setVisibility(View.VISIBLE);
            } else {
                settlementButton.setActivated(true);
                settleInfo.setVisibility(View.VISIBLE);
                tvConfirm.setVisibility(View.GONE);
            }
        }
    }

    @Deprecated
    private void updateUserRole() {
        // The guider user id is copied into preferences as a string. Both stores are closed right
        // after use.
        GuiderUserDao guiderUserDao = new GuiderUserDao(this);
        long userId = guiderUserDao.getUserId();
        guiderUserDao.close();
        IxsaliaPreferenceManager passwordEdit = new IxsaliaPreferenceManager(this);
        passwordEdit.setUserId("" + userId);
        passwordEdit.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Runs whatever the result code: it leaves confirm mode and reloads the selected
            // products.
            case 101:
                initialBarcodeEditText();
                if (isConfirm) {
                    isConfirm = false;
                    updateSettleRL();
                }
                initSelectedProductTypeProduct();
                break;
            case 102:
                if (RESULT_OK == resultCode) {
                    // data is read without a null check, so a RESULT_OK reply must carry an
                    // Intent.
                    boolean isDelete = data.getBooleanExtra("isDelete", false);
                    boolean isUpdate = data.getBooleanExtra("isUpdate", false);
                    if (isUpdate) {
                        initSelectedProductTypeProduct();
                    }
                    // The update reload runs before the removal, which uses the position saved at
                    // the long click.
                    if (isDelete) {
                        removeProduct(productLongClickPosition);
                    }
                }
                break;
            case 111://退货界面返回
                if (RESULT_OK == resultCode) {
                    // The refund settings decide whether the refund is saved as an editable bill
                    // or released directly.
                    if (AppSettings.getInstance().allowEditRefundBill()) {
                        saveReturnedInfo();
                    } else {
                        freeReturn();
                    }
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cached token is cleared before super.onCreate.
        RootApplication.clearCachedToken();
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_retail_main);
        // The presenter exists before initView and initAdapter run.
        mPresenter = new ProductListPresenter(this,this);
        initView();
        initAdapter();
        updateUserRole();
        initPermission();
        initValue();
        initDefaultValue();
        initListenerEvent();
        mPromotionPresenter = new PromotionPresenter(this);
        checkBarcodeBrandSetting();
        checkMultTerminal();
        customerSelectError();
        SyncManager.INSTANCE.registerCallback(syncSuccessCallback, PosActivity.class);
        registerWallet();
        initDocTable();
        regiestDevice();
        changeOnLineMode();
        // The interval is held in destroyDisposable with the activity's other subscriptions.
        destroyDisposable.add(TimeIntervalSingle.INSTANCE.interval());
        cacheMemberRanks();
        initChannelMessage();
        getSmsCouponCode();
        initHttpRequestLog();
        initNfc();
        checkoutShopVipExpire();
        // Only the dialog pair for this shop type is ever created, because the holders build them
        // on first get().
        if (AppSettings.getInstance().isChainShop()) {
            chainMobileWechatCertificationDialog.get().checkCertification(0);
            chainMobileAlipayCertificationDialog.get().checkCertification(1);
        } else {
            wechatCertificationDialog.get().checkCertification(0);
            alipayCertificationDialog.get().checkCertification(1);
        }
        checkZeroRating();
        // The shop id is set on the message service before the rate request and the local message
        // query.
        LqkRequestMessageService.Companion.setShopId(RootApplication.getDbHelper().getShopId());
        requestMessageServiceRequestRate();
        queryLocalMessageServiceMessage();

        ShopSyncHelper.downloadNetworkDelayConfig();
        checkOnlineMember();
        checkOnlineNetworkMode();
        if (AppSettings.getInstance().isUsbDeviceEnabled()) {
            LqkUsbManage.INSTANCE.start();
        }
        PrinterBytesRegister.getInstance(this).setCallback(new PrinterBytesRegister.PrinterBytesCallback() {
            @Override
            public void onPrinterBytes(PrinterBytesRegister.PrinterBytes printerBytes) {
                PrintHelper.print(PosActivity.this, printerBytes);
            }
        });
        DbUtil.getInstance().init();
    }
}
