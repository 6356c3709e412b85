package com.ixsalia.main;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.assistne.icondottextview.IconDotTextView;
import com.ixsalia.AlipayWechatCheckCertificationDialog;
import com.ixsalia.ChainMobileCertificationDialog;
import com.ixsalia.ChainMobilePayBindHintDialog;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.binding.BindingHelper;
import com.ixsalia.db.entity.AttributePriceRuleSetting;
import com.ixsalia.db.entity.ProductTypeEntity;
import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.db.sync.SyncSuccessCallback;
import com.ixsalia.entity.ProductStockInfoEntity;
import com.ixsalia.entity.EntityHelper;
import com.ixsalia.entity.PushMessageEntity;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.main.adapter.PosMainProductAdapter;
import com.ixsalia.main.presenter.ProductListPresenter;
import com.ixsalia.main.promotion.PromotionDialog;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.member.NfcCardReader;
import com.ixsalia.member.UsbCardReader;
import com.ixsalia.member.select.PosSelectVipDialog;
import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.pendingorder.PendingOrder;
import com.ixsalia.pos.KeypadClickListener;
import com.ixsalia.pos.model.PendingOrderDao;
import com.ixsalia.print.PrinterSelection;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.monitor.KitchenPrintFailedDialog;
import com.ixsalia.print.monitor.PrintFailureRecorder;
import com.ixsalia.print.monitor.PrintMonitor;
import com.ixsalia.print.retailDualscreen.DualScreenService;
import com.ixsalia.print.retailDualscreen.DualScreenPresentation;
import com.ixsalia.product.LoadingWaitDialog;
import com.ixsalia.promotion.presenter.PromotionPresenter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ImageCheckBox;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.ui.edittext.ScanClearEditText;
import com.ixsalia.ui.ReturnedInfoDialog;
import com.ixsalia.ui.recycleview.pagerecyclerview.LqkPageView;
import com.ixsalia.ui.recycleview.pagerecyclerview.PageRecyclerView;
import com.ixsalia.util.SoundPlayer;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import okhttp3.OkHttpClient;

/**
 * Pos主界面类
 */
public class PosActivity extends ActivityRoot implements ProductListView {
    private static final int REQUEST_CODE_CREATE = 101;
    private static final int REQUEST_CODE_UPDATE = 102;
    private static final int PRODUCT_PAGE_SIZE = 16;
    private static final int QUERY_LOCAL_BARCODE = 1;
    private static final int QUERY_SERVER_BARCODE = 2;
    /**
     * Null when no pending order is being edited. The change receiver matches it by orderNo.
     */
    EditingOrder editingPendingOrder = null;
    /**
     * 普通订单
     */
    private static final int ordinaryOrder = 0;
    private static final int mealOrder = 4;
    private static final int nProductSelected = 2;
    private PageRecyclerView rvProductList;
    private boolean isOpenRetailQueryProduct; // 零售是否开启查询商品
    private List<ProductMultiItem> data = new ArrayList<>();
    private boolean isSelectMember;
    private View vProductNew;
    private TextView tvSumQty;
    private View return_mode;
    private View vipNoSelected;
    private View llOpenCashBox;
    private View rlNetworkHelp;
    private ImageView ivScannerProduct;
    private TextView tvExperienceAScanCodePayment;
    ScanClearEditText et_search;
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
    private View searchResult;
    private View product_delete_button;
    private TextView tvDataNeedDownLoad;
    private LqkPageView pageNum;
    private IconDotTextView takeAway;
    private IconDotTextView settings;
    private IconDotTextView llMore;
    private IconDotTextView titleL;
    private View settleInfo;
    private TextView tvTitle;
    private TextView tvConfirm;
    private RelativeLayout settlementButton;
    private View settlementFinishButton;
    private TextView rapidSettlementButton;
    private View promotionButton;
    private IconDotTextView takeOrdersCountButton;
    private View sale_return_button_cancel;
    private ListView selectedListView;
    ViewGroup producttype_body;
    private View viewType;
    private View v_return_line;

    private View noType;
    private ListView lvSearchedProductList;
    private ImageCheckBox iv_keyBoard;
    private ToggleButton tvNoNameProduct;

    private View ll_keyBoard;

    private View rSettlementMessage;
    private static final String TAG = "PosActivity";
    private SoundPlayer sound;
    private ReturnedInfoDialog infoDialog;

    private SelectedProductAdapter selectedAdapter;

    private ProductSearchAdapter mPosRetailResultListBaseAdapter;
    private PosMainProductAdapter posMainProductAdapter;

