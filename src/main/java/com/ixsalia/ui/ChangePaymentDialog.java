/*
 * Top-anchored dialog that shows each original payment as an amount cell and a payment-method cell
 * and lets the user swap a row's payment method. Tapping a method cell records the row index in
 * itemClickRelay, and after a throttle that opens a selector over the alternative payment types.
 * The selector callback reads that index and replaces the row in the working list, keeping its
 * amount and direction. OK emits the tapped view and a copy of the working list through
 * paymentClicks. Cancel hides the dialog and dismiss closes it, and both restore the working list
 * and the cells from originalPayments.
 */
package com.ixsalia.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;
import com.ixsalia.db.R;
import com.ixsalia.db.inface.ISelectItemEntity;
import com.ixsalia.report.interactor.changepayment.PayTypeItem;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.ItemSelectDialog;
import com.ixsalia.ui.dialog.OptionDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.common.ToastUtil;

import io.reactivex.Observable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChangePaymentDialog extends Dialog {
    private TextView titleView;
    private Button cancelButton, okButton;

    /**
     * Number of rows shown: the size of originalPayments, capped at 99, or 0 when the list is
     * empty.
     */
    private int count;
    private PaymentHolder[] paymentHolders;
    private AmountHolder[] amountHolders;
    /**
     * The baseline that resetPayments restores; payments is the working copy that the selector
     * edits.
     */
    private List<PayTypeItem> originalPayments = new ArrayList<>();
    private List<PayTypeItem> payments = new ArrayList<>();

    private Context context;
    private WaitingDialog loadingDialog;

    private PublishRelay<Pair<View, List<PayTypeItem>>> clickRelay = PublishRelay.create();

    /**
     * Holds the row index of the last tapped payment cell; as a BehaviorRelay it keeps the value,
     * so the selector callback can read it with getValue after the tap.
     */
    private BehaviorRelay<Integer> itemClickRelay = BehaviorRelay.create();

    private List<InnerPayment> innerPayments;

    public ChangePaymentDialog(@NonNull Context context, List<PayTypeItem> originalPayments,
                               List<PayTypeItem> itemPaymentList) {
        super(context, R.style.pos_product_dialog);
        this.context = context;
        this.originalPayments.addAll(originalPayments);

        payments.addAll(originalPayments);
        // The selector's choices: ids are positions in itemPaymentList.
        innerPayments = toInnerPayments(itemPaymentList);

        // An empty list stops here, with no window setup, no views and no holder arrays; show()
        // then only toasts.
        if (payments.isEmpty()) return;

        // For example, 120 payments give 99 rows; the entries past row 98 stay unchanged in
        // payments and are still emitted on OK.
        count = Math.min(99, originalPayments.size());

        initWindow();
        initContent();
    }

    private Dialog createPaymentDialog() {
        // A new selector is built for every tap. The callback relabels the payment cell of the
        // recorded row and replaces that PayTypeItem with the chosen accountId, detailId and
        // accountName, while keeping the row's moneyDirection and amount.
        OptionDialog dialog = new ItemSelectDialog<>(getContext(), innerPayments, (parent, itemView, item) -> {
            int pos = itemClickRelay.getValue();

            paymentHolders[pos].text.setText(item.payment.accountName);
            PayTypeItem payment = payments.get(pos);
            payments.set(pos, PayTypeItem.ofWithAmount(item.payment.accountId,
                    item.payment.detailId,item.payment.accountName,payment.moneyDirection, payment.amount));
        });
        // -1 equals no InnerPayment id, because those ids are list positions starting at 0.
        dialog.setSelectedId(-1L);

        return dialog;
    }

    private void initWindow() {
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.TOP);
        dialogWindow.setWindowAnimations(R.style.dialog_top); //添加动画
        setCanceledOnTouchOutside(false);
    }

    public void resetPayments() {
        // Cells are redrawn from originalPayments by index for the first count entries only;
        // payments is then restored in full.
        for (int i = 0; i < count; i++) {
            amountHolders[i].text.setText(String.valueOf(originalPayments.get(i).amount.getValue()));
            paymentHolders[i].text.setText(originalPayments.get(i).accountName);
        }

        // The list is refilled in place. Lists already emitted by OK are copies and keep their edits.
        payments.clear();
        payments.addAll(originalPayments);
    }

    private void createItemViews() {
        amountHolders = new AmountHolder[count];
        paymentHolders = new PaymentHolder[count];

        ViewGroup gridContent = findViewById(com.ixsalia.rhodolite.R.id.gridContent);

        // Each row inserts two cells at child positions i*2 and i*2+1, so the amount comes before
        // the payment; for i = 3 they land at 6 and 7.
        for (int i = 0; i < count; i++) {
            View amount = getLayoutInflater().inflate(com.ixsalia.rhodolite.R.layout.top_strip_dialog_item_text, gridContent, false);
            View payment = getLayoutInflater().inflate(com.ixsalia.rhodolite.R.layout.top_strip_dialog_item_text, gridContent, false);
            gridContent.addView(amount, i * 2);
            gridContent.addView(payment, i * 2 + 1);

            amountHolders[i] = new AmountHolder(amount);
            paymentHolders[i] = new PaymentHolder(payment);

            //金额项不可点击
            amountHolders[i].get().setClickable(false);

            amountHolders[i].label.setText(com.ixsalia.rhodolite.R.string.change_payment_label_amount);
            amountHolders[i].text.setText(String.valueOf(payments.get(i).amount.getValue()));

            paymentHolders[i].label.setText(com.ixsalia.rhodolite.R.string.change_payment_label_payment);
            paymentHolders[i].text.setText(payments.get(i).accountName);
            paymentHolders[i].text.setTextColor(getContext().getResources().getColor(R.color.pos_text_brown));

            // Copying i into an effectively final local gives each listener its own row index.
            int position = i;
            paymentHolders[i].get().setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                itemClickRelay.accept(position);
            });
        }
    }

    @SuppressLint("CheckResult")
    private void initContent() {
        setContentView(com.ixsalia.rhodolite.R.layout.top_strip_dialog);
        titleView = findViewById(R.id.tvTitle);
        titleView.setText(com.ixsalia.rhodolite.R.string.pos_change_payment);

        okButton = findViewById(com.ixsalia.rhodolite.R.id.btnOk);
        cancelButton = findViewById(com.ixsalia.vip.R.id.btnCancel);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackViewHelper.trackViewOnClick(view);
                // This emits a copy of the list. Later edits or a reset do not change what
                // subscribers hold.
                clickRelay.accept(new Pair<>(view, new ArrayList<>(payments)));
            }
        });
        // Cancel hides instead of dismissing, so the reset in dismiss does not run; resetPayments
        // is called directly instead.
        cancelButton.setOnClickListener(view -> {
            TrackViewHelper.trackViewOnClick(view);
            hide();
            resetPayments();
        });

        // throttleFirst drops taps that arrive within 50 ms of an accepted one, so a double tap
        // opens one selector. The subscription is never disposed, which is why CheckResult is
        // suppressed.
        itemClickRelay.throttleFirst(50L, TimeUnit.MILLISECONDS).subscribe(integer -> {
            createPaymentDialog().show();
        });


        createItemViews();
    }

    /**
     * 显示加载对话框
     */
    public void showLoading() {
        //显示加载对话框
        if (loadingDialog == null) {

            // Created on the first call and reused afterwards.
            loadingDialog = new WaitingDialog(context);
            loadingDialog.setCancelable(false);//加载对话框不能取消
        }
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    @Override
    public void dismiss() {
        // Each dismissal also closes the loading dialog and discards unconfirmed edits.
        super.dismiss();
        dismissLoading();
        resetPayments();
    }

    @Override
    public void show() {
        // Covers the empty case from the constructor, in which no content was built.
        if (payments.isEmpty()) {
            ToastUtil.instance.showToast(getContext(), "Oops");
        } else {
            // Stretches the window to full width at content height every time it is shown.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            super.show();
        }
    }

    public Observable<Pair<View, List<PayTypeItem>>> paymentClicks(){
        // As a PublishRelay it delivers only the clicks made after a subscription.
        return clickRelay;
    }

    /** 同 paymentClicks */
    public Observable<Pair<View, List<PayTypeItem>>> observeConfirmClick() {
        return paymentClicks();
    }

    private List<InnerPayment> toInnerPayments(List<PayTypeItem> itemPaymentList) {
        List<InnerPayment> innerPayments = new ArrayList<>(itemPaymentList.size());

        for (int i = 0; i < itemPaymentList.size(); i++) {
            PayTypeItem original = itemPaymentList.get(i);
            InnerPayment innerPayment = new InnerPayment(original, i);
            innerPayments.add(innerPayment);
        }
        return innerPayments;
    }

    /**
     * 关闭加载对话框
     */
    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();//关闭加载对话框
        }
    }

    /**
     * Extends SoftReference<View>, but the label and text fields keep strong references to the
     * child TextViews. get() is read only in the constructor, while the caller still holds the
     * view.
     */
    static class AmountHolder extends SoftReference<View> {
        TextView label;
        TextView text;

        public AmountHolder(View view) {
            super(view);

            this.label = get().findViewById(com.ixsalia.rhodolite.R.id.tvLabel);
            this.text = get().findViewById(com.ixsalia.rhodolite.R.id.tvText);
        }
    }

    static class PaymentHolder extends SoftReference<View> {
        TextView label;
        TextView text;

        public PaymentHolder(View view) {
            super(view);

            this.label = get().findViewById(com.ixsalia.rhodolite.R.id.tvLabel);
            this.text = get().findViewById(com.ixsalia.rhodolite.R.id.tvText);
        }
    }

    /**
     * Adapts a PayTypeItem for the selector: the id is its position in itemPaymentList, and both
     * text getters return its accountName.
     */
    private static class InnerPayment implements ISelectItemEntity {
        PayTypeItem payment;
        int itemId;

        public InnerPayment(PayTypeItem payment, int itemId) {
            this.payment = payment;
            this.itemId = itemId;
        }

        @Override
        public long getIdOfItem() {
            return itemId;
        }

        @Override
        public CharSequence getTextOfTextView() {
            return payment.accountName;
        }

        @Override
        public CharSequence getTextOfDialogItem() {
            return payment.accountName;
        }
    }
}
