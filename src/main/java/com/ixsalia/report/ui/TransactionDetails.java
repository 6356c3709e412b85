/*
 * Shows one order's detail screen and, when opened for a transaction detail, drives whole and
 * per-item returns, online refunds, order deletion and changes of payment. The static start
 * methods put orderVariant, bIsMemberRecord and isTransactionDetail into the intent. onCreate
 * reads them before the base onCreate runs, and getPayTypes and getProductDoc then hand loading to
 * mPresenter by variant. ReturnProductDialog gathers the items and the refund pay type. It then
 * sends the refund either online through RefundOrderHelper or as a local settlement through
 * SettlementSyncTask. Group-coupon orders revoke their coupons on a worker thread and report to
 * mainHandler. The flags isRepeat, isPaySuccess and settlementTask, shared by these paths, stop a
 * return from being submitted twice.
 */
package com.ixsalia.report.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ixsalia.OnlinePayDialog;
import com.ixsalia.auth.PermissionChecker;
import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.db.base.DateRange;
import com.ixsalia.db.entity.AttributePriceRuleSetting;
import com.ixsalia.db.entity.OnlinePayTempEntity;
import com.ixsalia.db.entity.PayTypeRecord;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.db.product.AttributeRuleDao;
import com.ixsalia.db.profile.ChartColors;
import com.ixsalia.db.util.PayTypeSpecific;
import com.ixsalia.entity.OnlinePayEntity;
import com.ixsalia.entity.ProductPromotionRecordEntity;
import com.ixsalia.entity.RefundOrderEntity;
import com.ixsalia.entity.ReturnOrderInfoEntity;
import com.ixsalia.entity.ReturnedInfoEntity;
import com.ixsalia.main.PosActivitySettementEntity;
import com.ixsalia.main.ReturnHintDialog;
import com.ixsalia.main.SettlementSyncTask;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.main.TimeIntervalSingle;
import com.ixsalia.meituan.MeituanGroupBuyApi;
import com.ixsalia.member.setting.notice.NoticeSmsDetailActivity;
import com.ixsalia.models.BillNumber;
import com.ixsalia.models.CashierModel;
import com.ixsalia.models.OrderQueryModel;
import com.ixsalia.pos.hardware.display.CustomerDisplay;
import com.ixsalia.report.callback.OnlineRefundCallback;
import com.ixsalia.report.interactor.changepayment.ChangePaymentUseCase;
import com.ixsalia.report.interactor.changepayment.GetAccountDocListUseCase;
import com.ixsalia.report.interactor.changepayment.GetOrderPartnerIdUseCase;
import com.ixsalia.report.interactor.changepayment.GetPayTypeListUseCase;
import com.ixsalia.report.interactor.changepayment.GetVipUseCase;
import com.ixsalia.report.interactor.changepayment.PayTypeItem;
import com.ixsalia.report.interactor.changepayment.PrintOrderReceiptUseCase;
import com.ixsalia.report.models.ProductDocEntity;
import com.ixsalia.report.transactiondetail.OrderDetailsRoot;
import com.ixsalia.config.AppSettings;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ChangePaymentDialog;
import com.ixsalia.ui.ReturnedInfoDialog;
import com.ixsalia.ui.TipPopupWindow;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.dialog.PermissionDialog;
import com.ixsalia.util.AsynchronousThreadManager;
import com.ixsalia.util.CollectionUtil;
import com.ixsalia.util.HtmlFormatter;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.Optional;
import com.ixsalia.util.PayUtil;
import com.ixsalia.util.RefundOrderHelper;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.ParseUtil;
import com.ixsalia.util.common.ToastHelper;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.filter.DecimalInputFilter;
import com.ixsalia.util.log.AppLogger;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields such as productDocEntity, payTypeItemArrayList, bpartnerDocEntity, mPresenter, mOrderNo
 * and mOrderTime are used here but not declared in this class, so they come from OrderDetailsRoot.
 */
public class TransactionDetails extends OrderDetailsRoot {
    public static final int TYPE_NORMAL_ORDER = 1; // 正常单据
    public static final int TYPE_LEGACY_RETURN_ORDER = 2; // 旧版的退单
    /**
     * start and startForResult accept only these three values and throw IllegalArgumentException
     * for any other; getPayTypes and getProductDoc switch on them.
     */
    public static final int TYPE_ORIGIN_ORDER = 3;

    /**
     * Created on first use by executeNetworkRunnable, so it stays null until a coupon revoke runs.
     */
    @Nullable
    private AsynchronousThreadManager asynchronousThreadManage;
    /**
     * Both buttons are bound only in setupReturnResettlePanel, which member-record launches never
     * call, so on that path they stay null.
     */
    TextView btnChangePayment;
    TextView btnFullReturn;
    /**
     * root and label are captured in setNavigatingAssociatedOrderView and reused by the later
     * presenter callbacks getOrderNoByReturnNo and getReturnNos, so those callbacks need that
     * method to have run first.
     */
    private TextView label;
    private View root;
    /**
     * Built once and shown again each time executeNetworkRunnable finds no network.
     */
    private PermissionDialog wiFiDialog;
    /**
     * Equals the payTypeID 100 that addOriginalReturnItem gives its original-route entry;
     * returnByPayType compares the selected item with it to pick the combination-payment path.
     */
    public final int COMBINATION_PAYMENT = 100;
    /**
     * The dialog is built on the first get(). Its constructor reads groupList and
     * payTypeItemArrayList to decide which rows to keep, so both must be loaded before that first
     * call, and later changes do not rebuild the layout.
     */
    private LazyHolder<ReturnProductDialog> returnProdcutDialog = new LazyHolder<ReturnProductDialog>() {
        @Override
        protected ReturnProductDialog create() {
            return new ReturnProductDialog(TransactionDetails.this);
        }
    };
    /**
     * Holds the refund state from setReturnState or from the last returnPayment. Status 4 or -8
     * makes toReturnOrder retry that refund, and a non-null value makes onDestroy clear the ignore
     * list.
     */
    ReturnOrderInfoEntity returnOrderInfoEntity;
    /**
     * Taken from productDocEntity.getOutStatus(): null keeps the delete button hidden, true
     * deletes the order and false only marks it.
     */
    private Boolean whetherNewRecordOnDelete;
    private ReturnedInfoDialog infoDialog;
    /**
     * Coupon codes parsed by initialGroupList; non-null means a group-coupon order. revokeGroup
     * removes each code once it is revoked, so a retry resends only the codes that are left.
     */
    private ArrayList<String> groupList;
    /**
     * Set true once a return is submitted. doReturn refuses to run while it is true; refund
     * failure, an uncertain result and onDeleteSuc set it false again.
     */
    boolean isRepeat = false;
    private ReturnHintDialog dialog;
    /**
     * True only after the user picks the cash fallback in the partial-revoke dialog; each revoke
     * result resets it first.
     */
    private boolean isUseCashForGroup;
    /**
     * Filled once when changePaymentDialog is first built; subscribeChangePaymentConfirmBtn
     * compares the confirmed list with it position by position.
     */
    private List<PayTypeItem> originPayments = new ArrayList<>();
    /**
     * Collects the confirm-click subscription and every ChangePaymentUseCase subscription.
     */
    private io.reactivex.disposables.CompositeDisposable disposable = new io.reactivex.disposables.CompositeDisposable();
    /**
     * True only for startForResult launches; it controls the return panel and the per-item return
     * buttons.
     */
    private boolean isTransactionDetail = false;
    /**
     * create runs three use cases synchronously on the calling thread. setupReturnResettlePanel
     * subscribes to the dialog during onCreate, so these queries run while the screen opens, even
     * when the change-payment button is hidden.
     */
    private LazyHolder<ChangePaymentDialog> changePaymentDialog = new LazyHolder<ChangePaymentDialog>() {
        @Override
        protected ChangePaymentDialog create() {
            originPayments.addAll(new GetAccountDocListUseCase()
                    .execute(new GetAccountDocListUseCase.AccountDocQuery(mOrderNo, mOrderTime)).accountDocs);


            // The partner lookup uses the same order number and time as the account-doc query
            // above.
            Optional<Long> partnerId = new GetOrderPartnerIdUseCase()
                    .execute(new GetOrderPartnerIdUseCase.OrderPartnerParam(mOrderNo, mOrderTime)).value;

            // The flag passed in is a reference comparison of partnerId against Optional.empty(),
            // so the pay type list depends on whether the order is tied to a partner.
            List<PayTypeItem> otherPayments = new GetPayTypeListUseCase().
                    execute(new GetPayTypeListUseCase.PayTypeListParam((Optional) partnerId != (Optional) Optional.empty())).payTypes;

            return new ChangePaymentDialog(
                    getActivity(),
                    originPayments,
                    otherPayments);
        }
    };
    /**
     * 0 matches none of the switch cases, so getPayTypes and getProductDoc do nothing when the
     * extra is missing; every start method in this class sets it.
     */
    private int orderVariant = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both extras are read before super.onCreate so that they are already set for anything the
        // base class does while it creates the screen.
        orderVariant = getIntent().getIntExtra("orderVariant", 0);
        isTransactionDetail = getIntent().getBooleanExtra("isTransactionDetail", false);
        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity; returning here avoids binding
        // views that will not be shown.
        if(isFinishing()) {
            return;
        }

