package com.ixsalia.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.assistne.icondottextview.IconDotTextView;
import com.ixsalia.ChainMobilePayBindHintDialog;
import com.ixsalia.auth.PermissionChecker;
import com.ixsalia.auth.ShiftActivity;
import com.ixsalia.backup.BackupHelper;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.cashflow.CashFlowReport;
import com.ixsalia.config.AppSettings;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.constants.EventTracker;
import com.ixsalia.db.entity.MemberRankDiscount;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.entity.PushMessageEntity;
import com.ixsalia.log.LogZipUtil;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.main.presenter.ProductListPresenter;
import com.ixsalia.main.view.ProductListView;
import com.ixsalia.member.select.PosSelectVipDialog;
import com.ixsalia.order.entity.EditingOrder;
import com.ixsalia.pos.ImprestDialog;
import com.ixsalia.pos.help.HelpWebViewActivity;
import com.ixsalia.pos.hold.HoldOrderDialog;
import com.ixsalia.pos.model.ProductDocQuery2;
import com.ixsalia.print.retailDualscreen.DualScreenPresentation;
import com.ixsalia.product.retail.product.clothes.ClothesSearchResultDialog;
import com.ixsalia.report.ui.TransactionReport;
import com.ixsalia.reporter.HoldOrderReporter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.CustomerServiceActivity;
import com.ixsalia.sync.view.Sync;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.AppLog;
import com.ixsalia.util.CommonUtil;
import com.ixsalia.util.DensityUtil;
import com.ixsalia.util.LazyHolder;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.common.ToastUtil;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Cashier screen that implements ProductListView. It holds the selected-product list, the
 * settlement and rapid-settlement dialogs, the hold-order dialog and the "more" menu, and it
 * tracks the held order currently being edited.
 */
public class PosActivity extends ActivityRoot implements ProductListView {
    private boolean bHasWarning;
    private boolean isSelectMember;
    private boolean isShowing;
    private View llWarningHint;
    private View ll_warning_info_one;
    private boolean memberFlag;
    private PermissionSnapshot permissionUserEntity;
    private View[] printerViews;
    private TextView rapidSettlementButton;
    private SelectedProductAdapter selectedAdapter;
    private View settlementFinishButton;
    private PosSelectVipDialog vipDialog;
    private boolean hasOpenBoxAuthPermission = false;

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
    private LazyHolder<ChainMobilePayBindHintDialog> chainMobilePayBindHintDialog = new LazyHolder<ChainMobilePayBindHintDialog>() {
        @Override
        protected ChainMobilePayBindHintDialog create() {
            return new ChainMobilePayBindHintDialog(PosActivity.this);
        }
    };
    private boolean hasNewReply = false;
    private IconDotTextView titleL;
    private TextView tvExperienceAScanCodePayment;

    /**
     * The experience hint and the rapid settlement button share space. While the hint is visible,
     * a GONE button becomes INVISIBLE so it still holds its place. When the hint is hidden, an
     * INVISIBLE button goes back to GONE. A VISIBLE button is never touched. Selected and
     * activated are set to true on every call, whatever the value of visible.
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
    private DualScreenPresentation presentation;

    Disposable autoBackUpSubscribe;
    private CompositeDisposable destroyDisposable = new CompositeDisposable();

    /**
     * Runs only when the imprest flag is "0". The shift start time is recorded as one millisecond
     * before now, before the imprest dialog is shown.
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
     * Counts above 99 are passed as "99+". For example, 150 gives "99+" and 42 gives "42". The
     * text is set even for a zero or negative count, and the boolean call that follows gets false
     * for those counts and true otherwise.
     */
    private void setLatestNews(int num) {
        //设置收到线上消息的小圆点
        titleL.a(num > 99 ? "99+" : String.valueOf(num));
        if (num <= 0) {
            titleL.a(false);
        } else {
            titleL.a(true);
        }
    }

    /**
     * printerViews must hold at least one view. The info row stays visible while the first printer
     * view is visible, even with no stock warning. The hint itself needs both a warning and
     * posEnabled. The activated and selected states are the inverse of bHasWarning.
     */
    private void setStockWarningView(){
        llWarningHint.setVisibility(bHasWarning && permissionUserEntity.posEnabled ? View.VISIBLE : View.GONE);
        ll_warning_info_one.setVisibility(printerViews[0].getVisibility() == View.VISIBLE || bHasWarning ? View.VISIBLE : View.GONE);
        llWarningHint.setActivated(!bHasWarning);
        llWarningHint.setSelected(!bHasWarning);

    }

    private MoreMenuDialog posMoreDialog;