    private ArrayList<PrinterSelection> mSelections;
    private ConfirmDialog productStockShortageDialog;
    private ConfirmDialog checkBarcodeBrandDialog;
    private ConfirmDialog pcd;
    private boolean bHasWarning;
    private WaitingDialog waitingDialog;
    private WaitingDialog mWaitingDialog;
    private LoadingWaitDialog dataDownLoadLoadingWaitDialog;
    private boolean memberFlag;
    private PermissionSnapshot permissionUserEntity;
    /**
     * Routes the app's local broadcasts. Most data-change actions only raise an isChangeData* flag
     * so the screen can reload later. The vip, pay type, printer and take-order count changes act
     * at once when isShowing is true and fall back to a flag otherwise.
     */
    BroadcastReceiver changeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pos_activity_change_data_all".equals(action)) {
                PosActivity.this.isChangeDataAll = true;
            } else if ("pos_activity_change_query_product".equals(action)) {
                // A missing extra reads as false, which turns query mode off and hides the query
                // view.
                PosActivity.this.isOpenRetailQueryProduct = intent.getBooleanExtra("openRetailQueryProduct", false);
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
                if (PosActivity.this.isShowing) {
                    PosActivity.this.afterUpdateVip();
                } else {
                    PosActivity.this.isChangeDataVip = true;
                }
            } else if ("pos_activity_change_data_vip_online".equals(action)) {
                // Runs whether or not the screen is showing. The selected member is cleared and
                // the member dialog rebuilt, so a member picked before the change never survives
                // it.
                PosActivity.this.isChangeDataVipOnline = true;
                PosActivity.this.setVipToSettlement(null, false);
                PosActivity.this.initMemberDialog();
            } else if ("pos_activity_change_data_paytype".equals(action)) {
                if (PosActivity.this.isShowing) {
                    PosActivity.this.settlementDialog.get().refreshPayTypes();
                } else {
                    PosActivity.this.isChangeDataPayType = true;
                }
            } else if ("pos_activity_change_data_printer".equals(action)) {
                if (PosActivity.this.isShowing) {
                    PosActivity.this.initCachedPrinters();
                    PosActivity.this.connectPrinters();
                } else {
                    PosActivity.this.isChangeDataPrinter = true;
                }
            } else if ("pos_activity_change_data_takeorderscount".equals(action)) {
                // A null order number skips the reload check but still updates the take-order
                // count below.
                String orderNo = intent.getStringExtra("sOrderNo");
                if (orderNo != null) {
                    EditingOrder editingPendingOrder = PosActivity.this.editingPendingOrder;
                    if (editingPendingOrder != null) {
                        String editingOrderNo = editingPendingOrder.orderNo;
                        // 正在编辑的挂单被修改时，重新载入该挂单
                        if (editingOrderNo != null && editingOrderNo.equals(orderNo)) {
                            PendingOrder pendingOrder = (PendingOrder) new PendingOrderDao(PosActivity.this.mContext).getPendingOrder(orderNo);
                            PosActivity.this.holdOrderCallback.onPendingOrderChanged(pendingOrder, false);
                        }
                    }
                }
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
                String message = intent.getStringExtra("notification_message");
                // Empty or missing messages are dropped. A payload that fails to parse is logged
                // and ignored, so one bad push cannot break the receiver.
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
                    // A missing extra yields -1, and only ids above 0 are queried. The id is
                    // logged either way.
                    long messageId = intent.getLongExtra("messageID", -1L);
                    TrackLogger.log("PosActivity", "" + messageId);
                    if (messageId > 0L) {
                        PosActivity.this.queryServerMessage(messageId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("pos_activity_network_resume".equals(action)) {
                // Re-checks only when a disconnect was recorded earlier. The hint appears only if
                // the check still reports no connection.
                if (NetworkHintHelper.INSTANCE.isDisconnected()) {
                    NetworkHintHelper.INSTANCE.checkConnection(connected -> {
                        if (!connected) {
                            NetworkHintHelper.INSTANCE.showDisconnectedHint();
                        }
                    });
                }
            } else if ("have_data_need_down".equals(action)) {
                String content = intent.getStringExtra("content");
                // Null or empty content shows the generic updated-data text, and anything else
                // shows the download text. The content is kept as the view's tag in both cases so
                // it can be read back from the view later.
                if (StringUtil.isNull(content)) {
                    PosActivity.this.tvDataNeedDownLoad.setText(R.string.updated_data_available);
                } else {
                    PosActivity.this.tvDataNeedDownLoad.setText(R.string.have_date_to_download);
                }
                PosActivity.this.tvDataNeedDownLoad.setVisibility(View.VISIBLE);
                PosActivity.this.tvDataNeedDownLoad.setTag(content);
            }
            // This is checked after every action, not only the change-all one. As long as the flag
            // stays set, any broadcast reloads the products of the selected type.
            if (PosActivity.this.isChangeDataAll) {
                PosActivity.this.initSelectedProductTypeProduct();
            }
        }
    };
    private TextView[] printerTextViews;
    private View[] printerViews;
    private float printerShowTextSize;
    private int curDecimalPoint;

    /**
     * These flags are raised by changeDataReceiver, mostly while the screen is hidden, so pending
     * reloads can be applied when it shows again.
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
     * Decides whether the change receiver applies an update at once or only marks it.
     */
    private boolean isShowing;
    private boolean isChangeDecimalPoint;
    private boolean isOpenMemberPrice;
    private boolean currentMemberPrice;
    private boolean isChangeMemberPriceState;
    private boolean hasProductCreatePermission;
    private boolean hasProductEditPermission;
    private boolean hasProductDeletePermission;
    private boolean isHandWeight;
    private boolean isSalesOrder;
    private double mWeight;
    private long payMark;
    private String threadNameLast;
    private SettlementDialogEntity posActivitySettlementDialogEntity;
    EntityHelper posActivityPromotionEntity;
    KeypadClickListener kocl;
    private boolean hasOpenBoxAuthPermission = false;
    private NfcCardReader nfcReadCard = null;
    @Deprecated
    private UsbCardReader usbReadCard;
    private PosSelectVipDialog vipDialog;
    /**
     * Dialogs are built on first use. Code that must not force creation, like the dual-screen
     * connection, checks getIfCreated first.
     */
    private LazyHolder<SettlementDialog> settlementDialog = new LazyHolder<SettlementDialog>() {
        @Override
        protected SettlementDialog create() {
            return PosActivity.this.newSettlementDialog();
        }
    };

    private LazyHolder<PosActivityRapidSettlementDialog> rapidSettlementDialog = new LazyHolder<PosActivityRapidSettlementDialog>() {
        @Override
        protected PosActivityRapidSettlementDialog create() {
            return PosActivity.this.newRapidSettlementDialog();
        }
    };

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

    private boolean hasBarcode = true;
    private boolean isConfirm = false;
    private boolean topViewShowing = false;
    private boolean bIsTextConfirm = false;
    private int nTopViewStatus = 0; // 2：打开条码列表
    private int nPage = 0;
    private static final int nPageSize = 10;
    /**
     * Last barcode sent for lookup. Server results in barcodeHandler create products against this
     * value, since those messages carry no barcode of their own for the single-match case.
     */
    private String sBarcode = "";
    private final OkHttpClient client = new OkHttpClient();

    private boolean bInitialBarcodeEditText = true;

    private boolean jumpWeChatSettlement;

    /**
     * -1 means no product is selected.
     */
    private int nProductSelectedIndex = -1;

    private ProductListPresenter mPresenter;
    private PromotionPresenter mPromotionPresenter;
    PromotionDialog promotionDialog;
    private boolean hasNewReply = false;
    private String newReplyVersion = null;
    public static final int PAGE_NUM_SIZE = 5;

    private int productLongClickPosition;

    private boolean resumed = false;

    private boolean isFirstLoadRapid = true;

    private String defaultProductTypeID = "";

    private Context mContext;
    private ProductTypeAdapter productTypeAdapter;

    private HashMap<Long, ProductStockInfoEntity> serverProductStock;
    private ProductTypeEntity selectedProductTypeEntitys;
    private ProductQuery posActivityProductQuery;

    private KitchenPrintFailedDialog kitchenPrintFailedDialog;
    private PrintMonitor monitor;
    private PrintManager printManager;
    private PopupWindow popupWindow;
    private ScanKeyBoardPopWindow scanKeyBoardPopWindow;

    private IconDotTextView llStockManage;

    Disposable autoBackUpSubscribe;

    private boolean isPendingSettlement;

    private SearchProductDialog searchProductDialog;
    private DualScreenService dualScreenService;
    private boolean dualScreenServiceBounded = false;
    private DualScreenPresentation presentation;
    private AttributePriceRuleSetting attributePriceRuleSetting;
    SyncSuccessCallback syncSuccessCallback = () -> checkSyncResult();
    /**
     * Drives the confirm state of the search box. Input is trimmed, so whitespace alone counts as
     * empty. Empty input clears the confirm state and closes the top view if it is showing the
     * barcode list (status 2).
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
     * Created without a Looper, so it runs on the thread that builds the activity, which is the
     * main thread. That lets it touch views directly.
     */
    Handler barcodeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Marks the query as finished for every message, even an unknown what, before any
            // product is created.
            PosActivity.this.bQueryProductFinish = true;
            // The waiting dialog of a finishing activity is left alone, so a window that is going
            // away is not touched.
            if (!PosActivity.this.isFinishing()) {
                PosActivity.this.getWaitingDialog().dismiss();
            }
            int what = message.what;
            if (what != QUERY_LOCAL_BARCODE) {
                if (what == QUERY_SERVER_BARCODE) {
                    // QUERY_SERVER_BARCODE carries a list of maps with sProductName and sBarcode.
                    // Each value is read with toString, so a null entry throws here.
                    ArrayList results = (ArrayList) message.obj;
                    // No match creates a product from the barcode alone. One match pre-fills its
                    // name. Several matches are passed on as name/barcode pairs to choose from.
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
                // QUERY_LOCAL_BARCODE carries a String array of at least two entries: the barcode
                // at 0 and the product name at 1.
                String[] product = (String[]) message.obj;
                PosActivity.this.createProductByScanBarcode(product[0], product[1], null);
            }
        }
    };
    private boolean bQueryProductFinish;
    /**
     * Binds the customer-facing second screen to the selected-product list and the settlement
     * dialog.
     */
    private ServiceConnection dualScreenConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            PosActivity.this.dualScreenService = ((DualScreenService.LocalBinder) binder).getService();
            PosActivity activity = PosActivity.this;
            activity.presentation = activity.dualScreenService.getPresentation();
            IxsaliaPreferenceManager preferenceManager = RootApplication.getIxsaliaPreferenceManager();
            String title = preferenceManager.getDualScreenTitle();
            // The preference manager is closed right after the title is read. It is fetched fresh
            // here rather than kept.
            preferenceManager.close();
            // Clears the product view before binding, so lines from an earlier connection are not
            // shown.
            PosActivity.this.presentation.getProductView().clear();
            PosActivity.this.presentation.getTitleView().setTitle(title);
            // The adapter may not exist yet. getIfCreated avoids building the settlement dialog
            // just to attach the screen.
            if (PosActivity.this.selectedAdapter != null) {
                PosActivity.this.selectedAdapter.bindDualScreen(PosActivity.this.presentation.getProductView());
            }
            if (PosActivity.this.settlementDialog.getIfCreated() != null) {
                PosActivity.this.settlementDialog.get().setPresentation(PosActivity.this.presentation);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unbinds the adapter and dialog before the fields are nulled, so nothing keeps
            // drawing to a stale presentation.
            if (PosActivity.this.selectedAdapter != null) {
                PosActivity.this.selectedAdapter.unbindDualScreen();
            }
            if (PosActivity.this.settlementDialog.getIfCreated() != null) {
                PosActivity.this.settlementDialog.get().clearPresentation();
            }
            PosActivity.this.presentation = null;
            PosActivity.this.dualScreenService = null;
        }
    };
    private CompositeDisposable destroyDisposable = new CompositeDisposable();
    // 跨天时清除厨打失败记录并刷新提示
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        // Starts at construction time, so the first tick compares against when the receiver was
        // created.
        private Time lastTime = new Time();

        {
            lastTime.setToNow();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Time time = new Time();
            time.setToNow();
            int yearDay = lastTime.yearDay;
            // yearDay restarts at 0 each year, so comparing it alone also catches New Year. Day
            // 364 to day 0 differs and clears the records, just as day 45 to day 46 does.
            if (time.yearDay != yearDay) {
                PrintFailureRecorder.getInstance(context).clearFailedJobs();
                PosActivity.this.updateFailedKitchenJobBanner();
            }
            // This always advances, so clearing happens once per day change and not on every tick.
            lastTime = time;
        }
    };
    private ConfirmDialog smsWarningDialog;
    private MoreMenuDialog posMoreDialog;
    private SmsReceiver smsReceiver;
    private StockWaringReceiver mStockWaringReceiver;

    /**
     * 短信剩余数量提醒
     */
    public class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra is passed on as 0.
            int smsQuantityLeft = intent.getIntExtra("SMS_QUANTITY_LEFT", 0);
            PosActivity.this.showSmsWarningDialog(smsQuantityLeft);
        }
    }

    public class StockWaringReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false and clears the warning view.
            PosActivity.this.bHasWarning = intent.getBooleanExtra("bHasWarning", false);
            PosActivity.this.setStockWarningView();
            ToastUtil.showDebug("bHasWarning" + PosActivity.this.bHasWarning);
        }

    }
}
