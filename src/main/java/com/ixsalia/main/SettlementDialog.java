/*
 * Drives the checkout dialog. One PayTypeRow per shop payment type is inflated into
 * payTypeContainer, and the cashier's amounts are summed against the receivable taken from a
 * SettlementDialogEntity. Paid and change are shown here and on an optional second-screen
 * presentation. The updatingAmounts flag suppresses recalculation while several edit fields are
 * rewritten, and submitting blocks a second confirm until the background task reports back.
 * Callers supply the entity through showWithEntity or open. confirm validates the amounts, builds
 * a PosActivitySettementEntity and runs SettlementSyncTask on the io scheduler, whose callbacks
 * clear the waiting state and, on success, dismiss the dialog.
 */
package com.ixsalia.main;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.db.entity.VipEntity;
import com.ixsalia.entity.NeglectRuleEntity;
import com.ixsalia.entity.PosActivityProductEntity;
import com.ixsalia.entity.ReturnedInfoEntity;
import com.ixsalia.main.settlement.SettlementCallback;
import com.ixsalia.print.retailDualscreen.DualScreenPresentation;
import com.ixsalia.report.interactor.changepayment.GetPayTypeListUseCase;
import com.ixsalia.report.interactor.changepayment.PayTypeItem;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.ToastUtil;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

/**
 * 结算弹窗：收银员选择店铺的支付方式并填写金额，看到应收、实收和找零，确认后保存单据。
 * <p>
 * 确认时按填写的金额生成 {@link PosActivitySettementEntity}，交给 {@link SettlementSyncTask}
 * 在后台写入数据库、同步并打印小票；保存成功后通过 {@link SettlementCallback} 通知收银界面。
 */
public class SettlementDialog extends BaseDialog {
    /** 现金 */
    private static final int PAY_TYPE_CASH = 10001;
    /** 会员余额 */
    private static final int PAY_TYPE_MEMBER = 10006;
    /** 微信 */
    private static final int PAY_TYPE_WECHAT = 10009;

    final Context context;
    /** 打印小票（取消勾选时经 {@link ReceiptPrintListener} 确认并关闭打印设置） */
    final CheckBox printReceiptCheck;

    /** 收银界面已选商品（与适配器共用同一个列表） */
    private final ArrayList<PosActivityProductEntity> products;
    /**
     * Receives the waiting indicator and the finished settlement, always from the
     * SettlementSyncTask callbacks set up in confirm.
     */
    private final SettlementCallback callback;

    private final TextView titleView;
    private final TextView receivableView;
    private final TextView originalView;
    private final TextView preferentialView;
    private final TextView memberView;
    private final TextView paidView;
    private final TextView changeView;
    private final LinearLayout payTypeContainer;

    /** 店铺的支付方式，和 payTypeContainer 中的行一一对应 */
    private final List<PayTypeRow> payTypeRows = new ArrayList<>();

    /**
     * Null until setEntity is called. While it is null, refreshAmounts, fillDefaultAmount,
     * showOnPresentation and confirm all return early, and the receivable is 0.
     */
    @Nullable
    private SettlementDialogEntity entity;
    /**
     * Decides whether the member balance row is visible, and is copied into the built settlement.
     */
    @Nullable
    private VipEntity vip;
    /**
     * Saved only with return orders; setSalesOrder(true) clears it.
     */
    @Nullable
    private ReturnedInfoEntity returnedInfo;
    /**
     * The second screen. When it is null, every second-screen update in this class is skipped.
     */
    @Nullable
    private DualScreenPresentation presentation;
    /**
     * false means a return order. The title, the second-screen banner, the order number,
     * returnedInfo and the sign of balanceChange all follow this flag.
     */
    private boolean salesOrder = true;
    /**
     * Cleared by resetOnDismiss, so it applies to one opening of the dialog only.
     */
    private boolean jumpWeChatSettlement;
    /** 填写金额时不重复计算（批量填入默认金额时关闭） */
    private boolean updatingAmounts;
    /** 正在保存单据，防止重复确认 */
    private boolean submitting;