    /**
     * The popup is built on the first call and reused afterwards. The window is dimmed to 0.7
     * while the popup is open, and the dismiss listener restores 1.
     */
    @Deprecated
    private void showPopUpWindow(View btnMore) {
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
            // The cash box row's visibility is decided only when the popup is first built.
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
            llSaleReturn.setOnClickListener((v) -> {
                TrackViewHelper.trackViewOnClick(v);
                startActivity(new Intent(PosActivity.this, TransactionReport.class));
                popupWindow.dismiss();
            });
            // The long click picks a return flow from AppSettings. Returning true consumes the
            // event, so the click handler does not also open the report.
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
                    // The checker is closed right after the permission is read. Both branches
                    // dismiss the popup.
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
                    // Held orders are reported before the quit prompt appears.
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
                    // The reply hint is cleared on tap, even when there is no network and feedback
                    // does not open.
                    hintView.setVisibility(View.GONE);
                    if (NetworkUtil.isNetworkAvailable(PosActivity.this)) {
                        startFeedback();
                    } else {
                        ToastUtil.INSTANCE.showToast(PosActivity.this, PosActivity.this.getString(com.ixsalia.db.R.string.pos_feedback_network_not_ok));
                    }
                    popupWindow.dismiss();
                }
            });
            popupWindow = new PopupWindow(popupWindowView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setAnimationStyle(com.ixsalia.db.R.style.PopupAnimation);
        }
        int[] location = new int[2];
        btnMore.getLocationOnScreen(location);
        // The new-reply hint is shown again on every open while hasNewReply is true.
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
        // The popup is placed to the right of the button, offset by 1dp, at a third of the
        // button's height. For example, a button at (100, 200) that is 80 by 60 px gives x = 180
        // px + 1dp and y = 220.
        popupWindow.showAtLocation(btnMore, Gravity.NO_GRAVITY, location[0] + btnMore.getWidth() + DensityUtil.dip2px(getApplicationContext(), 1.0f), location[1] + btnMore.getHeight() / 3);
    }

    private PopupWindow popupWindow;

    private HoldOrderDialog mPosHoldDialog = null;
    EditingOrder editingPendingOrder = null;

    private ProductListPresenter mPresenter;

    //服装的选择，会有弹出框，选择颜色和尺码的。
    private void showClothesSearchDialog(List<ProductEntity> result) {
        ClothesSearchResultDialog clothesSearchResultDialog2 = new ClothesSearchResultDialog(this, result);
        clothesSearchResultDialog2.setSelectedCallback(productItem -> {
            addProductInList(productItem);
            return null;
        });
        clothesSearchResultDialog2.showAndFetchStock();
    }

    /**
     * Products are deleted only on confirm. Cancel and close leave the list unchanged.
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
            public void onClose() {

            }
        });

        confirmDialog.setTitleText(getString(com.ixsalia.db.R.string.pos_dialog_title_prompt));
        confirmDialog.setMessage(getString(R.string.product_delete_confirm));
        confirmDialog.setCancelText(getString(com.ixsalia.db.R.string.lqj_cancel));
        confirmDialog.setConfirmText((CharSequence) getString(com.ixsalia.vip.R.string.promotion_delete));
        confirmDialog.show();
    }

    @Deprecated
    private void showMemberSelectionDialog() {
        // The search is pre-filled with the card of the member already on the settlement dialog,
        // or cleared when there is none. get() creates that dialog if needed.
        VipEntity memberDate = settlementDialog.get().getVip();
        if (memberDate != null) {
            vipDialog.setSearchCard(memberDate.card);
        } else {
            vipDialog.clearSearchCard();
        }
        vipDialog.show();
    }

    /**
     * Any earlier timer is disposed before a new one is set up, so repeated calls leave at most
     * one backup timer running. When auto backup is disabled, no new timer is started.
     */
    private void settingAutoBackUp() {
        //关闭上一个定时器
        if (autoBackUpSubscribe != null){
            if (!autoBackUpSubscribe.isDisposed()) {
                autoBackUpSubscribe.dispose();
            }
            destroyDisposable.a(autoBackUpSubscribe);
        }
        if(RootApplication.getDbHelper().isAutoBackupEnabled()){
            long delay = RootApplication.getDbHelper().initNetwork();
            // The same delay is used for the first run and for the period, in hours. With a delay
            // of 6, the first backup runs after 6 hours and then every 6 hours. The tick value is
            // ignored and the backup result is discarded.
            autoBackUpSubscribe = Observable.interval(delay, delay, TimeUnit.HOURS, Schedulers.b())
                    .c((Function<Long, String>) delay1 -> BackupHelper.backup())
                    .b(Schedulers.b())
                    .a(AndroidSchedulers.mainThread()).b((Consumer<String>) result -> {
                    });
            destroyDisposable.b(autoBackUpSubscribe);
        }
    }

    /**
     * Resets the screen after a completed settlement and tells the customer display, if one
     * exists, that settlement has finished.
     */
    private void settlementFinish() {
        initSelectedProductTypeProduct();
        settlementFinishButton.setVisibility(View.VISIBLE);
        if (null != presentation) {
            presentation.getDisplayView().setSettlementFinished(true);
        }

        // The held order that was being edited is deleted once it has been settled. The field is
        // then cleared so that a later settlement does not delete it again.
        if (null != editingPendingOrder) {
            ProductDocQuery2 productDocQuery = new ProductDocQuery2(this);
            productDocQuery.deleteOrder(editingPendingOrder.orderId);
            productDocQuery.close();
            editingPendingOrder = null;
        }
        TimeIntervalSingle.INSTANCE.clearIgnoreSettlementOrderNo();

        // After settlement, the scan-code payment trial hint is hidden only when it is showing and
        // scan-code payment is still not enabled.
        if (tvExperienceAScanCodePayment != null && tvExperienceAScanCodePayment.getVisibility() == View.VISIBLE && !RootApplication.getDbHelper().isScanCodePaymentEnabled()) {
            setExperienceAScanCodePaymentViewVisibility(false);
        }
    }

    /**
     * @return 如果需要查询 商品在 服务端的最新库存，返回 {@code true}
     */
    private boolean shouldQueryServerProductStockBeforeSettlement() {
        return LQKConfiguration.getInstance().isQueryServerStockBeforeSettlement();
    }

    private void showChainMobilePayBindHintDialog() {

        // The dialog is shown only if it is not already showing, so repeated triggers do not
        // stack.
        if(!chainMobilePayBindHintDialog.get().isShowing()) {
            chainMobilePayBindHintDialog.get().show();
        }
    }

    /**显示"更多"按钮弹框*/
    private void showMoreDialog() {
        if (posMoreDialog == null) {
            posMoreDialog = new MoreMenuDialog(PosActivity.this, com.ixsalia.db.R.style.dialog_fullscreenTranslucent, new MoreMenuCallback() {
                @Override
                public void onHelp() {
                    //跳转网页
                    String url;
                    if (AppSettings.getInstance().useAlternateHelpSite()) {
                        // On API 26 and later the https help address is used. Older versions get
                        // the http address.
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
                    // FLAG_ACTIVITY_NEW_TASK lets the browser start in its own task.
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
                    // The trial hint visibility is updated before the free return flow starts.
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
        posMoreDialog.setOpenCashVisible(hasOpenBoxAuthPermission);
        if(!posMoreDialog.isShowing()) {
            posMoreDialog.show();
        }
    }

    private void showPosHoldDialog() {
        if (mPosHoldDialog == null) {
            mPosHoldDialog = new HoldOrderDialog(PosActivity.this);
            mPosHoldDialog.setHoldOrderCallback(holdOrderCallback);
        }
        // The editing order id is set again on every show, to null when nothing is being edited,
        // so the reused dialog never keeps an id from an earlier edit.
        if (null != editingPendingOrder) {
            mPosHoldDialog.setEditingOrderId(editingPendingOrder.orderId);
        } else {
            mPosHoldDialog.setEditingOrderId(null);
        }
        mPosHoldDialog.show();
    }

    /**
     * A null entity clears all member state. A non-null entity marks a member as selected and
     * takes the rank name and discount from its level.
     */
    private void setVipToSettlement(VipEntity entity, boolean bWeChat) {

        if (entity == null) {
            isSelectMember = false;
            changeSelectMember(false);
            memberFlag = false;
        } else {
            isSelectMember = true;
            changeSelectMember(true);
            memberFlag = true;

            // The discount is reset to 100.0 before the rank lookup, so a member whose level has
            // no matching rank ends up with 100.0 instead of a value left over from earlier.
            entity.discount = 100.0;
            MemberRankDiscount memberRankDiscount = getMemberRankDiscount(entity.levelNumber);
            if (null != memberRankDiscount) {
                entity.levelName = memberRankDiscount.getRankName();
                entity.discount = memberRankDiscount.getRankDiscount();
            }
            CommonUtil.println((Object) ("选中会员时的折扣：" + entity.discount));
        }
        // The adapter receives the member before refreshProductInfo runs, so the refreshed prices
        // see the new member.
        selectedAdapter.setVip(entity);

        refreshProductInfo(bWeChat);
        if (!settlementDialog.get().isShowing()) {
            refreshProductInfo(bWeChat);
        }
        // Calling get() creates the settlement or rapid dialog if it does not exist yet. Both
        // dialogs always receive the member, even when it is null.
        settlementDialog.get().setVip(entity);
        //快速结算中也需要在此时刷新vip
        rapidSettlementDialog.get().setCustomer(entity);

        //log
        if (null != entity) {
            TrackLogger.trackSelectVip(entity);
        }

        refreshVipInfo();
    }

    /**
     * A type 0 notice or a type 1 activity is shown only when its id is above the last id shown
     * for that type. For example, with a last shown notice id of 12, notice 12 is skipped and
     * notice 13 is shown. Type 2 messages are shown on every arrival. Because && binds tighter
     * than ||, the three conditions are separate alternatives.
     */
    private void showOneMessage(final PushMessageEntity message) {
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
                public void onClose() {

                }
            });
            confirmDialog.setTitleText(message.getTitle());
            confirmDialog.setDetailMessage(message.getContent());
            confirmDialog.setConfirmText((CharSequence) getString(com.ixsalia.db.R.string.go_to_detail));
            confirmDialog.setCancelText(getString(com.ixsalia.db.R.string.pos_dialog_button_ok));
            // The id is stored only once the dialog is actually on screen, so a message dropped
            // while the screen is in the background is still offered later. Type 2 ids are never
            // stored.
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

}