        // Member-record launches get a consumption title and a right-hand link to the SMS notice
        // screen, and skip the return panel entirely.
        if (getIntent().getBooleanExtra("bIsMemberRecord", false)) {
            //会员消费记录
            setTitleTextView(com.ixsalia.vip.R.string.mc_consume_detail_title_txt);
            setTitleTextViewRight(com.ixsalia.vip.R.string.notice_sms_detail_title_jump, v -> {
                TrackViewHelper.trackViewOnClick(v);

                startNoticeSmsDetail();
            });
        } else {
            setTitleTextViewHideRightView(com.ixsalia.rhodolite.R.string.pos_report_transaction_details_title);

            setupReturnResettlePanel();
        }
    }

    private void setupReturnResettlePanel() {
        // The panel is only made visible here; for other launches it keeps whatever visibility the
        // layout gives it.
        if (isTransactionDetail) {
            findViewById(com.ixsalia.rhodolite.R.id.returnResettlePanel).setVisibility(View.VISIBLE);
        }

        btnFullReturn = findViewById(com.ixsalia.rhodolite.R.id.btnFullReturn);
        btnChangePayment = findViewById(com.ixsalia.rhodolite.R.id.btnChangePayment);

        // Change of payment is hidden when return info is required or the app is not in cashier
        // mode; the subscription below is still made.
        if (AppSettings.getInstance().isReturnInfoRequired() || !AppSettings.getInstance().isCashierMode()) {
            btnChangePayment.setVisibility(View.GONE);
        }

        btnFullReturn.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            mPresenter.checkReturnOrder(mOrderNo, mOrderTime);
        });

        btnChangePayment.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            changePaymentDialog.get().show();
        });

        // Calling get() here builds the change-payment dialog at once, and confirmed clicks arrive
        // in subscribeChangePaymentConfirmBtn as a pair of the confirm view and the chosen
        // payments.
        disposable.add(changePaymentDialog.get().observeConfirmClick()
                .subscribe((io.reactivex.functions.Consumer<Pair<View, List<PayTypeItem>>>) this::subscribeChangePaymentConfirmBtn));
    }

    private void startNoticeSmsDetail() {
        Intent intent = new Intent(this, NoticeSmsDetailActivity.class);
        // Dashes are stripped from the partner phone, and an empty string is sent when no partner
        // is loaded.
        intent.putExtra("extra_member_phone", bpartnerDocEntity != null? bpartnerDocEntity.phone.replace("-", ""):"");
        // The order time string is sent as a number, which the notice screen receives as its send
        // date.
        intent.putExtra("extra_send_date", StringUtil.toLong(mOrderTime));
        startActivity(intent);
    }

    @Override
    public void getOrderNoByReturnNo(final Pair<String, String> orderInfo) {
        root.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);

            start(TransactionDetails.this, orderInfo.first, orderInfo.second, TransactionDetails.TYPE_NORMAL_ORDER);
        });
    }

    @Override
    public void getReturnNos(Boolean hasReturn) {
        // With false nothing changes. With true the label switches to the related-order text, the
        // return panel is hidden and root opens the return details for productDocEntity.tag and
        // createTime.
        if (hasReturn) {
            label.setText(com.ixsalia.rhodolite.R.string.pos_return_go_relation);
            findViewById(com.ixsalia.rhodolite.R.id.returnResettlePanel).setVisibility(View.GONE);
            root.setVisibility(View.VISIBLE);
            root.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);

                OrderDetailsByReturnDetails.start(TransactionDetails.this, productDocEntity.tag, productDocEntity.createTime + "");
            });
        }
    }

    /**
     * Opens a read-only view: isTransactionDetail is false, so no return panel or per-item return
     * buttons appear.
     */
    public static void start(Context context, String tagId, String tagTime, final int type) {
        if (type != TYPE_NORMAL_ORDER && type != TYPE_LEGACY_RETURN_ORDER && type != TYPE_ORIGIN_ORDER) {
            throw new IllegalArgumentException("不支持的订单类型");
        }
        Intent intent = obtainIntent(context, TransactionDetails.class, tagId, tagTime);
        intent.putExtra("bIsMemberRecord", false);
        intent.putExtra("orderVariant", type);
        intent.putExtra("isTransactionDetail", false);
        context.startActivity(intent);
    }

    /**
     * The variant is decided by a synchronous database query on the calling thread: origin orders
     * get TYPE_ORIGIN_ORDER and all others TYPE_NORMAL_ORDER.
     */
    public static void startByMemeber(Context context, String orderNo, String orderTime) {
        Intent intent = obtainIntent(context, TransactionDetails.class, orderNo, orderTime);
        intent.putExtra("bIsMemberRecord", true);
        intent.putExtra("isTransactionDetail", false);

        OrderQueryModel db = new OrderQueryModel(RootApplication.getInstance());
        // If the query or startActivity throws, the model is closed and the same error is thrown
        // again; close errors during that cleanup are ignored so they don't hide the first error.
        try {
            intent.putExtra("orderVariant",
                    (db.isOriginOrder(orderNo, orderTime) ? TYPE_ORIGIN_ORDER : TYPE_NORMAL_ORDER));
            context.startActivity(intent);
        } catch (Throwable e) {
            try {
                db.close();
            } catch (Throwable ignore) {
            }
            throw e;
        }
        db.close();
    }

    /**
     * The only launch that sets isTransactionDetail to true. The caller's request code receives
     * RESULT_OK after a return goes through returnByPayType or is settled in onSettled.
     */
    public static void startForResult(
            Activity context,
            String tagId,
            String tagTime,
            final int type,
            int requestCode
    ) {
        if (type != TYPE_NORMAL_ORDER && type != TYPE_LEGACY_RETURN_ORDER && type != TYPE_ORIGIN_ORDER) {
            throw new IllegalArgumentException("不支持的订单类型");
        }
        Intent intent = obtainIntent(context, TransactionDetails.class, tagId, tagTime);
        intent.putExtra("bIsMemberRecord", false);
        intent.putExtra("orderVariant", type);
        intent.putExtra("isTransactionDetail", true);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void getPayTypes(final String orderNo, final String orderTime) {
        switch (orderVariant) {
            case TYPE_NORMAL_ORDER:
                _getPayTypes_normalOrder(orderNo, orderTime);
                break;
            case TYPE_LEGACY_RETURN_ORDER:
                _getPayTypes_legacyReturnOrder(orderNo, orderTime);
                break;
            case TYPE_ORIGIN_ORDER:
                _getPayTypes_originOrder(orderNo, orderTime);
                break;
        }
    }

    @Override
    public void getProductDoc(final String orderNo, final String orderTime) {
        switch (orderVariant) {
            case TYPE_NORMAL_ORDER:
                _getProductDoc_normalOrder(orderNo, orderTime);
                break;
            case TYPE_LEGACY_RETURN_ORDER:
                _getProductDoc_legacyReturnOrder(orderNo, orderTime);
                break;
            case TYPE_ORIGIN_ORDER:
                _getProductDoc_originOrder(orderNo, orderTime);
                break;
        }
    }

    private void _getProductDoc_normalOrder(final String orderNo, final String orderTime) {
        mPresenter.loadProductDoc(orderNo, orderTime);
    }

    private void _getProductDoc_legacyReturnOrder(final String orderNo, final String orderTime) {
        mPresenter.loadLegacyReturnProductDoc(orderNo, orderTime);
    }

    private void _getProductDoc_originOrder(final String orderNo, final String orderTime) {
        mPresenter.loadOriginProductDoc(orderNo, orderTime);
    }

    private void _getPayTypes_normalOrder(final String orderNo, final String orderTime) {
        mPresenter.loadPayTypes(orderNo, orderTime, false);
    }

    private void _getPayTypes_legacyReturnOrder(final String orderNo, final String orderTime) {
        mPresenter.loadPayTypes(orderNo, orderTime, true);
    }

    private void _getPayTypes_originOrder(final String orderNo, final String orderTime) {
        mPresenter.loadOriginPayTypes(orderNo, orderTime);
    }

    @Override
    protected void setNavigatingAssociatedOrderView(String orderNo, String orderTime, View root, TextView label) {
        this.root = root;
        this.label = label;
        if (productDocEntity != null && productDocEntity.useItemPrice) {
            label.setText(com.ixsalia.rhodolite.R.string.pos_go_associated_sales_order);
            if (productDocEntity.isLocked) {
                root.setVisibility(View.VISIBLE);
                findViewById(com.ixsalia.rhodolite.R.id.returnResettlePanel).setVisibility(View.GONE);
            } else {
                findViewById(com.ixsalia.rhodolite.R.id.btnFullReturn).setVisibility(View.GONE);
            }

            // A legacy return opens the given order directly; the other variants ask the presenter
            // to resolve the sales order, which then sets the click through getOrderNoByReturnNo.
            if(orderVariant == TYPE_LEGACY_RETURN_ORDER) {
                //旧版退单，跳转到原单时，统一使用正常单据形式
                root.setOnClickListener(v -> {
                    TrackViewHelper.trackViewOnClick(v);
                    start(TransactionDetails.this, orderNo, orderTime, TYPE_NORMAL_ORDER);
                });
            } else {
                mPresenter.loadOrderNoByReturnNo(orderNo, orderTime);
            }
        } else {
            mPresenter.loadReturnNos(orderNo, orderTime);
        }
    }

    /**
     * 收银点击删除按钮并确定时候的处理
     */
    @Override
    protected boolean setBottomButton(View btnDelete, boolean isHavingNetwork) {
        // Read again each time the button is set up, because the confirm handler below uses the
        // latest value.
        whetherNewRecordOnDelete = productDocEntity.getOutStatus();
        // Deletion is offered only for shop type "150001" with network, a non-null out status and
        // no online payment from isHasOnlinePay; the return value tells the caller whether the
        // button was set up.
        if ("150001".equals(getIxsaliaPreferenceManager().getShopType()) && isHavingNetwork && (whetherNewRecordOnDelete != null) && !isHasOnlinePay()) {
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);

                    ConfirmDialog confirmDialog = new ConfirmDialog(TransactionDetails.this, 1, new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onPositive() {
                            // The network is checked again at confirm time because it may have
                            // dropped since the button appeared; only online-member or online mode
                            // 1 need it.
                            if (!NetworkUtil.isNetworkAvailable(RootApplication.getInstance()) && (isUseOnlineMember() || 1 == LQKConfiguration.getInstance().getOnlineMode())) {
                                ToastUtil.showToastResource(R.string.please_check_network);
                                return;
                            }
                            showWaitingDialog(true);
                            if (whetherNewRecordOnDelete) {
                                deleteOrder();
                            } else {
                                deleteOnlyMark();
                            }
                        }

                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onClose() {

                        }
                    });
                    confirmDialog.setTitleText(getString(R.string.ol_deleteItem));
                    confirmDialog.setMessageText(getString(com.ixsalia.rhodolite.R.string.sales_change_deleteItemDetails));
                    confirmDialog.setPositiveText(getString(com.ixsalia.rhodolite.R.string.ol_yes));
                    confirmDialog.setNegativeText(getString(com.ixsalia.rhodolite.R.string.ol_no));
                    confirmDialog.show();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    protected void onDeleteFail(String error) {
        // An empty error string falls back to the generic delete-failed message.
        ToastUtil.showToast(TextUtils.isEmpty(error)
                ? getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_details_delete_fail)
                : error);
    }

    @Override
    protected void onDeleteSuc() {
        getIxsaliaPreferenceManager().setDataChanged(true);
        sendBroadcast(new Intent("pos_activity_change_data_product"));
        finish();

        // The drawer opens by default; group-coupon orders keep that default whatever the loop
        // below reads.
        boolean useChargeBackDrawer = true;
        if (hasGroup()) {
            if (!isUseCashForGroup) {
                Iterator<PayTypeRecord> iterator = payTypeItemArrayList.iterator();
                while (iterator.hasNext() && iterator.next().payTypeID != 10001) {
                }
            }
        } else {
            // get() builds the return dialog if it was never shown, for example after a plain
            // delete. Outside cashier mode the drawer opens only if the selected refund type is
            // cash, id 10001.
            PosActivityPayTypeItem returnPayTypeItem = returnProdcutDialog.get().getSelectedPayTypeItem(productDocEntity.getTotalGoodsAmount());
            useChargeBackDrawer = AppSettings.getInstance().isCashierMode() || (returnPayTypeItem != null && returnPayTypeItem.payTypeID == 10001);
        }
        if (useChargeBackDrawer) {
            sendBroadcast(new Intent("action_openbox"));
        }

        // Clears the customer display to a zero amount formatted with two decimals.
        CustomerDisplay.getInstance().displayAmount(ToastUtil.formatAmount(0.0, 2));

        isRepeat = false;
    }

    @Override
    protected void setProductOtherInfo(View view, ProductDocEntity.ProductDocItemEntity productDocItem) {
        if (productDocEntity.isBlank()) {
            if (isTransactionDetail) {
                View returnButton = view.findViewById(com.ixsalia.rhodolite.R.id.return_button);
                TextView returnInfo = view.findViewById(com.ixsalia.rhodolite.R.id.return_info);
                if (productDocItem.productTransacType == 100066 || productDocItem.isProductOfMealSet() || productDocItem.productTransacType == 100015) {

                    if (productDocItem.isShowReturn()) {
                        returnInfo.setVisibility(View.VISIBLE);
                        returnButton.setVisibility(View.GONE);
                        returnInfo.setText(R.string.pos_return_finish);
                    } else {
                        returnButton.setVisibility(View.GONE);
                    }

                } else if (ToastUtil.isZero(productDocItem.quantity)) {
                    if (productDocItem.isShowReturn()) {
                        returnInfo.setVisibility(View.VISIBLE);
                        returnButton.setVisibility(View.GONE);
                        returnInfo.setText(R.string.pos_return_finish);
                    } else {
                        // INVISIBLE rather than GONE keeps the button's space, so zero-quantity
                        // rows stay aligned with the others.
                        returnButton.setVisibility(View.INVISIBLE);
                    }

                } else {
                    returnButton.setVisibility(View.VISIBLE);
                    returnInfo.setVisibility(View.GONE);
                    returnButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TrackViewHelper.trackViewOnClick(v);

                            // The clicked item comes from the view tag set just below, so the
                            // listener does not hold on to the loop's item.
                            returnProdcutDialog.get().showItemReturn((ProductDocEntity.ProductDocItemEntity) v.getTag());
                        }
                    });
                    returnButton.setTag(productDocItem);
                }
            }
        }
    }

    @Override
    public void setReturnState(ReturnOrderInfoEntity entity) {
        TextView btnFullReturn = (TextView) this.btnFullReturn.findViewById(com.ixsalia.rhodolite.R.id.btnFullReturn);
        this.returnOrderInfoEntity = entity;
        if (entity.getStatus() == 4) {
            btnFullReturn.setText(getString(R.string.takeout_refunding));
        } else if (entity.getStatus() == -8) {
            btnFullReturn.setText(getString(R.string.pos_refund_pay_fail));
        }
    }

    @Override
    public void toReturnOrder(boolean isExist) {
        if (isExist) {
            if (returnOrderInfoEntity != null && (returnOrderInfoEntity.getStatus() == 4 || returnOrderInfoEntity.getStatus() == -8)) {
                showWaitingDialog(true);
                extractedReturn(returnOrderInfoEntity);
            } else {
                returnProdcutDialog.get().showWholeReturn(productDocEntity);
            }
        } else {
            ToastHelper.instance.showToastResource(com.ixsalia.vip.R.string.please_download_transaction_data_and_retry);
        }
    }

    /**
     * Stops at the first online record; if the scan throws, the exception is printed and the
     * result found so far is returned.
     */
    public boolean isHasOnlinePay() {
        boolean isFlag = false;
        // 如果包含线上支付方式，则不允许删除
        if (payTypeItemArrayList != null && !payTypeItemArrayList.isEmpty()) {
            try {
                for (PayTypeRecord temp : payTypeItemArrayList) {
                    if (isOnLinePay(temp)) {
                        isFlag = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isFlag;
    }

    private boolean isOnLinePay(PayTypeRecord payTypeRecord) {
        // A record counts as online only when both its payTypeID and its nSpareField1 channel pass
        // the PayTypeSpecific checks.
        return PayTypeSpecific.isOnlinePayTypeId(payTypeRecord.payTypeID) && PayTypeSpecific.isOnlinePayChannel(payTypeRecord.nSpareField1);
    }

    /**
     * Re-sends a pending refund. It loads the stored RefundOrderEntity for the order, using the
     * order time as both ends of the range, builds the refund pay entity from it and calls
     * refundOnlinePay with true. On success it settles the whole return locally with return type
     * 1.
     */
    private void extractedReturn(final ReturnOrderInfoEntity returnOrderInfoEntity) {
        // Cleared before the call so that the first success callback is handled and any later
        // duplicate is ignored.
        isPaySuccess = false; // 解决线上支付重复调用
        final CashierModel cashierModel = new CashierModel(RootApplication.getInstance());
        final RefundOrderEntity entity = cashierModel.queryEntity(RefundOrderEntity.class,
                returnOrderInfoEntity.getOrderNo(), returnOrderInfoEntity.getOrderTime(), returnOrderInfoEntity.getOrderTime());
        // The model is closed before the network request, so the database is not held open during
        // the refund.
        cashierModel.close();
        OnlinePayTempEntity onlinePayTempEntity = RefundOrderHelper.instance.buildReturnPayEntity(entity.getReturnOrderNo(),
                entity,
                entity.getPayTypeItem());
        OnlineRefundCallback callback = new OnlineRefundCallback() {

            @Override
            public void onSucceed(@NonNull NetworkResponse3 response) {
                if (isPaySuccess) return;
                isPaySuccess = true; // 解决线上支付重复调用
                // Combination orders settle the return with every original pay record at its own
                // amount; single-payment orders use the entity's own pay type item.
                if (entity.isCombinationPayment()) {// 如果是组合支付
                    ArrayList<PosActivityPayTypeItem> posActivityPayTypeItems = new ArrayList<>();
                    for (PayTypeRecord payType : payTypeItemArrayList) {
                        PosActivityPayTypeItem payTypeItem = new PosActivityPayTypeItem(payType, payType.amount);
                        posActivityPayTypeItems.add(payTypeItem);
                    }
                    returnFull(false, posActivityPayTypeItems, 1, returnOrderInfoEntity.getOrderNo());
                } else {// 单一支付
                    returnFull(entity.getPayTypeItem(), 1, returnOrderInfoEntity.getOrderNo());
                }
                ToastHelper.instance.showToast(getApplication().getString(R.string.pos_refund_pay_complete));
            }

            @Override
            public void onUncertain(@NonNull NetworkResponse3 response, boolean isScanPay) {
                // Only scan payments hide the waiting dialog on an uncertain result; other cases
                // keep it up.
                if (isScanPay) {
                    showWaitingDialog(false);
                }
                if (!TextUtils.isEmpty(response.getMessage())) {
                    ToastHelper.instance.showToast(response.getMessage());
                }
            }

            @Override
            public void onProcessing(@NonNull NetworkResponse3 response) {

            }

            @Override
            public void onFailed(@NonNull NetworkResponse3 response) {
                showWaitingDialog(false);
                if (!TextUtils.isEmpty(response.getMessage())) {
                    ToastHelper.instance.showToast(response.getMessage());
                }
            }
        };
        RefundOrderHelper.instance.refundOnlinePay(onlinePayTempEntity, true, callback);
    }

    /**
     * Handles a confirmed change of payment. It rejects two online payments, closes the dialog if
     * nothing changed, checks that the partner still exists and that the network is up, and then
     * runs the change. When permission 90030 is missing it asks for a password first, and an
     * online payment must be collected before the change is saved.
     */
    private void subscribeChangePaymentConfirmBtn(Pair<View, List<PayTypeItem>> viewListPair) {
        View view = viewListPair.first;
        List<PayTypeItem> payments = viewListPair.second;

        // Only a two-entry list is checked for two online payments.
        if (payments.size() == 2) {
            if (isOnlinePay(payments.get(0)) && isOnlinePay(payments.get(1))) {
                ToastUtil.showToastResource(com.ixsalia.rhodolite.R.string.two_online_pay_not_allow_same_time);
                return;
            }
        }

        boolean sameToOrigin = true;
        // Entries are compared by position over the confirmed list's length. && binds tighter than
        // ||, so two 10013 entries with the same id still differ when their names differ. Example:
        // original [10013 "A"] and new [10013 "B"] give sameToOrigin false.
        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).accountId != originPayments.get(i).accountId
                    || payments.get(i).accountId == 10013L
                    && originPayments.get(i).accountId == 10013L
                    && !payments.get(i).accountName.equals(originPayments.get(i).accountName)) {
                sameToOrigin = false;
                break;
            }
        }
        if (sameToOrigin) {
            changePaymentDialog.get().dismiss();
            return;
        }

        // 获取原订单 是否会员
        Optional<Long> partnerId = new GetOrderPartnerIdUseCase()
                .execute(new GetOrderPartnerIdUseCase.OrderPartnerParam(mOrderNo, mOrderTime)).value;
        // For a member order the VIP record must still exist; a null record stops the change with
        // the member-cleared message.
        if (!partnerId.isEmpty()) {//是会员

            if (new GetVipUseCase().execute(new GetVipUseCase.GetVipRequest(partnerId.get())).getVip() == null) {
                ToastUtil.showToastResource(com.ixsalia.rhodolite.R.string.vip_not_exits);//会员已清除
                return;
            }
        }

        // In online member mode without network, a message is shown and the change stops
        // here.
        if (RootApplication.getDbHelper().isOnlineMemberMode() && !NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtil.showToastResource(R.string.please_check_network);
            return;
        }
        // The loading state is shown before the permission check; cancelling the password dialog
        // dismisses the whole change dialog.
        changePaymentDialog.get().showLoading();

        Runnable confirmRunnable = () -> {
            Runnable runnable = () -> changePayments(view, payments, partnerId);
            // Only the first online entry is collected through the pay dialog; non-online lists go
            // straight to changePayments.
            PayTypeItem onlinePayType = CollectionUtil.findFirst(payments, this::isOnlinePay);
            if (onlinePayType != null) {
                //线上支付，需要再弹一个确认框
                showOnliePayDialog(onlinePayType, runnable);
            } else {
                //非线上支付
                runnable.run();
            }
        };

        // 免销售员验证
        {
            // The checker is closed before the change runs; holders of permission 90030 skip the
            // password dialog.
            PermissionChecker checker = new PermissionChecker(getActivity());
            boolean granted = checker.hasPermission(90030);
            checker.close();
            if (granted) {
                confirmRunnable.run();
                return;
            }
        }

        PasswordVerificationDialog dialog = new PasswordVerificationDialog(getActivity());
        dialog.setVerificationListener(new PasswordVerificationDialog.VerificationListener(){
            @Override
            public void onVerified() {
                confirmRunnable.run();
            }
            @Override
            public void onVerificationFailed() {
            }
            @Override
            public void onCancel() {
                changePaymentDialog.get().dismiss();
            }
        });
        dialog.show();
    }

    private boolean isOnlinePay(PayTypeItem item) {
        // An item counts as online only when its accountId is one of the five listed ids and its
        // detailId value is one of the eight listed ones; both lists must match.
        return (item.accountId == 10007L
                || item.accountId == 10023L
                || item.accountId == 10031L
                || item.accountId == 10022L
                || item.accountId == 10009L)
                && ((item.detailId.get() == 0L
                || item.detailId.get() == 1L
                || item.detailId.get() == 11L
                || item.detailId.get() == 19L
                || item.detailId.get() == 9L
                || item.detailId.get() == 5L
                || item.detailId.get() == 6L
                || item.detailId.get() == 8L));
    }

    /**
     * Disables the confirm view against double taps and runs ChangePaymentUseCase on the io
     * scheduler, with the result handled on the main thread. On success it dismisses the dialog,
     * prints a receipt for the new order number and change time, marks data as changed and
     * finishes. On error it shows a message and enables the view again.
     */
    private void changePayments(View view, List<PayTypeItem> payments, Optional<Long> partnerId) {
        view.setClickable(false);

        try {
            // Start and end are both the order time, so the range covers only that instant.
            DateRange range = new DateRange(StringUtil.toLong(mOrderTime), StringUtil.toLong(mOrderTime));
            disposable.add(new ChangePaymentUseCase(range.open())
                    .buildObservable(new ChangePaymentUseCase.ChangeRequest(mOrderNo, StringUtil.toLong(mOrderTime), payments, partnerId)).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((result) -> {

                changePaymentDialog.get().dismiss();
                // The change button is disabled before finish so that it cannot start a second
                // change while the screen closes.
                btnChangePayment.setClickable(false);
                new PrintOrderReceiptUseCase()
                        .execute(new PrintOrderReceiptUseCase.PrintOrderParam(result.getNewOrderNo(), "" + result.getChangeTime()));
                getIxsaliaPreferenceManager().setDataChanged(true);
                finish();
            }, error -> {
                // A short member balance gets its own message; any other error gets a generic
                // toast.
                if (error instanceof ChangePaymentUseCase.BalanceNotEnoughException) {
                    ToastUtil.showToastResource(com.ixsalia.rhodolite.R.string.pos_member_amount_not_enough);
                } else {
                    error.printStackTrace();
                    ToastUtil.showToast("Oops");
                }
                view.setClickable(true);
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showOnliePayDialog(PayTypeItem payTypeItem, Runnable runnable) {
        // Only account 10007 maps to payment 1 and 10009 to payment 5. For any other account the
        // method returns without running runnable.
        int payment = 0;
        if (payTypeItem.accountId == 10007L) {
            payment = 1;
        } else if (payTypeItem.accountId == 10009L){
            payment = 5;
        }

        if (payment == 0) {
            return;
        }

        OnlinePayEntity.OnlinePayEntityBuilder builder = new OnlinePayEntity.OnlinePayEntityBuilder<>();
        builder.withHandler(null);
        builder.withOrderNo(mOrderNo);
        builder.withPayment(payment);
        builder.withSecondPayment(false);
        // The amount charged is the online entry's own amount, not the order total.
        builder.withTotalAmount(String.valueOf(payTypeItem.amount.get()));
        builder.withTotalAmountView(null);
        builder.withUseType(2);
        builder.withDualPresentation(false);
        OnlinePayEntity entity = builder.build();
        new OnlinePayDialog(this, entity, new OnlinePayDialog.PayCallback() {
            @Override
            public void onPayFailed(int errorCode, String errorMessage) {
                ToastUtil.showToast(errorMessage);
            }

            @Override
            public void onPaySuccess(String result) {
                // Only a successful payment continues to changePayments; a failure just shows the
                // message.
                runnable.run();
            }

            @Override
            public String getOrderRemark() {
                return null;
            }

            @Override
            public void onOrderCreated(long saleOrderId, boolean isTryItOut) {
            }

            @Override
            public void onQrCodeReady(Bitmap codeBitmap) {
            }

            @Override
            public void onOrderNoReady(String saleOrderId) {

            }
        }).show();
    }

    @Override
    protected View obtainProductInfoItemView(ProductDocEntity.ProductDocItemEntity object) {

        String tempProductName = object.name;
        if (LQKVersion.isClothingVersion()) {
            if (object.productTransacType == 100001
                    || object.productTransacType == 100066
                    || object.productTransacType == 100015
                    || object.productTransacType == 100047) {
                tempProductName = String.format("%s %s/%s ", tempProductName, object.getClothesSizeInfo().getColor().getName(), object.getClothesSizeInfo().getSize().getName());
            }
        }

        if (orderHeadEntity != null) {
            ArrayList<ProductPromotionRecordEntity> orderPromotionRecordEntity = orderHeadEntity.getOrderPromotionRecordEntity().getProductPromotionRecords();

            if (orderPromotionRecordEntity.size() != 0) {
                for (ProductPromotionRecordEntity promotion : orderPromotionRecordEntity) {
                    // Promotions match on productDocID equal to recordID, and every match appends
                    // its mark, so two matching promotions add two marks. Types other than 0, 1, 3
                    // and 4 add nothing.
                    if (object.productDocID == promotion.recordID) {
                        if (promotion.promotionType == 0) {
                            tempProductName = String.format("%s%s", tempProductName, getString(R.string.pos_product_promotion_mark_disount));
                        } else if (promotion.promotionType == 1) {
                            tempProductName = String.format("%s%s", tempProductName, getString(R.string.pos_product_promotion_mark_disount_price));
                        } else if (promotion.promotionType == 3 || promotion.promotionType == 4) {
                            tempProductName = String.format("%s%s", tempProductName, getString(R.string.pos_product_promotion_mark_gift));
                        }
                    }
                }

            }
        }

        View view = View.inflate(this, com.ixsalia.rhodolite.R.layout.pos_report_transaction_detailed_item, null);
        TextView product_name = (TextView) view.findViewById(R.id.product_name);
        TextView product_qty = (TextView) view.findViewById(R.id.product_qty);
        TextView product_amount = (TextView) view.findViewById(com.ixsalia.rhodolite.R.id.product_amount);

        if (StringUtil.isNull(object.barcode)) {
            product_name.setText(tempProductName);
        } else {
            product_name.setText(tempProductName + "\n" + object.barcode);
        }

        product_qty.setText(object.getQuantityShow());

        // The amount shown is the currency symbol followed by the item's original-quantity amount
        // string.
        product_amount.setText(RootApplication.getCurrencySymbol() + object.getAmountQuantityOfOriginalShow());

        if (object.productTransacType == 100066) {// 退款红色
            product_name.setTextColor(getResources().getColor(R.color.pos_text_red));
            product_qty.setTextColor(getResources().getColor(R.color.pos_text_red));
            product_amount.setTextColor(getResources().getColor(R.color.pos_text_red));
        }
        // Return controls are attached last, on the finished row view.
        setProductOtherInfo(view, object);

        return view;
    }

    /**
     * True while the list exists, even after revokeGroup has emptied it.
     */
    private boolean hasGroup() {
        return groupList != null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (returnOrderInfoEntity != null) {
            TimeIntervalSingle.INSTANCE.clearIgnoreReturnOrderNo();
        }
    }

    /**
     * Return dialog with two modes: showWholeReturn returns the whole doc and showItemReturn
     * returns one item with its meal-set children. The rows shown depend on whether group coupons
     * exist, and doReturn sends the choice either to an online refund or to a local settlement.
     */
    class ReturnProductDialog extends BaseDialog {
        @Nullable
        SettlementSyncTask settlementTask;
        /**
         * 该成员仅仅用来在整单退货时存储productDocEntity对象
         */
        @Nullable
        ProductDocEntity wholeReturnDoc;
        /**
         * Whole returns hold every doc item; item returns hold the item and any meal-set children
         * that follow it.
         */
        ArrayList<ProductDocEntity.ProductDocItemEntity> selectedItems = new ArrayList<>();
        ViewGroup productInfoLayout;
        View quantityLayout;
        EditText quantityEdit;
        View amountLayout;
        TextView amountText;
        View amount2Layout;
        TipPopupWindow tipPopup = null;
        private ConfirmDialog confirmDialog;
        /**
         * Assigned only when the order has no group coupons.
         */
        ViewGroup returnTypeContainer;

        ReturnProductDialog(Context context) {
            super(context, com.ixsalia.rhodolite.R.layout.pos_return_product_dialog);

            initLayout();

            View parameter = contentView.findViewById(R.id.parameter);
            titleView = (TextView) parameter.findViewById(androidx.media.R.id.title);
            productInfoLayout = parameter.findViewById(com.ixsalia.vip.R.id.product_info);

            quantityLayout = productInfoLayout.findViewById(com.ixsalia.vip.R.id.quantity_l);
            View returnTypeLayout = productInfoLayout.findViewById(com.ixsalia.rhodolite.R.id.return_type_l);
            View groupLayout = productInfoLayout.findViewById(com.ixsalia.rhodolite.R.id.group_l);

            amountLayout = productInfoLayout.findViewById(com.ixsalia.vip.R.id.amount_l);
            amountText = amountLayout.findViewById(com.ixsalia.rhodolite.R.id.amount);
            amount2Layout = productInfoLayout.findViewById(com.ixsalia.rhodolite.R.id.amount2_l);

            // With coupons the quantity and return-type rows are removed and the codes are joined
            // with commas, e.g. ["A","B"] gives "A,B". The 10014 amount goes in the main amount
            // row; any other record's name and amount go in the second row, and the last such
            // record wins.
            if (hasGroup()) {// 存在团购券
                detachFromParent(quantityLayout);
                detachFromParent(returnTypeLayout);
                TextView groupValue = groupLayout.findViewById(com.ixsalia.rhodolite.R.id.group_value);
                for (int i = 0; i < groupList.size(); i++) {
                    if (i > 0) {
                        groupValue.append("," + groupList.get(i));
                    } else {
                        groupValue.setText(groupList.get(i));
                    }
                }

                int payTypeCount = payTypeItemArrayList.size();
                for (int i = 0; i < payTypeCount; i++) {
                    PosActivityPayTypeItem payTypeItem = payTypeItemArrayList.get(i);
                    String amount = ToastUtil.formatNumber(payTypeItem.amount, true, true);
                    if (payTypeItem.payTypeID == 10014) {
                        amountText.setText(amount);
                        // With a single pay record the second amount row is removed; with more
                        // records the main row is relabelled as the group-return amount.
                        if (payTypeCount == 1) {
                            detachFromParent(amount2Layout);
                        } else if (payTypeCount > 1) {
                            ((TextView) amountLayout.findViewById(com.ixsalia.eleme.R.id.amount_lab))
                                    .setText(R.string.pos_paytype_group_return);
                        }
                    }else {
                        String amount_lab = payTypeItem.name;
                        ((TextView) amount2Layout.findViewById(com.ixsalia.eleme.R.id.amount_lab)).setText(amount_lab);
                        ((TextView) amount2Layout.findViewById(com.ixsalia.rhodolite.R.id.amount)).setText(amount);
                    }
                }
            } else {
                // Without coupons the coupon and second amount rows are removed, and each
                // return-type child selects itself when tapped, showing the refund tip only for
                // online-refundable types.
                detachFromParent(groupLayout);
                detachFromParent(amount2Layout);

                returnTypeContainer = returnTypeLayout.findViewById(com.ixsalia.rhodolite.R.id.return_type);
                for (int i = 0; i < returnTypeContainer.getChildCount(); i++) {
                    View view = returnTypeContainer.getChildAt(i);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TrackViewHelper.trackViewOnClick(v);

                            PosActivityPayTypeItem payTypeItem = (PosActivityPayTypeItem) v.getTag();
                            if (isSupportedPayType(payTypeItem)) {
                                showRefundTip(v);
                            } else {
                                dismissTipPopup();
                            }

                            if (payTypeItem.payTypeID == 10001) {
                                selectPayTypeView(v);
                            } else {
                                selectPayTypeView(v);
                            }
                        }
                    });
                }

                quantityEdit = quantityLayout
                        .findViewById(com.ixsalia.rhodolite.R.id.quantity);
                quantityEdit.setFilters(DecimalInputFilter.createFilters(99, 3));

                quantityEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only in item mode: typing more than the item quantity resets the text to
                        // the maximum. Example: quantity 2 and input 5 set "2.0"; that setText
                        // fires the watcher again with 2.0, which is not above 2, so the amount
                        // updates.
                        if (wholeReturnDoc == null) {
                            if (s.length() > 0) {
                                ProductDocEntity.ProductDocItemEntity item = selectedItems.get(0);
                                double value = ToastUtil.parseDouble(s);
                                if (value > item.quantity) {
                                    quantityEdit.setText(String.valueOf(item.quantity));
                                    ToastUtil.selectEnd(quantityEdit);
                                } else {
                                    amountText.setText(
                                            item.getAmountByQuantity(value));
                                }
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }

            View bottom_b = contentView.findViewById(com.ixsalia.vip.R.id.right_bottom);
            bottom_b.findViewById(R.id.canal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);

                    cancel();
                }
            });
            bottom_b.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackViewHelper.trackViewOnClick(v);

                    // The network is required only for online members or online mode 1. Owners go
                    // straight on, through the info dialog if return info is required; other users
                    // must first confirm the hint dialog. The keyboard is hidden in both cases.
                    if (!NetworkUtil.isNetworkAvailable(RootApplication.getInstance()) && (isUseOnlineMember() || 1 == LQKConfiguration.getInstance().getOnlineMode())) {
                        ToastUtil.showToastResource(R.string.please_check_network);
                        return;
                    }
                    if (ShopSyncHelper.isCurrentUserOwner(context)) {
                        if (AppSettings.getInstance().isReturnInfoRequired()) {
                            showInfoDialog();
                        } else {
                            doReturn();
                        }
                    } else {
                        showHintDialog(context);
                    }
                    ToastUtil.hideKeyboard(getActivity(), contentView);
                }
            });
        }


        /**
         * Any open tip is dismissed first so that only one shows. The tip sits above the anchor,
         * centred, offset by 50dp and 10dp.
         */
        private void showRefundTip(View anchor) {
            Spanned spanned = HtmlFormatter.format("%s",
                    new String[]{getString(com.ixsalia.rhodolite.R.string.refund_to_the_original_payment_account)},
                    new HtmlFormatter.ColorSpanSpec[]{HtmlFormatter.ColorSpanSpec.ofColor(ContextCompat.getColor(TransactionDetails.this, R.color.sealdata_mid))});

            dismissTipPopup();

            tipPopup = new TipPopupWindow(TransactionDetails.this, spanned
                    , 50, 250, com.ixsalia.vip.R.drawable.hint_popup_backgroundbottom, true, false);
            tipPopup.setOutsideTouchable(false);
            tipPopup.setFocusable(false);
            tipPopup.setBubbleColor(TransactionDetails.this.getResources().getColor(R.color.sealdata_mid));
            tipPopup.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, DensityUtil.instance.dp2px(TransactionDetails.this, 50.0F), DensityUtil.instance.dp2px(TransactionDetails.this, 10.0F));


            tipPopup.setOnDismissListener(() -> {

            });
        }

        private void dismissTipPopup() {
            if (tipPopup != null) {
                tipPopup.dismiss();
            }
        }

        /**
         * Decides, by payTypeID and channel, whether a choice can be refunded online; several
         * paths send those choices to returnPayment instead of settling locally.
         */
        private boolean isSupportedPayType(PosActivityPayTypeItem payTypeItem) {
            return PayTypeSpecific.supportsOnlineRefund(payTypeItem.payTypeID, payTypeItem.nSpareField1);
        }

        /**
         * 单品返回的支付方式,包含在原单的交易方式的支持情况
         */
        private Pair<Boolean, View> refreshPayTypeViews(final boolean isWhole) {

            ArrayList<PosActivityPayTypeItem> payTypeItemArrayList = new ArrayList<>();
            Set<Long> tempKeys = new HashSet<>();
            int positiveCount = 0;
            boolean haveAddedMember = false;
            // Cash records are skipped with -1 because cash is added at the front afterwards.
            // haveAddedMember holds only whether the current record has id 10006. When a second
            // positive record is a member record, the list is reduced to that member entry alone.
            for (PayTypeRecord payTypeItem : TransactionDetails.this.payTypeItemArrayList) {
                long accoundId = getPayTypeSpareValue(payTypeItem);
                haveAddedMember = isMemberPayType(payTypeItem);
                String valueShow = getPayTypeLabel(payTypeItem.payTypeID);
                if (payTypeItem.isPositive) {
                    positiveCount++;
                    if (positiveCount >= 2 && haveAddedMember) {
                        payTypeItemArrayList.clear();
                        if (haveAddedMember) {
                            addPayTypeItem(payTypeItemArrayList, tempKeys, payTypeItem, accoundId, valueShow);
                        }
                        break;
                    }
                }

                if (accoundId != -1) {
                    addPayTypeItem(payTypeItemArrayList, tempKeys, payTypeItem, accoundId, valueShow);
                }
            }

            // Cash is inserted as the first choice with amount 0; getSelectedPayTypeItem later
            // copies the selected choice with the real amount.
            payTypeItemArrayList.add(0, new PosActivityPayTypeItem(10001, 0.0, getString(R.string.pos_report_transaction_pay_mode_cash), 0L));


            int index = 0;
            int chartColor = 0;
            for (int i = 0; i < returnTypeContainer.getChildCount(); i++) {
                View view = returnTypeContainer.getChildAt(i);

                // 组合支付整单退货时, 只在第一个位置放原路退回
                if (!haveAddedMember
                        && isWhole
                        && isCombinationPaymentPayTypes()
                        && !hasGroup()) {
                    addOriginalReturnItem(view);
                    haveAddedMember = true;
                } else {
                    if (index < payTypeItemArrayList.size()) {
                        PosActivityPayTypeItem payTypeItem = payTypeItemArrayList.get(index);
                        view.setVisibility(View.VISIBLE);
                        view.setTag(payTypeItem);
                        ((TextView) view.findViewById(R.id.name)).setText(payTypeItem.name);

                        TextView icon = view.findViewById(androidx.media.R.id.icon);
                        icon.setText("");
                        switch (payTypeItem.payTypeID) {
                            case 10001:
                                icon.setBackgroundResource(R.drawable.bg_cash_image);
                                break;
                            case 10013:
                                icon.setBackgroundResource(R.drawable.pos_oval_white);
                                // Each 10013 entry takes the next chart color and shows the first
                                // letter of its name, or a space for an empty name.
                                icon.setTextColor(ChartColors.getColor(chartColor++));
                                icon.setText(payTypeItem.name.isEmpty() ? " " : String.valueOf(payTypeItem.name.charAt(0)));
                                break;
                            case 10031:
                                icon.setBackgroundResource(R.drawable.ecny_icon);
                                break;
                            case 10006:
                                icon.setBackgroundResource(R.drawable.bg_member_image);
                                break;
                            case 10007:
                                icon.setBackgroundResource(R.drawable.bg_alipay_image);
                                break;
                            case 10008:
                                icon.setBackgroundResource(R.drawable.bg_coupons_image);
                                break;
                            case 10009:
                                icon.setBackgroundResource(R.drawable.bg_weixin_image);
                                break;
                            case 10010:
                                icon.setBackgroundResource(R.drawable.bg_mt_image);
                                break;
                            case 10011:
                                icon.setBackgroundResource(R.drawable.bg_dzdp_image);
                                break;
                            case 10017:
                                icon.setBackgroundResource(R.drawable.tng);
                                break;
                            case 10018:
                                icon.setBackgroundResource(R.drawable.visa);
                                break;
                            case 10019:
                                icon.setBackgroundResource(R.drawable.mastercard);
                                break;
                            case 10020:
                                icon.setBackgroundResource(R.drawable.amex);
                                break;
                            case 10021:
                                icon.setBackgroundResource(R.drawable.voucher);
                                break;
                            case 10022:
                                icon.setBackgroundResource(com.ixsalia.rhodolite.R.drawable.bg_sweep_code_image);
                                break;
                            case 10023:
                                icon.setBackgroundResource(com.ixsalia.rhodolite.R.drawable.bg_union_code_image);
                                break;
                        }

                        // When the order has several pay types, online-refundable choices are
                        // hidden but keep their space.
                        if (isMultiplePayTypes() && isSupportedPayType(payTypeItem)) {
                            view.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                    index++;
                }

            }
            boolean isFull;
            View lastPosPayTypeView;
            // With one positive record and a list of [cash, that type], the second child is
            // preselected; otherwise the first child is. Example: a single 10009 payment gives
            // [cash, 10009], so child 1 is selected.
            if (positiveCount == 1 && payTypeItemArrayList.size() == 2) {
                isFull = isSupportedPayType(payTypeItemArrayList.get(1));
                lastPosPayTypeView = returnTypeContainer.getChildAt(1);
                selectPayTypeView(returnTypeContainer.getChildAt(1));
            } else {
                isFull = isSupportedPayType(payTypeItemArrayList.get(0));
                lastPosPayTypeView = returnTypeContainer.getChildAt(0);
                selectPayTypeView(returnTypeContainer.getChildAt(0));
            }
            return new Pair<>(isFull, lastPosPayTypeView);
        }

        /**
         * Sets up a whole-order return. Without coupons it shows the total with the doc's decimal
         * places, removes the quantity row, moves the second amount row to the top and rebuilds
         * the choices. With coupons the pair stays (false, null), so no tip appears.
         */
        public void showWholeReturn(ProductDocEntity _docEntity) {
            this.wholeReturnDoc = _docEntity;
            selectedItems.clear();
            selectedItems.addAll(_docEntity.items);
            titleView.setText(com.ixsalia.rhodolite.R.string.pos_return_all);

            Pair<Boolean, View> fullAndReturnLabel = new Pair<>(false, null);
            if (!hasGroup()) {
                amountText.setText("" + ToastUtil.formatDecimal(_docEntity.getTotalGoodsAmount(), _docEntity.decimalPlaces));
                if (quantityLayout.getParent() != null) {
                    productInfoLayout.removeView(quantityLayout);
                }
                // The second amount row must be the first child, so it is removed and added back
                // at index 0 unless it is already there.
                if (productInfoLayout.getChildAt(0) != amount2Layout) {
                    if (amount2Layout.getParent() != null) {
                        productInfoLayout.removeView(amount2Layout);
                    }
                    productInfoLayout.addView(amount2Layout, 0);
                }
                ViewGroup parent = (ViewGroup) quantityLayout.getParent();
                if (parent != null) {
                    parent.removeView(quantityLayout);
                }
                fullAndReturnLabel = refreshPayTypeViews(true);
            }

            show();
            if (fullAndReturnLabel.first) {
                final Pair<Boolean, View> shownLabel = fullAndReturnLabel;
                // The tip waits 500 ms so the anchor view has been laid out after show().
                fullAndReturnLabel.second.postDelayed(() -> showRefundTip(shownLabel.second), 500L);
            } else {
                dismissTipPopup();
            }
        }

        /**
         * Sets up an item return. Meal-set children sit right after their parent, e.g. [Set,
         * childA, childB, Coke] gives [Set, childA, childB]. The quantity row goes back on top and
         * the second amount row to the bottom.
         */
        public void showItemReturn(ProductDocEntity.ProductDocItemEntity item) {
            selectedItems.clear();
            selectedItems.add(item);
            if (item.isMealSet()) {
                final ArrayList<ProductDocEntity.ProductDocItemEntity> items = productDocEntity.items;
                int startIndex = items.indexOf(item) + 1;
                for (int i = startIndex; i < items.size(); i++) {
                    ProductDocEntity.ProductDocItemEntity childItem = items.get(i);
                    if (childItem.isProductOfMealSet()) {
                        selectedItems.add(childItem);
                    } else {
                        break;
                    }
                }
            }

            // Cleared before the quantity text is set below, so the text watcher treats the change
            // as an item return and fills in the amount.
            wholeReturnDoc = null;
            titleView.setText(item.name);
            if (quantityLayout.getParent() == null) {
                productInfoLayout.addView(quantityLayout, 0);
            }
            if (productInfoLayout.getChildAt(productInfoLayout.getChildCount() - 1) != amount2Layout) {
                if (amount2Layout.getParent() != null) {
                    productInfoLayout.removeView(amount2Layout);
                }
                productInfoLayout.addView(amount2Layout);
            }

            quantityEdit.setText(ToastUtil.formatNumber(item.quantity, false, false));
            ToastUtil.selectEnd(quantityEdit);

            Pair<Boolean, View> supportedPayType = refreshPayTypeViews(false);
            show();
            if (supportedPayType.first) {
                supportedPayType.second.postDelayed(() -> showRefundTip(supportedPayType.second), 500L);
            } else {
                dismissTipPopup();
            }
        }

        /**
         * Schedules the same task object on the io scheduler; onRetry calls this again with it.
         */
        private void runSettlement() {
            showWaitingDialog(true);
            io.reactivex.schedulers.Schedulers.io().scheduleDirect(settlementTask);
        }

        /**
         * 提交退货订单
         */
        private void submitReturnOrder() {
            showWaitingDialog(true);

            if (settlementTask != null) {
                showWaitingDialog(false);
                return;
            }

            if (isUseOnlineMember()) {
                if (!NetworkUtil.isNetworkAvailable(TransactionDetails.this)) {
                    noNetworkOnUseChainMember();
                    showWaitingDialog(false);
                    return;
                }


                if (bpartnerDocEntity == null) {
                    ToastUtil.showToastResource(com.ixsalia.rhodolite.R.string.pos_return_chain_get_fail);
                    showWaitingDialog(false);
                    return;
                }
            }

            double tempAmount = 0.0;
            ArrayList<PosActivityProductEntity> posActivityProductEntityArrayList = new ArrayList<>();
            final AttributePriceRuleSetting attributeRuleSetting = new AttributeRuleDao()
                    .execute(new AttributeRuleDao.AttributeRuleFilter())
                    .getResult();

            for (ProductDocEntity.ProductDocItemEntity item : selectedItems) {
                if (item.productTransacType != 100001) {
                    continue;
                }
                PosActivityProductEntity product = new PosActivityProductEntity(item, attributeRuleSetting, true);
                // When isWholeReturn is true the typed quantity is used, and the stock price is
                // divided by the original quantity first. Example: 40 over quantity 4 gives 10 per
                // unit, then volume 1. Otherwise each item's remaining quantity is used and zero
                // ones are skipped.
                if (isWholeReturn()) {
                    double v = ToastUtil.parseDouble(quantityEdit.getText());
                    if (v == 0) {
                        ToastUtil.showToastResource(com.ixsalia.rhodolite.R.string.pos_return_noquantity);
                        showWaitingDialog(false);
                        return;
                    }
                    // The division assumes quantityOfOriginal is non-zero.
                    product.setStockPrice(product.getStockPrice() / item.quantityOfOriginal);
                    product.setSalesVolumes(v);
                } else {
                    if (ToastUtil.isZero(item.quantity)) {
                        continue;
                    }
                    product.setSalesVolumes(item.quantity);
                }

                product.calculationValueAmount();// 在修改销售数量后做此操作！！！！
                tempAmount += product.getAmountContainTaxOfAddPrice();
                product.itemNo = item.itemNo;
                posActivityProductEntityArrayList.add(product);
            }


            // Every line returned feeds tempAmount, which becomes both the settlement total and
            // the received amount.
            PosActivitySettementEntity entity = new PosActivitySettementEntity(false, posActivityProductEntityArrayList, tempAmount);
            entity.returnType = 2;
            entity.orderNo = ToastUtil.generateOrderNo(false, new Date());
            entity.vipEntity = TransactionDetails.this.bpartnerDocEntity;
            entity.tableNumbers = productDocEntity.customerName;
            entity.setDateTime(System.currentTimeMillis());
            entity.returnedInfoEntity = returnedInfoEntity;
            entity.guiderUser = Pair.create(String.valueOf(productDocEntity.sourceId), productDocEntity.remark);
            entity.orderSource = productDocEntity.sourceType;
            entity.billNumber = BillNumber.generate();
            entity.actualPerson = productDocEntity.note;
            entity.orderTitleName = productDocEntity.memo;
            entity.setAmountServiceCharge(productDocEntity.totalCount);
            entity.associatedReceiptNo = productDocEntity.orderNo;
            // The selected choice is copied with tempAmount; no selection aborts with an error
            // toast.
            PosActivityPayTypeItem payTypeItem = this.getSelectedPayTypeItem(tempAmount);
            if (payTypeItem == null) {
                ToastUtil.showToast("异常，没有选中支付方式");
                showWaitingDialog(false);
                return;
            }
            entity.payTypeList.add(payTypeItem);
            entity.receivedAmount = tempAmount;

            if (settlementTask != null) {
                showWaitingDialog(false);
            } else {
                settlementTask = new SettlementSyncTask(TransactionDetails.this, entity, true, new SettlementSyncTask.SettlementCallback() {
                    @Override
                    public void onLoadFailed() {
                        // Both failure callbacks clear the task so that the user can submit the
                        // return again.
                        settlementTask = null;
                    }

                    @Override
                    public void onSettled(PosActivitySettementEntity successfulSettlementOrder, boolean isReversedPretreatmentReceipt) {
                        // 退货单记下原销售单号，交易明细据此显示退货
                        com.ixsalia.models.OrderQueryModel orderQueryModel = new com.ixsalia.models.OrderQueryModel(TransactionDetails.this);
                        orderQueryModel.linkReturnOrder(successfulSettlementOrder.orderNo, productDocEntity.orderNo);
                        orderQueryModel.close();
                        if (returnProdcutDialog != null) {
                            returnProdcutDialog.get().dismiss();
                        }
                        setResult(Activity.RESULT_OK);
                        // Runs the shared success path: broadcasts, may open the drawer and
                        // finishes the screen.
                        onDeleteSuc();
                        settlementTask = null;
                    }

                    @Override
                    public void onSyncDone() {
                        showWaitingDialog(false);
                    }

                    @Override
                    public void onOrderPending(String orderNo) {
                    }

                    @Override
                    public void onFailed() {
                        settlementTask = null;
                    }

                    @Override
                    public void onRetry() {
                        // On retry the same task is rescheduled. settlementTask stays set until
                        // the settlement ends.
                        ReturnProductDialog.this.runSettlement();
                    }
                });

                runSettlement();
            }
        }

        /**
         * True when wholeReturnDoc is null, which is the state showItemReturn leaves.
         */
        private boolean isWholeReturn() {
            return wholeReturnDoc == null;
        }

        /**
         * Built once. The positive button retries the stored refund through extractedReturn, and
         * the negative one just closes the dialog. The getSelectedPayTypeItem result at the top is
         * not used.
         */
        private ConfirmDialog getConfirmDialog() {
            getSelectedPayTypeItem(productDocEntity.getTotalGoodsAmount());
            if (confirmDialog == null) {
                confirmDialog = new ConfirmDialog(TransactionDetails.this, new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onNegative() {
                        confirmDialog.cancel();
                    }

                    @Override
                    public void onPositive() {
                        showWaitingDialog(true);
                        if (returnOrderInfoEntity != null) {
                            TransactionDetails.this.extractedReturn(returnOrderInfoEntity);
                        }
                    }

                    @Override
                    public void onClose() {

                    }
                });
                confirmDialog.setPositiveText(getString(R.string.paid_success));
                confirmDialog.setNegativeText(getString(com.ixsalia.rhodolite.R.string.pos_activity_settlement_dialog_load_fail));
                confirmDialog.setMessageText(getString(com.ixsalia.rhodolite.R.string.dialog_pay_return_confirm_message));
            }
            return confirmDialog;
        }

        /**
         * Whole return of an order for which isOutZero is true. It sets RESULT_OK, takes the
         * selected choice at the full total and checks it with PayUtil. It then revokes coupons,
         * settles offline or starts an online refund, depending on the choice.
         */
        private void returnByPayType() {
            setResult(Activity.RESULT_OK);
            PosActivityPayTypeItem payTypeItem = getSelectedPayTypeItem(productDocEntity.getTotalGoodsAmount());
            if (payTypeItem == null) {
                ToastUtil.showToastResource(com.ixsalia.rhodolite.R.string.pos_no_select_paytype);
                return;
            }

            boolean combinationPaymentPayType = payTypeItem.payTypeID == COMBINATION_PAYMENT;

            // 先检查付款方式
            PosActivityPayTypeItem onlineRefundItem = null;
            // For the original-route choice, the first original record that supports online refund
            // becomes the refund target.
            if (combinationPaymentPayType) {
                for (PayTypeRecord temp : payTypeItemArrayList) {
                    if (isSupportedPayType(temp)) {
                        onlineRefundItem = temp;
                        break;
                    }
                }
            }

            // 再走支付校验条件
            int verifyPayTypeId = payTypeItem.payTypeID;
            if (onlineRefundItem != null) {
                verifyPayTypeId = onlineRefundItem.payTypeID;
            }
            // A true first value means the pay type can't be used now; the second value is the
            // error code for the message.
            kotlin.Pair<Boolean, Integer> payAvailable = PayUtil.instance.checkPayAvailable(verifyPayTypeId);
            if (payAvailable.getFirst()) {
                ToastHelper.instance.showToast(PayUtil.instance.getPayErrorMessage(payAvailable.getSecond()));
                return;
            }

            // isUserCashReturn travels into the refund entity built by buildReturnRequest.
            if (verifyPayTypeId == 10001) {
                isUserCashReturn = true;
            } else {
                isUserCashReturn = false;
            }

            if (hasGroup()) {
                revokeGroup();
                isRepeat = true;
            } else {
                if (combinationPaymentPayType) {
                    // With no online-refundable record, all original records are returned offline
                    // at their own amounts; return type 5 if any record has id 10006, else 2.
                    if (onlineRefundItem == null) {
                        isRepeat = true;
                        showWaitingDialog(true);

                        ArrayList<PosActivityPayTypeItem> posActivityPayTypeItems = new ArrayList<>();
                        boolean haveAddMember = false;
                        for (PayTypeRecord payType : payTypeItemArrayList) {
                            if (!haveAddMember && payType.payTypeID == 10006) {
                                haveAddMember = true;
                            }
                            PosActivityPayTypeItem offlineItem = new PosActivityPayTypeItem(payType, payType.amount);
                            posActivityPayTypeItems.add(offlineItem);
                        }
                        returnFull(false, posActivityPayTypeItems, haveAddMember ? 5 : 2, null);
                    } else {
                        showWaitingDialog(true);
                        PosActivityPayTypeItem newPayTypeItem = new PosActivityPayTypeItem(onlineRefundItem, onlineRefundItem.amount);
                        returnPayment(newPayTypeItem, productDocEntity.getTotalGoodsAmount(), false, true);
                    }
                } else {
                    //没有支持线上退款的付款方式
                    if (!isSupportedPayType(payTypeItem)) {
                        isRepeat = true;
                        showWaitingDialog(true);
                        // A single offline choice is returned at once, with return type 5 for
                        // member id 10006 and 2 otherwise.
                        TransactionDetails.this.returnFull(payTypeItem, !isMemberPayTypeItem(payTypeItem) ? 2 : 5);
                    } else {
                        showWaitingDialog(true);
                        returnPayment(payTypeItem, productDocEntity.getTotalGoodsAmount(), false, false);
                    }
                }
            }
        }

        /**
         * Runs when isWholeReturn is true. A zero quantity is rejected. An offline choice goes to
         * a local settlement; an online one refunds the amount shown, which must be above zero.
         */
        private void returnByQuantity() {
            double returnQuantity = ToastUtil.parseDouble(quantityEdit.getText());
            if (returnQuantity == 0) {
                ToastUtil.showToastResource(com.ixsalia.rhodolite.R.string.pos_return_noquantity);
                showWaitingDialog(false);
                return;
            }

            PosActivityPayTypeItem payTypeItem = getSelectedPayTypeItem(productDocEntity.getTotalGoodsAmount());
            if (!isSupportedPayType(payTypeItem)) {
                showWaitingDialog(true);
                submitReturnOrder();
                return;
            }

            showWaitingDialog(true);
            double amount = ToastUtil.parseDouble(amountText.getText());
            if (amount == 0) {
                ToastUtil.showToastResource(com.ixsalia.rhodolite.R.string.pos_return_noquantity);
                showWaitingDialog(false);
                return;
            }

            returnPayment(payTypeItem, amount, true, false);
        }

        /**
         * Runs for the whole doc when isOutZero is false: an offline choice settles locally, and
         * an online one refunds the doc total first.
         */
        private void returnByItem() {
            PosActivityPayTypeItem payTypeItem = getSelectedPayTypeItem(productDocEntity.getTotalGoodsAmount());

            if (!isSupportedPayType(payTypeItem)) {
                submitReturnOrder();
            } else {
                showWaitingDialog(true);
                returnPayment(payTypeItem, productDocEntity.getTotalGoodsAmount(), true, false);
            }
        }

        /**
         * Synchronized, and isRepeat blocks a second submission while a return is in flight.
         * isWholeReturn true goes to returnByQuantity; otherwise isOutZero picks between
         * returnByPayType and returnByItem.
         */
        private synchronized void doReturn() {
            if (isRepeat) {
                ToastUtil.showToastResource(com.ixsalia.rhodolite.R.string.pos_return_goods);
                return;
            } else {
                AppLogger.log("repeat return goods=" + isRepeat);
            }
            if (isWholeReturn()) returnByQuantity();
            else {
                if (productDocEntity.isOutZero()) {
                    returnByPayType();
                } else {
                    returnByItem();
                }
            }
        }

        /**
         * Built once. The confirmed info is stored on the activity, and for a whole return it also
         * gets the doc's bill number before doReturn runs.
         */
        private void showInfoDialog() {
            if (infoDialog == null) {
                infoDialog = new ReturnedInfoDialog(TransactionDetails.this,
                        new ReturnedInfoDialog.OnInfoConfirmedListener() {
                            @Override
                            public void onConfirmed(ReturnedInfoEntity infoEntity) {
                                returnedInfoEntity = infoEntity;
                                if (wholeReturnDoc != null) {
                                    TransactionDetails.this.returnedInfoEntity.billNumber = wholeReturnDoc.billNumber;
                                }
                                doReturn();
                            }
                        });
            }
            if (!infoDialog.isShowing()) infoDialog.show();
        }

        @Override
        public void cancel() {
            // Clearing the task lets the next submit build a new settlement.
            super.cancel();
            settlementTask = null;
        }

        @Override
        public void show() {
            // Callers show the waiting dialog while preparing; showing this dialog hides it again.
            super.show();
            showWaitingDialog(false);
        }

        private void selectPayTypeView(View selectedView) {
            for (int i = 0; i < returnTypeContainer.getChildCount(); i++) {
                View view = returnTypeContainer.getChildAt(i);
                view.setSelected(view == selectedView);
            }
        }

        /**
         * Built once for users who are not the owner. Confirming closes the return dialog and then
         * follows the same info-or-return path as the owner.
         */
        private void showHintDialog(final Context context) {
            if (dialog == null) {


                dialog = new ReturnHintDialog(context, new ReturnHintDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        returnProdcutDialog.get().dismiss();
                        if (AppSettings.getInstance().isReturnInfoRequired()) {
                            showInfoDialog();
                        } else {
                            doReturn();
                        }
                    }
                });
            }
            if (!dialog.isShowing()) dialog.show();
        }

        private void addOriginalReturnItem(View returnTypeContainer) {//  考虑到原路返回

            // The entry uses id 100, the COMBINATION_PAYMENT value, and takes the amount parsed
            // from the amount text shown at that moment.
            PosActivityPayTypeItem tag = new PosActivityPayTypeItem(100,
                    ParseUtil.instance.parseDouble(
                            amountText.getText().toString()),
                    "原路退回",
                    0L);

            returnTypeContainer.setVisibility(View.VISIBLE);

            returnTypeContainer.setTag(tag);

            TextView tvName = returnTypeContainer.findViewById(R.id.name);
            tvName.setText(tag.name);

            TextView icon = returnTypeContainer.findViewById(androidx.media.R.id.icon);
            icon.setText("");
            icon.setBackgroundResource(R.drawable.pos_oval_white);
            // Chart color 11 is fixed for this entry, so it does not use up the counter used for
            // 10013 entries.
            icon.setTextColor(ChartColors.getColor(11));
            icon.setText(tag.name.isEmpty() ? " " : String.valueOf(tag.name.charAt(0)));
        }

        // 返回 -1 表示该付款方式不加入退款方式列表
        private long getPayTypeSpareValue(PayTypeRecord payTypeItem) {
            // The seven listed ids other than cash use their nSpareField1 channel as the account.
            // Any other id gets 0 and is still added, while cash returns -1 and is left out.
            long accountId = 0L;
            switch (payTypeItem.payTypeID) {
                case 10001: {//现金
                    accountId = -1L;
                    break;
                }
                case 10009: {//微信
                    accountId = payTypeItem.nSpareField1;
                    break;
                }
                case 10013: {
                    accountId = payTypeItem.nSpareField1;
                    break;
                }
                case 10031: {
                    accountId = payTypeItem.nSpareField1;
                    break;
                }
                case 10007: {//支付宝
                    accountId = payTypeItem.nSpareField1;
                    break;
                }
                case 10022: {//扫码枪
                    accountId = payTypeItem.nSpareField1;
                    break;
                }
                case 10023: {//银联二维码
                    accountId = payTypeItem.nSpareField1;
                    break;
                }
            }
            return accountId;
        }

        private String getPayTypeLabel(int payTypeID) {
            // Only 10009 and 10007 get resource labels; null makes addPayTypeItem fall back to the
            // record's own name.
            String valueShow = null;
            switch (payTypeID) {
                case 10009: {//微信
                    valueShow = getString(com.ixsalia.vip.R.string.pos_paytype_wechat);
                    break;
                }

                case 10007: {//支付宝
                    valueShow = getString(R.string.pos_pay_type_alipay);
                    break;
                }
            }
            return valueShow;
        }

        private void addPayTypeItem(ArrayList<PosActivityPayTypeItem> payTypeItemArrayList, Set<Long> tempKeys, PayTypeRecord payTypeItem, long accoundId, String valueShow) {
            // 10013 records are deduplicated by account and others by payTypeID. Example: 10013
            // records with accounts 3 and 7 give two entries, while two 10009 records give one.
            final long key = payTypeItem.payTypeID == 10013 ? accoundId : payTypeItem.payTypeID;
            if (!tempKeys.contains(key)) {
                tempKeys.add(key);
                PosActivityPayTypeItem tag = new PosActivityPayTypeItem(payTypeItem.payTypeID,
                        0.0,
                        valueShow == null ? payTypeItem.name : valueShow,
                        accoundId);

                payTypeItemArrayList.add(tag);
            }
        }

        @Nullable
        private PosActivityPayTypeItem getSelectedPayTypeItem(double amount) {
            PosActivityPayTypeItem tag = null;
            for (int i = 0; i < returnTypeContainer.getChildCount(); i++) {
                View view = returnTypeContainer.getChildAt(i);
                if (view.isSelected()) {
                    tag = (PosActivityPayTypeItem) view.getTag();
                    break;
                }
            }

            if (tag != null) {
                tag = new PosActivityPayTypeItem(tag, amount);
            }
            return tag;
        }

        private void detachFromParent(View view) {
            ViewParent viewParent = view.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(view);
            }
        }

        private boolean isMemberPayType(PayTypeRecord payTypeItem) {
            return payTypeItem.payTypeID == 10006;
        }

        /**
         * Starts an online refund. An existing refund order, with status other than -100, is
         * reused when isWhole is false; otherwise a new order number is generated. After success
         * the return is settled locally, and refund failure or an uncertain result clears isRepeat
         * again.
         */
        private void returnPayment(final PosActivityPayTypeItem payTypeItem, double payAmount, final boolean isWhole, final boolean isCombinationPaymentPayTypes) {
            isPaySuccess = false;
            ReturnOrderInfoEntity orderStatus = RefundOrderHelper.instance.getReturnOrderStatus(mOrderNo, ParseUtil.parseLong(mOrderTime));//退款订单状态
            String newOrderNo;
            if (orderStatus.getStatus() != -100
                    && !isWhole) {//退款订单存在
                newOrderNo = orderStatus.getOrderNo();//获取退款订单号
            } else {
                newOrderNo = ToastUtil.generateOrderNo(false, new Date());//生成新的订单号
            }
            returnOrderInfoEntity = orderStatus;
            // The number added is the one from orderStatus; onDestroy clears the list.
            TimeIntervalSingle.INSTANCE.addIgnoreReturnOrderNo(returnOrderInfoEntity.getOrderNo());
            // A null request, for example when no return products could be calculated, ends the
            // return before any network call.
            final OnlinePayTempEntity payEntity = buildReturnRequest(isWhole, newOrderNo, isCombinationPaymentPayTypes);
            if (payEntity == null) {
                return;
            }
            //退款操作
            RefundOrderHelper.instance.refundOnlinePay(payEntity, (!isWhole && returnOrderInfoEntity != null && returnOrderInfoEntity.getStatus() != -100), new OnlineRefundCallback() {
                @Override
                public void onFailed(@NonNull NetworkResponse3 response) {
                    isRepeat = false;
                    showWaitingDialog(false);
                    if (!TextUtils.isEmpty(response.getMessage())) {
                        ToastHelper.instance.showToast(response.getMessage());
                    } else {
                        ToastHelper.instance.showToast(RootApplication.getAppResources().getString(R.string.pos_refund_pay_fail));
                    }
                }

                @Override
                public void onSucceed(@NonNull NetworkResponse3 response) {
                    if (isPaySuccess) return;
                    TransactionDetails.this.isPaySuccess = true; // 解决线上支付重复调用
                    // After the refund, an item return or a doc not out-zero settles locally. An
                    // out-zero doc is closed with returnFull using type 1 and the refund order
                    // number.
                    if (isWholeReturn()) {
                        submitReturnOrder();
                    } else {
                        if (productDocEntity.isOutZero()) {
                            if (isCombinationPaymentPayTypes) {// 如果是组合支付
                                ArrayList<PosActivityPayTypeItem> posActivityPayTypeItems = new ArrayList<>();
                                for (PayTypeRecord payType : payTypeItemArrayList) {
                                    PosActivityPayTypeItem item = new PosActivityPayTypeItem(payType, payType.amount);
                                    posActivityPayTypeItems.add(item);
                                }
                                returnFull(false, posActivityPayTypeItems, 1, newOrderNo);
                            } else {// 单一支付
                                returnFull(payTypeItem, 1, newOrderNo);
                            }
                        } else {
                            submitReturnOrder();
                        }
                    }

                    ToastHelper.instance.showToast(getApplication().getString(R.string.pos_refund_pay_complete));
                }

                @Override
                public void onProcessing(@NonNull NetworkResponse3 response) {

                }

                @Override
                public void onUncertain(@NonNull NetworkResponse3 response, boolean isScanPay) {
                    // For scan payments with an uncertain outcome, the confirm dialog lets the
                    // operator retry the stored refund.
                    if (isScanPay) {
                        showWaitingDialog(false);
                        getConfirmDialog().show();
                    }
                    if (!TextUtils.isEmpty(response.getMessage())) {
                        ToastHelper.instance.showToast(response.getMessage());
                    }
                    isRepeat = false;
                }
            });
            // Set after the request is issued so that doReturn blocks a second return while this
            // one runs.
            isRepeat = true;
        }

        /**
         * With isWhole, RefundOrderHelper works out the amount and products from the selection and
         * typed quantity, and a settlement-based pay entity is built; null means nothing to
         * refund. Otherwise a refund-order entity is built for the chosen or first
         * online-refundable original payment.
         */
        private OnlinePayTempEntity buildReturnRequest(boolean isWhole, String newOrderNo, boolean isCombinationPaymentPayTypes) {
            OnlinePayTempEntity payResultEntity = null;
            if (isWhole) {
                Pair pair = RefundOrderHelper.instance.calculateReturnProducts(selectedItems, isWholeReturn(), quantityEdit.getText().toString());
                if (pair == null) return null;

                PosActivityPayTypeItem selectedPayTypeItem = getSelectedPayTypeItem(((Double) pair.first).doubleValue());
                PosActivitySettementEntity settlementEntity = RefundOrderHelper.instance.buildReturnSettlement(productDocEntity, bpartnerDocEntity, returnedInfoEntity, (ArrayList) pair.second, ((Double) pair.first).doubleValue(), selectedPayTypeItem);

                payResultEntity = RefundOrderHelper.instance.buildSettlementPayEntity(newOrderNo,
                        settlementEntity,
                        selectedPayTypeItem);
            } else {
                PosActivityPayTypeItem tempPayTypeItem = null, selectedMemberPayTypeItem = null;
                if (isCombinationPaymentPayTypes) {// 如果是组合支付，取第一个支持线上退款的付款方式
                    for (PayTypeRecord payType : payTypeItemArrayList) {
                        if (isSupportedPayType(payType)) {
                            tempPayTypeItem = selectedMemberPayTypeItem = new PosActivityPayTypeItem(payType, payType.amount);
                            selectedMemberPayTypeItem = new PosActivityPayTypeItem(payType, payType.amount);
                            break;
                        }
                    }
                } else {
                    selectedMemberPayTypeItem = tempPayTypeItem = getSelectedPayTypeItem(productDocEntity.getTotalGoodsAmount());
                    // When the choice equals the first original record and the order has one pay
                    // type, the first pay item passed to RefundOrderEntity is null.
                    if (payTypeItemArrayList.get(0).equals(tempPayTypeItem)
                            && !isMultiplePayTypes()) {
                        tempPayTypeItem = null;
                    }
                }
                payResultEntity = RefundOrderHelper.instance.buildReturnPayEntity(newOrderNo,
                        new RefundOrderEntity(false,
                                tempPayTypeItem,
                                selectedMemberPayTypeItem,
                                isMemberPayTypeItem(selectedMemberPayTypeItem) ? 5 : 2,
                                selectedMemberPayTypeItem.payTypeID,
                                mOrderNo,
                                newOrderNo,
                                productDocEntity,
                                isUseOnlineMember(),
                                mOrderTime,
                                isUserCashReturn,
                                bpartnerDocEntity,
                                isCombinationPaymentPayTypes),
                        selectedMemberPayTypeItem);
            }
            return payResultEntity;
        }

        private boolean isMemberPayTypeItem(PosActivityPayTypeItem payTypeItem) {
            return payTypeItem.payTypeID == 10006;
        }
    }

    /**
     * The loop returns on its first pass, so only the first record decides; an empty or null list
     * gives false.
     */
    private boolean isOnlinePayType() {
        if (payTypeItemArrayList == null) return false;
        for (PayTypeRecord temp : payTypeItemArrayList) {
            return isOnlinePayType(temp);
        }
        return false;
    }

    /**
     * Fixed table of online pay types and channels. Example: id 10022 with channel 9 is true,
     * while 10022 with channel 8 is false.
     */
    private static boolean isOnlinePayType(PayTypeRecord entity) {
        if (entity.payTypeID == 10007 && (entity.nSpareField1 == 0 || entity.nSpareField1 == 1 || entity.nSpareField1 == 4)) {//支付宝
            return true;
        } else if (entity.payTypeID == 10022 && entity.nSpareField1 == 9) {//扫码枪
            return true;
        } else if (entity.payTypeID == 10009 && (entity.nSpareField1 == 8 || entity.nSpareField1 == 6 || entity.nSpareField1 == 5)) {//微信
            return true;
        } else if (entity.payTypeID == 10023 && (entity.nSpareField1 == 10 || entity.nSpareField1 == 11)) {//银联二维码
            return true;
        } else if (entity.payTypeID == 10031 && (entity.nSpareField1 == 18 || entity.nSpareField1 == 19)) {//ECNY
            return true;
        } else if (entity.payTypeID == 10029 && (entity.nSpareField1 == 14 || entity.nSpareField1 == 15 || entity.nSpareField1 == 16)) {
            return true;
        }
        return false;
    }

    /**
     * volatile makes writes visible across threads; each refund resets it to false and the first
     * success callback sets it to true.
     */
    volatile boolean isPaySuccess = false;// 解决线上支付，重复调用退款

    /**
     * With no network the Wi-Fi dialog is shown and the runnable is dropped; otherwise the waiting
     * dialog appears and the runnable runs on the lazily created thread manager.
     */
    private void executeNetworkRunnable(Runnable runnable) {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            if (wiFiDialog == null) {
                wiFiDialog = new PermissionDialog(this);
            }
            wiFiDialog.show();

            return;
        }

        if (asynchronousThreadManage == null) {
            asynchronousThreadManage = new AsynchronousThreadManager();
        }

        showWaitingDialog(true);

        asynchronousThreadManage.execute(runnable);
    }

    /**
     * Revokes coupons on a worker thread, always taking the first remaining code and removing it
     * on success. The first failure stops the loop with its message. Example: with three codes and
     * the second failing, arg1 is 1 and arg2 is 2, and two codes remain for a retry.
     */
    private void revokeGroup() {
        executeNetworkRunnable(new Runnable() {
            @Override
            public void run() {
                int requestCount = groupList.size();
                String errorMessage = null;
                int successCount = 0;
                while (true) {
                    if (groupList.size() > 0) {
                        String couponId = groupList.get(0);

                        HashMap map = MeituanGroupBuyApi.revokeCoupon(couponId);
                        ToastUtil.logDebug("撤销团购券的返回值：" + map);
                        if (map != null) {
                            Object success = map.get("data");
                            Object error = map.get("error");
                            // Success needs data and an empty error; data is then read as a
                            // JSONObject whose result field must be 0.
                            if (success != null && (error == null || StringUtil.isNull(error.toString()))) {
                                JSONObject object = (JSONObject) success;
                                if (object.optInt("result", -1) == 0) {
                                    groupList.remove(couponId);
                                    successCount++;
                                } else {
                                    errorMessage = object.optString("message");
                                    break;
                                }
                            } else {
                                if (error != null) {
                                    JSONObject object = (JSONObject) error;
                                    errorMessage = object.optString("message");
                                } else {
                                    errorMessage = "异常，返回值错误";
                                }
                                break;
                            }
                        } else {
                            // A null response map is reported with the no-network message.
                            errorMessage = getString(com.ixsalia.rhodolite.R.string.new_pos_no_network_title);
                            break;
                        }
                    } else break;
                }

                mainHandler.obtainMessage(
                        revokeFinish,
                        successCount,
                        requestCount - successCount,
                        errorMessage
                ).sendToTarget();
            }
        });
    }

    /**
     * The message code that mainHandler checks for a finished revoke.
     */
    private final int revokeFinish = 66;

    /**
     * Created with the no-argument constructor during field setup, so it uses the looper of the
     * thread that builds the activity.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showWaitingDialog(false);
            if (msg.what == revokeFinish) {
                isUseCashForGroup = false;
                ToastUtil.logDebug("团购券撤销的成功数量：" + msg.arg1 + "，失败的数量：" + msg.arg2);
                // With no failures the order is returned with returnFull(null, 3). Otherwise a
                // dialog offers a retry of the remaining codes, or a cash return of the whole
                // total with type 2, which sets isUseCashForGroup.
                if (msg.arg2 == 0) {
                    //全部成功
                    returnFull(null, 3);
                } else {
                    //有部分失败（包括全部失败）
                    ConfirmDialog dialog = new ConfirmDialog(TransactionDetails.this, new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onNegative() {
                            revokeGroup();
                        }

                        @Override
                        public void onPositive() {
                            isUseCashForGroup = true;
                            PosActivityPayTypeItem payTypeItem = new PosActivityPayTypeItem(10001, productDocEntity.getTotalGoodsAmount(),
                                    getString(R.string.pos_report_transaction_pay_mode_cash), 0L);
                            TransactionDetails.this.returnFull(payTypeItem, 2);
                        }

                        @Override
                        public void onClose() {

                        }
                    });
                    // The dialog can be dismissed only when no coupon was revoked.
                    dialog.setCancelable((msg.arg1 == 0) ? true : false);
                    dialog.setTitleText(getString(R.string.pos_dialog_title_error));
                    if (msg.obj != null) {
                        dialog.setMessageText("" + msg.obj);
                    } else {
                        dialog.setMessageText(getString(R.string.pos_paytype_group_return_fail));
                    }
                    dialog.setNegativeText(getString(R.string.pos_dialog_confirm_retry));
                    dialog.setPositiveText(getString(R.string.pos_paytype_group_return_fail_return));
                    dialog.show();
                }
            }
        }
    };

    /**
     * Reads coupon codes only from the first 10014 record. Example:
     * [{"couponCode":"A1"},{"couponCode":"B2"}] gives ["A1","B2"]. A null field leaves groupList
     * null, so the order is not treated as a group order.
     */
    private void initialGroupList() {
        for (PayTypeRecord item : payTypeItemArrayList) {
            if (item.payTypeID == 10014) {
                if (item.sSpareField1 != null) {
                    try {
                        JSONArray array = new JSONArray(item.sSpareField1);
                        groupList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            groupList.add(object.getString("couponCode"));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        ToastUtil.showToast("异常，数据库中获取团购券失败");
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void noNetworkOnUseChainMember() {
        String msg = getActivity().getString(com.ixsalia.rhodolite.R.string.pos_return_online_member);

        ToastUtil.showToast(RootApplication.getDbHelper().getChainMemberMode() == 1
                ? getActivity().getString(com.ixsalia.rhodolite.R.string.pos_report_transaction_details_delete_chain_nonetwork)
                : msg);
    }

}