    public SettlementDialog(Context context, ArrayList<PosActivityProductEntity> products, SettlementCallback callback) {
        super(context, R.layout.pos_settlement_dialog);
        this.context = context;
        // 布局没有父布局，根布局的 560dp 宽度不起作用，由窗口设置
        getWindow().setLayout((int) (560 * context.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT);
        this.products = products;
        this.callback = callback;
        titleView = contentView.findViewById(R.id.settlement_title);
        receivableView = contentView.findViewById(R.id.settlement_receivable);
        originalView = contentView.findViewById(R.id.settlement_original);
        preferentialView = contentView.findViewById(R.id.settlement_preferential);
        memberView = contentView.findViewById(R.id.settlement_member);
        paidView = contentView.findViewById(R.id.settlement_paid);
        changeView = contentView.findViewById(R.id.settlement_change);
        payTypeContainer = contentView.findViewById(R.id.settlement_pay_types);
        printReceiptCheck = contentView.findViewById(R.id.settlement_print_receipt);

        // The box starts from the stored print setting, and checking it again writes true back
        // through the db helper.
        printReceiptCheck.setChecked(RootApplication.getDbHelper().isSettlementPrintEnabled());
        // 取消打印要先确认（会同时关闭打印设置），重新勾选直接打开打印设置
        printReceiptCheck.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            if (printReceiptCheck.isChecked()) {
                RootApplication.getDbHelper().setSettlementPrintEnabled(true);
            } else {
                // The box is put back to checked at once, so printing stays on unless the confirm
                // dialog's ReceiptPrintListener changes it.
                printReceiptCheck.setChecked(true);
                ConfirmDialog confirmDialog = new ConfirmDialog(context, new ReceiptPrintListener(this));
                confirmDialog.setTitleText(context.getString(R.string.settlement_not_print_receipt_title));
                confirmDialog.setMessage(context.getString(R.string.settlement_not_print_receipt_message));
                confirmDialog.show();
            }
        });
        contentView.findViewById(R.id.settlement_cancel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            cancel();
        });
        contentView.findViewById(R.id.settlement_confirm).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            confirm();
        });
        // Rows must exist before any amount can be filled, so pay types are loaded during
        // construction.
        refreshPayTypes();
    }

    /**
     * 重新读取店铺的支付方式，已填的金额清空
     */
    public void refreshPayTypes() {
        // Rows and views are cleared together so payTypeRows keeps matching the container one to
        // one.
        payTypeRows.clear();
        payTypeContainer.removeAllViews();
        List<PayTypeItem> payTypes;
        try {
            // Any failure while loading leaves the dialog with no rows. fillDefaultAmount then
            // does nothing and the paid total is 0.
            payTypes = new GetPayTypeListUseCase().execute(new GetPayTypeListUseCase.PayTypeListParam(true)).payTypes;
        } catch (Exception e) {
            e.printStackTrace();
            payTypes = new ArrayList<>();
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        for (PayTypeItem payType : payTypes) {
            View rowView = inflater.inflate(R.layout.pos_settlement_pay_type_item, payTypeContainer, false);
            PayTypeRow row = new PayTypeRow(payType, rowView);
            payTypeRows.add(row);
            payTypeContainer.addView(rowView);
        }
        // New rows start visible, so the member row has to be hidden again when there is no vip.
        updateMemberPayType();
        // A hidden dialog is not filled here; showWithEntity fills it through reset when it opens.
        if (isShowing()) {
            fillDefaultAmount();
        }
    }

    public void setEntity(SettlementDialogEntity entity) {
        this.entity = entity;
        // Only the labels and totals are refreshed; amounts already typed into the rows are kept.
        refreshAmounts();
    }

    /**
     * 设置购物车信息并显示，金额重新按默认支付方式填写
     */
    public void showWithEntity(SettlementDialogEntity entity) {
        setEntity(entity);
        // reset runs after setEntity so the default amount uses the new receivable. submitting is
        // cleared so a guard left set by an earlier attempt cannot block confirm.
        reset();
        submitting = false;
        show();
        // Runs after show so the second screen reflects the amounts that reset has just filled.
        showOnPresentation();
    }

    /**
     * 购物车变化时更新金额
     *
     * @param onlyIfShowing true 时只在弹窗已显示时刷新显示，不会打开弹窗
     */
    public void open(boolean onlyIfShowing, SettlementDialogEntity entity) {
        setEntity(entity);
        if (isShowing()) {
            // fillDefaultAmount keeps the typed amounts if any row is non-zero, so a cart change
            // while the dialog is open refills only an untouched dialog.
            fillDefaultAmount();
            showOnPresentation();
        } else if (!onlyIfShowing) {
            showWithEntity(entity);
        }
    }

    /**
     * 清空填写的金额；弹窗显示中时按默认支付方式重新填写
     */
    public void reset() {
        // The flag stops each row's TextWatcher from recalculating while rows are blanked; one
        // recalculation runs at the end.
        updatingAmounts = true;
        for (PayTypeRow row : payTypeRows) {
            row.amountEdit.setText("");
        }
        updatingAmounts = false;
        // With an entity set, the default is refilled even while hidden, so the dialog opens
        // already filled.
        if (isShowing() || entity != null) {
            fillDefaultAmount();
        }
        updatePaidAmount();
    }

    /**
     * 关闭后清掉本次结算填写的内容和一次性的设置
     */
    public void resetOnDismiss() {
        updatingAmounts = true;
        for (PayTypeRow row : payTypeRows) {
            row.amountEdit.setText("");
        }
        updatingAmounts = false;
        // Unlike reset, nothing is refilled here. The WeChat default and the submitting guard are
        // cleared for the next opening.
        jumpWeChatSettlement = false;
        submitting = false;
        updatePaidAmount();
    }

    /**
     * 关闭后副屏回到购物车显示
     */
    public void releaseOnDismiss() {
        if (presentation != null) {
            presentation.getAmountController().showChange(0);
            presentation.getAmountController().showProducts(true);
        }
    }

    /**
     * 收银界面销毁时释放
     */
    public void release() {
        // Presentation is cleared first, so any second-screen updates in this class made while
        // dismissing are skipped.
        presentation = null;
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * 小数位数改变后重新格式化显示的金额
     */
    public void refreshAmounts() {
        if (entity == null) {
            return;
        }
        // The receivable is the rounded absolute value, so a return cart with a negative
        // actualDiscount still shows a positive amount.
        double receivable = getReceivableAmount();
        receivableView.setText(ToastUtil.formatMoney(context, receivable, false));
        // For example, totalDiscountAmount 120 and actualDiscount 100 show an original of 120 and
        // a preferential of 20.
        originalView.setText(ToastUtil.formatMoney(context, entity.totalDiscountAmount, false));
        preferentialView.setText(ToastUtil.formatMoney(context, entity.getPreferentialAmount(), false));
        updatePaidAmount();
    }

    public void setPresentation(DualScreenPresentation presentation) {
        this.presentation = presentation;
        if (isShowing()) {
            showOnPresentation();
        }
    }

    public void clearPresentation() {
        presentation = null;
    }

    public void setSalesOrder(boolean salesOrder) {
        this.salesOrder = salesOrder;
        // Switching to a sale drops any returnedInfo, while switching to a return keeps what
        // setReturnedInfo stored.
        if (salesOrder) {
            returnedInfo = null;
        }
        titleView.setText(salesOrder ? R.string.settlement_title_sale : R.string.settlement_title_return);
    }

    /**
     * 退货时填写的原单信息，随退货单保存
     */
    public void setReturnedInfo(ReturnedInfoEntity returnedInfo) {
        this.returnedInfo = returnedInfo;
    }

    /**
     * 为 true 时打开弹窗默认使用微信收款
     */
    public void setJumpWeChatSettlement(boolean jumpWeChatSettlement) {
        this.jumpWeChatSettlement = jumpWeChatSettlement;
    }

    @Nullable
    public VipEntity getVip() {
        return vip;
    }

    /**
     * 设置本单的会员；没有会员时会员余额支付不可用
     */
    public void setVip(@Nullable VipEntity vip) {
        this.vip = vip;
        if (vip == null) {
            memberView.setVisibility(View.GONE);
        } else {
            memberView.setVisibility(View.VISIBLE);
            // A null name is shown as empty text, and the balance uses the shop's money format.
            memberView.setText(context.getString(R.string.settlement_member_info, vip.name == null ? "" : vip.name,
                    ToastUtil.formatMoney(context, vip.balance, false)));
        }
        // Runs after vip is stored, so the member row is shown, or hidden and cleared, to match.
        updateMemberPayType();
    }

    /**
     * 应收金额：退货时为应退金额；按店铺的小数位数四舍五入，开启抹零时再按抹零规则处理
     */
    private double getReceivableAmount() {
        if (entity == null) {
            return 0;
        }
        // Math.abs makes return amounts positive before rounding: -12.3 becomes 12.3.
        double receivable = ToastUtil.round(Math.abs(entity.actualDiscount));
        if (LQKConfiguration.getInstance().isNeglectSmallChangesEnabled()) {
            // If the rule cannot be read, the JSONException is logged and the rounded amount is
            // used without neglecting small change.
            try {
                receivable = NeglectRuleEntity.roundByRule(receivable, NeglectRuleEntity.getInstance().getType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return receivable;
    }

    /**
     * 会员余额只在有会员时可用
     */
    private void updateMemberPayType() {
        for (PayTypeRow row : payTypeRows) {
            if (row.payTypeId == PAY_TYPE_MEMBER) {
                boolean enabled = vip != null;
                row.view.setVisibility(enabled ? View.VISIBLE : View.GONE);
                if (!enabled) {
                    // Clearing the amount of the hidden row keeps a member amount out of the
                    // totals and the settlement when there is no member; the TextWatcher then
                    // recalculates paid.
                    row.amountEdit.setText("");
                }
            }
        }
    }

    /**
     * 没有填写任何金额时，把应收金额填入默认支付方式：微信跳转时为微信，否则为设置的默认支付方式，再否则为现金
     */
    private void fillDefaultAmount() {
        if (entity == null || payTypeRows.isEmpty()) {
            return;
        }
        for (PayTypeRow row : payTypeRows) {
            // Any non-zero row means the cashier has already entered amounts, so only the totals
            // are refreshed.
            if (row.getAmount() != 0) {
                updatePaidAmount();
                return;
            }
        }
        PayTypeRow target = null;
        // WeChat is tried first when jumping. If WeChat is not requested or has no row, the stored
        // pay mode is matched next.
        if (jumpWeChatSettlement) {
            target = findRow(PAY_TYPE_WECHAT);
        }
        int payMode = RootApplication.getDbHelper().getPayMode();
        for (PayTypeRow row : payTypeRows) {
            // 自定义支付方式按它的 ID（即行的 channel）保存
            if (target == null && (row.payTypeId == payMode || row.payTypeId == 10013 && row.channel == payMode)) {
                target = row;
            }
        }
        // A hidden target, such as the member row with no vip, falls back to cash, and if there is
        // no cash row, to the first row.
        if (target == null || target.view.getVisibility() != View.VISIBLE) {
            target = findRow(PAY_TYPE_CASH);
        }
        if (target == null) {
            target = payTypeRows.get(0);
        }
        updatingAmounts = true;
        // The flag stops the watcher from recalculating mid-write; the call below recalculates
        // once.
        target.amountEdit.setText(ToastUtil.format(getReceivableAmount()));
        updatingAmounts = false;
        updatePaidAmount();
    }

    @Nullable
    private PayTypeRow findRow(int payTypeId) {
        for (PayTypeRow row : payTypeRows) {
            if (row.payTypeId == payTypeId) {
                return row;
            }
        }
        return null;
    }

    private double getPaidAmount() {
        // Sums every row's parsed amount, including rows that are not visible.
        double paid = 0;
        for (PayTypeRow row : payTypeRows) {
            paid += row.getAmount();
        }
        return paid;
    }

    /**
     * 找零只能来自现金：实收超出应收的部分，最多为现金金额
     */
    private double getChangeAmount() {
        // For example, receivable 87 with cash 100 gives change 13. WeChat 50 plus cash 40 gives
        // 3. WeChat 100 with no cash gives 0, which confirm then rejects.
        double change = getPaidAmount() - getReceivableAmount();
        // Tiny positive differences that isNearZero accepts are treated as no change.
        if (change <= 0 || ToastUtil.isNearZero(change)) {
            return 0;
        }
        PayTypeRow cashRow = findRow(PAY_TYPE_CASH);
        double cash = cashRow == null ? 0 : cashRow.getAmount();
        return Math.min(change, cash);
    }

    private void updatePaidAmount() {
        // Returns early during bulk writes; every caller that sets the flag calls this again after
        // clearing it.
        if (updatingAmounts) {
            return;
        }
        double paid = getPaidAmount();
        double change = getChangeAmount();
        paidView.setText(ToastUtil.formatMoney(context, paid, false));
        changeView.setText(ToastUtil.formatMoney(context, change, false));
        if (presentation != null) {
            presentation.getAmountController().showChange(change);
        }
    }

    private void showOnPresentation() {
        if (presentation == null || entity == null) {
            return;
        }
        DualScreenPresentation.PosDisplayController controller = presentation.getAmountController();
        // The banner is shown only for return orders.
        controller.showBanner(!salesOrder);
        controller.showAmount(getReceivableAmount());
        controller.showDiscountAmount(entity.getPreferentialAmount());
        controller.showChange(getChangeAmount());
    }

    /**
     * 检查填写的金额，生成单据并在后台保存
     */
    private void confirm() {
        // submitting blocks repeated taps until a task callback clears it. onSettled does not
        // clear it, so after a success only resetOnDismiss or showWithEntity enables confirm
        // again.
        if (submitting || entity == null) {
            return;
        }
        if (products.isEmpty()) {
            ToastUtil.show(R.string.pos_select_item);
            return;
        }
        double receivable = getReceivableAmount();
        double paid = getPaidAmount();
        // Underpayment within the isNearZero tolerance is accepted. For example, receivable 50
        // with paid 49 is rejected.
        if (paid < receivable && !ToastUtil.isNearZero(receivable - paid)) {
            ToastUtil.show(R.string.settlement_paid_not_enough);
            return;
        }
        double change = getChangeAmount();
        if (paid - receivable - change > 0 && !ToastUtil.isNearZero(paid - receivable - change)) {
            // 超出应收的部分只能用现金找零
            ToastUtil.show(R.string.settlement_change_cash_only);
            return;
        }
        PayTypeRow memberRow = findRow(PAY_TYPE_MEMBER);
        // Member checks run only for a positive member amount. The balance limit applies to sales
        // only, because returns add to the balance.
        if (memberRow != null && memberRow.getAmount() > 0) {
            if (vip == null) {
                ToastUtil.show(R.string.settlement_member_required);
                return;
            }
            if (salesOrder && memberRow.getAmount() > vip.balance && !ToastUtil.isNearZero(memberRow.getAmount() - vip.balance)) {
                ToastUtil.show(R.string.settlement_member_balance_not_enough);
                return;
            }
        }

        // Built from the amounts as they stand now, so edits made while the task runs do not
        // change this settlement.
        final PosActivitySettementEntity settlement = buildSettlementEntity(receivable, change);
        // Captured before the task runs, because onSettled dismisses the dialog before it reports
        // this value.
        final boolean isOpenBox = hasCash();
        submitting = true;
        callback.showWaiting(true);
        // 任务的 Handler 绑定当前（主）线程，写库和同步在 io 线程进行
        SettlementSyncTask task = new SettlementSyncTask(context, settlement, printReceiptCheck.isChecked(),
                new SettlementSyncTask.SettlementCallback() {
                    @Override
                    public void onLoadFailed() {
                        submitting = false;
                        callback.showWaiting(false);
                    }

                    @Override
                    public void onSettled(PosActivitySettementEntity entity, boolean printEnabled) {
                        callback.showWaiting(false);
                        if (isShowing()) {
                            dismiss();
                        }
                        callback.onSettlementFinished(entity, isOpenBox);
                    }

                    @Override
                    public void onRetry() {
                        // A retry schedules a fresh task with the same settlement and this
                        // callback, so the order number is kept; the print flag is read again at
                        // retry time.
                        Schedulers.io().scheduleDirect(new SettlementSyncTask(context, settlement, printReceiptCheck.isChecked(), this));
                    }

                    @Override
                    public void onOrderPending(String orderNo) {
                        // Pending, failed and synced outcomes all re-enable confirm so the cashier
                        // can act again.
                        submitting = false;
                        callback.showWaiting(false);
                    }

                    @Override
                    public void onSyncDone() {
                        callback.showWaiting(false);
                        submitting = false;
                    }

                    @Override
                    public void onFailed() {
                        submitting = false;
                        callback.showWaiting(false);
                    }
                });
        Schedulers.io().scheduleDirect(task);
    }

    private boolean hasCash() {
        PayTypeRow cashRow = findRow(PAY_TYPE_CASH);
        return cashRow != null && cashRow.getAmount() > 0;
    }

    /**
     * 按收银台的合计和各支付方式的金额生成单据；现金行记找零，金额为现金减找零
     */
    private PosActivitySettementEntity buildSettlementEntity(double receivable, double change) {
        SettlementDialogEntity cart = entity;
        // The product list is copied, so adding or removing cart items later does not change the
        // saved order.
        PosActivitySettementEntity settlement = new PosActivitySettementEntity(salesOrder, new ArrayList<>(products), receivable);
        settlement.orderNo = PosActivitySettlementModel.buildOrderNo(salesOrder, new Date());
        settlement.vipEntity = vip;
        settlement.orderRemark = "";
        settlement.orderSource = 0;
        settlement.returnedInfoEntity = salesOrder ? null : returnedInfo;
        settlement.orderPromotionEntity = cart.promotion;
        settlement.preferentialAmount = cart.getPreferentialAmount();
        settlement.oldSumAmountContainTaxOfAddPriceAndProductPromotion = cart.totalDiscountAmount;
        // The untaxed original amount is rebuilt as the post-promotion untaxed amount plus the
        // untaxed promotion discount.
        settlement.oldSumAmountNoTax = cart.amountNoTaxAfterPromo + cart.discountNoTax;
        settlement.productSumSalesVolume = cart.totalQuantity;
        settlement.productSumExtraCoupon = cart.extraCouponTotal;
        settlement.productPartInMemberPointRatio = cart.memberPointRatio;
        settlement.setServiceChargeTaxName(cart.serviceChargeTaxName);
        // Starts at 0 and is summed from the items below, after cash change has been subtracted.
        settlement.receivedAmount = 0;
        for (PayTypeRow row : payTypeRows) {
            double amount = row.getAmount();
            // Empty rows are left out of payTypeList.
            if (amount == 0) {
                continue;
            }
            PosActivityPayTypeItem item = new PosActivityPayTypeItem(row.payTypeId, amount, row.name, row.channel);
            if (row.payTypeId == PAY_TYPE_CASH) {
                // For example, cash 100 with change 13 is saved as amount 87 and change 13, so
                // receivedAmount counts only what was kept.
                item.change = change;
                item.amount = amount - change;
            }
            if (row.payTypeId == PAY_TYPE_MEMBER && vip != null) {
                // Sales deduct the member amount from the balance and returns add it back: an
                // amount of 30 gives -30 or +30.
                settlement.balanceChange = salesOrder ? -item.amount : item.amount;
            }
            settlement.payTypeList.add(item);
            settlement.receivedAmount += item.amount;
        }
        settlement.initDefaultValue();
        return settlement;
    }

    /**
     * 一种支付方式的行：名称和金额输入框，点击名称时把剩余应收填入
     */
    private class PayTypeRow {
        final int payTypeId;
        final long channel;
        final String name;
        final View view;
        final EditText amountEdit;

        PayTypeRow(PayTypeItem payType, View view) {
            // accountId is narrowed to int so it can be compared with the PAY_TYPE constants, and
            // channel is 0 when detailId is empty.
            this.payTypeId = (int) payType.accountId;
            this.channel = payType.detailId.orElse(0L);
            this.name = payType.accountName;
            this.view = view;
            TextView nameView = view.findViewById(R.id.pay_type_name);
            amountEdit = view.findViewById(R.id.pay_type_amount);
            nameView.setText(name);
            nameView.setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                // The remaining amount excludes this row's own value. For example, receivable 100,
                // this row 20 and the other rows 50 give 50; a negative result is shown as 0.
                double remaining = getReceivableAmount() - (getPaidAmount() - getAmount());
                amountEdit.setText(ToastUtil.format(Math.max(remaining, 0)));
                amountEdit.requestFocus();
                // Moves the cursor to the end so further typing appends.
                amountEdit.setSelection(amountEdit.getText().length());
            });
            amountEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit recalculates the totals unless updatingAmounts is set.
                    updatePaidAmount();
                }
            });
        }

        double getAmount() {
            // Parsed again on each call, so the edit text is the only place the amount is stored.
            return ToastUtil.parseAmount(amountEdit.getText().toString());
        }
    }
}
