/*
 * Runs the cashier screen: a paged product grid by category, a cart of chosen products, barcode
 * and scale-code lookup, member choice, holding and resuming orders, and the settlement and
 * rapid-settlement dialogs. Data edited on other screens arrives as broadcasts that either update
 * views at once while the screen is started or set isChangeData flags, which onStart handles and
 * clears in one pass. The cart adapter reports count, total and order changes back through
 * callbacks that rebuild the settlement entity and recheck cached server stock. Printers, card
 * readers, the second display, receivers and several timers are set up in onCreate, onStart and
 * onResume and released in onStop, onPause or onDestroy, so each setup must keep its matching
 * teardown.
 */
package com.ixsalia.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaRouter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;

import com.assistne.icondottextview.IconDotTextView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.igexin.sdk.PushManager;
import com.ixsalia.AlipayWechatCheckCertificationDialog;
import com.ixsalia.ChainMobileCertificationDialog;
import com.ixsalia.ChainMobilePayBindHintDialog;
import com.ixsalia.WalletInitializer;
import com.ixsalia.auth.PermissionChecker;
import com.ixsalia.auth.ShiftActivity;
import com.ixsalia.backup.BackupHelper;
import com.ixsalia.barcode.BarcodeScannerActivity;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.binding.BindingHelper;
import com.ixsalia.cashflow.CashFlowReport;
import com.ixsalia.config.AppConfig;
import com.ixsalia.config.AppSettings;
import com.ixsalia.datasync.download.DownloadCompressService;
import com.ixsalia.db.IxsaliaSettings;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.chaininventory.ClothesAutoSaleSettings;
import com.ixsalia.db.chaininventory.VipDao;
import com.ixsalia.db.constants.EventTracker;
import com.ixsalia.db.dao.MemberRankDao;
import com.ixsalia.db.entity.Attribute;
import com.ixsalia.db.entity.AttributePriceRuleSetting;
import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.db.entity.ProductAttributeRuleEntity;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.db.entity.WeshopSettings;
import com.ixsalia.db.model.GuiderUserDao;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.product.AttributeRuleDao;
import com.ixsalia.db.promotion.entity.PosActivityProductPromotionEntity;
import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.db.sync.SyncManager;
import com.ixsalia.db.sync.SyncSessionRegistry;
import com.ixsalia.db.sync.SyncSuccessCallback;
import com.ixsalia.db.util.DataUploader;
import com.ixsalia.db.util.DbUtil;
import com.ixsalia.db.util.UploadStateHelper;
import com.ixsalia.entity.EntityCache;
import com.ixsalia.entity.EntityHelper;
import com.ixsalia.entity.PermissionEntity;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.entity.ProductPermissionEntity;
import com.ixsalia.entity.ProductStockInfoEntity;
import com.ixsalia.entity.PushMessageEntity;
import com.ixsalia.log.TrackLogger.ErrorLogger;
import com.ixsalia.log.LogZipUtil;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.log.http.HttpLogWriter;
import com.ixsalia.login.view.LoginActivity;
import com.ixsalia.main.adapter.PosMainProductAdapter;
import com.ixsalia.main.networklatency.NetworkLatencyDialog;
import com.ixsalia.main.networkmode.NetworkModeUpgradeDialog;
import com.ixsalia.main.onlinemember.OnlineMemberUpgradeDialog;
import com.ixsalia.main.presenter.ProductListPresenter;
import com.ixsalia.main.promotion.PromotionDialog;
import com.ixsalia.main.settlement.SettlementCallback;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.member.MemberHelper;
import com.ixsalia.member.NfcCardReader;
import com.ixsalia.member.select.PosSelectLegacyVipDialog;
import com.ixsalia.member.select.PosSelectNewVipDialog;
import com.ixsalia.member.select.PosSelectVipDialog;
import com.ixsalia.member.setting.MemberRankDiscountManager;
import com.ixsalia.member.setting.VipModeSettingActivity;
import com.ixsalia.member.setting.sms.BuySmsActivity;
import com.ixsalia.milestone.inputFeedback;
import com.ixsalia.models.DocTableModel;
import com.ixsalia.models.LocalMessageModel;
import com.ixsalia.models.ReadMessageRecord;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.network.ResponseData;
import com.ixsalia.network.receiver.PushInitScheduler;
import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.order.entity.OrderEntity;
import com.ixsalia.order.entity.OrderGroup;
import com.ixsalia.order.entity.OrderProduct;
import com.ixsalia.pending.PendingOrder;
import com.ixsalia.pos.AmountFormatter;
import com.ixsalia.pos.ImprestDialog;
import com.ixsalia.pos.KeypadClickListener;
import com.ixsalia.pos.PosDownloaderAfterLogin;
import com.ixsalia.pos.ReprintActivity;
import com.ixsalia.pos.VipConverter;
import com.ixsalia.pos.VipEntityMapper;
import com.ixsalia.pos.VipSelectListener;
import com.ixsalia.pos.acceleration.AccelerationPackageBuyActivity;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.pos.config.ServerConfig;
import com.ixsalia.pos.help.HelpActivity;
import com.ixsalia.pos.help.HelpWebViewActivity;
import com.ixsalia.pos.help.NewsLoader;
import com.ixsalia.pos.hold.GradeNameDialog;
import com.ixsalia.pos.hold.HoldOrderDialog;
import com.ixsalia.pos.hold.HoldSoundPlayer;
import com.ixsalia.pos.hold.PrintOrderContext;
import com.ixsalia.pos.industry.setting.MainSetting;
import com.ixsalia.pos.industry.setting.SettingDotHelper;
import com.ixsalia.pos.industry.setting.SettingRedDotHelper;
import com.ixsalia.pos.industry.weiorder.TakeOutGuideActivity;
import com.ixsalia.pos.industry.weiorder.WeshopHelper;
import com.ixsalia.pos.industry.weiorder.WeshopSettingsManager;
import com.ixsalia.pos.model.PendingOrderDao;
import com.ixsalia.pos.model.ProductDocQuery2;
import com.ixsalia.print.PrintHelper;
import com.ixsalia.print.PrinterBytesRegister;
import com.ixsalia.print.PrinterSelection;
import com.ixsalia.print.PrinterSettingsActivity;
import com.ixsalia.print.PrinterUsage2;
import com.ixsalia.print.UsbDeviceIdentifier;
import com.ixsalia.print.cardreader.CardReaderHelper;
import com.ixsalia.print.cardreader.CardReaderManager;
import com.ixsalia.print.cardreader.CardReaderSelection;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.Printer;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.monitor.FailedPrintJob;
import com.ixsalia.print.monitor.KitchenPrintFailedDialog;
import com.ixsalia.print.monitor.PrintFailureRecorder;
import com.ixsalia.print.monitor.PrintMonitor2;
import com.ixsalia.print.monitor.PrintMonitor;
import com.ixsalia.print.monitor.PrintMonitorCenter;
import com.ixsalia.print.monitor.PrintMonitorListener;
import com.ixsalia.print.retailDualscreen.DualScreenPresentation;
import com.ixsalia.print.retailDualscreen.DualScreenService;
import com.ixsalia.print.usage.PrintContentForCommonUsage;
import com.ixsalia.print.usage.PrintUsageHelper;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintModel;
import com.ixsalia.print.usage.tag.model.TagPrintModel;
import com.ixsalia.print.util.MainThreadUtil;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.print.util.UiThreadUtil;
import com.ixsalia.product.DailyUpdateAlarm;
import com.ixsalia.product.LoadingWaitDialog;
import com.ixsalia.product.ProductEditActivity;
import com.ixsalia.product.ProductTypeCache;
import com.ixsalia.product.StockManageActivity;
import com.ixsalia.product.StockWarningActivity;
import com.ixsalia.product.barcode.BarcodeDbHelper;
import com.ixsalia.product.barcode.BarcodeDbPath;
import com.ixsalia.product.models.ClothesSizeInfo;
import com.ixsalia.product.models.ProductExtModel;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.product.retail.product.clothes.ClothesProductEditActivity;
import com.ixsalia.product.retail.product.clothes.ClothesSearchResultDialog;
import com.ixsalia.promotion.presenter.PromotionPresenter;
import com.ixsalia.report.onlinepay.OnlinePayReportActivity;
import com.ixsalia.report.ui.TransactionReport;
import com.ixsalia.reporter.HoldOrderReporter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.CustomerServiceActivity;
import com.ixsalia.setting.MerchantCollectionAccountPaymentActivity;
import com.ixsalia.setting.scale.activty.ScaleSettingActivity;
import com.ixsalia.sync.view.Sync;
import com.ixsalia.syncrecord.check.MissedRecordChecker;
import com.ixsalia.takeaway.ConcretePosMainTakeOut;
import com.ixsalia.takeaway.TakeAwayHelper;
import com.ixsalia.takeaway.TakeawayAccountHelper;
import com.ixsalia.takeaway.TakeawayManager;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.ui.RapidHintPopWindow;
import com.ixsalia.ui.ReturnedInfoDialog;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.OptionDialog;
import com.ixsalia.ui.dialog.PermissionDialog;
import com.ixsalia.ui.dialog.SingleChoiceDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.ui.recycleview.pagerecyclerview.LqkPageView;
import com.ixsalia.ui.recycleview.pagerecyclerview.PageRecyclerView;
import com.ixsalia.ui.webview.SimpleWebViewActivity;
import com.ixsalia.usbdevice.LqkUsbManage;
import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.AppLog;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.CommonUtils;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.DeviceUtils;
import com.ixsalia.util.EditTextHelper;
import com.ixsalia.util.HtmlFormatter;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.PayUtil;
import com.ixsalia.util.ServiceUtils;
import com.ixsalia.util.SoundPlayer;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.common.NumberParser;
import com.ixsalia.util.common.ToastHelper;
import com.ixsalia.util.device.ScreenUtil;
import com.ixsalia.util.getui.push.GetuiHelper;
import com.ixsalia.util.json.JsonParser;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.logger.LqkLogHelper;
import com.ixsalia.util.message.request.LqkRequestMessageService;
import com.ixsalia.util.network.ApiClient;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.ixsalia.util.network.util.HttpLogUtil;
import com.ixsalia.version.feedback.Inputfeedback;
import com.ixsalia.version.view.DoEvaluateActivity;
import com.ixsalia.version.view.MyEvaluationActivity;
import com.ixsalia.wallet.WalletService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;


/**
 * Pos主界面类
 * <p>
 * Cashier screen that implements ProductListView. It holds the selected-product list, the
 * settlement and rapid-settlement dialogs, the hold-order dialog and the "more" menu, and it
 * tracks the held order currently being edited.
 */
public class PosActivity extends ActivityRoot implements ProductListView {
    /**
     * Request codes for the product edit screens: creating a product comes back with 101 and
     * editing with 102, and onActivityResult branches on them; that method also handles 111 as the
     * result of the return screen.
     */
    private static final int REQUEST_CODE_CREATE = 101;
    private static final int REQUEST_CODE_UPDATE = 102;
    /**
     * Page size handed to pageNum with every data load; it matches the 4 by 4 grid set up in
     * initAdapter, so one page holds 16 tiles.
     */
    private static final int PRODUCT_PAGE_SIZE = 16;
    /**
     * Message codes for barcodeHandler: getData posts 1 with a {barcode, name} array from the
     * local barcode library, and 2 carries a list of maps holding product names and barcodes.
     */
    private static final int QUERY_LOCAL_BARCODE = 1;
    private static final int QUERY_SERVER_BARCODE = 2;
    /**
     * Held order currently loaded into the cart, or null for an ordinary sale. Opening a held
     * order sets it; it is cleared when the cart empties, after settlement, and just before an
     * update is saved. pendOrder reads it to choose between updating that order and creating a new
     * one, and newPosActivitySettlementEntity takes its name from it.
     */
    EditingOrder editingPendingOrder = null;
    /**
     * 普通订单
     */
    private static final int ordinaryOrder = 0;
    private static final int mealOrder = 4;
    private static final int nProductSelected = 2;


    private PageRecyclerView rvProductList;// 商品展示列表
    private boolean isOpenRetailQueryProduct; // 零售是否开启查询商品
    /**
     * Backing list for posMainProductAdapter, which is built on it in initAdapter; later loads go
     * through the adapter methods rather than this list.
     */
    private List<ProductMultiItem> data = new ArrayList<>();
    private boolean isSelectMember;//用户是否选择过会员
    private View vProductNew;
    private TextView tvSumQty;
    private View return_mode;
    /**
     * Member entry shown while no member is chosen; F6 clicks it to open member selection, and
     * refreshVipInfo swaps it with mVipInfoContainer.
     */
    private View vipNoSelected;
    private View llOpenCashBox;
    /**
     * Network help entry, visible while the db helper says network help is needed; closing the
     * latency dialog turns that off and hides it.
     */
    private View rlNetworkHelp;
    private ImageView ivScannerProduct;
    private TextView tvExperienceAScanCodePayment;
    ScanClearEditText et_search;// 搜索框
    private View mVipInfoContainer;
    private View vip_l;
    private View vipCardReaderStatus;
    private View product_body_c;
    private View ll_warning_info_one;
    private View ll_warning_info_two;
    private TextView tvBanner;
    private View llWarningHint;
    // 会员信息:姓名
    private TextView vipName;
    // 会员信息：号码
    private TextView vipPhone;
    private TextView vipPoints;
    // 会员信息：消费额
    private TextView vipConsumption;
    private TextView tv_Check;

    private View searchResult;// 搜索结果的界面
    private View product_delete_button;
    /**
     * Banner for data waiting to download. Its tag holds the broadcast content and decides on
     * click between a download and a plain category reload.
     */
    private TextView tvDataNeedDownLoad;
    private LqkPageView pageNum;// 商品展示列表的分页
    private IconDotTextView takeAway;
    private IconDotTextView settings;
    private IconDotTextView llMore;
    private IconDotTextView titleL;
    private View settleInfo;
    private TextView tvTitle;
    private TextView tvConfirm;
    private RelativeLayout settlementButton;
    private View settlementFinishButton;
    /**
     * Shown only when login info exists; onWindowFocusChanged anchors the one-time rapid-pay hint
     * to it.
     */
    private TextView rapidSettlementButton;
    private View promotionButton;

    /**
     * 挂单数量
     */
    private IconDotTextView takeOrdersCountButton;
    private View sale_return_button_cancel;
    private ListView selectedListView;// 已经选择的商品列表
    ViewGroup producttype_body;
    private View viewType;
    private View v_return_line;

    private View noType;
    private ListView lvSearchedProductList;// 搜索结果的列表
    private ImageCheckBox iv_keyBoard;
    private ToggleButton tvNoNameProduct;

    private View ll_keyBoard;

    private View rSettlementMessage;
    private static final String TAG = "PosActivity";
    private SoundPlayer sound;
    /**
     * Created once by saveReturnedInfo; its callback stores the entered return details in the
     * settlement dialog and then toggles return mode.
     */
    private ReturnedInfoDialog infoDialog;
	/**
	 * 已选商品(购物车)
	 */
	private SelectedProductAdapter selectedAdapter;

    private ProductSearchAdapter mPosRetailResultListBaseAdapter;
	/**
	 * pos商品列表适配器
	 */
	private PosMainProductAdapter posMainProductAdapter;

    /**
     * Printer selections from PrintersProvider, reloaded by initCachedPrinters and obtainPrinters.
     * connectPrinters and findSelectedPrinter walk this list, so it must be loaded before either
     * runs.
     */
    private ArrayList<PrinterSelection> mSelections;
    private ConfirmDialog productStockShortageDialog;
    private ConfirmDialog checkBarcodeBrandDialog;
    private ConfirmDialog quitConfirmDialog;
    /**
     * Stock warning state, read from the db helper on each resume and updated by
     * StockWaringReceiver; setStockWarningView shows the hint only when it is true and the user
     * also has posEnabled.
     */
    private boolean bHasWarning;
    /**
     * Non-cancellable spinner driven by showWaitingDialog for network work. mWaitingDialog is a
     * separate dialog for the barcode-library lookup, whose dismissal has its own meaning.
     */
    private WaitingDialog waitingDialog;
    private WaitingDialog mWaitingDialog;
    private LoadingWaitDialog dataDownLoadLoadingWaitDialog;
    private boolean memberFlag;
    /**
     * Shop and user permissions, loaded by initPermission in onCreate and again on every resume.
     * initValue and many click handlers read its flags, so it must be loaded before initValue.
     */
    private PermissionSnapshot permissionUserEntity;
    /**
     * Receives the app's data-change broadcasts. Actions that update visible views run at once
     * while isShowing is true and otherwise only set a flag that onStart handles; actions that
     * only set a flag always wait for onStart.
     */
    BroadcastReceiver changeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pos_activity_change_data_all".equals(action)) {
                PosActivity.this.isChangeDataAll = true;
            } else if ("pos_activity_change_query_product".equals(action)) {
                PosActivity.this.isOpenRetailQueryProduct = intent.getBooleanExtra("openRetailQueryProduct", false);
                // Turning query mode on or off unchecks the keyboard toggle. Turning it on also
                // unchecks the no-name toggle; turning it off hides an open query panel.
                PosActivity.this.iv_keyBoard.setChecked(false);
                if (PosActivity.this.isOpenRetailQueryProduct) {
                    PosActivity.this.tvNoNameProduct.setChecked(false);
                } else {
                    PosActivity.this.hideQueryProductView();
                }
            } else if ("pos_shut_down".equals(action)) {
                PosActivity.this.posFinish();
            } else if ("pos_activity_change_data_product".equals(action)) {
                PosActivity.this.isChangeDataProduct = true;
            } else if ("pos_activity_change_data_producttype".equals(action)) {
                PosActivity.this.isChangeDataProductType = true;
            } else if ("pos_activity_change_data_attribute".equals(action)) {
                PosActivity.this.isChangeDataAttribute = true;
            } else if ("pos_activity_change_data_vip".equals(action)) {
                // Member data changes are applied at once only while the screen is started;
                // otherwise the flag makes onStart re-read the member through afterUpdateVip.
                if (PosActivity.this.isShowing) {
                    PosActivity.this.afterUpdateVip();
                } else {
                    PosActivity.this.isChangeDataVip = true;
                }
            } else if ("pos_activity_change_data_vip_online".equals(action)) {
                // A change of online member mode drops the chosen member and rebuilds the member
                // dialog, which picks its new or legacy form from the current mode.
                PosActivity.this.isChangeDataVipOnline = true;
                PosActivity.this.setVipToSettlement(null, false);
                PosActivity.this.initMemberDialog();
            } else if ("pos_activity_change_data_paytype".equals(action)) {
                // Payment types are refreshed in the settlement dialog now while started, else on
                // the next onStart; get() builds the dialog if it does not exist yet.
                if (PosActivity.this.isShowing) {
                    PosActivity.this.settlementDialog.get().refreshPayTypes();
                } else {
                    PosActivity.this.isChangeDataPayType = true;
                }
            } else if ("pos_activity_change_data_printer".equals(action)) {
                if (PosActivity.this.isShowing) {
                    // Printer changes reload the cached selections and reconnect them, or leave
                    // both to onStart.
                    PosActivity.this.initCachedPrinters();
                    PosActivity.this.connectPrinters();
                } else {
                    PosActivity.this.isChangeDataPrinter = true;
                }
            } else if ("pos_activity_change_data_takeorderscount".equals(action)) {
                String orderNo = intent.getStringExtra("sOrderNo");
                // If the held order open in the cart is the one that changed elsewhere, it is read
                // back from storage and loaded through holdOrderCallback with forSettlement false,
                // which clears the cart and refills it. A missing stored row leaves the cart as it
                // is.
                if (orderNo != null) {
                    EditingOrder editingPendingOrder = PosActivity.this.editingPendingOrder;
                    if (editingPendingOrder != null) {
                        String editingOrderNo = editingPendingOrder.orderNo;
                        // 正在编辑的挂单被修改时，重新载入该挂单
                        if (editingOrderNo != null && editingOrderNo.equals(orderNo)) {
                            PendingOrder pendingOrder = new PendingOrderDao(PosActivity.this.mContext).getPendingOrder(orderNo);
                            if (pendingOrder != null) {
                                PosActivity.this.holdOrderCallback.onOrderSelected(pendingOrder, false);
                            }
                        }
                    }
                }
                // The held-order badge is recounted now while started, or on the next onStart.
                if (PosActivity.this.isShowing) {
                    PosActivity.this.updateTakeOrdersCount();
                } else {
                    PosActivity.this.isChangeTakeOrdersCount = true;
                }
            } else if ("pos_activity_change_data_producttype_undiscount".equals(action)) {
                PosActivity.this.isChangeDataProductTypeUnDiscount = true;
            } else if ("pos_activity_change_promotion".equals(action)) {
                PosActivity.this.initPromotion();
            } else if ("pos_activity_network_disconnection".equals(action)) {
                NetworkHintHelper.INSTANCE.onDisconnected();
            } else if ("accept_customer_message_notification".equals(action)) {
                // A customer message arrives as JSON; a parse error is printed and that message is
                // dropped.
                String message = intent.getStringExtra("notification_message");
                if (!StringUtil.isNull(message)) {
                    try {
                        PosActivity.this.showOneMessage(PushMessageEntity.fromJson(message));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if ("change_member_recharge_default_online_payment".equals(action)) {
                if (PosActivity.this.vipDialog != null && PosActivity.this.vipDialog.isShowing()) {
                    PosActivity.this.vipDialog.refreshDefaultOnlinePayment();
                }
            } else if ("show_settlement_message".equals(action)) {
                PosActivity.this.rSettlementMessage.setVisibility(View.VISIBLE);
            } else if ("android.intent.action.newServerMessage".equals(action)) {
                try {
                    // A missing messageID extra reads as -1, and only positive ids are fetched
                    // from the server.
                    long messageId = intent.getLongExtra("messageID", -1L);
                    TrackLogger.log("PosActivity", "" + messageId);
                    if (messageId > 0L) {
                        PosActivity.this.queryServerMessage(messageId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("pos_activity_network_resume".equals(action)) {
                // On network resume a disconnected state that is still set is checked again, and
                // the hint shows only when that check fails.
                if (NetworkHintHelper.INSTANCE.isDisconnected()) {
                    NetworkHintHelper.INSTANCE.checkConnection(connected -> {
                        if (!connected) {
                            NetworkHintHelper.INSTANCE.showDisconnectedHint();
                        }
                    });
                }
            } else if ("have_data_need_down".equals(action)) {
                // The content extra becomes the banner's tag. Empty content shows the updated-data
                // text and a click only reloads categories; other content shows the download text
                // and a click downloads it.
                String content = intent.getStringExtra("content");
                if (StringUtil.isNull(content)) {
                    PosActivity.this.tvDataNeedDownLoad.setText(R.string.updated_data_available);
                } else {
                    PosActivity.this.tvDataNeedDownLoad.setText(R.string.have_date_to_download);
                }
                PosActivity.this.tvDataNeedDownLoad.setVisibility(View.VISIBLE);
                PosActivity.this.tvDataNeedDownLoad.setTag(content);
            }
            // Runs after every action: while isChangeDataAll is set, by this broadcast or an
            // earlier one and until onStart clears it, the selected category's products are
            // reloaded at once.
            if (PosActivity.this.isChangeDataAll) {
                PosActivity.this.initSelectedProductTypeProduct();
            }
        }
    };
    /**
     * Three status slots for receipt, tag and kitchen printers. updatePrinterState fills them in
     * that order but skips usages with no printers, so a slot index and a usage can differ.
     * Example: with only tag and kitchen printers, slots 0 and 1 are used.
     */
    private TextView[] printerTextViews;
    private View[] printerViews;
    /**
     * Text size read from the first slot at set-up; updatePrinterState shrinks it to 90% when two
     * slots are used and 80% when three are.
     */
    private float printerShowTextSize;
    /**
     * Last seen RootApplication.dbVersion; setConfiguration compares the current value with it to
     * detect a change in decimal places.
     */
    private int curDecimalPoint;//小数点

    /**
     * Deferred-refresh flags: broadcasts set them while the screen is not started, and onStart
     * runs the matching refresh and clears each one. isChangeDataAll stands for all of them at
     * once.
     */
    private boolean isChangeDataAll;
    private boolean isChangeDataCardReade;
    private boolean isChangeDataProduct;
    private boolean isChangeDataProductType;
    private boolean isChangeDataAttribute;
    private boolean isChangeDataVip;
    private boolean isChangeDataVipOnline;
    private boolean isChangeDataPayType;
    private boolean isChangeDataPrinter;
    private boolean isChangeTakeOrdersCount;
    private boolean isChangeDataProductTypeUnDiscount;
    /**
     * True from onStart to onStop; receivers use it to choose between updating views now and
     * leaving a flag for onStart.
     */
    private boolean isShowing;
    private boolean isChangeDecimalPoint;//小数点位数有改变

    private boolean isOpenMemberPrice;//是否开启会员价
    /**
     * Member-price setting as last applied. setConfiguration compares it with the current setting
     * and marks products and prices for refresh when the two differ.
     */
    private boolean currentMemberPrice;
    private boolean isChangeMemberPriceState;//是否有改变会员价开关的状态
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
    private boolean isHandWeight;

    /**
     * 标志切换到销售或退货
     */
    private boolean isSalesOrder;
    private double mWeight;
    /**
     * Pay mark copied into every settlement entity: 4 when the loaded held order has a trade key,
     * otherwise 0. It goes back to 0 after settlement and whenever no held order is being edited.
     */
    private long payMark;
    /**
     * Name of the newest barcode-library thread. getData posts its result only while its own
     * thread name still matches, so a newer scan makes older lookups drop their results.
     */
    private String threadNameLast;
    /**
     * Cart totals snapshot built by newPosActivitySettlementEntity and handed to both settlement
     * dialogs. It must be rebuilt after cart changes, which the cart callbacks and
     * showSettlementDialog do.
     */
    private SettlementDialogEntity posActivitySettlementDialogEntity;
    /**
     * Promotion provider set by initPromotion; while it is null or disabled, new and restored cart
     * lines carry no promotion.
     */
    EntityHelper posActivityPromotionEntity;
	/**
	 * pos产品按钮点击事件监听器
	 */
	KeypadClickListener kocl;

    // 是否具有使用钱箱的权限
    private boolean hasOpenBoxAuthPermission = false;
    /**
     * Created only when the device supports NFC; every use is guarded by isNfcNotEmpty.
     */
    private NfcCardReader nfcReadCard = null;
    @Deprecated
    private MemberHelper usbReadCard;
    /**
     * Member picker in its new or legacy form, chosen by member mode; rebuilt by initMemberDialog
     * when the online member setting changes.
     */
    private PosSelectVipDialog vipDialog;
    /**
     * Dialogs are built on first use. Code that must not force creation, like the dual-screen
     * connection, checks peek first.
     */
    private LazyHolder<SettlementDialog> settlementDialog = new LazyHolder<SettlementDialog>() {
        @Override
        protected SettlementDialog create() {
            return PosActivity.this.newSettlementDialog();
        }
    };

    /**
     * Built on first get() by newRapidSettlementDialog, which captures the cart list from
     * selectedAdapter, so the first get() must come after initValue creates the adapter.
     */
    private LazyHolder<PosActivityRapidSettlementDialog> rapidSettlementDialog = new LazyHolder<PosActivityRapidSettlementDialog>() {
        @Override
        protected PosActivityRapidSettlementDialog create() {
            return PosActivity.this.newRapidSettlementDialog();
        }
    };

    /**
     * Payment binding and certification dialogs, each created on first get(). onCreate runs
     * checkCertification with arguments 0 and 1, on the chain-shop pair or the single-shop pair.
     */
    private LazyHolder<ChainMobilePayBindHintDialog> chainMobilePayBindHintDialog = new LazyHolder<ChainMobilePayBindHintDialog>() {
        @Override
        protected ChainMobilePayBindHintDialog create() {
            return new ChainMobilePayBindHintDialog(PosActivity.this);
        }
    };

    private LazyHolder<ChainMobileCertificationDialog> chainMobileWechatCertificationDialog = new LazyHolder<ChainMobileCertificationDialog>() {
        @Override
        protected ChainMobileCertificationDialog create() {
            return new ChainMobileCertificationDialog(PosActivity.this, result -> null);
        }
    };

    private LazyHolder<AlipayWechatCheckCertificationDialog> wechatCertificationDialog = new LazyHolder<AlipayWechatCheckCertificationDialog>() {
        @Override
        protected AlipayWechatCheckCertificationDialog create() {
            return new AlipayWechatCheckCertificationDialog(PosActivity.this, result -> null);
        }
    };

    private LazyHolder<ChainMobileCertificationDialog> chainMobileAlipayCertificationDialog = new LazyHolder<ChainMobileCertificationDialog>() {
        @Override
        protected ChainMobileCertificationDialog create() {
            return new ChainMobileCertificationDialog(PosActivity.this, result -> null);
        }
    };

    private LazyHolder<AlipayWechatCheckCertificationDialog> alipayCertificationDialog = new LazyHolder<AlipayWechatCheckCertificationDialog>() {
        @Override
        protected AlipayWechatCheckCertificationDialog create() {
            return new AlipayWechatCheckCertificationDialog(PosActivity.this, result -> null);
        }
    };

    private LazyHolder<BindingHelper> upgradeToIndividualMerchantDialog = new LazyHolder<BindingHelper>() {
        @Override
        protected BindingHelper create() {
            return new BindingHelper(PosActivity.this);
        }
    };

    /**
     * Flipped by toggleBarcode whenever the scan keypad opens or closes; barcode handling reads
     * isHasBarcode, which looks at the no-name toggle instead.
     */
    private boolean hasBarcode = true;
    /**boolean: next operaiton will be checkout*/
    private boolean isConfirm = false;
    /**
     * 当前是否显示搜索结果
     **/
    private boolean topViewShowing = false;
    /**
     * Set by updateSettleRL while the settle button shows its OK text; afterTextChanged then
     * leaves confirm mode untouched as typing goes on.
     */
    private boolean bIsTextConfirm = false;
    private int nTopViewStatus = 0; // 2：打开条码列表
    /**
     * Next page for barcode queries. scanBarcode resets it to 0 and each getProductInfoByBarcode
     * call advances it, so scrolling the result list to its end fetches the following 10 rows.
     */
    private int nPage = 0;
    private static final int nPageSize = 10;
    /**
     * Barcode of the current search, shared by the background library lookup and barcodeHandler.
     */
    private String sBarcode = "";
    private final OkHttpClient client = new OkHttpClient();

    /**
     * When false, initValueAfterSettlement leaves the search text alone; searchBarcodeInput turns
     * it off around that call so the text it is about to search survives.
     */
    private boolean bInitialBarcodeEditText = true;

    /**
     * One-shot request read and reset by showSettlementDialog; only the rapid dialog's
     * openSettlementDialog callback sets it true, through showSettlementDialogAfterStockCheck.
     */
    private boolean jumpWeChatSettlement;
    /**
     * Checked row in the search result list: 0 when a list opens, -1 before any list.
     */
    private int nProductSelectedIndex = -1;// 商品列表
    private ProductListPresenter mPresenter;//商品列表Presenter
    private PromotionPresenter mPromotionPresenter;

	/**
	 * 促销弹窗
	 */
	PromotionDialog promotionDialog;
    private boolean hasNewReply = false;
    private String newReplyVersion = null;
    public static final int PAGE_NUM_SIZE = 5;

    /**
     * Grid position of the last long-pressed product; when the edit screen reports a delete,
     * onActivityResult removes the tile at this position.
     */
    private int productLongClickPosition;

    private boolean resumed = false;

    /**
     * Lets the rapid-pay hint show once per activity instance; cleared when the hint appears.
     */
    private boolean isFirstLoadRapid = true;
    /**
     * Default category for new products, read in initValue; empty means none, and the selected or
     * the product's own category is used instead.
     */
    private String defaultProductTypeID = "";

    private Context mContext;
    private ProductTypeAdapter productTypeAdapter;

    /**
     * 服务器的商品库存缓存
     */
    private HashMap<Long, ProductStockInfoEntity> serverProductStock;
    /**
     * 当前选择的类别
     **/
    private ProductTypeEntity selectedProductTypeEntitys;
    /**
     * Query panel built on first showQueryProductView; hideQueryProductView checks it for null
     * before use.
     */
    private ProductQueryPanel posActivityProductQuery;

    private KitchenPrintFailedDialog kitchenPrintFailedDialog;
    /**
     * Failed kitchen job recorder; initValue adds a listener that redraws the failure banner on
     * each job added or removed.
     */
    private PrintMonitor monitor;
    private PrintManager printManager;
    private PopupWindow popupWindow;
	private ScanInputPopup scanKeyBoardPopWindow;

    private IconDotTextView llStockManage;

    /**
     * Current auto-backup interval; settingAutoBackUp disposes it and removes it from
     * destroyDisposable before scheduling a new one.
     */
    Disposable autoBackUpSubscribe;
    /** 是否刚从待结算中选取出来的订单 */
    private boolean isPendingSettlement;

    private SearchProductDialog searchProductDialog;
    private DualScreenService dualScreenService;
    /**
     * Set right after bindService and cleared by unbindDualScreenService, so unbindService runs
     * only after a real bind.
     */
    private boolean dualScreenServiceBounded = false;

    private DualScreenPresentation presentation;// 副屏Presentation
    /**
     * Attribute price rule loaded once in initValue and handed to the cart and to every cart line
     * built here.
     */
    private AttributePriceRuleSetting attributePriceRuleSetting;
    /**
     * Registered with SyncManager in onCreate; each successful sync runs checkSyncResult.
     */
    SyncSuccessCallback syncSuccessCallback = () -> checkSyncResult();
    /**
     * Moves the settle button between confirm and settle modes as the search text changes. Empty
     * text leaves confirm mode and closes an open barcode result list. Non-empty text enters
     * confirm mode, except when confirm mode with the OK text is already on, where nothing
     * changes.
     */
    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            Log.e("ScanInput", "afterTextChanged: " + editable);
            String input = editable.toString().trim();
            PosActivity.this.printLog("\u5f53\u524d\u8f93\u5165\u6846\u7684\u503c" + input);
            if (input.length() == 0) {
                PosActivity.this.isConfirm = false;
                PosActivity.this.updateSettleRL();
                if (PosActivity.this.topViewShowing && 2 == PosActivity.this.nTopViewStatus) {
                    PosActivity.this.toggleTopView(false);
                }
            } else if (PosActivity.this.isConfirm && PosActivity.this.bIsTextConfirm) {
                PosActivity.this.printLog("\u5f53\u524d\u8f93\u5165\u6846\u7684\u503c\u4e0d\u901a\u8fc7" + input);
            } else {
                PosActivity.this.isConfirm = true;
                PosActivity.this.updateSettleRL();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    };
    /**
     * A tapped search result goes into the cart and the list closes; closing also clears the input
     * and leaves confirm mode.
     */
    AdapterView.OnItemClickListener oclPosSelectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            TrackViewHelper.trackViewOnClick(parent, itemView, position);
            PosActivity activity = PosActivity.this;
            activity.addProductInList(activity.mPosRetailResultListBaseAdapter.getItem(position));
            PosActivity.this.toggleTopView(false);
        }
    };
    /**
     * Main-thread receiver for the barcode-library lookup. Setting bQueryProductFinish before
     * dismissing the waiting dialog tells its dismiss listener that the lookup finished, so the
     * input is not reset. Every branch opens product creation prefilled with the scanned code.
     */
    Handler barcodeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            PosActivity.this.bQueryProductFinish = true;
            if (!PosActivity.this.isFinishing()) {
                PosActivity.this.getWaitingDialog().dismiss();
            }
            int what = message.what;
            if (what != QUERY_LOCAL_BARCODE) {
                if (what == QUERY_SERVER_BARCODE) {
                    // Server list: one row passes its name, several rows pass name and barcode
                    // pairs, and an empty list passes neither, so the edit screen opens with only
                    // the scanned code.
                    ArrayList results = (ArrayList) message.obj;
                    if (results.size() > 0) {
                        if (results.size() == 1) {
                            String productName = ((Map) results.get(0)).get("sProductName").toString().trim();
                            PosActivity activity = PosActivity.this;
                            activity.createProductByScanBarcode(activity.sBarcode, productName, null);
                        } else if (results.size() > 1) {
                            ArrayList list = new ArrayList<>();
                            for (Map map : (ArrayList<Map>) results) {
                                String productName = map.get("sProductName").toString().trim();
                                String barcode = map.get("sBarcode").toString().trim();
                                HashMap item = new HashMap<>();
                                item.put("sProductName", productName);
                                item.put("sBarcode", barcode);
                                list.add(item);
                            }
                            PosActivity activity = PosActivity.this;
                            activity.createProductByScanBarcode(activity.sBarcode, null, list);
                        }
                    } else {
                        PosActivity activity = PosActivity.this;
                        activity.createProductByScanBarcode(activity.sBarcode, null, null);
                    }
                }
            } else {
                // Local hit: obj is the {barcode, name} array from getData; a null name becomes an
                // empty string in createProductByScanBarcode.
                String[] product = (String[]) message.obj;
                PosActivity.this.createProductByScanBarcode(product[0], product[1], null);
            }
        }
    };
    /**
     * Set by barcodeHandler before it dismisses the waiting dialog; the dismiss listener reads it
     * to tell a finished lookup from a cancel, then resets it.
     */
    private boolean bQueryProductFinish;
    /**
     * On connect, the presentation is taken from the service, its product view is cleared and
     * titled, and it is attached to the cart and, only if already built, to the settlement dialog.
     * On disconnect both are detached and the references dropped, so later code sees no second
     * screen.
     */
    private ServiceConnection dualScreenConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            PosActivity.this.dualScreenService = ((DualScreenService.LocalBinder) binder).getService();
            PosActivity activity = PosActivity.this;
            activity.presentation = activity.dualScreenService.getPresentation();
            // The preference manager is closed as soon as the title has been read.
            IxsaliaPreferenceManager preferenceManager = RootApplication.getIxsaliaPreferenceManager();
            String title = preferenceManager.getDualScreenTitle();
            preferenceManager.close();
            PosActivity.this.presentation.getProductView().clear();
            PosActivity.this.presentation.getTitleView().setTitle(title);
            // The adapter may not exist yet. peek avoids building the settlement dialog
            // just to attach the screen.
            if (PosActivity.this.selectedAdapter != null) {
                PosActivity.this.selectedAdapter.setDualScreen(PosActivity.this.presentation.getProductView());
            }
            if (PosActivity.this.settlementDialog.peek() != null) {
                PosActivity.this.settlementDialog.get().setPresentation(PosActivity.this.presentation);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (PosActivity.this.selectedAdapter != null) {
                PosActivity.this.selectedAdapter.releaseDualScreen();
            }
            if (PosActivity.this.settlementDialog.peek() != null) {
                PosActivity.this.settlementDialog.get().clearPresentation();
            }
            PosActivity.this.presentation = null;
            PosActivity.this.dualScreenService = null;
        }
    };

    /**
     * Subscriptions that must stop with the activity, such as the message queries, the interval
     * timer and auto backup; disposed once in onDestroy.
     */
    private CompositeDisposable destroyDisposable = new CompositeDisposable();
    // 跨天时清除厨打失败记录并刷新提示
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        private Time lastTime = new Time();

        {
            lastTime.setToNow();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Time time = new Time();
            time.setToNow();
            // Compares the day of the year of each tick with the previous one. Example: a tick on
            // day 120 after one on day 119 clears the failed kitchen jobs and redraws the banner;
            // ticks on the same day do nothing. Time and date change broadcasts go through the
            // same check.
            int yearDay = lastTime.yearDay;
            if (time.yearDay != yearDay) {
                PrintFailureRecorder.getInstance(context).clearFailedJobs();
                PosActivity.this.updateFailedKitchenJobBanner();
            }
            lastTime = time;
        }
    };
    private ConfirmDialog smsWarningDialog;
    private MoreMenuDialog posMoreDialog;

    private SmsReceiver smsReceiver;// 短信预警
    /**
     * 文字提示的库存预警
     **/
    private StockWaringReceiver mStockWaringReceiver;

    /**
     * 短信剩余数量提醒
     */
    public class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing count reads as 0, which showSmsWarningDialog turns into the exhausted
            // message.
            int smsQuantityLeft = intent.getIntExtra("SMS_QUANTITY_LEFT", 0);
            PosActivity.this.showSmsWarningDialog(smsQuantityLeft);
        }
    }

    public class StockWaringReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, which hides the warning hint.
            PosActivity.this.bHasWarning = intent.getBooleanExtra("bHasWarning", false);
            PosActivity.this.setStockWarningView();
            ToastUtil.showDebug("bHasWarning" + PosActivity.this.bHasWarning);
        }

    }

    /**
     * Delay between takeout checks, 60 000 ms (one minute), set in the constructor.
     */
    private final long checkTakeoutPeriod;

    /**
     * Sets the takeout period and builds the polling runnable; the runnable calls getActivity and
     * getContentView, so it is only posted from onStart.
     */
    public PosActivity() {
        checkTakeoutPeriod = 60000L;
        lastCheckedStrJson = null;
        // Polls stored takeout order snapshots while the screen is started: onStart posts it, it
        // reposts itself, and onStop removes it. Each platform's current order ids are compared
        // with the snapshot from the previous run; ids present in both mean orders stayed
        // unhandled for a whole period. Some platforms get a reminder through TakeawayManager, the
        // others set shouldPrint, which plays the new-order sound.
        checkTakeout = new Runnable() {
            @Override
            public void run() {
                Log.d("tag", "checking takeout expired orders");
                IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(getActivity());
                String str = ixsaliaPreferenceManager.getWeixinOrdersJson();
                Log.d("tag", "all: "+ str);
                boolean shouldPrint = false;
                // Nothing is compared on the first run, while lastCheckedStrJson is still null, or
                // when there is no order text; a new snapshot string is stored at the end either
                // way.
                if (!(TextUtils.isEmpty(lastCheckedStrJson) || TextUtils.isEmpty(str))) {
                    try {
                        JSONObject stObj = new JSONObject(str);
                        JSONObject olderResult = new JSONObject(lastCheckedStrJson);
                        // Each platform has its own try block, so one malformed snapshot does not
                        // stop the others being checked.
                        try {
                            str = ixsaliaPreferenceManager.getWeixinEatInOrdersJson();
                            if (!TextUtils.isEmpty(str)) {
                                stObj = new JSONObject(str);
                                shouldPrint = hasExpiredOrders(stObj, olderResult, "weixin_eat_in") || shouldPrint;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            str = ixsaliaPreferenceManager.getMeituanOrdersJson();
                            if (!TextUtils.isEmpty(str)) {
                                stObj = new JSONObject(str);
                                // These two platforms get their reminder through TakeawayManager
                                // and do not add to shouldPrint.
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
                        // Checked only when a config for this platform is present.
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
                        // This platform is checked only when its preference is on.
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
                // The preference manager is closed before the repost; the runnable reposts itself,
                // so it repeats every checkTakeoutPeriod until onStop removes it.
                ixsaliaPreferenceManager.close();
                lastCheckedStrJson = str;
                getContentView().postDelayed(this, checkTakeoutPeriod);
                // When any platform reported, a due-order notice is built and the new-order sound
                // plays, with the player created on first use.
                if (shouldPrint) {
                    Log.d("tag", "here should be print");
                    PrintContentForCommonUsage printContent = new PrintUsageHelper();
                    printContent.addText(getString(com.ixsalia.vip.R.string.print_content_order_due_tip), 3, 0);
                    for(int i=0; i<5; i++){
                        printContent.addLine("");
                    }
                    if (sound == null) {
                        sound = new SoundPlayer(PosActivity.this);
                    }
                    sound.play(com.ixsalia.db.R.raw.sound_new_orders);
                }
            }
        };
    }

    private void addProductInList(ProductEntity entity) {
        // Single entry for putting one product in the cart. A sold-out product is refused with a
        // restore prompt, using position -1 because no grid tile is involved. A plain
        // ProductEntity is wrapped with the current promotion first; after adding, the one-time
        // usage hint shows over the first cart row, and cached server stock is reapplied.
        if (isTemporarilyUnavailable(entity)) {
            showTemporarilyUnavailableDialog(entity, -1);
            return;
        }
        addProductToSelectedList(entity instanceof PosActivityProductEntity? ((PosActivityProductEntity) entity) : createPosActivityProductEntity(entity));
        IxsaliaPreferenceManager preferenceManager = RootApplication.getIxsaliaPreferenceManager();
        boolean hideHint = preferenceManager.isProductHintShown();
        preferenceManager.close();
        // The hint shows only until its preference is marked, which happens when the hint popup is
        // dismissed.
        if (!hideHint) {
            showProductHint(selectedListView.getAdapter().getView(0, null, selectedListView));
        }
        // Reapplies cached server stock so the new line is marked, or drops the cache when it
        // lacks this product.
        checkServerProductStock();
    }

    private void addNoBarcodeProduct(String barcode) {
        // The typed text is the price of a no-name product, not a barcode; text that fails
        // isValidBarcode only gets an error toast.
        if (CommonUtil.isValidBarcode(barcode)) {
            addProductInList(getProduct(barcode));
        } else {
            CommonUtil.showToast(getString(R.string.pos_no_barcode_error));
        }
    }

    private void addProduct2SelectedList(ArrayList<ProductEntity> products) {
        // Empty or null input does nothing. One product goes straight into the cart. In the
        // clothes version, products that all share barcode and name open the size picker. Anything
        // else opens the search result list in confirm mode with the first row checked.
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
            mPosRetailResultListBaseAdapter.setShowImages(LQKConfiguration.getInstance().isShowProductImage());
            lvSearchedProductList.setAdapter(mPosRetailResultListBaseAdapter);
            lvSearchedProductList.setOnItemClickListener(oclPosSelectListener);

            nProductSelectedIndex = 0;
            lvSearchedProductList.setItemChecked(nProductSelectedIndex, true);

            toggleTopView(true);
        }
    }

    private void addProductToSelectedList(PosActivityProductEntity product) {
        // Adds with member pricing when a member is chosen and member price is on, then redraws
        // the settle button.
        selectedAdapter.addProduct(product, isUserVipPrice());
        updateSettleRL();
    }

    @Deprecated
    private void afterUpdateVip() {
        // Re-reads the member held by the settlement dialog after member data changed. In local
        // member mode the row is fetched by id, and a missing row drops the member; in online mode
        // the held entity is applied again as it is.
        if (settlementDialog.get().getVip() != null) {
            if (!RootApplication.getIxsaliaPreferenceManager().isOnlineMember()) {
                // 本地查询会员最新信息
                VipDao vipDao = new VipDao(this);
                Cursor cursor = vipDao.queryVip(settlementDialog.get().getVip().ID);
                if (cursor.moveToFirst()) {
                    setVipToSettlement(VipConverter.fromCursor(cursor), false);
                } else {
                    setVipToSettlement(null, false);
                }
                cursor.close();
                vipDao.close();
            } else {
                Log.e("afterUpdateVip", "" + settlementDialog.get().getVip().balance);
                setVipToSettlement(settlementDialog.get().getVip(), false);
            }
        }
    }

    private void cacheMemberRanks() {
        // Refreshes the rank discount cache off the main thread; the emitted value is ignored, and
        // the first subscribeOn in the chain, io, decides where the refresh runs.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            MemberRankDiscountManager.getInstance().refresh();
            emitter.onNext(true);
        }).subscribeOn(Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    private void changProductNum(boolean increase) {
        // Opens the quantity editor for the checked cart row, as F1 does.
        int position = selectedAdapter.getCheckedPosition();
        CommonUtil.logDebug("\u952e\u76d8\u4fee\u6539\u5546\u54c1\u6570\u91cf" + position);
        selectedAdapter.editQuantityAt(position);
    }

    private void changProductPrice() {
        // Opens the price editor for the checked cart row, as F2 does.
        int position = selectedAdapter.getCheckedPosition();
        CommonUtil.logDebug("\u952e\u76d8\u4fee\u6539\u5546\u54c1\u4ef7\u683c" + position);
        selectedAdapter.selectProduct(position, false);
    }

    /**
     * Hold dialog created on first showPosHoldDialog; both settlement callbacks dismiss it when a
     * held order was opened for settlement.
     */
    private HoldOrderDialog mPosHoldDialog = null;


    /**
     * 定位会员者模式
     * @param isLocationVipPrice true->会员价模式,false->售价模式
     */
    private void changeSelectMember(boolean isLocationVipPrice) {
        selectedAdapter.setPromotionEnabled(isLocationVipPrice);
        posMainProductAdapter.setMemberPriceVisible(isLocationVipPrice);
    }

    private void changeOpenMemberPrice(boolean openMemberPrice) {
        // Pushes the member-price setting to both the cart and the product grid.
        selectedAdapter.setMemberPriceEnabled(openMemberPrice);
        posMainProductAdapter.setMemberPriceEnabled(openMemberPrice);
    }

    /**
     * Takeout snapshot from the previous check; null until the first run, which makes that run
     * compare nothing.
     */
    @Nullable
    String lastCheckedStrJson;
    Runnable checkTakeout;

    private void changeMemberPriceToPrice() {
        // Used when holding an order: with member pricing active, the cart and grid go back to
        // sale-price mode and the grid page is redrawn. changePriceToMemberPrice reverses it when
        // the hold name dialog is cancelled.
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

    private void bindDualScreenService() {
        // The flag is set right after bindService, before onServiceConnected arrives.
        bindService(new Intent(PosActivity.this, DualScreenService.class), dualScreenConnection, BIND_AUTO_CREATE);
        dualScreenServiceBounded = true;
    }


    /**
     * 切换到销售模式
     */
    private void changeSalesOrder(boolean isSalesOrder, boolean cleanList) {
        // Switches between sale and return mode. The field is always updated, but views, the
        // settlement dialog and the cart mode change only when the mode differs from the settle
        // button's selected state, which also serves as the shown mode. clearAll runs on every
        // call with cleanList.
        this.isSalesOrder = isSalesOrder;
        /** 如果当前模式与“设置”模式不一致，则修改“销售模式” */
        if (settlementButton.isSelected() != isSalesOrder) {
            settlementButton.setSelected(isSalesOrder);
            settlementFinishButton.setSelected(isSalesOrder);

            settlementDialog.get().setSalesOrder(isSalesOrder);

            /** 侧边选择商品 */
            selectedAdapter.setIsVip(isSalesOrder);
            if (presentation != null)
                presentation.getScreenView().setReturnMode(!isSalesOrder);
            return_mode.setVisibility(isSalesOrder?View.GONE:View.VISIBLE);
            v_return_line.setVisibility(isSalesOrder?View.GONE:View.VISIBLE);
            sale_return_button_cancel.setVisibility(isSalesOrder?View.GONE:View.VISIBLE);
            productTypeAdapter.setSalesOrder(isSalesOrder);
        }
        selectedAdapter.clearAll(cleanList);
    }

    private void changeOnLineMode() {
        // Nothing happens when online mode is already on; otherwise online mode type 1 is stored
        // on an io thread and the change is announced through CommonUtil.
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
        }).subscribeOn(Schedulers.io()).subscribe(new Consumer<String>() {
            @Override public void accept(String s) throws Exception {

            }
        });
    }
    /**
     * 用来关闭收银界面。
     */
    BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("pos_change_account".equals(intent.getAction())
                    && !PosActivity.this.isFinishing()) {
                PosActivity.this.finish();
            }
        }
    };

    private PrintManager.PrinterConnectionObserver mConnectionObserver = new PrintManager.PrinterConnectionObserver() {

        @Override
        public void onConnectionChanged(String printerName, boolean connected) {
            // Connection events can arrive off the main thread: the printer's flag is set where
            // the event arrives, and the status views are redrawn on the UI thread.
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
            // Loads a held order into the cart after clearing it. forSettlement is kept so
            // onCancelled and the settlement callbacks know whether the hold dialog opened this
            // order for payment. The cart is switched to sale mode before lines are added.
            selectedAdapter.clearAll(true);
            isPendingSettlement = forSettlement;
            changeSalesOrder(true,true);
            if (pendingOrder != null) {
                // Lines with a negative quantity have price and all amounts zeroed before loading,
                // both loose lines and lines inside groups.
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
            // A trade key on the header sets payMark to 4, which the settlement entity carries;
            // otherwise it is 0.
            if (!StringUtil.isNull(pendingOrder.header.tradeKey)){
                payMark = 4;
            }else {
                payMark = 0;
            }

            saveEditingPendingOrder(pendingOrder);

            selectedAdapter.setFooterWithPending(true);
            // The member is cleared with bWeChat true, so only the current grid page is redrawn
            // rather than the cart recalculated.
            setVipToSettlement(null,true);
            // Refresh-on-add is switched off and turned back on just before the last line, so the
            // cart recalculates once. Example: three loose lines and no groups refresh on the
            // third add; with groups, only the last line of the last group refreshes.
            selectedAdapter.setRefreshOnAdd(false);

            // 使用pendingOrder中的内容填充
            int productIndex = 0;
            for (OrderProduct orderProduct : pendingOrder.products) {
                productIndex++;
                if (pendingOrder.groups.size() == 0 && productIndex == pendingOrder.products.size()) {
                    selectedAdapter.setRefreshOnAdd(true);
                }
                selectedAdapter.addProduct(convert(orderProduct), isUserVipPrice());
            }

            int groupIndex = 0;
            for (OrderGroup orderGroup : pendingOrder.groups) {
                groupIndex++;
                int groupProductIndex = 0;
                for (OrderProduct orderProduct : orderGroup.products) {
                    groupProductIndex++;
                    if (groupIndex == pendingOrder.groups.size() && groupProductIndex == orderGroup.products.size()) {
                        selectedAdapter.setRefreshOnAdd(true);
                    }
                    selectedAdapter.addProduct(convert(orderProduct), isUserVipPrice());
                }
            }

            updateSettleRL();
            try {
                // Scrolls past the end to show the newest lines; a list error is printed and
                // ignored.
                selectedListView.smoothScrollToPosition(selectedAdapter.getCount() + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancelled() {
            // Cancelling clears the editing order and the cart only when the order had been opened
            // for settlement.
            if (isPendingSettlement) {
                editingPendingOrder=null;
                selectedAdapter.clearAll(true);
            }
        }
    };

    SingleChoiceDialog textSelectDialog =null;

    private void chainPromptBeforeQuit(){
        // Chain shops get a single-choice dialog whose only option goes to the home screen; it is
        // built once, does not auto-dismiss, and is not shown twice.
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

    BroadcastReceiver csReplyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Records the reply's version and shows the dot on More; startFeedback uses that
            // version once and clears hasNewReply. A reply without a version is ignored.
            if ("customer_service_reply".equals(intent.getAction())) {
                newReplyVersion = intent.getStringExtra("version_id");
                CommonUtil.log("客服回复的广播事件" + newReplyVersion);
                if (newReplyVersion != null) {
                    hasNewReply = true;
                    llMore.setDotVisible(hasNewReply);
                }
            }
        }
    };

    // *************************************业务接收者****************************************************************
    BroadcastReceiver takeAwayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any takeaway broadcast recounts the unhandled order badge.
            showTakeOutNums();
        }
    };

    BroadcastReceiver USBReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Attach, by the system action or the app's own, reloads and reconnects printers,
            // redraws reader and printer status and hands the device to the identifier; detach
            // only reconnects and redraws. With USB management on, the manager is told as well.
            // Any exception is logged, so the receiver never throws.
            try {
                String action = intent.getAction();
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.d("USBDevice", "onReceive() called with: device = [" + device + "]and action = ["+action+"]");
                boolean isUsbManageEnabled = AppSettings.getInstance().isUsbManageEnabled();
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
                        LqkUsbManage.INSTANCE.onDeviceDetached(device.getProductId());
                    }
                } else if ("pos_activity_change_data_cardreader".equals(action)) {
                    isChangeDataCardReade = true;
                }
                // A permission grant for a device redraws reader and printer status.
                if ("com.ixsalia.USB_PERMISSION".equals(action) || "com.ixsalia.USB_PERMISSION".equals(action)) {
                    AppLog.log("USBDevice", "ACTION_USB_PERMISSION");
                    /**用户已经同意获取操作该设备的权限*/
                    UsbDevice useddevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (useddevice != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        showUsbState();
                    }
                }

                // One card read from a USB reader goes to readedCard.
                if ("action_usb_card_read_once".equals(action)) {
                    readedCard(intent.getStringExtra("extra_card_read_number"));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    };

    private void checkBarcodeBrandSetting() {
        // Prompts only with the old scale mode, barcode scale on and no brand stored. Cancel marks
        // the setting confirmed and stores every brand from the resource array joined by "/";
        // confirm opens scale settings. The dialog is built once and reused.
        if (!AppSettings.getInstance().isNewScaleMode()  && LQKConfiguration.getInstance().isBarcodeScaleEnabled()) {
            if (TextUtils.isEmpty(LQKConfiguration.getInstance().getBarcodeScaleBrand())) {
                if (checkBarcodeBrandDialog == null) {
                    checkBarcodeBrandDialog = new ConfirmDialog(PosActivity.this, ConfirmDialog.TYPE_TWO_BUTTONS, new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onCancel() {
                            LQKConfiguration.getInstance().setBarcodeScaleConfirmed(true);
                            LQKConfiguration.getInstance().setBarcodeScaleDefaultApplied(true);
                            LQKConfiguration.getInstance().setBarcodeScaleBrand(StringUtil.join("/", getResources().getStringArray(R.array.barcode_scale_type)));
                        }

                        @Override
                        public void onNeutral() {

                        }

                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent(PosActivity.this, ScaleSettingActivity.class);
                            startActivity(intent);
                        }
                    });
                    checkBarcodeBrandDialog.setTitleText(getString(com.ixsalia.db.R.string.crash_m_dialog_t));
                    checkBarcodeBrandDialog.setMessage(getString(R.string.pos_please_barcode_scale_brand));
                    checkBarcodeBrandDialog.setNegativeText(getString(R.string.pos_dialog_cancel));
                    checkBarcodeBrandDialog.setPositiveText(getString(R.string.pos_hint_xun_fei_inputmenthod_dialog_right_text));
                }
                checkBarcodeBrandDialog.show();
            }
        }
    }

    private void checkMultTerminal() {
        // Does nothing with multi-terminal on. With several devices and multi-terminal off, a
        // three-button reminder shows, and its neutral button opens member mode settings.
        if (RootApplication.getDbHelper().isMultiTerminalEnabled()) {
            //多终端不提醒
            return;
        } else if (RootApplication.getDbHelper().hasMultipleDevices()) {
            ConfirmDialog dailog = new ConfirmDialog(PosActivity.this, ConfirmDialog.TYPE_THREE_BUTTONS, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onNeutral() {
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
            dailog.setPositiveText(getString(com.ixsalia.db.R.string.go_to_handler));
            dailog.show();
        }
    }

    private void checkOnlineMember() {
        // Offers the online member upgrade only when the network is up, members were upgraded,
        // multi-terminal is off and the activity is alive. The dialog cannot be cancelled and
        // disposes itself on dismiss.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            return;
        }
        if (!RootApplication.getDbHelper().isMemberUpgraded()) {
            return;
        }
        RootApplication.getInstance();
        if (RootApplication.getDbHelper().isMultiTerminalEnabled()) {
            return;//会员功能升级后，已经开启多终端，
        }
        if (com.ixsalia.util.ToastUtil.isActivityDestroyed(this)) {
            return;
        }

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
        if (LQKConfiguration.getInstance().getNetworkMode() != 0) {
            return;
        }
        if (com.ixsalia.util.ToastUtil.isActivityDestroyed(this)) {
            return;
        }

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
        // With the server stock check off, settlement runs at once; otherwise an empty cart is
        // refused with a toast.
        if (!shouldQueryServerProductStockBeforeSettlement()) {
            settlement.run();
            return;
        }

        ArrayList<PosActivityProductEntity> selectedProducts = selectedAdapter.getmPosActivityProductBeanList();
        if (selectedProducts.size() <= 0) {
            com.ixsalia.util.ToastUtil.show(com.ixsalia.meituan.R.string.pos_product_mealset_product_no_selected);
            return;
        }

        final HashMap<Long, ProductStockInfoEntity> stockInfoEntityHashMap = serverProductStock;
        // A cached map is reused without a request: lines are marked, the cart redraws, and
        // settlement runs only if no line is short.
        if (stockInfoEntityHashMap != null) {
            boolean shortage = ShopSyncHelper.applyStockQuantities(stockInfoEntityHashMap, selectedProducts);
            selectedAdapter.notifyDataSetChanged();
            if (shortage) {
                showProductStockShortageDialog();
            } else {
                settlement.run();
            }
        } else {
            // With no cache and no network the network dialog shows and settlement does not run.
            if (!checkProductStockNetwork()) {
                return;
            }
            serverProductStock = null;
            // The request covers the product ids of the summed map, which is keyed by product id,
            // as isServerProductStockCacheValid reads it.
            HashMap map = ShopSyncHelper.sumSalesVolumesById(selectedProducts);
            final String productIds = ShopSyncHelper.joinIds(map);
            showWaitingDialog(true);
            Observable
                    .fromCallable((Callable<NetworkResponse3>) () -> ShopSyncHelper.requestProductDetail(productIds))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<NetworkResponse3>) response -> {
                                // A good answer is cached and marks each line. A parse error, a
                                // failed response or an error clears the cache, redraws the cart
                                // and shows the query-failed toast, so settlement runs only after
                                // a usable answer.
                                showWaitingDialog(false);
                                if (response.isSuccess()) {
                                    try {
                                        HashMap<Long, ProductStockInfoEntity> entityMap = ShopSyncHelper.parseStockInfo(response, map);
                                        serverProductStock = entityMap;
                                        boolean shortage = ShopSyncHelper.updateStockSufficiency(entityMap, selectedProducts);
                                        selectedAdapter.notifyDataSetChanged();
                                        if (shortage) {
                                            showProductStockShortageDialog();
                                        } else {
                                            settlement.run();
                                        }
                                    } catch (Exception exception) {
                                        clearServerProductStockState(true);
                                        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(R.string.product_stock_query_failed);
                                        TrackLogger.ErrorLogger.logException(exception);
                                    }
                                } else {
                                    clearServerProductStockState(true);
                                    com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(R.string.product_stock_query_failed);
                                }
                            },
                            (Consumer<Throwable>) throwable -> {
                                showWaitingDialog(false);
                                clearServerProductStockState(true);
                                com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(R.string.product_stock_query_failed);
                                TrackLogger.ErrorLogger.logException(throwable);
                            }
                    );
        }
    }

    /**
     * 检测网络是否可用
     */
    private boolean checkProductStockNetwork() {
        // Returns whether the network is up; when it is not, a PermissionDialog is shown as well.
        boolean networkOnline = NetworkUtil.isNetworkAvailable(this);
        if (!networkOnline) {
            new PermissionDialog(this).show();
        }
        return networkOnline;
    }

    private boolean checkScaleCode(String qrcode) {
        // A scale barcode must be all digits, match the configured format in length and start with
        // the configured prefix. Example: with a 13-character format and prefix "2",
        // "2001230012345" passes and a 12-digit code fails.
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
         // Keeps stock markers in step with the cart after any change. Feature off or an empty
         // cart: clear the cache. No cache yet: mark every line sufficient. Cache missing any cart
         // product: drop it and redraw, so the next settlement queries again. Otherwise cached
         // quantities are reapplied without a request.
         if (shouldQueryServerProductStockBeforeSettlement()) {
            ArrayList<PosActivityProductEntity> products = selectedAdapter.getmPosActivityProductBeanList();
            if (products.size() <= 0) {
                clearServerProductStockState(false);
                return;
            }
            if (serverProductStock == null) {
                resetProductStockSufficientState(false);
                return;
            }

             if (!isServerProductStockCacheValid(products)) {
                 clearServerProductStockState(true);
                 return;
             }

            ShopSyncHelper.applyStockQuantities(serverProductStock, products);
            selectedAdapter.notifyDataSetChanged();
        } else {
            clearServerProductStockState(false);
        }
    }

    @SuppressLint("CheckResult")
    private void checkSyncResult() {
        // Runs after each successful sync. Missed records are looked up on io; only a non-empty
        // JSON object reaches the main thread, where a dialog offers to upload them. Retrying
        // uploads on io, refreshes upload state and reports, then opens the sync screen; errors go
        // to onRetryUploadError. The missed JSON is also written to the log.
        Log.d("PosActivity", "checkSyncResult() called");

        final String shopId = RootApplication.getDbHelper().getShopId();
        Observable.timer(10L, TimeUnit.MINUTES);
        Observable
                .fromCallable((Callable<Pair>) () -> MissedRecordChecker.findMissedRecords())
                .filter((Predicate<Pair>) data -> ((JSONObject) data.first).length() > 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Pair>) data -> {
                                    new AlertDialog.Builder(this)
                                            .setMessage(R.string.pos_has_data_need_upload)
                                            .setPositiveButton(R.string.pos_retry_upload_data, (dialog, which) -> {
                                                                   TrackViewHelper.trackViewOnClick(dialog, which);
                                                                   Single
                                                                           .fromCallable(() -> {
                                                                               DataUploader uploader = new DataUploader.Impl(4);
                                                                               uploader.setContent(((JSONObject) data.first).toString());
                                                                               uploader.upload();
                                                                               UploadStateHelper.INSTANCE.refresh();
                                                                               MissedRecordChecker.reportMissedRecords((String) data.second, shopId);
                                                                               return new Object();
                                                                           })
                                                                           .subscribeOn(Schedulers.io())
                                                                           .observeOn(AndroidSchedulers.mainThread())
                                                                           .subscribe(result -> startActivity(new Intent(PosActivity.this, Sync.class)),
                                                                                   PosActivity.this::onRetryUploadError
                                                                           );
                                                               }
                                            )
                                            .create()
                                            .show();
                                    LqkLogHelper.log(((JSONObject) data.first).toString(), "SYNC_MISSED_RECORD", true);
                                },
                        (Consumer<Throwable>) this::onCheckSyncResultError
                );
    }

    private void checkZeroRating() {
        // Enabled only when "result" is true and info.status equals 1. Offline nothing is
        // requested; any request or parse error stores false.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            return;
        }
        Observable
                .fromCallable((Callable<Boolean>) () -> {
                    JSONObject jObject = new JSONObject();
                    jObject.put("shop_id", RootApplication.getDbHelper().getShopId());
                    final String respone = ApiClient.INSTANCE.post(jObject.toString(), ApiUrls.INSTANCE.getZeroRatingUrl(), 1).getBody();
                    JSONObject jsonRoot = new JSONObject(respone);
                    if (jsonRoot.has("result") && jsonRoot.getBoolean("result")) {
                        jObject = jsonRoot.getJSONObject("info");
                        if (jObject.has("status") && (jObject.getInt("status") == 1)) {
                            return true;
                        }
                    }
                    return false;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Boolean>) enable -> RootApplication.getDbHelper().setZeroRatingEnabled(enable), (Consumer<Throwable>) e -> RootApplication.getDbHelper().setZeroRatingEnabled(false)
                );
    }

    private void clearServerProductStockState(boolean showZero) {
        // Drops the cached server stock and marks every line sufficient; showZero forces a cart
        // redraw even when no line changed.
        serverProductStock = null;
        resetProductStockSufficientState(showZero);
    }

    private void clientRapidSettlement(boolean canCollectMoney, boolean isSingleBill) {
        // Entry for the rapid and experience scan payments. Offline, only an existing waiting
        // dialog is shown. Then the payment setup, payment availability, empty cart and stock
        // checks run in that order, and the dialog opens only when all pass.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            if (waitingDialog != null) {
                waitingDialog.show();
            }
            return;
        }

        // Without mobile payment set up, canCollectMoney true queries the wallet binding and
        // requestWalletAccount calls back here with false, so the lookup happens once per tap;
        // false shows the bind hint for chain shops or the account screen otherwise.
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
        // A first value of true blocks payment, and the second value is turned into the error
        // message.
        kotlin.Pair<Boolean, Integer> checkResult = PayUtil.INSTANCE.checkPayAvailable(10022);
        if (checkResult.getFirst().booleanValue()){
            com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(PayUtil.INSTANCE.getPayErrorMessage(checkResult.getSecond().intValue()));
            return;
        }


        if (selectedAdapter.getmPosActivityProductBeanList().size() <= 0) {
            com.ixsalia.util.ToastUtil.show(com.ixsalia.meituan.R.string.pos_product_mealset_product_no_selected);
            return;
        }

        checkProductStockBeforeSettlement(() -> {
            // Dismissing clears the trade number, and when no payment was sent the ignored
            // settlement order number is cleared too.
            rapidSettlementDialog.get().setOnDismissListener(dialog -> {
                rapidSettlementDialog.get().setTradeNo(null);
                if (!rapidSettlementDialog.get().isPaymentSent()) {
                    TimeIntervalSingle.INSTANCE.clearIgnoreSettlementOrderNo();
                }
            });
            rapidSettlementDialog.get().showPayment(posActivitySettlementDialogEntity, 0, isSingleBill);
        });
    }

    /**
     * 结束USB刷卡
     */
    @Deprecated
    private void closeUsbReadCard() {
        // unregisterReceiver throws when the receiver is not registered; that is caught and
        // printed.
        if (usbReadCard != null) {
            usbReadCard.close();
        }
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
        // On confirm, pending real-time sync is checked first with a spinner; then the db helper
        // closes, the downloader opens in shift mode, and the activity finishes even when one of
        // those steps throws.
        ConfirmDialog confirmDialog = new ConfirmDialog(PosActivity.this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                try {
                    showWaitingDialog(true);
                    RealTimeSync.INSTANCE.checkPendingAsync(result -> {
                        try {
                            showWaitingDialog(false);
                            RootApplication.getDbHelper().close();
                            Intent intent = new Intent();
                            intent.setClass(PosActivity.this, PosDownloaderAfterLogin.class);
                            intent.putExtra("SyncIntentExtraName", PosDownloaderAfterLogin.EXTRA_SHIFT);
                            startActivity(intent);
                            com.ixsalia.opentable.common.OpenTableHelper.release();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        finish();
                    });
                } catch (Exception exception) {
                    exception.printStackTrace();
                    finish();
                }
            }

            @Override
            public void onNeutral() {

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
        // Needs mSelections from initCachedPrinters. Installs the connection observer, asks each
        // selected printer to connect, then redraws the status slots.
        printManager.setPrinterConnectionResultObserver(mConnectionObserver);

        for (PrinterSelection selection : mSelections) {
            printManager.connect(selection.getPrinter());
        }
        updatePrinterState();
    }

    private PosActivityProductEntity convert(OrderProduct orderProduct) {
        // Rebuilds a cart line from a held order line. A promotion is looked up only when
        // promotions are on and the line has positive sales volume. The original price becomes
        // both the current and old price, the line is marked as coming from a held order, passed
        // through the presenter, and its amounts are recalculated last.
        PosActivityProductPromotionEntity promotion = null;
        if (posActivityPromotionEntity != null && posActivityPromotionEntity.isPromotionEnabled() && orderProduct.salesVolumes > 0) {
            promotion = mPromotionPresenter.getProductPromotion(orderProduct.productId, settlementDialog.get().getVip());
        }
        PosActivityProductEntity posActivityProductEntity =
                new PosActivityProductEntity(
                        new ProductEntity(orderProduct.productId, orderProduct.name, orderProduct.name2, orderProduct.price, 0,
                                RetailProductBusinessModel.STATUS_ON_SALE, orderProduct.typeId, "", orderProduct.memberPrice, orderProduct.barcode, orderProduct.stockQuantity),
                        attributePriceRuleSetting,
                        promotion
                );
        if (orderProduct.itemNo != null) {
            posActivityProductEntity.setsItemNo(orderProduct.itemNo);
        }
        posActivityProductEntity.setClothesSizeInfo(orderProduct.clothesSizeInfo);
        posActivityProductEntity.setProductParentID(orderProduct.productParentId);
        posActivityProductEntity.setPrice(orderProduct.originalPrice);
        posActivityProductEntity.setOldSalesPrice(orderProduct.originalPrice);
        posActivityProductEntity.setQuantity(orderProduct.quantity);
        posActivityProductEntity.setDateTime(orderProduct.dateTime);
        posActivityProductEntity.setOid(orderProduct.oid);
        posActivityProductEntity.setDeleteAll(orderProduct.deleteAll);
        posActivityProductEntity.setSalesVolumes(orderProduct.salesVolumes);
        posActivityProductEntity.setFromPendingOrder(true);
        posActivityProductEntity.setTaxList(orderProduct.taxList);
        posActivityProductEntity.setsSpareField1(orderProduct.spareField1);
        mPresenter.updateActivityProduct(posActivityProductEntity);
        posActivityProductEntity.calculationValueAmount();

        return posActivityProductEntity;
    }

    /**
     * Pos->Pending Product 转换
     *
     * @return 返回POS要保存的Pending Order
     */
    private PendingOrder createPendingOrder(ArrayList<PosActivityProductEntity> productList) {
        // The header gets the current time, shop and user ids from preferences, which must parse
        // as longs, and fixed status and order type codes.
        PendingOrder pendingOrder = new PendingOrder();
        pendingOrder.header.createTime = new Date(System.currentTimeMillis());
        IxsaliaPreferenceManager preferences = new IxsaliaPreferenceManager(this);
        String shop_id = preferences.getShopId();
        String staff_id = preferences.getUserId();
        preferences.close();//用完记得调用关闭这个对象
        pendingOrder.header.userId = Long.valueOf(staff_id);
        pendingOrder.header.shopId = Long.valueOf(shop_id);
        pendingOrder.header.status = 100001L;
        pendingOrder.header.orderType = 300002L;
        OrderProduct orderProduct;
        for (PosActivityProductEntity product : productList) {
            // Gift lines are not saved in the held order.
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
            // Attribute names are appended to the line name in brackets.
            if (productAttributeRuleEntities.size() != 0) {
                name += "[" + ProductAttributeRuleEntity.getNames(null, productAttributeRuleEntities).toString() + "]";
            }

            // The attribute rule is read again for each line. Price is sale price plus the
            // attribute amount from that rule; original and member prices add the line's own
            // attribute amount. Example: sale price 10 with attributes worth 2 stores 12.
            AttributePriceRuleSetting attributePriceRuleSetting = new AttributeRuleDao().withFilter(new AttributeRuleDao.AttributeRuleFilter()).getPriceRuleSetting();
            double attributeAmount = Attribute.calculationValue(product.getSalesPrice(), productAttributeRuleEntities, attributePriceRuleSetting);

            orderProduct.price = product.getSalesPrice();
            orderProduct.price += attributeAmount;
            orderProduct.name = name;
            orderProduct.name2 = product.name2;
            orderProduct.typeId = product.typeID;
            orderProduct.originalPrice = product.getOldSalesPrice();
            orderProduct.originalPrice += product.getProductAttributeAmount();
            orderProduct.memberPrice = product.getMemberPrice();
            orderProduct.memberPrice += product.getProductAttributeAmount();
            orderProduct.category = product.getCategory();
            if (product.getTaxList() != null) {
                orderProduct.taxList = new ArrayList<>(product.getTaxList());
            }
            pendingOrder.products.add(orderProduct);
        }
        return pendingOrder;
    }

    private PosActivityProductEntity createPosActivityProductEntity(ProductEntity productEntity) {
        // A promotion is attached only in sale mode with promotions on, and the current member is
        // passed for member-only promotions.
        PosActivityProductPromotionEntity currentPromotion = null;
        if (posActivityPromotionEntity != null && posActivityPromotionEntity.isPromotionEnabled() && isSalesOrder) {
            currentPromotion = mPromotionPresenter.getProductPromotion(productEntity.getID(), settlementDialog.get().getVip());
        }

        return new PosActivityProductEntity(productEntity, attributePriceRuleSetting, currentPromotion);
    }

    /**
     * 扫条码枪建新品
     */
    private void createProductByScanBarcode(String productCode, String productName, ArrayList<Map<String, Object>> productBarcodes) {
        // Enters confirm mode and turns a null code or name into an empty string.
        isConfirm = true;
        if (productCode == null) {
            productCode = "";
        }
        if (productName == null) {
            productName = "";
        }

        // Without posEnabled the user sees only a no-result toast and no create screen.
        if (!permissionUserEntity.posEnabled) {//商品管理权限验证
            com.ixsalia.util.ToastUtil.show(R.string.pos_query_barcode_no_result);
            return;
        }

        // The category falls back to 500000, the id the grid treats as "all", when no default
        // category is set.
        final boolean hasProductType = com.ixsalia.util.ToastUtil.isNotEmpty(defaultProductTypeID);

        final ProductDialogEntity productEntity = new ProductDialogEntity.Builder()
                .productId("")
                .productName(productName)
                .barcode(productCode)
                .price("")
                .showWhere(2)//pos扫码新建商品
                .vipPrice("")
                .type(hasProductType ? defaultProductTypeID : String.valueOf(500000L))
                .qty("")
                .costPrice("")
                .weight("false")
                .ingredientDescription("")
                .build();

        // The clothes industry type gets the clothes edit screen; the result comes back with
        // REQUEST_CODE_CREATE.
        Intent intent;
        // 行业类型 5 使用服装商品编辑界面
        if (LQKVersion.getIndustryType() == LQKVersion.TYPE_CLOTHES) {
            intent = new Intent(this, ClothesProductEditActivity.class);
        } else {
            intent = new Intent(this, ProductEditActivity.class);
        }
        intent.putExtra("sProductAttributes", productEntity);
        intent.putExtra("isCreate", true);
        startActivityForResult(intent, REQUEST_CODE_CREATE);
    }

    private void customerSelectError(){
        // Shown only when a customer display port is stored; confirming clears the stored port.
        String displayPort = RootApplication.getIxsaliaPreferenceManager().getCustomerDisplayPort();
        if(!StringUtil.isEmpty(displayPort)){
            ConfirmDialog dialog = new ConfirmDialog(this, ConfirmDialog.TYPE_THREE_BUTTONS, new ConfirmDialog.ConfirmCallback(){

                @Override
                public void onCancel() {

                }
                @Override
                public void onNeutral() {

                }

                @Override
                public void onConfirm() {
                    // 将配置清空
                    RootApplication.getIxsaliaPreferenceManager().setCustomerDisplayPort("");
                }
            });
            dialog.setTitle(com.ixsalia.db.R.string.important_reminder_title);
            dialog.setMessage("检测到软件因客显端口设置错误异常退出，登录后请注意设置正确客显参数，若您不清楚本机器的客显端口号，请联系客服。");
            dialog.setPositiveText(getString(com.ixsalia.db.R.string.go_to_handler));
            dialog.show();
        }
    }

    private void deleteProduct() {
        // Closes an open edit dialog first, then reuses the delete button's handler, which also
        // clears the editing order when the cart empties.
        if (selectedAdapter.isEditDialogShowing()) {
            selectedAdapter.dismissEditDialog();
        }
        product_delete_button.performClick();
    }

    private void getNewsCount() {
        // Counts news since the last stored news time; the loader's handler parses the count
        // string and sets the dot.
        long lastNewsTime = getIxsaliaPreferenceManager().getLastNewsTime();
        NewsLoader loader = new NewsLoader(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String newsCount = (String) msg.obj;
                int count = StringUtil.toInt(newsCount);
                setLatestNews(count);
            }
        });
        loader.loadNewsSince(lastNewsTime);
    }

    /**
     * 从条码库查询当前条码对应的商品名称，并交给条码处理器
     */
    private synchronized void getData(String threadName) {
        // Runs on a DataThread; synchronized lets only one lookup use the barcode library at a
        // time.
        BarcodeDbHelper dbHelper = new BarcodeDbHelper(this, BarcodeDbPath.barcodeDir(this) + "barcode.db", R.raw.barcode);
        String barcodeName = dbHelper.findProductName(sBarcode);
        dbHelper.close();
        Message msg = new Message();
        ArrayList<HashMap<String, String>> productData = new ArrayList<HashMap<String, String>>();
        msg.what = QUERY_LOCAL_BARCODE;
        msg.obj = new String[]{sBarcode, barcodeName};
        // The result is posted only while the waiting dialog is still showing and this thread is
        // the newest; a cancelled dialog or a newer scan drops it.
        if (getWaitingDialog().isShowing() && threadName.equals(threadNameLast)) {
            barcodeHandler.sendMessage(msg);
        }
    }

    private WaitingDialog getWaitingDialog() {
        // Built once. Its dismiss listener treats a dismiss before the lookup finished as a
        // cancel: it leaves confirm mode, clears the input and redraws the settle button. The
        // finished flag is reset on every dismiss.
        if (mWaitingDialog == null) {
            mWaitingDialog = new WaitingDialog(this);
            mWaitingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!bQueryProductFinish) {
                        isConfirm = false;
                        initialBarcodeEditText();
                        updateSettleRL();
                    }
                    bQueryProductFinish = false;
                }
            });
        }
        return mWaitingDialog;
    }

    /**
     * 生成无码商品
     *
     * @param price 商品价格
     */
    private ProductEntity getProduct(String price) {
        return getProduct(0L, getString(com.ixsalia.vip.R.string.pos_product_no_name),
                getString(com.ixsalia.db.R.string.pos_no_barcode), price);
    }

    private ArrayList<ProductEntity> getProductsForOperation(ProductEntity productEntity) {

        // A product with no parent acts alone. Otherwise all products under its parent, closed
        // ones included, are returned, falling back to the product itself when none are found.
        if (productEntity.getProductParentID() <= 0) {
            ArrayList<ProductEntity> productInfo = new ArrayList<>();
            productInfo.add(productEntity);
            return productInfo;
        } else {
            ArrayList<ProductEntity> productInfo = getProductInfoByParentId(true, String.valueOf(productEntity.getProductParentID()), true);
            if (productInfo == null) {
                productInfo = new ArrayList<>();
            }
            if (productInfo == null || productInfo.isEmpty()){
                productInfo.add(productEntity);
            }
            return productInfo;
        }
    }


    /**
     * 根据条形码取商品详情，条码扫描枪
     */
    private ArrayList<ProductEntity> getProductInfoByBarcode() {
        RetailProductBusinessModel productModel = new RetailProductBusinessModel(this);
        // Exact barcode match first, then a contains match with "%" wildcards, 10 rows per page;
        // nPage advances after either query so the next call fetches the following page.
        ArrayList<ProductEntity> productInfo = productModel.queryByBarcode(sBarcode, 10, nPage, true);
        if(productInfo == null || productInfo.isEmpty()) {
            //当完全匹配查询不到结果时，则根据条码模糊查询。
            productInfo = productModel.queryByBarcodeLike("%"+sBarcode+"%", 10, nPage, true);
        }
        productModel.close();
        nPage++;// 页面增加
        return productInfo;
    }
    /**
     * 根据父节点查找商品信息
     *
     * @param sId 父节点编号
     */
    private ArrayList<ProductEntity> getProductInfoByParentId(String sId) {
        // Delegates with showAllProducts false.
        return getProductInfoByParentId(false, sId);
    }

    /**
     * 按电子秤条码格式解析商品编码、重量和金额
     */
    @SuppressLint("LongLogTag")
    private PosActivityProductEntity getProductInfoByScaleCode(String scaleCode) {
        // Fields are located by letters in the format: "s" product code, "z" weight, "e" amount,
        // each spanning its first to last occurrence, with leading zeros stripped and divided by
        // 10 to the configured decimals. Example: format "ssssszzzzzeeeee" and code
        // "001230050000600" give product "00123", weight 500/1000 = 0.5 and amount 600/100 = 6.00.
        Log.e("getProductInfoByScaleCode", scaleCode);
        String format = IxsaliaSettings.getInstance().getScaleBarcodeFormat();
        RetailProductBusinessModel productModel = new RetailProductBusinessModel(this);
        String productCode = scaleCode.substring(format.indexOf("s"), format.lastIndexOf("s") + 1);
        boolean hasWeight = format.contains("z");
        boolean hasAmount = format.contains("e");
        // Product code "00000" with an amount field is an open-price item: a no-name product
        // priced at the amount, empty digits giving 0.
        if ("00000".equals(productCode) && hasAmount) {
            productModel.close();
            String amount = scaleCode.substring(format.indexOf("e"), format.lastIndexOf("e") + 1).replaceFirst("^0*", "");
            return createPosActivityProductEntity(getProduct(String.valueOf(TextUtils.isEmpty(amount) ? 0.0
                    : CommonUtil.parseDouble((CharSequence) amount) / Math.pow(10.0, IxsaliaSettings.getInstance().getScaleAmountDecimals()))));
        }
        ProductEntity productEntity = productModel.queryByScaleCode(productCode);
        productModel.close();
        PosActivityProductEntity posProduct = null;
        if (productEntity != null) {
            posProduct = createPosActivityProductEntity(productEntity);
            // With both weight and amount the unit price is amount over weight. Example: 6.00 over
            // 0.5 sets price 12 and volume 0.5, and the amount stays 6.00.
            if (hasWeight) {
                double weight = CommonUtil.parseDouble((CharSequence) scaleCode.substring(format.indexOf("z"), format.lastIndexOf("z") + 1)
                        .replaceFirst("^0*", "")) / Math.pow(10.0, IxsaliaSettings.getInstance().getScaleWeightDecimals());
                if (hasAmount) {
                    double amount = CommonUtil.parseDouble((CharSequence) scaleCode.substring(format.indexOf("e"), format.lastIndexOf("e") + 1)
                            .replaceFirst("^0*", "")) / Math.pow(10.0, IxsaliaSettings.getInstance().getScaleAmountDecimals());
                    double price = CommonUtil.parseDouble((CharSequence) CommonUtil.formatNumber(amount / weight, true, false));
                    posProduct.setOldSalesPrice(price);
                    posProduct.setSalesPrice(price);
                    posProduct.setSalesVolumes(CommonUtil.parseDouble((CharSequence) CommonUtil.formatNumber(weight, false, false, 3)));
                    posProduct.setAmount(amount);
                    posProduct.calculationValueAmount(true);
                    posProduct.setPriceType(0);
                } else {
                    // Weight only: the weight becomes the sales volume at the stored price.
                    posProduct.setSalesVolumes(CommonUtil.parseDouble((CharSequence) CommonUtil.formatNumber(weight, false, false)));
                    posProduct.calculationValueAmount();
                }
            } else {
                // Amount only: volume is amount over price, or 1 when the price is 0. Example:
                // amount 6.00 at price 12 gives volume 0.5.
                double amount = CommonUtil.parseDouble((CharSequence) scaleCode.substring(format.indexOf("e"), format.lastIndexOf("e") + 1)
                        .replaceFirst("^0*", "")) / Math.pow(10.0, IxsaliaSettings.getInstance().getScaleAmountDecimals());
                posProduct.setSalesVolumes(CommonUtil.parseDouble((CharSequence) CommonUtil.formatNumber(posProduct.getPrice() == 0.0 ? 1.0
                        : amount / posProduct.getPrice(), false, false, 3)));
                posProduct.setAmount(amount);
                posProduct.setScaleCodeAmountProduct(true);
                posProduct.calculationValueAmount();
            }
        }
        return posProduct;
    }

    /**
     * 修改挂单
     *
     * @param pendingOrder
     */
    private void editPendingOrder(PendingOrder pendingOrder) {
        // Saves the cart over an existing held order. The stored order is read again by header id,
        // and a missing one ends with a failure toast. A group is built from the held lines and
        // saved, and the order is updated only when the group has items.
        OrderEntity orderEntity = createPendingOrder(selectedAdapter.getmPendingPosActivityProductBeanList());
        // 修改操作只会而且必须针对数据库已存在的主订单进行
        PendingOrder storeOld = pendingOrder;
        boolean result = true;
        PendingOrderDao dao = new PendingOrderDao(mContext);
        // 再次获取数据库中的挂单
        storeOld = dao.getOrder(storeOld.header.id);
        if (storeOld == null) {
            dao.close();
            com.ixsalia.util.common.ToastUtil.instance.showToast(this, getString(R.string.pos_hold_order_fail));
            return;
        }
        // 更新订单
        OrderGroup orderGroup = dao.createOrderGroup(pendingOrder, orderEntity.details);
        dao.saveOrderGroup(orderGroup);
        // 如果有商品订单
        if (orderGroup.items.size() != 0) {
            result = dao.updateOrder(orderGroup, storeOld);
        }
        dao.close();
        if (!result) {
            com.ixsalia.util.common.ToastUtil.instance.showToast(this, getString(R.string.pos_hold_order_fail));
        } else {
            // sendHoldOrder(false) reports the existing count without adding one; the member and
            // cart are cleared.
            sendHoldOrder(false);
            setVipToSettlement(null, true);
            com.ixsalia.util.common.ToastUtil.instance.showToast(getActivity(), getString(R.string.pos_hold_success));
            if (orderGroup.items.size() != 0) {
                HoldSoundPlayer.getInstance(this).play();
            }
            selectedAdapter.clearAll(true);// 清空订单条目

            final PrintMonitorCenter printMonitor = PrintMonitorCenter.getInstance();
            // 挂单打印小票
            if (orderGroup.items.size() != 0) {
                // Receipts print only when the group has items; each failed job shows a toast on
                // the main thread, and every status change goes to the monitor.
                PrintOrderContext printOrderContext = new PrintOrderContext(pendingOrder.header, orderGroup, pendingOrder.getPrintInfo());
                PrintManager manager = PrintManager.INSTANCE;
                ArrayList<PrintContent> printContent = ReceiptPrintModel.getInstance(this).getPrintContents(printOrderContext);
                for (PrintJob printJob : ReceiptPrintModel.getInstance(this).createPrintJobs(printContent)) {
                    printJob.addListener(new PrintJob.StatusListener() {
                        @Override
                        public void onStatusChange(PrintJob printJob, int oldStatus) {
                            // 5：打印失败
                            if (printJob.getStatus() == PrintJob.STATUS_FAILED) {
                                PrintTableUtil.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        com.ixsalia.util.common.ToastUtil.instance.showToast(getActivity(), getActivity().getString(com.ixsalia.vip.R.string.printer_notify_receipt_print_failed));
                                    }
                                });
                            }
                            printMonitor.onJobUpdated(printJob);
                        }
                    });
                    manager.print(printJob);
                }
            }
        }
    }

    /**
     * 解析并显示推送消息
     */
    private void getChannelMessage(String message) {
        // Empty text does nothing. Elements that are not objects are skipped; a malformed array
        // drops every message.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(message);
            List<PushMessageEntity> newInfos = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    PushMessageEntity messageInfo = PushMessageEntity.parseJson(jsonObject.toString());
                    newInfos.add(messageInfo);
                }
            }
            for (final PushMessageEntity push : newInfos) {
                showOneMessage(push);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(17)
    private Display getPresentationDisplay() {
        // Returns the presentation display of the selected live-video route on API 17 and up, or
        // null, in which case the second-screen service is not started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            MediaRouter mediaRouter = (MediaRouter) ServiceUtils.getSystemServiceCompat(this, Context.MEDIA_ROUTER_SERVICE);
            MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if (route != null) {
                Display presentationDisplay = route.getPresentationDisplay();
                if (presentationDisplay != null) {
                    return presentationDisplay;
                }
            }
        }
        return null;
    }

    private Printer findSelectedPrinter(String name) {
        // Matches by printer identifier and returns PrintManager's own printer object; null when
        // no selection has that identifier.
        for (PrinterSelection selection : mSelections) {
            if (name.equals(selection.getPrinter().getIdentifier())) {
                return PrintManager.INSTANCE.getPrinter(selection.getPrinter());
            }
        }
        return null;
    }

    private void freeReturn() {
        // Toggles between sale and return mode from the settle button's selected state, closing
        // the old popup first, and clears the cart.
        EventTracker.track(this, "退货模式");

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        changeSalesOrder(!settlementButton.isSelected(), true);
    }

    private void handleEnterKeyEvent(KeyEvent event){
        // Acts on key-up only, so one press searches once.
        if(event.getAction() == KeyEvent.ACTION_UP) {
            searchBarcodeInput();
        }
    }

    /**
     * 按键处理
     */
    private void handleOtherKeyEvent(KeyEvent event){
        if(event.getAction() == KeyEvent.ACTION_UP) {
            // Key-up only. ESC closes the search list, or goes home in launcher mode; F12 opens
            // the cash box only with its permission; F1 and F2 need a non-empty cart.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    selectUp();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    selectDown();
                    break;
                case KeyEvent.KEYCODE_ESCAPE:// esc
                    if (searchResult.getVisibility()== View.VISIBLE) {
                        toggleTopView(false);
                    } else if(AppConfig.getInstance().isLauncherMode()){
                        jumpSystemHome();
                    }
                    break;
                case KeyEvent.KEYCODE_FORWARD_DEL:// delete
                    deleteProduct();
                    break;
                case KeyEvent.KEYCODE_F1:// 修改数量
                    if (hasSelectProduct()) {
                        changProductNum(false);
                    }
                    break;
                case KeyEvent.KEYCODE_F2:// 修改价格
                    if (hasSelectProduct()) {
                        changProductPrice();
                    }
                    break;
                case KeyEvent.KEYCODE_F6:// 添加会员
                    vipNoSelected.performClick();
                    break;
                case KeyEvent.KEYCODE_F12:// 钱箱
                    if (hasOpenBoxAuthPermission) {
                        llOpenCashBox.performClick();
                    }
                    break;
            }
        }
    }

    private boolean hasSelectProduct() {
        // Shows a toast and returns false when the cart is empty.
        if (selectedAdapter.getmPosActivityProductBeanList().size() == 0) {
            CommonUtil.showToast(R.string.pos_select_item);
            return false;
        }
        return true;
    }

    private void dismissScanKeyBoardPopWindow(int keyCode) {
        // Does nothing while finishing. Restores the barcode hint, closes the keypad and flips the
        // barcode state back.
        AppLogger.instance.log("KeyBoard", keyCode + "");
        if (isFinishing())
            return;
        if (scanKeyBoardPopWindow != null && scanKeyBoardPopWindow.isShowing()) {
            et_search.setHint(R.string.pos_input_hint_barcode_first_letter);
            scanKeyBoardPopWindow.dismiss();
            toggleBarcode(keyCode, false);
        }
    }

    //隐藏商品查询面板
    private void hideQueryProductView() {
        if (posActivityProductQuery != null && posActivityProductQuery.isShowing()) {
            posActivityProductQuery.hidePanel();
            product_body_c.setVisibility(View.VISIBLE);
        }
    }

    private MemberRankDiscount getMemberRankDiscount(long memberId) {
        // Reads the rank discount for the given rank number; setVipToSettlement passes the
        // member's level number and handles a null result.
        MemberRankDao memberRankDao = new MemberRankDao(this);
        MemberRankDiscount rankDiscount = memberRankDao.getRankDiscount(memberId);
        memberRankDao.close();
        return rankDiscount;
    }

    // 查询优惠券码
    @SuppressLint("CheckResult")
    private void getSmsCouponCode() {
        // The shop id goes in the request; a JSON error leaves the body empty.
        JSONObject jsonObject = new JSONObject();
        try {
            String shopId = RootApplication.getIxsaliaPreferenceManager().getShopId();
            jsonObject.put("shop_id", shopId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Observable.fromCallable((Callable<NetworkResponse3>) () ->
                ApiClient.instance.post(jsonObject.toString(), ApiUrls.instance.getSmsCouponCodeUrl(), 1)
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<NetworkResponse3>) response -> {
            // A first item with "couponCode" adds the settings red dot unless it was confirmed,
            // then redraws the settings dot.
            if (response.isSuccess()) {
                Object json = response.getData();
                ArrayList<HashMap<String, Object>> items = JsonParser.parseList(json);
                if (items != null && !items.isEmpty() && items.get(0).containsKey("couponCode")) {
                    SettingRedDotHelper.checkRedDot("100017", confirmed -> {
                        if (!confirmed) SettingRedDotHelper.addRedDot("100017");
                    });
                    initSettingsDot();
                }
            }
        });
    }
    private boolean hasExpiredOrders(JSONObject local, JSONObject remote, String key) throws JSONException {
        // A missing or non-object entry under key counts as empty. True when an order id is in the
        // "pending" arrays of both snapshots, or in the "refund" arrays of both. Example: pending
        // [5, 7] now and [7, 9] before share 7, so true.
        JSONObject localPayOrderIds = null;
        if (local.has(key)) {
            try {
                localPayOrderIds = local.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject remotePayOrderIds = null;
        if (remote.has(key)) {
            try {
                remotePayOrderIds = remote.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Set<Long> same = intersectOrders(localPayOrderIds, remotePayOrderIds, false);
        Set<Long> expired = intersectOrders(localPayOrderIds, remotePayOrderIds, true);

        return same.size() > 0 || expired.size() > 0;
    }

    private void initAdapter() {
        // Four rows scrolling horizontally with a 4 by 4 page, giving 16 tiles per page.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4, GridLayoutManager.HORIZONTAL, false);
        rvProductList.setLayoutManager(layoutManager);

        rvProductList.setupPaging();

        posMainProductAdapter = new PosMainProductAdapter(data);
        posMainProductAdapter.setGridSize(4, 4);
        posMainProductAdapter.setEnableLoadMore(false);
        posMainProductAdapter.bindToRecyclerView(rvProductList);

        posMainProductAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(BaseQuickAdapter adapter, View v, int position) {
                ProductMultiItem item = posMainProductAdapter.getItem(position);
                if (null == item) {
                    return;
                }

                // Type 2 is the add-product tile and type 0 a product tile.
                switch (item.getItemType()) {
                    case 2:
                        // Adding needs product operation allowed by config and the create
                        // permission.
                        if (!LQKConfiguration.getInstance().isProductOperationAllowed()) {
                            ToastUtil.show(R.string.pos_under_the_designated_recipe_no_right_to_operate);
                            return;
                        }
                        if (!hasProductCreatePermission) {
                            ToastUtil.show(com.ixsalia.vip.R.string.tv_Insufficient_employee_rights);
                            return;
                        }
                        // Under the "all" category, 500000, a new product goes to the default
                        // category when one is set; otherwise the selected category is used.
                        String productTypeId = "";
                        long typeID = selectedProductTypeEntitys.ID;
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
                        builder.type(productTypeId);
                        builder.isStockManage(false);
                        builder.vipPrice("");
                        builder.hotKey("");
                        //costPrice 商品成本价
                        builder.costPrice("0");

                        builder.weight("true");
                        builder.clothesSizeInfos(new ArrayList<>());
                        builder.barcodeScaleOpen(false);
                        builder.plu("0");
                        builder.scaleCode("");
                        ProductDialogEntity productAttributes = builder.build();

                        boolean isTshirt = LQKVersion.getVersionType() == LQKVersion.TYPE_CLOTHES;
                        Intent productEditIntent = new Intent(PosActivity.this, isTshirt ? ClothesProductEditActivity.class : ProductEditActivity.class);
                        productEditIntent.putExtra("sProductAttributes", productAttributes);
                        productEditIntent.putExtra("isCreate", true);
                        startActivityForResult(productEditIntent, REQUEST_CODE_CREATE);
                        break;
                    case 0:
                        // Tiles with id 0 are ignored. A sold-out product gets the restore prompt
                        // with its grid position.
                        if (0 != item.getProduct().getID()) {
                            if (isTemporarilyUnavailable(item.getProduct())) {
                                // 暂不可用商品
                                showTemporarilyUnavailableDialog(item.getProduct(), position);
                            } else {
                                // Products found under this tile's parent go through
                                // addProduct2SelectedList, which may show the picker or list; none
                                // found adds the tile's product itself.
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
            public boolean onItemLongClick(BaseQuickAdapter adapter, View v, int position) {
                productLongClickPosition = position;
                ProductMultiItem item = posMainProductAdapter.getItem(productLongClickPosition);
                // Long-press works only past position 0 and on a product with a nonzero id; it
                // always consumes the event.
                if (position != 0 && null != item && item.getProduct().getID() != 0) showProductOperationDialog(item.getProduct(), position);
                return true;
            }
        });
        pageNum.setListener(new PosActivityPageListener(this));
    }

    private void initDefaultValue(){
        // Marks everything changed so the first onStart reloads all data, records the current
        // decimal places, starts in sale mode with an empty cart and sets category editing from
        // the edit permission.
        isChangeDataAll = true;
        curDecimalPoint = RootApplication.dbVersion;
        onChangeHasProduct(false);
        initValueAfterSettlement(true, true);
        productTypeAdapter.setEditable(hasProductEditPermission);
    }

    @Deprecated
    private void initMemberDialog() {
        // The form follows the new-member mode. Selecting a member applies it to settlement;
        // onVipRefresh re-reads the current member from the database.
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
                // No member means nothing to refresh. A row found reapplies the member and copies
                // its balance and card number; no row drops the member from both dialogs.
                VipEntity currentVip = settlementDialog.get().getVip();
                if (null == currentVip) {
                    return;
                }
                VipDao vipDao = new VipDao(PosActivity.this);
                Cursor vipCursor = vipDao.queryVipById(currentVip.ID);
                if (vipCursor != null) {
                    if (vipCursor.moveToFirst()) {
                        onVipSelected(VipEntityMapper.fromCursor(vipCursor));
                        double vipAmount = vipCursor.getDouble(vipCursor.getColumnIndex("fAmount"));
                        String tel = vipCursor.getString(vipCursor.getColumnIndex("sNumber"));
                        currentVip.balance = vipAmount;
                        currentVip.card = tel;
                    } else {
                        settlementDialog.get().setVip((VipEntity) null);
                        rapidSettlementDialog.get().setCustomer((VipEntity) null);
                    }
                    refreshVipInfo();
                    // The cursor is closed only when the query returned one; vipDao is closed
                    // in both cases.
                    vipCursor.close();
                }
                vipDao.close();
            }
        });
    }


    /**
     * 数据库建表
     */
    private void initDocTable() {
        // Creates the doc tables for the last 24 hours, from now minus 86 400 000 ms to now;
        // errors are printed and the model is always closed.
        DocTableModel doc = null;
        try {
            doc = new DocTableModel(PosActivity.this);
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
        // Returns with mSelections null when the provider has none; otherwise each printer's
        // connected flag is copied from PrintManager.
        PrintersProvider cache = PrintersProvider.getInstance(this);
        PrintManager connectionManager = PrintManager.INSTANCE;
        mSelections = cache.getPrinterSelections();
        if (mSelections == null)
            return;
        for (PrinterSelection selection : mSelections) {
            PrinterInfo printer = selection.getPrinter();
            printer.setConnected(connectionManager.isConnected(printer));
        }
    }

    private synchronized void initSettingsDot() {
        // Shows the settings dot when the query for its id reports it visible.
        SettingDotHelper.queryDotVisible("100001", visible -> settings.setDotVisible(visible));
    }

    private void initNfc(){
        // Builds the NFC reader only when the device supports NFC.
        if (ToastUtil.isNfcSupported()){
            nfcReadCard = new NfcCardReader(this);
        }
    }

    /**
     * 注册消息队列接收器
     */
    private void initChannelMessage() {
        int offset = 0;
        String shopId = RootApplication.getDbHelper().getShopId();
        if (!TextUtils.isEmpty(shopId)) {
            offset = Integer.parseInt(shopId) % 3600;
        }
        long now = System.currentTimeMillis();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(now) % 3600;
        int compare = seconds < offset ? -1 : (seconds == offset ? 0 : 1);
        // The shared receiver is registered, given a new callback for this activity, then
        // connected; the push service is initialised with the application context.
        DeviceIdHelper.register(ChannelMessageHolder.receiver);
        ChannelMessageHolder.receiver.setCallback(new ChannelMessageCallback(this));
        DeviceIdHelper.connect(ChannelMessageHolder.receiver);

        //初始化个推
        GetuiHelper.init(this.getApplicationContext());

    }

    private void initHttpRequestLog() {
        // With HTTP logging on, a log path of shop id and device id is added and the writer
        // installed.
        if (RootApplication.getDbHelper().isHttpLogEnabled()) {
            HttpLogUtil.Companion.getLogPaths().add(RootApplication.getDbHelper().getShopId() + "/" + DeviceIdHelper.getDeviceId() + ".html");
            HttpLogUtil.Companion.setLogger(HttpLogWriter::write);
        }
    }

    private void initListenerEvent() {
        // Check to see if the current version of the use of query mode
        isOpenRetailQueryProduct = LQKConfiguration.getInstance().isRetailQueryProductOpen();
        // Query mode is read from config here and later changed by broadcast. The keyboard row
        // forwards clicks to its checkbox.
        ll_keyBoard.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            iv_keyBoard.performClick();
        });

        iv_keyBoard.setChecked(false);
        // Checking shows the query panel in query mode, or the search dialog otherwise; unchecking
        // hides the panel only in query mode.
        iv_keyBoard.setOnCheckedChangeListener((keyboardState, newState) -> {
            if (newState) {
                if (isOpenRetailQueryProduct) {
                    showQueryProductView();
                } else {
                    showSearchProductDialog();
                }
            }else{
                if (isOpenRetailQueryProduct) {
                    hideQueryProductView();
                }
            }


        });


        // The no-name toggle opens or closes the scan keypad.
        tvNoNameProduct.setOnCheckedChangeListener((buttonView, isChecked) -> {
            TrackViewHelper.trackViewOnClick(buttonView);
            if (isChecked) {
                showScanKeyBoardPopWindow(tvNoNameProduct);
            } else {
                dismissScanKeyBoardPopWindow(1);
            }
        });
        // The camera scanner opens only where camera scan is supported, with scan type 2;
        // otherwise the icon is hidden.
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
            // A null tag means nothing to download: the banner hides and categories reload.
            if (StringUtil.isNull((String) v.getTag())) {
                tvDataNeedDownLoad.setVisibility(View.GONE);
                productTypeAdapter.reloadTypes();
            } else {
                dataDownLoadLoadingWaitDialog = new LoadingWaitDialog(PosActivity.this);
                dataDownLoadLoadingWaitDialog.setMessage(getString(R.string.data_down_ing));
                dataDownLoadLoadingWaitDialog.show();

                final DownloadCompressService downloadCompressService = new DownloadCompressService(getApplicationContext());
                // Downloads the tagged content on io as a transaction download from time 0 to now.
                // Success hides the banner and reloads categories; failure or error shows a toast;
                // the loading dialog is dismissed either way.
                Observable.fromCallable((Callable<Boolean>) () -> {
                    downloadCompressService.getDownloadService().reset();
                    downloadCompressService.setDownloadListener(new DataDownloadListener(PosActivity.this));
                    downloadCompressService.getDownloadService().setRunning(true);
                    downloadCompressService.getDownloadService().setDownloadType("download_transaction"); // record the type of downloading

                    //下载数据
                    return downloadCompressService.download((String) v.getTag(), 0L, System.currentTimeMillis(), false);
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((io.reactivex.functions.Consumer<Boolean>) refreshResult -> {
                    if (refreshResult) {
                        ToastUtil.show(R.string.data_download_success);
                        tvDataNeedDownLoad.setVisibility(View.GONE);
                        productTypeAdapter.reloadTypes();
                    } else {
                        ToastUtil.show(R.string.data_down_fail);
                    }
                    dataDownLoadLoadingWaitDialog.dismiss();
                }, (io.reactivex.functions.Consumer<Throwable>) e -> {
                    e.printStackTrace();
                    ToastUtil.show(R.string.data_down_fail);
                    dataDownLoadLoadingWaitDialog.dismiss();
                });
            }
        });

        //在线支付消息的点击事件
        rSettlementMessage.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // Hides the settlement message and opens the online pay report.
            rSettlementMessage.setVisibility(View.GONE);
            startActivity(new Intent(PosActivity.this, OnlinePayReportActivity.class));
        });

        rlNetworkHelp.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // Dismissing the latency dialog stops the help entry from showing again.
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
        // A promotion is applied only when it arrives non-null while the activity is alive;
        // failure keeps the previous provider.
        mPromotionPresenter.loadPromotion(new PromotionPresenter.PromotionCallback() {
            @Override
            public void onLoaded(final EntityHelper promotion) {
                try {
                    if (null != promotion && !ToastUtil.isActivityDestroyed(PosActivity.this)) {
                        posActivityPromotionEntity = promotion;
                        selectedAdapter.setPromotionProvider(promotion);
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
            // Queries the selected category's products from the start; with no category the grid
            // is emptied and the empty view shown.
            mPresenter.queryProductByType(selectedProductTypeEntitys, true, 0, 0, false, false);
            noType.setVisibility(View.GONE);
            pageNum.setVisibility(View.VISIBLE);
        } else {
            pageNum.setVisibility(View.INVISIBLE);
            noType.setVisibility(View.VISIBLE);
            posMainProductAdapter.setNewDataWithPadding(new ArrayList<>(), false);
        }
    }


    private void initValue() {
        // Builds the top bar, bottom bar, cart, category list, printer slots and member views,
        // then registers receivers and starts the heartbeat and push schedulers. It reads
        // permissionUserEntity, so initPermission must run first, and it creates selectedAdapter
        // and productTypeAdapter, which later set-up needs.
        defaultProductTypeID = ToastUtil.getDefaultProductTypeId();
        kocl = new KeypadClickListener();

        attributePriceRuleSetting = new AttributeRuleDao()
                .setFilter(new AttributeRuleDao.AttributeRuleFilter())
                .query();

        titleL = (IconDotTextView) findViewById(com.ixsalia.meituan.R.id.title_l);

        // Without the industry flag the title drops its text and uses a 72 by 36 dp icon.
        if (!getResources().getBoolean(com.ixsalia.util.R.bool.is_ShowingIndustry)) {
            titleL.setText("");
            titleL.setIconSize(DensityUtil.dipToPx(PosActivity.this, 72.0F), DensityUtil.dipToPx(PosActivity.this, 36.0F));
        }

        View topSettingView = findViewById(R.id.top_setting);

        // In industry versions the help icon opens help unless the app is expired, locked or a
        // demo.
        if (LQKVersion.isIndustryVersion()) {
            View iconHelp = topSettingView.findViewById(com.ixsalia.meituan.R.id.title_l);
            setLatestNews(0);
            iconHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    AppSettings appSettings = AppSettings.getInstance();
                    if (!appSettings.isExpired() && !appSettings.isLocked() && !appSettings.isDemo()) {
                        //过期、锁定或体验时不能点击
                        setLatestNews(0);
                        Intent intent = new Intent(PosActivity.this, HelpActivity.class);
                        startActivity(intent);
                    }

                }
            });
        }

        // News is counted only when not expired, not locked and not the free version.
        if (!AppSettings.getInstance().isExpired() && !AppSettings.getInstance().isLocked() && !LQKVersion.isFreeVersion())
            getNewsCount();

        takeAway = (IconDotTextView) topSettingView.findViewById(R.id.WeiXinFrame);//微信外卖
        // Hidden when expired or in the free version.
        takeAway.setVisibility(AppSettings.getInstance().isExpired()||LQKVersion.isFreeVersion() ? View.GONE : View.VISIBLE);//过期或免费版时不显示
        takeAway.setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            TimeIntervalSingle.INSTANCE.checkAllTimer();
            WeshopSettings settings = WeshopHelper.getInstance(PosActivity.this).getSettings();
            // The take-out screen gets the user's permission object in its bundle.
            boolean hasTakeAwayOrder = TakeAwayHelper.getTakeAwayOrder(this) != null;
            boolean takeAwayEnabled = getIxsaliaPreferenceManager().isTakeAwayEnabled();
            // Any one of weshop enabled, an existing take-away order or the take-away preference
            // opens the take-out screen with the user's own permissions. Otherwise the guide is
            // shown.
            if (settings.isWeshopEnabled()
                    || hasTakeAwayOrder
                    || takeAwayEnabled) {
                Intent intent = new Intent(this, ConcretePosMainTakeOut.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("userPermission", permissionUserEntity.permission);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, TakeOutGuideActivity.class));
            }
        });
        showTakeOutNums();

        //开钱箱
        llOpenCashBox = findViewById(R.id.llOpenCashBox);
        // The cash box button shows only with the cash box permission.
        if (!hasOpenBoxAuthPermission) {
            llOpenCashBox.setVisibility(View.GONE);
        }
        llOpenCashBox.setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            openCashBox();
        });
        settings = (IconDotTextView) topSettingView.findViewById(R.id.llSetting);//设置
        settings.setOnClickListener(new ActivityStartClickListener(PosActivity.this, MainSetting.class));
        llMore = (IconDotTextView) topSettingView.findViewById(R.id.llMore);//更多
        llMore.setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            showMoreDialog();
        });

        // The search box gets the text watcher, which drives confirm mode.
        et_search = (ScanClearEditText) findViewById(R.id.et_search_product_bottom);
        et_search.addTextChangedListener(searchTextWatcher);
        EditTextHelper.bind(et_search);
        View bottom = findViewById(R.id.bottom_operation);
        product_delete_button = findViewById(R.id.product_delete_button);//删除商品
        // Deleting the last cart line also forgets the editing held order, so the next hold
        // creates a new one.
        product_delete_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                selectedAdapter.deleteSelectedProduct();

                if (selectedAdapter.getCount() == 0 && editingPendingOrder != null) {
                    //已挂单
                    editingPendingOrder = null;
                }
            }
        });//删除（底部操作条）
        // Opens the hold dialog; sendHoldOrder reads this button's tag as the held order count.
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

        productTypeAdapter = new ProductTypeAdapter(this, viewType, new ProductTypeAdapter.OnTypeListener() {
            @Override
            public void onTypesLoaded(ArrayList<ProductTypeEntity> list) {
                ArrayList<HashMap<String, String>> typeList = new ArrayList<>();
                // The all-products id is the shop id with "50001" appended; it is skipped while
                // the loaded categories are listed.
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
            public void onTypeChanged(ProductTypeEntity entity) {
                initSelectedProductTypeProduct();
            }

            @Override
            public void onTypeSelected(ProductTypeEntity entity) {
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
        // The failed kitchen job banner redraws whenever a failed job is added or removed; tapping
        // the banner opens the failed job dialog.
        monitor = PrintFailureRecorder.getMonitor(this);
        monitor.addListener(new PrintMonitorListener() {
            @Override
            public void onJobAdded(FailedPrintJob job) {
                updateFailedKitchenJobBanner();
            }

            @Override
            public void onJobRemoved(FailedPrintJob job) {
                updateFailedKitchenJobBanner();
            }
        });
        kitchenPrintFailedDialog = new KitchenPrintFailedDialog(this);

        tvBanner = (TextView) findViewById(R.id.banner);
        tvBanner.setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            kitchenPrintFailedDialog.show();
        });

        // Cancelling return mode goes back to sale mode, clears the member and restores the
        // experience payment button.
        sale_return_button_cancel.setOnClickListener(clickedView -> {
            TrackViewHelper.trackViewOnClick(clickedView);
            changeSalesOrder(true, true);//取消退货
            setVipToSettlement(null, false);
            updateDefaultExperienceAScanCodePaymentViewVisibility();
        });
        View bottom_left = findViewById(R.id.bottom_operation_left);
        settlementButton = (RelativeLayout) findViewById(R.id.rlSettle);//结算
        // In confirm mode the button searches: empty input shows a toast, a barcode search runs,
        // or the text becomes a no-name product price. Otherwise it opens settlement after cart
        // checks.
        settlementButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                if (isConfirm) {
                    String barcode = et_search.getText().toString().trim();
                    if (TextUtils.isEmpty(barcode)) {
                        ToastHelper.INSTANCE.showToast(com.ixsalia.db.R.string.pos_main_input_firstly);
                        return;
                    }
                    isConfirm = false;
                    if (isHasBarcode()) {
                        scanBarcode(barcode);
                    } else {
                        addNoBarcodeProduct(barcode);
                        initialBarcodeEditText();
                        tvNoNameProduct.setChecked(false);
                    }
                } else {
                    // A resumed held order whose positive volumes sum to 0 has nothing to settle.
                    if (selectedAdapter.isFooterWithPending()) {
                        double sumVolume = 0;
                        for (PosActivityProductEntity entity : selectedAdapter.getmPosActivityProductBeanList()) {
                            if (entity.getSalesVolumes() > 0) {
                                sumVolume += entity.getSalesVolumes();
                            }
                        }

                        if (0 == sumVolume && selectedAdapter.getmPosActivityProductBeanList().size() > 0) {
                            ToastUtil.show(R.string.pos_select_item);
                            return;
                        }
                    }

                    if (selectedAdapter.getCount() == 0) {
                        ToastUtil.show(R.string.pos_select_item);
                    } else {
                        ArrayList<PosActivityProductEntity> selectedProducts = selectedAdapter.getmPosActivityProductBeanList();

                        // In sale mode with stock on and negative stock not allowed, a short
                        // product stops settlement.
                        boolean stockEnable = RootApplication.getDbHelper().isStockAllowed();
                        boolean allowNegativeStock = LQKConfiguration.getInstance().isAllowNegativeStock();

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
        // Rapid payment shows only with login info; the experience button follows its own setting.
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
        TextView sumAmountView = (TextView) findViewById(R.id.tvSumAmount);//总金额

        tvSumQty = (TextView) findViewById(R.id.tvSumQty);//总件数

        searchResult = findViewById(R.id.searchResult);//搜索的商品
        vProductNew = findViewById(R.id.vProductNew);//新品
        tvTitle = (TextView) findViewById(com.ixsalia.db.R.id.tvTitle);

        // The search list allows one checked row; scrolling to its last row in barcode mode
        // fetches and appends the next page.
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
                if (nTopViewStatus == 2) {
                    int count = mPosRetailResultListBaseAdapter.getCount();
                    //判断是否滚动到底部
                    if (lvSearchedProductList.getLastVisiblePosition() == (count - 1)) {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            //加载更多功能的代码
                            System.out.println("加载更多");
                            ArrayList moreProducts = getProductInfoByBarcode();
                            mPosRetailResultListBaseAdapter.addProducts(moreProducts);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        selectedListView = (ListView) findViewById(R.id.product_body_selected);
        // The empty-cart action forgets the editing held order and removes the held footer.
        selectedAdapter = new SelectedProductAdapter(this, () -> {
            editingPendingOrder = null;
            selectedAdapter.clearAll(true);
            selectedAdapter.setFooterWithPending(false);
        }, selectedListView, new SelectedProductAdapter.SelectedListListener() {
            @Override
            public void onSelectedCountChanged(int count) {
                // A count change redraws the settle button; an open settlement dialog is cancelled
                // and reopened through the stock check.
                onChangeHasProduct(count > 0);

                //结算对话框已显示时重新打开
                if (settlementDialog.peek() != null && settlementDialog.get().isShowing()) {
                    settlementDialog.get().cancel();
                    showSettlementDialogAfterStockCheck(false);
                }
            }

            @Override
            public void onTotalsChanged() {
                //刷新结算界面的数据
                newPosActivitySettlementEntity();
                settlementDialog.get().reset();

                settlementDialog.get().open(true, posActivitySettlementDialogEntity);
            }

            @Override
            public void onOrderChanged() {
                //商品变化
                onProductDeleted();
                //全场优惠活动，商品变更时，并且编辑状态下
                if (selectedAdapter.isEditable() && !selectedAdapter.dialogShowing) {
                    if (isSalesOrder && selectedAdapter.promotionChanged) {
                        com.orhanobut.logger.Logger.d((Object) "触发全场优惠活动");
                        mPresenter.applyPromotions(selectedAdapter);
                    }
                }
            }

            @Override
            public void onProductDeleted() {
                //检查商品是否库存不足
                checkServerProductStock();
            }

            @Override
            public void onClearAll() {
                // Clearing the cart drops the cached server stock.
                serverProductStock = null;
            }

            @Override
            public void onPendingOrderClick(ArrayList<PosActivityProductEntity> posActivityProductEntities) {
                // Holding an empty cart does nothing.
                if (selectedAdapter.getmPosActivityProductBeanList().size() == 0) {

                    return;
                }

                pendOrder();
            }

            @Override
            public void onProductEdit(PosActivityProductEntity entity) {
                posMainProductAdapter.updateProductPrice(entity);
            }

            @Override
            public boolean isBatchMode() {
                return ToastUtil.hasDefaultProductType(defaultProductTypeID);
            }

            @Override
            public void setItemButtonEnabled(boolean enabled) {
            }
        });
        selectedAdapter.setAttributePriceRuleSetting(attributePriceRuleSetting);
        selectedListView.setEmptyView(findViewById(R.id.empty));
        selectedAdapter.setTotalViews(sumAmountView, null, tvSumQty, tv_Check);//底部操作条

        // The rapid button collects normally; the experience button uses the single-bill flag.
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

        // The three bottom printer buttons become the status slots; the printer manager is the
        // shared instance.
        printerViews = new View[]{printer1, printer2, printer3};
        printerShowTextSize = ((TextView) printer1).getTextSize();
        printManager = PrintManager.INSTANCE;

        printerTextViews = new TextView[]{
                (TextView) printer1,
                (TextView) printer2,
                (TextView) printer3,
        };
        //添加会员
        initMemberDialog();
        // The member bar: tapping the member details clears the member, and the empty entry opens
        // selection.
        vip_l = bottom_left.findViewById(R.id.btn_select_vip);
        //新的会员选择控件
        mVipInfoContainer = findViewById(com.ixsalia.meituan.R.id.ll_vip_info);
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
        // USB and card-reader broadcasts are registered here, which also draws reader and printer
        // status.
        regReceiver();//注册广播

        tvConfirm = (TextView) findViewById(R.id.tvConfirm);
        settleInfo = findViewById(R.id.settleInfo);
        settlementFinishButton = findViewById(R.id.settlement_finish);

        // The second-screen service starts and binds only when a presentation display exists.
        if (getPresentationDisplay() != null) {
            startService(new Intent(this, DualScreenService.class));
            bindDualScreenService();
        }

        PushInitScheduler pushInitScheduler = PushInitScheduler.getInstance();
        // Push init is scheduled with a one-hour period.
        pushInitScheduler.configure(getApplicationContext(), 1000 * 60 * 60);
        pushInitScheduler.start();

        registerDevice();
        setImprestDialog();

        // The first use time is stored once and not changed later.
        if (getIxsaliaPreferenceManager().getFirstUseTime() == 0) {
            getIxsaliaPreferenceManager().setFirstUseTime(System.currentTimeMillis());
        }

        registerReceiver();

        registerSmsReceiver();

        registerStockWaringReceiver();
    }

    private void initValueAfterSettlement(boolean printerFullMode, boolean fromMainActivity) {
        // Resets the screen after settlement. printerFullMode, or a visible finish button, returns
        // to sale mode with cleanList fromMainActivity and hides the finish button; without
        // printerFullMode the member is cleared too. The second-screen amount is cleared, and the
        // input is reset unless searchBarcodeInput disabled that.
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
            presentation.getAmountController().setEnabled(!settlementFinishButton.isSelected());
        }
        if (bInitialBarcodeEditText) {
            initialBarcodeEditText();
        }
        updateSettleRL();
    }

    private ArrayList<Printer>[] obtainPrinters() {
        // Groups selected printers by usage into receipt, tag and kitchen lists, in that order; a
        // printer with several usages appears in each of its lists.
        final ArrayList<Printer>[] printersByUsage = new ArrayList[3];
        //RECEIPT, TAG, KITCHEN
        printersByUsage[0] = new ArrayList<>();
        printersByUsage[1] = new ArrayList<>();
        printersByUsage[2] = new ArrayList<>();
        mSelections = PrintersProvider.getInstance(this).getPrinterSelections();
        for (PrinterSelection selection : mSelections) {
            Printer printer = PrintManager.INSTANCE.getPrinter(selection.getPrinter());
            for (PrinterUsage2 printerUsage2 : selection.getUsages()) {
                switch (printerUsage2) {
                    case RECEIPT:
                        printersByUsage[0].add(printer);
                        break;
                    case TAG:
                        printersByUsage[1].add(printer);
                        break;
                    case KITCHEN:
                        printersByUsage[2].add(printer);
                        break;
                }
            }
        }
        return printersByUsage;
    }

    private void initView() {

        // Finds views and wires the warning and stock screens. When the merchant upgrade is
        // needed, the upgrade dialog shows with the stored title and link.
        llWarningHint = findViewById(R.id.stock_warning);
        llWarningHint.setOnClickListener(new ActivityStartClickListener(this, StockWarningActivity.class));
        ll_warning_info_one = findViewById(R.id.ll_warning_info_one);
        ll_warning_info_two = findViewById(R.id.ll_warning_info_two);

        llStockManage = (IconDotTextView) findViewById(R.id.llStockManage);
        llStockManage.setOnClickListener(new ActivityStartClickListener(this, StockManageActivity.class));

        llOpenCashBox = findViewById(R.id.llOpenCashBox);
        iv_keyBoard = (ImageCheckBox) findViewById(R.id.iv_keyBoard);
        ll_keyBoard = findViewById(R.id.ll_keyBoard);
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
        // Clears the search text and the keypad input and returns focus to the search box.
        et_search.setText("");
        kocl.clearInput();
        et_search.requestFocus();
    }

    private boolean isHasBarcode() {
        // A checked no-name toggle means the typed text is a price, not a barcode.
        return !tvNoNameProduct.isChecked();
    }

    /**
     * 需要同步设置或数据时跳转到下载页面
     *
     * @return true, 已跳转; false, 无需同步。
     */
    private boolean isNeedClose() {
        // When both syncs are needed, the data value 1 overwrites the settings value 2 because the
        // same extra key is used, and the second-screen service is stopped. Both flags are cleared
        // before the downloader starts.
        IxsaliaPreferenceManager ixsaliaPreferenceManager = getIxsaliaPreferenceManager();
        if (ixsaliaPreferenceManager.isNeedSyncSettings()
                || ixsaliaPreferenceManager.isNeedSyncData()) {
            Intent intent = new Intent();
            intent.setClass(PosActivity.this, PosDownloaderAfterLogin.class);
            if (ixsaliaPreferenceManager.isNeedSyncSettings()) {
                intent.putExtra("SyncIntentExtraName", 2);
            }
            if (ixsaliaPreferenceManager.isNeedSyncData()) {
                intent.putExtra("SyncIntentExtraName", 1);
                try {
                    stopService(new Intent(this, DualScreenService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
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
        // Only in the clothes version; true when every product shares the first one's barcode and
        // name, so a single product also returns true.
        if (LQKVersion.getVersionType() != LQKVersion.TYPE_CLOTHES) {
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
        // An editing held order supplies the name; otherwise payMark resets to 0.
        if (editingPendingOrder != null) {
            orderName = editingPendingOrder.name;
        } else {
            orderName = null;
            payMark = 0;
        }

        final SettlementDialogEntity.Builder builder = new SettlementDialogEntity.Builder();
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
        builder.setExtraCouponTotal(ToastUtil.parseNumber((CharSequence) ToastUtil.formatNumber(selectedAdapter.extraCouponTotal)));
        {
            // The member point ratio is the member-point amount over both amounts. Example: 30
            // member-point and 70 other gives 0.3.
            double memberPointAmount = selectedAdapter.memberPointAmount;
            builder.setMemberPointRatio(memberPointAmount / (selectedAdapter.nonMemberPointAmount + memberPointAmount));
        }
        this.posActivitySettlementDialogEntity = builder.build();
        settlementDialog.get().setEntity(posActivitySettlementDialogEntity);
    }

    private PosActivityRapidSettlementDialog newRapidSettlementDialog() {
        // After payment: a held order opened for settlement closes the hold dialog, payMark
        // resets, member info refreshes and change is summed. Example: two payments with change 0
        // and 5 give change 5.
        AppLogger.debug(TAG, "newRapidSettlementDialog() called");
        return new PosActivityRapidSettlementDialog(this, selectedAdapter.getmPosActivityProductBeanList(), new SettlementCallback() {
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
                selectedAdapter.showPayAmount(posActivitySettementEntity.receivedAmount, changeTotal);
                // Only the rapid path sends the member and discount to the second display.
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
                showSettlementDialogAfterStockCheck(true);
            }
        });
    }

    private SettlementDialog newSettlementDialog() {
        Log.d(TAG, "newSettlementDialog() called");
        // Same finish steps as the rapid dialog but without the second-display member update.
        return new SettlementDialog(this, selectedAdapter.getmPosActivityProductBeanList(), new SettlementCallback() {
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
                selectedAdapter.showPayAmount(posActivitySettementEntity.receivedAmount, changeTotal);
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
        // A resumed held order whose positive volumes sum to 0 counts as having no product, yet
        // keeps the editing order and second screen.
        if (selectedAdapter.isFooterWithPending()) {
            double salesVolumesTotal = 0;
            for (PosActivityProductEntity product : selectedAdapter.getmPosActivityProductBeanList()) {
                if (product.getSalesVolumes() > 0) {
                    salesVolumesTotal += product.getSalesVolumes();
                }
            }
            if (salesVolumesTotal == 0 && selectedAdapter.getmPosActivityProductBeanList().size() > 0) {
                hasProduct = false;
                isAllZeroQuantity = true;
            }
        }
        settlementButton.setActivated(hasProduct);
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
        // Sends an open-drawer command to both receipt and tag printers only when the mode is
        // "150001" or no setting is stored.
        IxsaliaPreferenceManager preferenceManager = new IxsaliaPreferenceManager(this);
        String cashBoxSetting = preferenceManager.getCashBoxSetting();
        String cashBoxMode = preferenceManager.getCashBoxMode();
        preferenceManager.close();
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
        // Back to login with data sync 1, clearing the task.
        Intent intent = new Intent();
        intent.setClass(getActivity(), LoginActivity.class);
        intent.putExtra("SyncIntentExtraName", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (!isFinishing())
            finish();
    }

    private void jumpSystemHome() {
        // Opens the home screen in a new task; the activity keeps running.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void posShutDown() {
        // Starts the downloader in logout mode, then finishes even if that start throws.
        try {
            Intent intent = new Intent();
            intent.setClass(this, PosDownloaderAfterLogin.class);
            intent.putExtra("SyncIntentExtraName", PosDownloaderAfterLogin.EXTRA_LOGOUT);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    private void productSortTop(ProductEntity product, int index, CharSequence name) {
        // Only product and index go to the presenter; name is not used.
        mPresenter.setProductSortTop(product, index);
    }

    private void queryBarcodeLibrary() {
        // Shows the waiting dialog first, so getData finds it showing.
        getWaitingDialog().show();
        new DataThread().start();
    }

    private class DataThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Stores its name as newest before looking up.
            threadNameLast = this.getName(); // 新线程
            getData(this.getName());
        }
    }

    private void queryLocalMessageServiceMessage() {
        // Queries message ids on io and each server message; a failure disables the local message
        // service.
        destroyDisposable.add(Observable.fromCallable((Callable<List>) () -> {
            LocalMessageModel messageModel = new LocalMessageModel(RootApplication.getAppContext());
            List<Pair<Long, String>> messages = messageModel.queryMessageIds();
            messageModel.close();
            return messages;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<List>) messages -> {
            for (Iterator iterator = messages.iterator(); iterator.hasNext(); ) {
                Pair pair = (Pair) iterator.next();
                queryServerMessage(NumberParser.parseLong((String) pair.second));
            }
        }, (Consumer<Throwable>) e -> RootApplication.getPreferences().setLocalMessageServiceEnabled(false)));
    }

    private void pendOrder() {
        // A new order asks for a name, and its number is the current time in ms. An editing order
        // keeps id, number and name.
        if (this.editingPendingOrder == null) {
            final GradeNameDialog pendingNameDialog = new GradeNameDialog(getActivity());
            pendingNameDialog.setCallback(new GradeNameDialog.GradeNameCallback() {
                @Override
                public void onConfirm(final String name) {
                    changeMemberPriceToPrice();
                    // Sale pricing is restored before building the held order.
                    PendingOrder pendingOrder = createPendingOrder(selectedAdapter.getmPosActivityProductBeanList());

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
            PendingOrder pendingOrder = createPendingOrder(selectedAdapter.getmPosActivityProductBeanList());
            // Re-pending an order that is already being edited keeps its id, number and name.
            // editingPendingOrder is cleared before the update, so the next pend creates a new
            // order.
            pendingOrder.order.id = editingPendingOrder.id;
            pendingOrder.order.orderNumber = editingPendingOrder.orderNumber;
            pendingOrder.order.name = editingPendingOrder.name;
            editingPendingOrder = null;
            editPendingOrder(pendingOrder);
        }
    }

    private void promptBeforeQuit() {
        // ESC presses cancel and confirm keys press OK, both on key-up; returning false lets the
        // dialog also see the key.
        quitConfirmDialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                posShutDown();
            }

            @Override
            public void onNeutral() {
            }
        });
        quitConfirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                        if (quitConfirmDialog != null) {
                            quitConfirmDialog.getCancelButton().performClick();
                        }
                    }
                    if (ToastUtil.isConfirmKey(keyCode)) {
                        if (quitConfirmDialog != null) {
                            quitConfirmDialog.getConfirmButton().performClick();
                        }
                    }
                }
                return false;
            }
        });
        quitConfirmDialog.setTitleText(getString(com.ixsalia.db.R.string.lqj_exit_all));
        quitConfirmDialog.setMessage(getString(R.string.pos_shut_down));
        quitConfirmDialog.getCancelButton().setText(getString(com.ixsalia.db.R.string.lqj_cancel));
        quitConfirmDialog.getConfirmButton().setText(getString(com.ixsalia.db.R.string.lqj_ok));
        quitConfirmDialog.show();
    }

    private Set<Long> intersectOrders(@Nullable JSONObject json1, @Nullable JSONObject json2, boolean isRefund) throws JSONException {

        // Returns ids present in both snapshots' "pending" arrays, or "refund" when isRefund, in
        // json1 order. Example: [5, 7] and [7, 9] give {7}.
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
        // Ignores an empty card or the chosen member's own card.
        ToastUtil.debugToast("读取到的卡号是：" + card);

        VipEntity vipEntity = settlementDialog.get().getVip();
        String memberCard = null;
        if (vipEntity != null) {
            memberCard = vipEntity.card;
        }
        if (!card.isEmpty() && (vipEntity == null || !card.equals(memberCard))) {

            //读卡的时候 选中会员
            VipDao vipDao = new VipDao(this);
            //是否已经锁定
            boolean isBlock = false;
            // Searches cards containing the number, up to 5.
            Cursor vipCursor = vipDao.queryByCard("%" + card + "%", 5, 1);
            int countVip = vipCursor.getCount();
            if (countVip == 1) {
                vipCursor.moveToNext();
                // One match: a status of 380003 is refused with the locked toast; otherwise it is
                // applied.
                if (vipCursor.getInt(vipCursor.getColumnIndex("nSpareField1")) == 380003) {
                    isBlock = true;
                }

                if (isBlock) {
                    ToastUtil.show(com.ixsalia.meituan.R.string.pos_member_card_lock);//会员卡已锁定
                    vipCursor.close();
                    vipDao.close();
                    return;
                }

                VipEntity vipToSettlement = VipEntityMapper.fromCursor(vipCursor);
                vipCursor.close();
                vipDao.close();

                setVipToSettlement(vipToSettlement, false);
                return;
            } else if (countVip > 1) {
                vipDialog.setSearchCard(card);
            }
            vipCursor.close();
            vipDao.close();
            showMemberSelectionDialog();
        }
    }

    private boolean isServerProductStockCacheValid(ArrayList<PosActivityProductEntity> products) {
        // The cache is valid only when it holds every product id now in the cart.
        for (Long productId : ShopSyncHelper.sumSalesVolumesById(products).keySet()) {
            if (!serverProductStock.containsKey(productId)) {
                return false;
            }
        }
        return true;
    }

    private boolean isTemporarilyUnavailable(ProductEntity productEntity) {
        // A null product is never unavailable.
        return productEntity != null &&
                productEntity.getStatus() == RetailProductBusinessModel.STATUS_SOLD_OUT;
    }

    private boolean isUserVipPrice() {
        // Member pricing needs both the setting and a chosen member.
        return isOpenMemberPrice && isSelectMember;
    }

    private boolean isNfcNotEmpty() {
        // True when the NFC reader exists and has a card.
        return nfcReadCard != null && nfcReadCard.card != null;
    }


    /**
     * Tiles per grid page, used by removeProduct to trim data past the last page.
     */
    private static final int MAX_SHOW_PRODUCTS_NUM = 16;// 商品列表每页最多展示的个数


    private void refreshProductInfo(boolean onlyCurrent) {
        // The current grid page always redraws; onlyCurrent false also reapplies promotions to the
        // cart and rebuilds the entity.
        posMainProductAdapter.refreshCurrentPage();
        if (!onlyCurrent) {
            selectedAdapter.applyProductPromotions(mPromotionPresenter, !settlementDialog.get().isShowing());
            selectedAdapter.notifyDataSetChanged();
            newPosActivitySettlementEntity();
        }
    }

    private void refreshVipInfo() {
        // Shows the member bar with name, phone, total spend and points, or the empty entry when
        // no member.
        VipEntity entity = settlementDialog.get().getVip();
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
        // The app's own attach action joins the system USB actions, card reads, permission and
        // card-reader changes.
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
        // Starts the order sync thread with the application context.
        new com.ixsalia.pos.industry.weiorder.WeiOrderSyncThread(getApplicationContext()).start();
    }

    /**
     * 注册自动备份数据
     */
    private void registAutoBackup() {
        String backupTime = RootApplication.getPreferences().getAutoBackupTime();
        int backupSecondOfHour = !TextUtils.isEmpty(backupTime) ? Integer.parseInt(backupTime) % 3600 : 0;
        long currentTimeMillis = System.currentTimeMillis();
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
        // Heartbeat every hour.
        com.ixsalia.network.DeviceHeartbeat heartbeat = com.ixsalia.network.DeviceHeartbeat.getInstance();
        heartbeat.init(getApplicationContext(), DateUtils.HOUR_IN_MILLIS);
        heartbeat.start();
    }

    private void registerReceiver() {
        // All data-change actions share one receiver; the time receiver listens to ticks, time and
        // date changes.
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
        registerReceiver(timeTickReceiver, timeIntentFilter);

        registerAppReceiver(takeAwayReceiver, new IntentFilter("MainTakeOutBroadReceiver"));

        registerAppReceiver(accountReceiver, new IntentFilter("pos_change_account"));

        registerAppReceiver(otherReceiver, new IntentFilter("action_openbox"));

        registerAppReceiver(csReplyReceiver, new IntentFilter("customer_service_reply"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 receivers are not exported, so only this app's broadcasts arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void registerSmsReceiver() {
        // Reuses the receiver object across registrations.
        if (smsReceiver == null) {
            smsReceiver = new SmsReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SMS_QUANTITY_LEFT_RECEIVER");
        registerAppReceiver(smsReceiver, intentFilter);
    }

    private void registerStockWaringReceiver() {
        // Reuses the receiver object across registrations.
        if (mStockWaringReceiver == null) {
            mStockWaringReceiver = new StockWaringReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("STOCK_WARING_RECEIVER");
        registerAppReceiver(mStockWaringReceiver, intentFilter);
    }

    private void registerWallet() {
        // Both callbacks refresh the wallet state, so it is refreshed whether the wallet initialisation
        // succeeds or fails.
        if (AppSettings.getInstance().shouldInitWalletWithCallback()) {
            WalletInitializer.init(RootApplication.getInstance(), new WalletInitializer.Callback() {
                @Override
                public void onSuccess() {
                    WalletService.refresh();
                }

                @Override
                public void onFailure() {
                    WalletService.refresh();
                }
            });
        } else {
            Schedulers.io().scheduleDirect(() -> WalletService.refresh());
        }
    }

    private void removeProduct(int position) {
        // Removes one tile after a delete without reloading. Page state is read before counts
        // drop. On the last page the tile is removed, and if a page disappears the view may step
        // back and data past totalPages × 16 is trimmed. Example: removeDataFrom(2 × 16) keeps
        // positions 0 to 31.
        int originCurrentPage = rvProductList.getCurrentPage();
        int maxPageNo = pageNum.getTotalPages() - 1;
        final boolean isLastPageSelected = originCurrentPage == maxPageNo;
        final boolean isOnLastPage = pageNum.isOnLastPage();
        pageNum.reduceTotalItemCount();
        posMainProductAdapter.decrementItemCount();
        final boolean isHaveSelectPage = pageNum.isLastPageSelected();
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
                posMainProductAdapter.removeDataFrom(pageNum.getTotalPages() * MAX_SHOW_PRODUCTS_NUM);
            }
        } else {
            // On an earlier page, one product after the current total is fetched to refill, the
            // tile removed, and an empty trailing page trimmed.
            mPresenter.queryProductByType(selectedProductTypeEntitys, false, posMainProductAdapter.getTotalCount(), 1, false, true);
            posMainProductAdapter.removeItem(position, true);
            if (posMainProductAdapter.getData().size() > MAX_SHOW_PRODUCTS_NUM &&
                    posMainProductAdapter.isTailEmpty(pageNum.getTotalPages() * MAX_SHOW_PRODUCTS_NUM - MAX_SHOW_PRODUCTS_NUM)) {
                pageNum.refreshCurrentPage();
                posMainProductAdapter.removeDataFrom((pageNum.getTotalPages() - 1) * MAX_SHOW_PRODUCTS_NUM);
            }
        }
    }

    private void resetProductStockSufficientState(boolean needRefresh) {
        // Marks every cart line sufficient; the cart redraws only when one changed or a redraw was
        // asked for.
        boolean needUpdate = false;
        for (PosActivityProductEntity product : selectedAdapter.getmPosActivityProductBeanList()) {
            if (!product.isProductStockSufficient()) {
                product.setProductStockSufficient(true);
                needUpdate = true;
            }
        }
        if (needRefresh || needUpdate) {
            selectedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 记录正在编辑的挂单
     */
    private void saveEditingPendingOrder(PendingOrder pendingOrder) {
        // The held order's editing record becomes the current editing order.
        editingPendingOrder = pendingOrder.editingOrder;
    }

    /**
     * 保存一个新挂单
     */
    private void saveNewPendingOrder(PendingOrder pendingOrder) {
        boolean pendingOrderSuccess;
        // Saves with the current time. Success reports count + 1, plays a sound, clears cart and
        // member and prints unless hold printing is off.
        PendingOrderDao dao = new PendingOrderDao(this);
        long time = System.currentTimeMillis();
        pendingOrderSuccess = dao.save(pendingOrder, time);
        dao.close();
        if (!pendingOrderSuccess) {
            com.ixsalia.util.common.ToastUtil.instance.showToast(PosActivity.this, getString(R.string.pos_hold_order_fail));
        } else {
            sendHoldOrder(true);
            com.ixsalia.util.common.ToastUtil.instance.showToast(PosActivity.this, getString(R.string.pos_hold_success));
            HoldSoundPlayer.getInstance(this).play();
            selectedAdapter.clearAll(true);
            setVipToSettlement(null, true);


            PrintMonitor2 monitor2 = PrintMonitor2.getInstance();
            PrintManager manager = PrintManager.INSTANCE;
            // Failed receipt jobs show a toast on the main thread.
            if (!AppSettings.getInstance().isHoldPrintDisabled()) {
                ArrayList<PrintContent> printContentList = ReceiptPrintModel.getInstance(this).buildPrintContents(pendingOrder);
                for (PrintJob job : ReceiptPrintModel.getInstance(this).buildPrintJobs(printContentList)) {
                    job.setCallback(new PrintJob.Callback() {
                        @Override
                        public void onStatusChanged(PrintJob printJob, int status) {
                            // 打印失败时提示
                            if (job.getStatus() == PrintJob.STATUS_FAILED) {
                                PrintTableUtil.postOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        com.ixsalia.util.common.ToastUtil.instance.showToast(getActivity(), getActivity().getString(com.ixsalia.vip.R.string.printer_notify_receipt_print_failed));
                                    }
                                });
                            }
                            monitor2.addJob(job);
                        }
                    });
                    manager.print(job);
                }
            }
        }
    }

    private void saveReturnedInfo() {
        // The return info dialog is built once and not shown twice.
        if (infoDialog == null) {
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

    /**
     * Searches the barcode from page 0 and acts on the result count. A single result whose barcode
     * differs from the scan counts as several.
     */
    private void scanBarcode(String sBarcode) {
        // Every barcode search starts again from the first page (page 0).
        nPage = 0;
        this.sBarcode = sBarcode;
        printLog("scanBarcode " + "查询前 " + sBarcode);
        ArrayList<ProductEntity> productEntity = getProductInfoByBarcode();
        printLog("scanBarcode " + "查询后 " + sBarcode);
        int searchResultNum = productEntity.size();
        if (searchResultNum == 1 && !sBarcode.equals(productEntity.get(0).barcode)) {
            // 只有一个结果，但条码不相同（可能是关键字匹配到了商品名称或者拼音），按多个结果处理
            searchResultNum = 2;
        }
        // Zero or one result closes an open result list.
        if ((searchResultNum == 0 || searchResultNum == 1) && topViewShowing) {
            toggleTopView(false);// 隐藏搜索结果区域
        }

        if (searchResultNum == 0) {//没有搜索结果
            // No result: a matching scale barcode, with scale barcodes on, is decoded; a code of 8
            // or more characters with create permission goes to the barcode library; anything else
            // shows a toast and clears input.
            if (checkScaleCode(sBarcode) && LQKConfiguration.getInstance().isScaleBarcodeEnabled()) {// 判断该编码是否来自电子秤
                PosActivityProductEntity posEntity = getProductInfoByScaleCode(sBarcode);
                if (posEntity != null) {// 电子秤编码规则解析后，在数据库查到了结果
                    printLog("scanBarcode " + "清空前0 " + sBarcode);
                    addProductInList(posEntity);
                    initialBarcodeEditText();
                    printLog("scanBarcode " + "清空后0 " + sBarcode);
                } else {
                    com.ixsalia.util.common.ToastUtil.instance.showToast(PosActivity.this, com.ixsalia.db.R.string.pos_main_no_this_product);
                    isConfirm = false;
                    printLog("scanBarcode " + "清空前1 " + sBarcode);
                    et_search.setText("");
                    updateSettleRL();
                    printLog("scanBarcode " + "清空后1 " + sBarcode);
                }
            } else if (sBarcode.length() >= 8 && permissionUserEntity.productPermission.getHasProductCreatePermission()) {
                queryBarcodeLibrary();
            } else {
                printLog("scanBarcode " + "清空前2 " + sBarcode);
                com.ixsalia.util.common.ToastUtil.instance.showToast(PosActivity.this, com.ixsalia.db.R.string.pos_main_no_this_product);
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
            // Several results open the list with the first row checked.
            isConfirm = true;
            switchTopViewStatus(2);
            mPosRetailResultListBaseAdapter = new ProductSearchAdapter(PosActivity.this, productEntity);
            mPosRetailResultListBaseAdapter.setShowImages(LQKConfiguration.getInstance().isShowProductImage());
            lvSearchedProductList.setAdapter(mPosRetailResultListBaseAdapter);
            lvSearchedProductList.setOnItemClickListener(oclPosSelectListener);
            nProductSelectedIndex = 0;
            lvSearchedProductList.setItemChecked(nProductSelectedIndex, true);// 默认选中第一个
            toggleTopView(true);// 展现搜索结果列表
        }
    }

    private void searchBarcodeInput() {
        final String barcode = et_search.getText().toString().trim();
        // A URL opens the web view and clears input.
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
            // A visible result list picks its checked row.
            int namePosition = lvSearchedProductList.getCheckedItemPosition()
                    - lvSearchedProductList.getHeaderViewsCount();
            lvSearchedProductList.performItemClick(null, namePosition, 0);
            return;
        }

        // With the finish button hidden, the settle button handles the search.
        if (settlementFinishButton.getVisibility() == View.GONE) { //结算完成按钮隐藏时
            settlementButton.performClick(); //执行点击
            return;
        }

        // After settlement, the screen resets but keeps the typed text, then searches it directly.
        bInitialBarcodeEditText = false;
        initValueAfterSettlement(false, false);
        bInitialBarcodeEditText = true;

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

    /**
     * Moves the search check down one, stopping at the last row. In the cart the ListView check
     * goes to the adapter's checked position plus 2, stopping at the last line.
     */
    private void selectDown() {
        // 搜索结果的选择
        if (searchResult.getVisibility() == View.VISIBLE) {
            if (mPosRetailResultListBaseAdapter == null) {
                return;// 没有搜索结果，不需要选择
            }
            if (nProductSelectedIndex == mPosRetailResultListBaseAdapter.getCount() - 1) {
                return;// 已经是最后一个了，不需要选择
            }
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
        int position = selectedAdapter.getCheckedPosition();
        if (position == selectedAdapter.getCount() - 1) {// 当前选中的是最后一个
            return;
        }
        selectedListView.setItemChecked(position + 2, true);
    }

    /**
     * Moves the search check up one, stopping at the first row; in the cart, position 0 stops it.
     */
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
        int index = selectedAdapter.getCheckedPosition();
        if (index == 0) {
            //已经是第一个了，不需要选择
            return;
        }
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
        // The held count is read from the button's tag; a missing tag counts 0.
        try {
            count = (Integer) takeOrdersCountButton.getTag();
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }
        //如果是新增挂单数量则为挂单数量+1
        if (holdOrder) {
            count++;
        }

        //遍历所有商品 进行金额与数量统计
        double amount = 0.0;
        // Sums amount and volume over the cart lines.
        double sales = 0.0;
        for (PosActivityProductEntity product : selectedAdapter.getmPosActivityProductBeanList()) {
            //金额统计
            amount += product.getAmount();
            //数量统计
            sales += product.getSalesVolumes();
        }
        // Sends amount, volume and count as strings.
        com.ixsalia.reporter.HoldOrderReporter.send(this, amount + "", sales + "", count + "");
    }

    /**
     * Detects a decimal place change, shows the add footer, resets category search and applies the
     * member price setting.
     */
    private void setConfiguration() {
        CommonUtil.log("这里是收银界面，之前的小数点：" + curDecimalPoint + ",现在的小数点位数：" + RootApplication.dbVersion);
        isChangeDecimalPoint = curDecimalPoint != RootApplication.dbVersion;
        if (isChangeDecimalPoint) {
            curDecimalPoint = RootApplication.dbVersion;
        }

        ClothesAutoSaleSettings autoSaleSettings = new ClothesAutoSaleSettings(this);
        boolean isShowAddProduct = autoSaleSettings.isHoldEnabled(false);
        autoSaleSettings.close();
        selectedAdapter.setShowAddFooter(isShowAddProduct);
        showProductType();

        // A changed member price setting flags a product and price refresh.
        isOpenMemberPrice = !LQKConfiguration.getInstance().isMemberPriceDisabled();
        changeOpenMemberPrice(isOpenMemberPrice);
        // 判断是否需要刷新商品列表(会员价与原价)
        if (currentMemberPrice != isOpenMemberPrice) {
            isChangeDataProduct = true;
            isChangeMemberPriceState = true;
        }
        currentMemberPrice = isOpenMemberPrice;

    }

    /**
     * When the experience button shows, a GONE rapid button becomes INVISIBLE to keep its slot;
     * when it hides, only an INVISIBLE rapid button goes back to GONE.
     */
    private void setExperienceAScanCodePaymentViewVisibility(boolean visible) {
        tvExperienceAScanCodePayment.setVisibility(visible ? View.VISIBLE : View.GONE);
        tvExperienceAScanCodePayment.setSelected(true);
        tvExperienceAScanCodePayment.setActivated(true);

        if (visible) {
            if (rapidSettlementButton.getVisibility() == View.GONE) {
                rapidSettlementButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (rapidSettlementButton.getVisibility() == View.INVISIBLE){
                rapidSettlementButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows only when the imprest flag is "0"; the shift start is stored as 1 ms before now.
     */
    private void setImprestDialog() {
        if ("0".equals(getIxsaliaPreferenceManager().getImprestFlag())) {
            String staffId = getIxsaliaPreferenceManager().getUserId();
            long time = System.currentTimeMillis() - 1;
            getIxsaliaPreferenceManager().setShiftStartTime(time);
            AppLog.log("填写备用金上班时间", "员工ID" + staffId + "setImprestDialog() called" + time);
            ImprestDialog imprestDialog = new ImprestDialog(this, com.ixsalia.db.R.style.dialog_fullscreenTranslucent);
            imprestDialog.setContentView(View.inflate(this, R.layout.pos_imprest_10500, null));
            imprestDialog.show();
        }
    }

    /**
     * Counts above 99 show "99+"; zero or less hides the dot.
     */
    private void setLatestNews(int num) {
        //设置收到线上消息的小圆点
        titleL.setDotText(num > 99 ? "99+" : String.valueOf(num));
        if (num <= 0) {
            titleL.setDotVisible(false);
        } else {
            titleL.setDotVisible(true);
        }
    }

    /**
     * The hint shows with a warning and posEnabled; the first info row shows with a visible
     * printer slot or a warning.
     */
    private void setStockWarningView(){
        llWarningHint.setVisibility(bHasWarning && permissionUserEntity.posEnabled ? View.VISIBLE : View.GONE);
        ll_warning_info_one.setVisibility(printerViews[0].getVisibility() == View.VISIBLE || bHasWarning ? View.VISIBLE : View.GONE);
        llWarningHint.setActivated(!bHasWarning);
        llWarningHint.setSelected(!bHasWarning);

    }

    @Deprecated
    private void showPopUpWindow(View btnMore) {
        // Dims the window to 0.7 while the menu is open; dismissing restores 1.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.7f;
        lp.dimAmount = 0.7f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
        if (null == popupWindow) {
            View popupWindowView = View.inflate(this, R.layout.pos_main_more_10500, null);
            LinearLayout ll_open_cash = (LinearLayout) popupWindowView.findViewById(R.id.ll_open_cash);
            ll_open_cash.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    EventTracker.onEvent(PosActivity.this, "开钱箱");
                    openCashBox();
                    popupWindow.dismiss();
                }
            });
            if (!hasOpenBoxAuthPermission) {
                ll_open_cash.setVisibility(View.GONE);
            }

            View cashFlow = popupWindowView.findViewById(R.id.cash_flow);
            if (getActivity().getResources().getBoolean(R.bool.has_cash_flow)) {
                cashFlow.setOnClickListener(new ActivityStartClickListener(getActivity(), CashFlowReport.class));
            } else {
                cashFlow.setVisibility(View.GONE);
            }
            LinearLayout ll_pos_cloud_service = (LinearLayout) popupWindowView.findViewById(R.id.ll_pos_cloud_service);
            ll_pos_cloud_service.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    EventTracker.onEvent(PosActivity.this, "云服务");
                    Intent intent = new Intent(PosActivity.this, Sync.class);
                    startActivity(intent);
                    popupWindow.dismiss();
                }
            });
            LinearLayout ll_pos_send_log = (LinearLayout) popupWindowView.findViewById(R.id.ll_pos_send_log);
            ll_pos_send_log.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    LogZipUtil.INSTANCE.uploadLogInBackground();
                    popupWindow.dismiss();
                }
            });
            //销售单
            View llSaleReturn = popupWindowView.findViewById(R.id.ll_pos_navigation_bar_sale_return);
            // Tap opens sales records; long-press asks for return details when required, else
            // toggles return mode.
            llSaleReturn.setOnClickListener((v) -> {
                TrackViewHelper.trackViewOnClick(v);
                startActivity(new Intent(PosActivity.this, TransactionReport.class));
                popupWindow.dismiss();
            });
            llSaleReturn.setOnLongClickListener(v -> {
                if (AppSettings.getInstance().isReturnInfoRequired()) {
                    saveReturnedInfo();
                } else {
                    freeReturn();
                }

                return true;
            });
            //重打
            LinearLayout rePrint = (LinearLayout) popupWindowView.findViewById(R.id.ll_pos_navigation_bar_reprint);
            rePrint.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    EventTracker.onEvent(PosActivity.this, "重打小票");
                    rePrint();
                    popupWindow.dismiss();
                }
            });

            //交接班
            LinearLayout shift = (LinearLayout) popupWindowView.findViewById(R.id.ll_pos_navigation_bar_shift);
            shift.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    EventTracker.onEvent(PosActivity.this, "交接班");
                    // Shift permission opens the shift screen; without it, quitting is offered as
                    // the shift.
                    PermissionChecker permissionChecker = new PermissionChecker(PosActivity.this);
                    boolean hasShift = permissionChecker.hasShiftPermission();
                    permissionChecker.close();
                    if (hasShift) {
                        Intent intent = new Intent(PosActivity.this, ShiftActivity.class);
                        startActivity(intent);
                        popupWindow.dismiss();
                    } else {
                        confirmShift();
                        popupWindow.dismiss();
                    }
                }
            });
            //注销登陆
            LinearLayout logout = (LinearLayout) popupWindowView.findViewById(R.id.ll_pos_navigation_bar_quit_10500);
            logout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    EventTracker.onEvent(PosActivity.this, "注销登陆");
                    HoldOrderReporter.report(PosActivity.this);
                    promptBeforeQuit();
                    popupWindow.dismiss();
                }
            });

            //在线服务
            LinearLayout llCustomerService = (LinearLayout)popupWindowView.findViewById(R.id.ll_pos_customer_service);
            llCustomerService.setVisibility(View.GONE);
            llCustomerService.setOnClickListener(v2 -> {
                TrackViewHelper.trackViewOnClick(v2);
                EventTracker.onEvent(getActivity(), "客户服务");
                startActivity(new Intent(getActivity(), CustomerServiceActivity.class));
                popupWindow.dismiss();
            });

            //查询库存
            ((LinearLayout) popupWindowView.findViewById(R.id.ll_pos_searche_product_stock)).setOnClickListener(v2 -> {
                TrackViewHelper.trackViewOnClick(v2);
                EventTracker.onEvent(getActivity(), "查询库存");
                startActivity(new Intent(getActivity(), PosActivityStockSearchActivity.class));
                popupWindow.dismiss();
            });

            LinearLayout llUserFeedback = (LinearLayout)popupWindowView.findViewById(R.id.ll_pos_navigation_user_feedback);
            final View hintView = popupWindowView.findViewById(R.id.pos_main_more_function_hint);
            llUserFeedback.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);
                    EventTracker.onEvent(PosActivity.this, "用户反馈");
                    hintView.setVisibility(View.GONE);
                    if (NetworkUtil.isNetworkAvailable(PosActivity.this)) {
                        startFeedback();
                    } else {
                        com.ixsalia.util.common.ToastUtil.INSTANCE.showToast(PosActivity.this, PosActivity.this.getString(com.ixsalia.db.R.string.pos_feedback_network_not_ok));
                    }
                    popupWindow.dismiss();
                }
            });
            // Built once, focusable, with a transparent background.
            popupWindow = new PopupWindow(popupWindowView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setAnimationStyle(com.ixsalia.db.R.style.PopupAnimation);
        }
        int[] location = new int[2];
        btnMore.getLocationOnScreen(location);
        if (hasNewReply && null != popupWindow) {
            //有新的消息提醒
            popupWindow.getContentView().findViewById(R.id.pos_main_more_function_hint).setVisibility(View.VISIBLE);
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                lp.dimAmount = 1f;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                getWindow().setAttributes(lp);
            }
        });
        // Shown to the right of the button plus 1 dp, a third of its height down.
        popupWindow.showAtLocation(btnMore, Gravity.NO_GRAVITY, location[0] + btnMore.getWidth() + DensityUtil.dip2px(getApplicationContext(), 1.0f), location[1] + btnMore.getHeight() / 3);
    }

    //服装的选择，会有弹出框，选择颜色和尺码的。
    private void showClothesSearchDialog(List<ProductEntity> result) {
        // The picked product goes into the cart; stock is fetched when shown.
        ClothesSearchResultDialog clothesSearchResultDialog = new ClothesSearchResultDialog(this, result);
        clothesSearchResultDialog.setSelectedCallback(productItem -> {
            addProductInList(productItem);
            return null;
        });
        clothesSearchResultDialog.showAndFetchStock();
    }

    /**
     * Confirming deletes the product with its siblings under the same parent.
     */
    private void showDeleteProductConfirmDialog(final ProductEntity productEntity, final int position) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(PosActivity.this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                mPresenter.deleteProducts(getProductsForOperation(productEntity), position);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onNeutral() {
            }
        });

        confirmDialog.setTitleText(getString(com.ixsalia.db.R.string.pos_dialog_title_prompt));
        confirmDialog.setMessage(getString(R.string.product_delete_confirm));
        confirmDialog.setNegativeText(getString(com.ixsalia.db.R.string.lqj_cancel));
        confirmDialog.setPositiveText(getString(com.ixsalia.vip.R.string.promotion_delete));
        confirmDialog.show();
    }

    @Deprecated
    private void showMemberSelectionDialog() {
        // The current member's card presets the search; otherwise it is cleared.
        VipEntity member = settlementDialog.get().getVip();
        if (member != null) {
            vipDialog.setSearchCard(member.card);
        } else {
            vipDialog.clearSearchCard();
        }
        vipDialog.show();
    }

    /**
     * Replaces any running interval. With auto backup on, a backup runs on io every period from
     * initNetwork, in hours, starting one period from now.
     */
    private void settingAutoBackUp() {
        //关闭上一个定时器
        if (autoBackUpSubscribe != null){
            if (!autoBackUpSubscribe.isDisposed()) {
                autoBackUpSubscribe.dispose();
            }
            destroyDisposable.remove(autoBackUpSubscribe);
        }
        if(RootApplication.getDbHelper().isAutoBackupEnabled()){
            long delay = RootApplication.getDbHelper().initNetwork();
            autoBackUpSubscribe = Observable.interval(delay, delay, TimeUnit.HOURS, Schedulers.io())
                    .map((Function<Long, String>) tick -> BackupHelper.backup())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<String>) result -> {
                    });
            destroyDisposable.add(autoBackUpSubscribe);
        }
    }

    /**
     * Reloads products, shows the finish button, deletes the editing held order from storage and
     * hides the experience button when scan payment is off.
     */
    private void settlementFinish() {
        initSelectedProductTypeProduct();
        settlementFinishButton.setVisibility(View.VISIBLE);
        if (null != presentation) {
            presentation.getDisplayView().setSettlementFinished(true);
        }

        if (null != editingPendingOrder) {
            ProductDocQuery2 productDocQuery = new ProductDocQuery2(this);
            productDocQuery.deleteOrder(editingPendingOrder.orderId);
            productDocQuery.close();
            editingPendingOrder = null;
        }
        TimeIntervalSingle.INSTANCE.clearIgnoreSettlementOrderNo();

        if (tvExperienceAScanCodePayment != null && tvExperienceAScanCodePayment.getVisibility() == View.VISIBLE && !RootApplication.getDbHelper().isScanCodePaymentEnabled()) {
            setExperienceAScanCodePaymentViewVisibility(false);
        }
    }

    /**
     * @return 如果需要查询 商品在 服务端的最新库存，返回 {@code true}
     */
    private boolean shouldQueryServerProductStockBeforeSettlement() {
        // Reads the server stock check setting.
        return LQKConfiguration.getInstance().isQueryServerStockBeforeSettlement();
    }

    private void showChainMobilePayBindHintDialog() {

        // Shows the bind hint unless it already shows.
        if(!chainMobilePayBindHintDialog.get().isShowing()) {
            chainMobilePayBindHintDialog.get().show();
        }
    }

    /**显示"更多"按钮弹框*/
    private void showMoreDialog() {
        // Built once. Help opens a browser page, https from API 26; other items call the matching
        // actions.
        if (posMoreDialog == null) {
            posMoreDialog = new MoreMenuDialog(PosActivity.this, com.ixsalia.db.R.style.dialog_fullscreenTranslucent, new MoreMenuCallback() {
                @Override
                public void onHelp() {
                    //跳转网页
                    String url;
                    if (AppSettings.getInstance().useAlternateHelpSite()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            url = "https://help-a.example";
                        } else {
                            url = "http://help-a.example";
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            url = "https://help-b.example";
                        } else {
                            url = "http://help-b.example";
                        }
                    }
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void onRePrint() {
                    PosActivity.this.rePrint();
                }

                @Override
                public void onFeedback() {
                    startFeedback();
                }

                @Override
                public void onFreeReturn() {
                    updateExperienceAScanCodePaymentViewVisibility();
                    freeReturn();
                }

                @Override
                public void onOpenCashBox() {
                    openCashBox();
                }

                @Override
                public void onShift() {
                    //交接班
                    confirmShift();
                }

                @Override
                public void onSaveReturnedInfo() {
                    saveReturnedInfo();
                }

                @Override
                public void onQuit() {
                    promptBeforeQuit();
                }
            });
        }
        // Cash box visibility follows the permission each time.
        posMoreDialog.setOpenCashVisible(hasOpenBoxAuthPermission);
        if(!posMoreDialog.isShowing()) {
            posMoreDialog.show();
        }
    }

    private void showPosHoldDialog() {
        // Built once with holdOrderCallback. The editing order's id is passed so the dialog can
        // mark it, or null.
        if (mPosHoldDialog == null) {
            mPosHoldDialog = new HoldOrderDialog(PosActivity.this);
            mPosHoldDialog.setHoldOrderCallback(holdOrderCallback);
        }
        if (null != editingPendingOrder) {
            mPosHoldDialog.setEditingOrderId(ToastUtil.parseLong(editingPendingOrder.orderId));
        } else {
            mPosHoldDialog.setEditingOrderId(null);
        }
        mPosHoldDialog.show();
    }

    private void setVipToSettlement(VipEntity entity, boolean bWeChat) {

        // No member clears member mode. A member gets discount 100 unless its rank supplies a name
        // and discount.
        if (entity == null) {
            isSelectMember = false;
            changeSelectMember(false);
            memberFlag = false;
        } else {
            isSelectMember = true;
            changeSelectMember(true);
            memberFlag = true;

            entity.discount = 100.0;
            MemberRankDiscount memberRankDiscount = getMemberRankDiscount(entity.levelNumber);
            if (null != memberRankDiscount) {
                entity.levelName = memberRankDiscount.getRankName();
                entity.discount = memberRankDiscount.getRankDiscount();
            }
            CommonUtil.println("选中会员时的折扣：" + entity.discount);
        }
        selectedAdapter.setVip(entity);

        // The cart, both dialogs and the member bar all get the member.
        refreshProductInfo(bWeChat);
        if (!settlementDialog.get().isShowing()) {
            refreshProductInfo(bWeChat);
        }
        settlementDialog.get().setVip(entity);
        //快速结算中也需要在此时刷新vip
        rapidSettlementDialog.get().setCustomer(entity);

        //log
        if (null != entity) {
            TrackLogger.trackSelectVip(entity);
        }

        refreshVipInfo();
    }

    private void showOneMessage(final PushMessageEntity message) {
        // Notices and activities show only with an id above the last shown of their type; type 2
        // always shows, and only while this screen is on top.
        if (message.getType().intValue() == 0 && message.getId() > LQKConfiguration.getInstance().getLastShownNoticeId()
                || message.getType().intValue() == 1 && message.getId() > LQKConfiguration.getInstance().getLastShownActivityId()
                || message.getType().intValue() == 2) {
            //只在收银页面位于前台时弹出
            if (!CommonUtil.isTopActivity(getActivity(), PosActivity.class.getName())) {
                return;
            }
            ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent(PosActivity.this, HelpWebViewActivity.class);
                    intent.putExtra("url", message.getUrl());
                    intent.putExtra("title", message.getTitle());
                    PosActivity.this.getActivity().startActivity(intent);
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onNeutral() {
                }
            });
            confirmDialog.setTitleText(message.getTitle());
            confirmDialog.setMessage(message.getContent());
            confirmDialog.setPositiveText(getString(com.ixsalia.db.R.string.go_to_detail));
            confirmDialog.setNegativeText(getString(com.ixsalia.db.R.string.pos_dialog_button_ok));
            // The id is recorded when shown so it will not repeat.
            confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    //记录已弹出的消息，避免重复提醒
                    if (message.getType().intValue() == 0) {
                        LQKConfiguration.getInstance().setLastShownNoticeId("" + message.getId());
                    } else if (message.getType().intValue() == 1) {
                        LQKConfiguration.getInstance().setLastShownActivityId("" + message.getId());
                    }
                }
            });
            if (CommonUtil.isTopActivity(getActivity(), PosActivity.class.getName())) {
                confirmDialog.show();
            }
        }
    }

	private void showQueryProductView() {
		// Built once with the search box; a pick adds and clears input, a cancel hides and
		// unchecks the keyboard.
		if (posActivityProductQuery == null){
			posActivityProductQuery = new ProductQueryPanel(this, findViewById(com.ixsalia.vip.R.id.product_query_l), et_search, new ProductQueryPanel.SearchCallback() {
				@Override
				public void onProductPicked(ProductEntity product) {
					addProductInList(product);
					initialBarcodeEditText();
				}

				@Override
				public void onSearchCancelled() {
					hideQueryProductView();
					iv_keyBoard.toggle();
				}
			});
		}
		posActivityProductQuery.showPanel();
		product_body_c.setVisibility(View.GONE);
	}

	/**
	 * 商品点击操作的提示
	 */
	private void showProductHint(View keyboard) {
		// Shown below the first cart row; dismissal marks it shown for good.
		if (ToastUtil.isActivityInvalid(PosActivity.this)) {
			return;
		}
		Spanned msg = HtmlFormatter.format("%s<br>%s", new String[] {
				getString(R.string.pos_hint_product_click),
				getString(R.string.pos_hint_product_click_other)
		}, new HtmlFormatter.ColorSpanSpec[] {
				HtmlFormatter.ColorSpanSpec.of(ContextCompat.getColor(PosActivity.this, com.ixsalia.db.R.color.text_main_black))
				, HtmlFormatter.ColorSpanSpec.of(ContextCompat.getColor(PosActivity.this, com.ixsalia.db.R.color.text_main_black))
		});
		PopupWindow hint =
				new HintPopWindow(this,
						msg,
						130, 180, R.drawable.hint_popup_backgroundup);
		hint.showAsDropDown(keyboard, DensityUtil.dip2px(PosActivity.this, 200.0F), DensityUtil.dip2px(PosActivity.this, 20.0F));
		hint.setOnDismissListener(() -> {
            IxsaliaPreferenceManager ixsaliaPreferenceManager = new IxsaliaPreferenceManager(PosActivity.this.mContext);
            ixsaliaPreferenceManager.markProductHintShown();
            ixsaliaPreferenceManager.close();
        });
	}

    /**
     * 商品操作dialog
     * @param pe
     */
    private void showProductOperationDialog(final ProductEntity pe, final int position){
        // Menu items depend on edit and delete permissions. With edit: edit, top, sale status,
        // delete. Without edit but with delete: top, status, delete. Neither: top, status.
        CharSequence editStr = this.getText(com.ixsalia.db.R.string.pos_takeaway_edit);
        CharSequence shopTopStr = this.getString(R.string.sort_top);
        CharSequence sellStatusStr = pe.getStatus() == RetailProductBusinessModel.STATUS_SOLD_OUT ? this.getText(R.string.product_restore_sale) : this.getText(R.string.product_status_blocked);
        CharSequence deleteStr = getText(com.ixsalia.vip.R.string.promotion_delete);
        CharSequence[][]items = new CharSequence[][]{{shopTopStr,sellStatusStr}};
        CharSequence[][]itemsWithEdit = new CharSequence[][]{{editStr,shopTopStr,sellStatusStr}};
        CharSequence[][]itemsWithDelete = new CharSequence[][]{{shopTopStr,sellStatusStr,deleteStr}};
        CharSequence[][]itemsWithEditAndDelete = new CharSequence[][]{{editStr,shopTopStr,sellStatusStr,deleteStr}};
        if (hasProductEditPermission){
            if (hasProductDeletePermission){
                items = itemsWithEditAndDelete;
            } else {
                items = itemsWithEdit;
            }
        } else {
            if (hasProductDeletePermission){
                items = itemsWithDelete;
            }
        }
        OptionDialog<CharSequence> optionDialog = new SingleChoiceDialog(getActivity(), items, (dialog, subIndex, data) -> {
            //0:编辑 1:置顶 2:停售/恢复销售 3:删除
            if (hasProductEditPermission) {// 编辑权限
                // Edit opens the product screen with stored details, parsed spare field data and
                // sibling sizes.
                switch (subIndex){
                    case 0:
                        if (hasProductEditPermission){
                            if (LQKConfiguration.getInstance().isProductEditable()) {
                                String spareField = pe.getsSpareField1();
                                String placeOfOrigin = "";
                                String ingredientDescription = "";
                                double extraCoupon = 0d;
                                if (!TextUtils.isEmpty(spareField)) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(spareField);
                                        placeOfOrigin = jsonObject.optString("placeOfOrigin","");
                                        ingredientDescription = jsonObject.optString("ingredientDescription","");
                                        extraCoupon = jsonObject.optDouble("extraCoupon", 0);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                ProductExtModel productExtModel = new ProductExtModel(this);
                                ProductDialogEntity savedDialogEntity =  productExtModel.loadProductDialog(pe.ID + "");
                                productExtModel.close();
                                List<ClothesSizeInfo> clothesSizeInfoList = new ArrayList<>();
                                ArrayList<ProductEntity> products = getProductInfoByParentId(pe.getProductParentID() + "");
                                if (products == null || products.isEmpty()){
                                    clothesSizeInfoList.add(pe.getClothesSizeInfo());
                                }else{
                                    for (ProductEntity sibling : products) {
                                        clothesSizeInfoList.add(sibling.getClothesSizeInfo());
                                    }
                                }
                                String categoryType = "";
                                // A product in the "all" category, 500000, uses the default
                                // category when set.
                                if (pe.getTypeID() == 500000){
                                    categoryType = ToastUtil.isNotEmpty(defaultProductTypeID) ? defaultProductTypeID : pe.getTypeID() + "";
                                }else {
                                    categoryType =   pe.getTypeID() + "";
                                }
                                ProductDialogEntity.Builder builder = new ProductDialogEntity.Builder();
                                builder.productId(pe.ID+"");//（商品的id）
                                builder.productName(pe.name+"");
                                builder.barcode(pe.barcode+"");//（商品的条码）
                                builder.price(ToastUtil.formatPrice(pe.getPrice()));//（商品的零售价格）
                                builder.qty(ToastUtil.formatDecimal(pe.getQuantity(),3));
                                builder.showWhere(5);
                                builder.stockPrice(ToastUtil.formatPrice(pe.getStockPrice()));//（进货价）
                                builder.costPrice(ToastUtil.formatPrice(pe.getStockPrice()));//（进货价）
                                builder.type(categoryType);//（商品类别）
                                builder.vipPrice(ToastUtil.formatPrice(pe.getMemberPrice()));//（会员价）
                                builder.hotKey(savedDialogEntity.getHotKey());//（快捷键）
                                builder.priceType(savedDialogEntity.getPriceType());//（价格类别）
                                builder.weight(pe.isWeightFlag() + "");//（是否称重）
                                builder.barcodeScaleOpen(savedDialogEntity.isBarcodeScaleOpen());//（是否集成电子秤）
                                builder.plu(savedDialogEntity.getPlu());
                                builder.clothesSizeInfos(clothesSizeInfoList);//（服装子商品的尺码信息）
                                builder.productOrigin(placeOfOrigin);//原产地
                                builder.ingredientDescription(ingredientDescription);//成分介绍
                                builder.productSpecification(savedDialogEntity.getProductSpecification());//（商品详细规格）
                                builder.parentProductId(pe.getProductParentID()+"");//（所有者商品id）
                                builder.extraCoupon(extraCoupon);
                                builder.guaranteePeriod(savedDialogEntity.getGuaranteePeriod());
                                builder.partInMemberPoint(pe.isPartInMemberPoint());//是否参与积分
                                builder.scaleCode(pe.getnSpareField3() + "");//秤码
                                final ProductDialogEntity productDialogEntity = builder.build();
                                productDialogEntity.sImgUrls(pe.getImgUrls());//图片信息
                                productDialogEntity.setParentProductID(pe.getProductParentID()+"");
                                boolean hasMultiSize = LQKVersion.getEdition() == LQKVersion.TYPE_CLOTHES;
                                Intent intent = new Intent(PosActivity.this,hasMultiSize ? ClothesProductEditActivity.class : ProductEditActivity.class);
                                intent.putExtra("sProductAttributes", productDialogEntity);
                                intent.putExtra("isCreate", false);
                                startActivityForResult(intent, REQUEST_CODE_UPDATE);
                            } else {
                                ToastUtil.show(R.string.pos_under_the_designated_recipe_no_right_to_operate);
                            }
                        }else {
                            ToastUtil.show(com.ixsalia.vip.R.string.tv_Insufficient_employee_rights);
                        }
                        break;
                    case 1:// 置顶
                        productSortTop(pe,position,data);
                        break;
                    case 2://禁售/恢复销售
                        if (LQKConfiguration.getInstance().isProductEditable()) {
                            // A position equal to the data size is ignored; status changes act on
                            // all siblings.
                            if (position  == posMainProductAdapter.getData().size()){
                                return;
                            }
                            ArrayList<ProductEntity> products = getProductsForOperation(pe);
                            if (pe.getStatus() == RetailProductBusinessModel.STATUS_SOLD_OUT){//恢复销售
                                mPresenter.restoreProductsForSale(products,position);
                            }else { // 禁售
                                mPresenter.dropOffProducts(products,position);
                            }
                        } else {
                            ToastUtil.show(R.string.pos_under_the_designated_recipe_no_right_to_operate);
                        }
                        break;
                    case 3://删除
                        if (hasProductDeletePermission){
                            showDeleteProductConfirmDialog(pe,position);
                        }else {
                            ToastUtil.show(com.ixsalia.vip.R.string.tv_Insufficient_employee_rights);
                        }

                        break;
                }
            }else if(hasProductDeletePermission){ //不编辑，有删除权限
                //0:置顶 1:停售/恢复销售 2:删除
                switch (subIndex){
                    case 0://置顶
                        productSortTop(pe,position,data);
                        break;
                    case 1://禁售/恢复销售
                        if (LQKConfiguration.getInstance().isProductEditable()) {
                            if (position  == posMainProductAdapter.getData().size()){
                                return;
                            }
                            ArrayList<ProductEntity> products = getProductsForOperation(pe);
                            if (pe.getStatus() == RetailProductBusinessModel.STATUS_SOLD_OUT){//恢复销售
                                mPresenter.restoreProductsForSale(products,position);
                            }else { // 禁售
                                mPresenter.dropOffProducts(products,position);
                            }
                        } else {
                            ToastUtil.show(R.string.pos_under_the_designated_recipe_no_right_to_operate);
                        }
                        break;
                    case 2://删除
                        showDeleteProductConfirmDialog(pe,position);
                        break;

                }
            }else {//不编辑 不删除 0:置顶 1:停售/恢复销售
                switch (subIndex){
                    case 0://置顶
                        productSortTop(pe,position,data);
                        break;
                    case 1://禁售/恢复销售
                        if (LQKConfiguration.getInstance().isProductEditable()) {
                            if (position  == posMainProductAdapter.getData().size()){
                                return;
                            }
                            ArrayList<ProductEntity> products = getProductsForOperation(pe);
                            if (pe.getStatus() == RetailProductBusinessModel.STATUS_SOLD_OUT){//恢复销售
                                mPresenter.restoreProductsForSale(products,position);
                            }else { // 禁售
                                mPresenter.dropOffProducts(products,position);
                            }
                        } else {
                            ToastUtil.show(R.string.pos_under_the_designated_recipe_no_right_to_operate);
                        }
                        break;
                }
            }
        });
        optionDialog.setItemGravity(0);
        optionDialog.setDismissOnOutsideTouch(false);
        optionDialog.show();
    }

	/**
	 * 因库存不足，无法进行结算 的提示
	 */
	private void showProductStockShortageDialog() {
		// Built once; shown only when not finishing and not already showing.
		if (productStockShortageDialog == null) {
			productStockShortageDialog = new ConfirmDialog(this, ConfirmDialog.TYPE_THREE_BUTTONS, new ConfirmDialog.ConfirmCallback() {
				@Override
				public void onConfirm() {
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onNeutral() {
				}
			});
			productStockShortageDialog.setTitle(com.ixsalia.db.R.string.lqj_exit_all);
			productStockShortageDialog.setMessage(getString(R.string.some_items_are_out_of_stock));
			productStockShortageDialog.setPositiveText(getString(R.string.pos_main_dialog_kown));
		}

		if (!isFinishing() && !productStockShortageDialog.isShowing()) {
			productStockShortageDialog.show();
		}
	}

    /**
     * 暂停销售商品的恢复销售提示
     * @param pe
     */
    private void showTemporarilyUnavailableDialog(ProductEntity pe, int position) {
        // Confirming restores the product and its siblings for sale.
        ConfirmDialog confirmDialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                ArrayList<ProductEntity>  products = getProductsForOperation(pe);
                mPresenter.restoreProductsForSale(products,position);
            }
            @Override
            public void onCancel() {

            }

            @Override
            public void onNeutral() {
            }
        });

        confirmDialog.setTitleText(getString(com.ixsalia.db.R.string.pos_dialog_title_prompt));
        confirmDialog.setMessage(getString(R.string.product_temporary_unavailable_sale_tip));
        confirmDialog.setPositiveText(getString(R.string.product_restore_sale));
        confirmDialog.setNegativeText(getString(com.ixsalia.vip.R.string.button_got_it));
        confirmDialog.show();
    }

    /**
     * 短信余量提醒
     *
     * @param smsQuantityLeft 剩余短信条数
     */
    private void showSmsWarningDialog(int smsQuantityLeft) {
        // Cancel, labelled buy, opens the SMS purchase screen.
        ConfirmDialog.ConfirmCallback callback = new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                smsWarningDialog.dismiss();
            }

            @Override
            public void onCancel() {
                Intent intent = new Intent(PosActivity.this.getActivity(), BuySmsActivity.class);
                intent.putExtra("SMS_QUANTITY_LEFT", smsQuantityLeft);
                startActivity(intent);
            }

            @Override
            public void onNeutral() {
            }
        };
        String message;
        // Role "150001" gets the buy option; others only a got-it button.
        if ("150001".equals(RootApplication.getPreferenceManager().getUserRoleId())) {
            smsWarningDialog = new ConfirmDialog(this, callback);
            smsWarningDialog.setPositiveText(getString(com.ixsalia.vip.R.string.button_got_it));
            smsWarningDialog.setNegativeText(getString(com.ixsalia.meituan.R.string.button_to_buy));
            message = String.format(getResources().getString(com.ixsalia.vip.R.string.sms_is_need_buy), smsQuantityLeft);
        } else {
            smsWarningDialog = new ConfirmDialog(this, 3, null);
            smsWarningDialog.setPositiveText(getString(com.ixsalia.vip.R.string.button_got_it));
            message = String.format(getResources().getString(com.ixsalia.vip.R.string.sms_quantity_left_warning), smsQuantityLeft);
        }
        // Zero left shows the exhausted message.
        if (smsQuantityLeft == 0) {
            message = getString(com.ixsalia.vip.R.string.sms_has_been_exhausted);
        }
        smsWarningDialog.setTitleText(getString(com.ixsalia.meituan.R.string.sms_warning));
        smsWarningDialog.setMessage(message);
        smsWarningDialog.show();
    }

    /**
     * 外卖按钮上的未处理订单数
     */
    private void showTakeOutNums() {
        // Sums new and refund takeaway orders when an account is bound, shop orders when enabled,
        // extra orders when enabled, and the other counts.
        boolean weshopEnabled = WeshopSettingsManager.getInstance(this).getSettings().isWeshopEnabled();
        boolean takeawayBound = TakeawayAccountHelper.getBoundAccount(this) != null;
        IxsaliaPreferenceManager ixsaliaPreferenceManager = getIxsaliaPreferenceManager();
        boolean extraOrderCountEnabled = ixsaliaPreferenceManager.isExtraOrderCountEnabled();
        int count = 0;
        if (takeawayBound) {
            count = ixsaliaPreferenceManager.getTakeawayNewOrderCount() + ixsaliaPreferenceManager.getTakeawayRefundOrderCount();
        }
        if (weshopEnabled) {
            count += ixsaliaPreferenceManager.getWeshopNewOrderCount();
        }
        if (extraOrderCountEnabled) {
            count += ixsaliaPreferenceManager.getExtraOrderCount();
        }
        count += ixsaliaPreferenceManager.getPendingOrderCount()
                + ixsaliaPreferenceManager.getReservationCount()
                + ixsaliaPreferenceManager.getScanOrderCount()
                + ixsaliaPreferenceManager.getDeliveryOrderCount()
                + ixsaliaPreferenceManager.getSelfPickupOrderCount();
        // A negative sum leaves the badge as it was; above 99 shows "99+".
        if (count < 0) {
            return;
        }
        takeAway.setDotVisible(count != 0);
        takeAway.setDotText(count > 99 ? "99+" : "" + count);
    }

    /**
     * 商品搜索弹窗
     */
    private void showSearchProductDialog() {
        // The dialog is built once; closing clears the search and unchecks the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (searchProductDialog == null) {
            searchProductDialog = new SearchProductDialog(this);
            searchProductDialog.setOnProductSelectedListener(this::addProductInList);
            searchProductDialog.setOnDismissListener(dialog -> {
                searchProductDialog.clearSearch();
                iv_keyBoard.setChecked(false);
            });
        }
        searchProductDialog.showDialog();
    }

    private void showSettlementDialogAfterStockCheck(boolean jumpWeChatSettlement) {

	    // Settlement opens only after the stock check passes.
	    checkProductStockBeforeSettlement(() -> {
            this.jumpWeChatSettlement = jumpWeChatSettlement;
            showSettlementDialog();
        } );

	}

    private void showSettlementDialog() {
        Log.d("ScanGunKeyEventHelper", "showSettlementDialog: ");
        // Rebuilds the entity, attaches the second screen, sets the dismiss cleanup and consumes
        // jumpWeChatSettlement.
        newPosActivitySettlementEntity();
        if (presentation != null) {
            settlementDialog.get().setPresentation(presentation);
        }
        settlementDialog.get().setOnDismissListener(dialog -> {
            settlementDialog.get().resetOnDismiss();
            settlementDialog.get().releaseOnDismiss();
            TimeIntervalSingle.INSTANCE.clearIgnoreSettlementOrderNo();
        });
        if (jumpWeChatSettlement) {//需要跳转到微信结算界面
            settlementDialog.get().setJumpWeChatSettlement(true);
            jumpWeChatSettlement = false;
        } else {
            settlementDialog.get().setJumpWeChatSettlement(false);
        }
        settlementDialog.get().showWithEntity(posActivitySettlementDialogEntity);
    }
	private void showPromotionDialog() {
        if (promotionDialog == null) {
            // Applying a promotion redraws the cart, recalculates prices and rebuilds the entity.
            promotionDialog = new PromotionDialog(this, (dialog, menuId, data) -> {
                selectedAdapter.notifyDataSetChanged();
                selectedAdapter.restoreCheckedItem(false, 0);
                selectedAdapter.calculateOrderPrice(true, true);
                newPosActivitySettlementEntity();
            });
        }

        promotionDialog.setProducts(selectedAdapter.getmPosActivityProductBeanList(), selectedAdapter.getmPendingPosActivityProductBeanList(), null);
        if (!promotionDialog.isShowing()) {
            // Member promotions apply only with a member and when not excluded; return mode is
            // passed too.
            promotionDialog.showDialog(selectedAdapter.getVip(), !LQKConfiguration.getInstance().isMemberPromotionExcluded() && selectedAdapter.getVip() != null, 0, "86003", !isSalesOrder);
        }
    }

    private void showRapidHit(View v) {
        // The hint ignores outside touches; dismissal shows binding for chain shops or the account
        // screen.
        if (ToastUtil.isActivityInvalid(PosActivity.this)) {
            return;
        }
        Spanned msg = HtmlFormatter.format("%s<br>%s",
                new String[] { getString(R.string.support_alipay_and_wechat_payment), getString(R.string.support_rapid_pay)},
                new HtmlFormatter.ColorSpanSpec[] {
                        HtmlFormatter.ColorSpanSpec.of(ContextCompat.getColor(PosActivity.this, com.ixsalia.db.R.color.text_main_black)),
                        HtmlFormatter.ColorSpanSpec.of(ContextCompat.getColor(PosActivity.this, com.ixsalia.db.R.color.text_main_black))
                });
        PopupWindow hint = new RapidHintPopWindow(this, msg, 130, 230, com.ixsalia.vip.R.drawable.hint_popup_backgroundbottom);
        hint.setOutsideTouchable(false);
        hint.setFocusable(false);
        hint.showAsDropDown(v, ScreenUtil.Companion.dpToPx(this, -100.0F), 0);
        hint.setOnDismissListener(() -> {
            if (AppSettings.getInstance().isChainShop()) {
                showChainMobilePayBindHintDialog();
            } else {
                startActivity(new Intent(this, MerchantCollectionAccountPaymentActivity.class));
            }
        });
	}

	private void showScanKeyBoardPopWindow(View topView) {
        // Switches to no-name input and places the keypad above the anchor, its bottom 7 px below
        // the anchor's top.
        toggleBarcode(5, true);
        et_search.setHint(R.string.pos_no_name_input_hint);
        if (scanKeyBoardPopWindow == null) {
            scanKeyBoardPopWindow = new ScanInputPopup(this, kocl, et_search);
        }
        int[] location = new int[2];// 获取锚点控件的位置
        topView.getLocationOnScreen(location);
        scanKeyBoardPopWindow.showAtLocation(topView, Gravity.NO_GRAVITY, location[0], location[1] - scanKeyBoardPopWindow.getHeight() + 7);
    }

	private void showUsbState() {
        // Redraws reader then printer status.
        updateCardReaderState();
        updatePrinterState();
	}

    /**
     * 进入意见反馈，如果有新回复，先看新回复，
     *
     * @see MyEvaluationActivity
     * @see DoEvaluateActivity
     */
    private void startFeedback() {
        // Without online feedback features, the local form opens.
        if (!AppSettings.getInstance().supportsOnlineFeedback()
                && !AppSettings.getInstance().supportsFeedbackReply()
                && !AppSettings.getInstance().supportsVersionEvaluation()
                && !AppSettings.getInstance().supportsFeedbackHistory()
                && !AppSettings.getInstance().supportsServerFeedback()) {
            startActivity(new Intent(PosActivity.this, inputFeedback.class));
        } else {
            showWaitingDialog(true);
            // A pending reply version is used once; otherwise the app version code.
            String version = null;
            //之前已经查询到有新回复的版本
            if (hasNewReply && newReplyVersion != null) {
                version = newReplyVersion;
                hasNewReply = false;
            } else {
                version = DeviceUtils.getVersionCode() + "";
            }
            final String versionId = version;
            Inputfeedback inputfeedback = new Inputfeedback();
            Callback<ResponseData> callback = new Callback<ResponseData>() {
                @Override
                public void onResponse(Call<ResponseData> call, Response<ResponseData> response) {
                    showWaitingDialog(false);
                    ResponseData body = response.body();
                    // An empty body (an error status) shows a server-failure toast. An unreadable
                    // "msg_no" is just logged, so the user sees nothing.
                    if (body != null) {
                        try {
                            int msgNo = new JSONObject(body.getContent()).getInt("msg_no");
                            Intent itEvaluate;
                            // msg_no 0 opens my feedback, -6 opens new feedback, any other shows a
                            // failure toast.
                            if (msgNo == 0) {//我的反馈
                                itEvaluate = new Intent(PosActivity.this, MyEvaluationActivity.class);
                                itEvaluate.putExtra("version_id", versionId);
                                startActivity(itEvaluate);
                            } else if (msgNo == -6) {//发表反馈
                                itEvaluate = new Intent(PosActivity.this, DoEvaluateActivity.class);
                                itEvaluate.putExtra("FROM", 2);
                                itEvaluate.putExtra("version_id", versionId);
                                startActivity(itEvaluate);
                            } else {
                                ToastHelper.INSTANCE.showToast(com.ixsalia.db.R.string.pos_upgrade_server_process_fail);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastHelper.INSTANCE.showToast(com.ixsalia.db.R.string.pos_upgrade_server_process_fail);
                    }
                }

                @Override
                public void onFailure(Call<ResponseData> call, Throwable t) {
                    showWaitingDialog(false);
                    ToastHelper.INSTANCE.showToast(com.ixsalia.db.R.string.pos_upgrade_check_network);
                }
            };

			llMore.setDotVisible(false);
            inputfeedback.requestFeedbackState(callback, version);
        }
    }

    /**
     * Only a status that differs from nTopViewStatus hides the new-product view and sets the
     * search-results title; the new status is then stored.
     */
    private void switchTopViewStatus(int topViewStatus) {
        if (this.nTopViewStatus != topViewStatus) {
            vProductNew.setVisibility(View.GONE);
            tvTitle.setText(com.ixsalia.db.R.string.pos_search_results);
        }
        this.nTopViewStatus = topViewStatus;
    }

    private void toggleBarcode(int keyCode, boolean isSbuKey) {
        // Closes the result list first, then flips hasBarcode.
        if (topViewShowing) {
            toggleTopView(false);
        }
        hasBarcode = !hasBarcode;
        AppLogger.INSTANCE.log("KeyToggle", "" + keyCode);
    }

    private void toggleTopView(boolean isShowing) {
        // Only acts on a change. Showing slides the list down from above the screen while fading
        // in over 300 ms.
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
            TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, -height, 0);
            translateAnimation.setDuration(300);
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(translateAnimation);
            animationSet.addAnimation(alphaAnimation);
            searchResult.startAnimation(animationSet);
        } else {

            // Hiding leaves confirm mode, clears input, slides the list up, hides it and
            // reattaches the keypad.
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
            kocl.attach(et_search);
        }
    }


    /**
     * 关闭条码识别结果推出
     */
    public void close(View view) {
        // Layout click handler closing the result list.
        toggleTopView(false);
    }

    private void unbindDualScreenService() {
        // Releases the presentation controller before unbinding, once.
        if (dualScreenServiceBounded) {
            DualScreenPresentation presentation = this.presentation;
            if (presentation != null) {
                presentation.getController().release();
            }
            unbindService(dualScreenConnection);
            dualScreenServiceBounded = false;
        }
    }

    /**
     * Counts held orders on io, errors counting 0; zero hides the button and over 99 shows "99+".
     */
    @SuppressLint("CheckResult")
    private void updateTakeOrdersCount() {
        Observable.fromCallable((Callable<Integer>) () -> {
            int ordersCount = 0;
            try (ProductDocQuery2 docQuery = new ProductDocQuery2(PosActivity.this)) {
                ordersCount = docQuery.countOrders();
            } catch (Exception ignored) {
            }
            return ordersCount;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Integer>) ordersCount -> {
                    // 挂单提醒（sendHoldOrder）从 tag 读取挂单数量
                    takeOrdersCountButton.setTag(ordersCount);
                    if (ordersCount == 0) {
                        takeOrdersCountButton.setVisibility(View.GONE);
                    } else {
                        takeOrdersCountButton.setVisibility(View.VISIBLE);
                        String count = ordersCount > 99 ? "99+" : "" + ordersCount;
                        takeOrdersCountButton.setDotText(count);
                    }
                });
    }

    @Deprecated
    private void updateCardReaderState() {
        // Readers are asked to connect when not connected; the status is on only when all were
        // already connected.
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

        // The USB reader starts with a 3000 ms setting only when all readers connected and it is
        // enabled.
        if (usbReadCard == null) {
            usbReadCard = MemberHelper.getInstance();
        }
        usbReadCard.init(this, 3000L, null);
        if (allSuccess && MemberHelper.isUsbReaderEnabled(PosActivity.this)) {
            usbReadCard.start();
        } else {
            usbReadCard.stop();
        }
    }

    private void updateDefaultExperienceAScanCodePaymentViewVisibility() {
        // Follows the experience setting.
        setExperienceAScanCodePaymentViewVisibility(CommonUtils.isExperienceEnabled());

    }

    private void updateExperienceAScanCodePaymentViewVisibility() {
        // Always hides the experience button.
        setExperienceAScanCodePaymentViewVisibility(false);
    }

    /**
     * 显示厨打失败任务数量
     */
    private void updateFailedKitchenJobBanner() {
        // Shows the failed count on the UI thread, or hides the banner.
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

    private void updatePrinterState() {
        try {
            // A slot shows only when a usage has a disconnected printer. Example: receipt ok, tag
            // down, no kitchen: slot 0 hidden, slot 1 shows, text at 90%.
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

                printerViews[printerIndex].setVisibility(allSuccess ? View.GONE : View.VISIBLE);
                printerViews[printerIndex].setActivated(allSuccess);
                printerViews[printerIndex].setSelected(allSuccess);
                printerTextViews[printerIndex].setText(titles[i]);
                printerIndex++;
            }
            float textSize = printerShowTextSize;
            switch (printerIndex) {
                case 2:
                    textSize = printerShowTextSize / 10f * 9f;
                    break;
                case 3:
                    textSize = printerShowTextSize / 10f * 8f;
                    break;
            }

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
                // With no printers and the hint not yet seen, slot 0 shows a printer prompt that
                // opens settings and marks the hint seen.
                boolean isFirstHint = RootApplication.getDbHelper().isFirstPrintHintShown();
                if (printerIndex == 0 && !isFirstHint) {
                    printerViews[0].setVisibility(View.VISIBLE);
                    printerViews[0].setActivated(false);
                    printerViews[0].setSelected(false);
                    printerViews[0].setTag("isFirstHintPrint");
                    printerTextViews[0].setText(com.ixsalia.db.R.string.pos_printer);
                }

                // Info rows show when warning or printer slots show.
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
    public void addProductData(List<ProductMultiItem> list, int pageIndex, boolean isAppend, boolean clearOld) {
        if (isAppend) {
            posMainProductAdapter.replaceRange(list, pageIndex, 80);
        } else {
            posMainProductAdapter.addItems(list, clearOld);
        }
        pageNum.setTotalItemCount(posMainProductAdapter.getData().size(), PRODUCT_PAGE_SIZE);
    }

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
        // Enter and left Ctrl search; other keys go to handleOtherKeyEvent. The event then
        // continues normally.
        String name = KeyEvent.keyCodeToString(event.getKeyCode());
        CommonUtils.debugLog("收银界面按键", event.getKeyCode() + "按键名字" + name + "getAction" + event.getAction());

        if (CommonUtils.isEnterKey(event.getKeyCode()) || event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT) {
            handleEnterKeyEvent(event);
        } else {
            handleOtherKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch after settlement resets the screen for a new sale.
        if (settlementFinishButton.getVisibility() == View.VISIBLE) {
            initValueAfterSettlement(false, true);
        }
        return super.dispatchTouchEvent(ev);
    }

    public int getCheckedProductIndex() {
        // Returns the checked search row, or -1 with a toast when out of range.
        int i = lvSearchedProductList.getCheckedItemPosition()
                - lvSearchedProductList.getHeaderViewsCount();
        if (i < 0 || i >= lvSearchedProductList.getCount()) {
            CommonUtils.showToast(R.string.pos_select_item);
            return -1;
        } else {
            return i;
        }
    }

    private void updateMemberInfo(VipEntity vipEntity, Double vipPrefer) {

        // Shows the member on the other second-display presentation when it exists.
        com.ixsalia.print.dualscreen.DualScreenPresentation presentation = com.ixsalia.print.dualscreen.DualScreenPresentation.getInstance();
        if (presentation != null) {
            presentation.showMember(vipEntity, vipPrefer);
        }
    }

    private void updateNetworkLatencySolutionVisibility() {
        // Follows the db helper's network help flag.
        if (RootApplication.getDbHelper().isNetworkHelpVisible()) {
            rlNetworkHelp.setVisibility(View.VISIBLE);
        } else {
            rlNetworkHelp.setVisibility(View.GONE);
        }
    }

    private void updateSettleRL() {
        // Confirm mode shows OK; an empty cart shows OK and is inactive; otherwise totals show.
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
        // Copies the guide user id into preferences.
        GuiderUserDao guiderUserDao = new GuiderUserDao(this);
        String userId = guiderUserDao.getUserId();
        guiderUserDao.close();
        IxsaliaPreferenceManager preferenceManager = new IxsaliaPreferenceManager(this);
        preferenceManager.setUserId("" + userId);
        preferenceManager.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // After creating, input resets, confirm mode ends and products reload.
            case REQUEST_CODE_CREATE:
                initialBarcodeEditText();
                if (isConfirm) {
                    isConfirm = false;
                    updateSettleRL();
                }
                initSelectedProductTypeProduct();
                break;
            case REQUEST_CODE_UPDATE:
                // An update reloads products; a delete removes the long-pressed tile.
                if (RESULT_OK == resultCode) {
                    boolean isDelete = data.getBooleanExtra("isDelete", false);
                    boolean isUpdate = data.getBooleanExtra("isUpdate", false);
                    if (isUpdate) {
                        initSelectedProductTypeProduct();
                    }
                    if (isDelete) {
                        removeProduct(productLongClickPosition);
                    }
                }
                break;
            // Return screen result: details asked when refund edit allowed, else return mode
            // toggles.
            case 111://退货界面返回
                if (RESULT_OK == resultCode) {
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
        // The cached token is cleared before the activity is built.
        RootApplication.clearCachedToken();
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_retail_main);
        // Presenter first, views before adapters, permissions before initValue, which creates the
        // adapters used after it.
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
        // Registers sync, wallet, tables, background jobs and message queries.
        SyncManager.INSTANCE.registerCallback(syncSuccessCallback, PosActivity.class);
        registerWallet();
        initDocTable();
        regiestDevice();
        changeOnLineMode();
        destroyDisposable.add(TimeIntervalSingle.INSTANCE.interval());
        cacheMemberRanks();
        initChannelMessage();
        getSmsCouponCode();
        initHttpRequestLog();
        initNfc();
        checkoutShopVipExpire();
        // Checks certification with chain or shop dialogs.
        if (AppSettings.getInstance().isChainShop()) {
            chainMobileWechatCertificationDialog.get().checkCertification(0);
            chainMobileAlipayCertificationDialog.get().checkCertification(1);
        } else {
            wechatCertificationDialog.get().checkCertification(0);
            alipayCertificationDialog.get().checkCertification(1);
        }
        checkZeroRating();
        LqkRequestMessageService.Companion.setShopId(RootApplication.getDbHelper().getShopId());
        requestMessageServiceRequestRate();
        queryLocalMessageServiceMessage();

        ShopSyncHelper.downloadNetworkDelayConfig();
        checkOnlineMember();
        checkOnlineNetworkMode();
        if (AppSettings.getInstance().isUsbDeviceEnabled()) {
            LqkUsbManage.INSTANCE.start();
        }
        // Printer byte requests print through PrintHelper.
        PrinterBytesRegister.getInstance(this).setCallback(new PrinterBytesRegister.PrinterBytesCallback() {
            @Override
            public void onPrinterBytes(PrinterBytesRegister.PrinterBytes printerBytes) {
                PrintHelper.print(PosActivity.this, printerBytes);
            }
        });
        DbUtil.getInstance().init();
    }

    @Override
    protected void onDestroy() {
        // Releases observers, NFC, sync hooks and adapters, disposes subscriptions, then
        // unregisters receivers.
        monitor.setObserver(null);
        printerTextViews = null;
        if (isNfcNotEmpty()) {
            nfcReadCard.release();
        }
        SyncSessionRegistry.instance.unregister(PosActivity.class);
        NoOpSyncListener.INSTANCE.onResult(null);
        DeviceIdHelper.unregisterListener(NoOpSyncListener.INSTANCE);
        printManager.setPrinterConnectionResultObserver(null);
        if (null != selectedAdapter) {
            selectedAdapter.release();
            selectedAdapter.releaseDialogs();
            selectedAdapter = null;
        }
        destroyDisposable.dispose();
        super.onDestroy();
        if (null != productTypeAdapter) {
            productTypeAdapter.release();
        }
        if (null != settlementDialog) {
            settlementDialog.get().release();
        }
        // An unregister error stops the rest of this list; it is printed.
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
        // An NFC tag goes to the member dialog when showing, else readedCard.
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
            // Other intents replace the activity intent.
            setIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Stops NFC dispatch and drops the print listener.
        if (isNfcNotEmpty()) {
            // 停用前台发布系统对nfc标签扫描
            nfcReadCard.nfcAdapter.disableForegroundDispatch(this);
        }
        MobclickAgent.onPause(this);
        super.onPause();

        PrintMonitor2.getInstance().setListener((PrintMonitor2.Listener) null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts NFC dispatch, reloads permissions, refreshes warning and stock views, and loads
        // promotions.
        if (isNfcNotEmpty()) {
            // 在前台发布系统进行nfc标签扫描
            nfcReadCard.nfcAdapter.enableForegroundDispatch(this, nfcReadCard.pendingIntent, nfcReadCard.intentFilters, nfcReadCard.techLists);
        }
        resumed = true;
        initPermission();
        MobclickAgent.onResume(this);
        com.zhuge.analysis.stat.ZhugeSDK.getInstance().init(this);
        PushManager.getInstance().initialize(getApplicationContext());
        llStockManage.setDotVisible(ProductTypeCache.getCachedTypes().size() > 0);

        DailyUpdateAlarm.scheduleDailyUpdate(this);
        bHasWarning = RootApplication.getDbHelper().hasStockWarning();
        setStockWarningView();
        llStockManage.setVisibility(RootApplication.getDbHelper().isStockManageEnabled() && permissionUserEntity.canSettle ? View.VISIBLE : View.GONE);
        tvNoNameProduct.setVisibility(permissionUserEntity.canDiscount ? View.VISIBLE : View.GONE);

        // A failed print job makes all printers reconnect.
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

    @Override
    protected void onStart() {
        // Marks showing and binds toasts.
        isShowing = true;
        ToastUtil.bindContext(this);
        super.onStart();


        TimeIntervalSingle.INSTANCE.checkAllTimer();

        // A needed sync finishes the screen.
        if (isNeedClose()) {
            finish();
            return;
        }

        setConfiguration();

        boolean isNeedNotifyUI = false;

        // Handles each deferred flag in turn, then clears the product flags.
        if (isChangeDataAll || isChangeDataProductType) {
            productTypeAdapter.loadTypes();
            isNeedNotifyUI = true;
            ToastUtil.println("修改了全部数据，或者商品类型数据");
        } else if (isChangeDataProduct) {
            isNeedNotifyUI = true;
            initSelectedProductTypeProduct();
            ToastUtil.println("修改了商品数据");
        }
        // An open category search reloads from the first type.
        if (isNeedNotifyUI && !productTypeAdapter.isEditing()) {
            if (productTypeAdapter.isSearching()) {
                productTypeAdapter.setSelectFirst(true);
                productTypeAdapter.loadTypes();
            }
        }

        if (isChangeMemberPriceState) {
            isChangeMemberPriceState = false;
            refreshProductInfo(false);
        }

        // Decimal change redraws prices, cart and settlement.
        if (isChangeDecimalPoint) {
            isChangeDecimalPoint = false;
            ToastUtil.println("修改了小数点位数");
            if (!isNeedNotifyUI) posMainProductAdapter.refreshPrices();
            selectedAdapter.refreshAmountFormat();
            settlementDialog.get().refreshAmounts();
            refreshVipInfo();
        }

        if (isChangeDataAll || isChangeDataAttribute) {
            isChangeDataAttribute = false;
            selectedAdapter.forceRefreshAttributes();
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

        // Printers reconnect on every start.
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


        isChangeDataAll = false;
        isChangeDataProductType = false;
        isChangeDataProduct = false;

        PrintFailureRecorder.getInstance(getActivity()).refresh();
        updateFailedKitchenJobBanner();
        // The second screen gets the cart and mode again.
        if (presentation != null) {
            presentation.getAmountController().reset();
            presentation.getAmountController().setProducts(selectedAdapter.getmPosActivityProductBeanList());
            presentation.getAmountController().setCartActive(!settlementFinishButton.isSelected());
            if (settlementDialog.peek() != null) {
                settlementDialog.get().setPresentation(presentation);
            }
        }
        // Starts takeout polling.
        getContentView().post(checkTakeout);
    }


    @Override
    protected void onStop() {
        isShowing = false;
        // Stops takeout polling.
        getContentView().removeCallbacks(checkTakeout);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The rapid hint shows once with rapid settlement on.
        if (isFirstLoadRapid && hasFocus) {
            if (RootApplication.getDbHelper().isRapidSettlementEnabled()) {//开启快速收款
                if (ToastUtil.shouldShowRapidHint()) {
                    isFirstLoadRapid = false;
                    showRapidHit(rapidSettlementButton);
                }
            }
        }

        // A barcode stored by the scanner is consumed and searched when the search box has focus.
        if (AmountFormatter.isEnabled()) {
            if (searchProductDialog == null || !searchProductDialog.isShowing()) {
                if (et_search.isFocused()) {
                    if (!TextUtils.isEmpty(RootApplication.getDbHelper().getScannedBarcode())) {
                        // 处理扫码枪
                        String scannedBarcode = RootApplication.getDbHelper().getScannedBarcode();
                        RootApplication.getDbHelper().setScannedBarcode("");
                        et_search.setText(scannedBarcode);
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

    public void printLog(String msg) {
        // Logs with the current search text.
        Log.d("扫码测试", msg + "    原始数据" + et_search.getText().toString().trim());
    }

    public void onCheckSyncResultError(Throwable e) throws Exception {
        // Prints errors from checkSyncResult.
        e.printStackTrace();
    }

    /**
     * Only the id, name, barcode and price vary. The price text fills both the
     * sales price and the member price, and every other field is fixed.
     */
    private ProductEntity getProduct(long productId,String productName,String barcode,String price){
        return new ProductEntity(
                productId,productName,"",ToastUtil.parseDouble(price),0.0,
                RetailProductBusinessModel.STATUS_ON_SALE,500000L,"",ToastUtil.parseDouble(price),barcode,0.0);
    }


    private ArrayList<ProductEntity> getProductInfoByParentId(boolean showAllProducts, String typeId) {
        // Loads products under the given parent id.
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
        // Like the other overload, and can include closed products.
        ArrayList<ProductEntity> allProducts = retailProductBusinessModel.queryProductsWithClosed(showAllProducts, typeId, isShowCloseProduct);
        retailProductBusinessModel.close();
        return allProducts;
    }

    public void onRetryUploadError(Throwable e) throws Exception {
        e.printStackTrace();
    }

    @Override
    public void productDropOffSuccess(int productId) {
        posMainProductAdapter.setItemStatus(productId, RetailProductBusinessModel.STATUS_SOLD_OUT);
    }

    @Override
    public void productRestoreSaleSuccess(int productId) {
        // A negative id reloads the whole category.
        if (productId >= 0) {
            posMainProductAdapter.setItemStatus(productId, RetailProductBusinessModel.STATUS_ON_SALE);
        } else {
            initSelectedProductTypeProduct();
        }
    }

    public void productCancelSortTopSuccess(int productId) {
        // Reloads the category after unpinning.
        initSelectedProductTypeProduct();
    }


    @Override
    public void productDeleteSuccess(int productId) {
        // Removes the deleted tile.
        removeProduct(productId);
    }


    @Override
    public void setProductSortTopSuccess(int productId) {
        // Moves the pinned tile to the front.
        posMainProductAdapter.moveToFirst(productId);
    }

    @SuppressLint("CheckResult")
    public void requestWalletAccount(final boolean fromHttp) {
        // Queries the wallet binding, then retries rapid payment without collecting.
        Observable.fromCallable(WalletService::queryBindResult)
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

    public void oncl(View view) {
        view.setSelected(!view.isSelected());
    }

    public void queryServerMessage(final long messageId) {
        // Posts message id, version 1 and user name. A true result shows the message and marks it
        // read.
        destroyDisposable.add(Observable.fromCallable(() -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("message_id", messageId);
            params.put("version", 1);
            params.put("username", RootApplication.getDbHelper().getUserName());
            NetworkRequester networkRequester = new NetworkRequester();
            return networkRequester.post(networkRequester.encodeParams(params), ServerConfig.ApiUrls.getQueryMessageUrl(), 1).getBody();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            TrackLogger.ErrorLogger.record("queryServerMessage", "" + messageId + " " + result);
            try {
                if (!com.ixsalia.util.common.StringUtil.isEmpty(result)) {
                    JSONObject respone = new JSONObject(result);
                    if (respone.has("result")) {
                        if (com.ixsalia.util.common.StringUtil.isTrue(respone.getString("result"))) {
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
     * Nothing is sent while offline. A returned rate is stored in the db.
     */
    public void requestMessageServiceRequestRate() {
        if (!NetworkUtil.isNetworkAvailable(getApplicationContext()))
            return;
        // Posts version 1 and user name.
        Observable.fromCallable(() -> {
            HashMap<String, Object> params = new HashMap<>();
            params.put("version", 1);
            params.put("username", RootApplication.getDbHelper().getUserName());
            NetworkRequester networkRequester = new NetworkRequester();
            return networkRequester.post(networkRequester.encodeParams(params), ServerConfig.ApiUrls.getMessageRateUrl(), 1).getBody();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            TrackLogger.ErrorLogger.record("requestMessageServiceRequestRate", result);
            try {
                if (!com.ixsalia.util.common.StringUtil.isEmpty(result)) {
                    JSONObject respone = new JSONObject(result);
                    // A "rate" field is parsed and stored.
                    if (respone.has("rate")) {
                        int rate = com.ixsalia.util.common.StringUtil.parseInt(respone.getString("rate"));
                        RootApplication.getDbHelper().setMessageRequestRate(rate);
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
        // Leaves search or edit mode and reloads categories.
        if (productTypeAdapter.isSearching() || productTypeAdapter.isEditing()) {
            productTypeAdapter.setSearching(false);
            productTypeAdapter.loadTypes();
        }
    }
    protected void showWaitingDialog(final boolean showWaitingDialog) {
        // Does nothing when the activity is gone; built once, not cancellable.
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
        posMainProductAdapter.setNewDataWithPadding(data, true);
        pageNum.setTotalItemCount(posMainProductAdapter.getData().size(),PRODUCT_PAGE_SIZE);
    }

    @Override
    public void clearView() {

    }


    public void showShopVipPayInfoTip(String tipMsg, ActivityRoot activity) {
        // Confirm opens the purchase screen; cancel does nothing.
        final ConfirmDialog errorDialog = new ConfirmDialog(activity, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                Intent intent = new Intent(activity, AccelerationPackageBuyActivity.class);
                activity.startActivity(intent);
            }

            @Override
            public void onNeutral() {
            }
        });
        errorDialog.setTitleText(getString(com.ixsalia.db.R.string.crash_m_dialog_t));
        errorDialog.getCancelButton().setText(getString(R.string.later_processing));
        errorDialog.getConfirmButton().setText(getString(com.ixsalia.meituan.R.string.to_pay));
        errorDialog.setMessage(tipMsg);
        errorDialog.show();
    }
}
