/*
 * Shows one editable row pair (amount, payment account) per original payment and lets the user
 * swap the account of any row. Tapping a payment row pushes its index into itemClickRelay, whose
 * throttled subscriber opens an item-select dialog over the candidate payments; the pick replaces
 * that row's entry in selectedPayments and keeps its direction and amount. OK publishes the
 * clicked view with a snapshot of selectedPayments through observeConfirm, while cancel and
 * dismiss restore the original texts and list. When constructed with no original payments, no
 * window or views are set up and show() only displays a toast.
 */
package com.ixsalia.report.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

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
import io.reactivex.functions.Consumer;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChangePaymentDialog extends Dialog {
    /**
     * The OK button sends a copy of selectedPayments, so a receiver does not see it change when
     * resetPayments() clears and refills the list.
     */
    private PublishRelay<Pair<View, List<PayTypeItem>>> confirmRelay
            = PublishRelay.create();

    private Context context;
    private WaitingDialog loadingDialog;
    /**
     * Number of rows built, capped at 99 and left at 0 when there are no originals, so the row
     * loops do nothing in that case; selectedPayments still holds every original, including any
     * beyond the shown rows.
     */
    private int itemCount;
    private Button okButton;
    private Button cancelButton;
    private TextView titleView;
    private AmountHolder[] amountHolders;
    private PaymentHolder[] paymentHolders;

    private List<PayTypeItem> originalPayments
            = new ArrayList<>();
    private List<PayTypeItem> selectedPayments
            = new ArrayList<>();

    /**
     * Candidate payments wrapped for the select dialog, each with its list position as item id.
     */
    private List<InnerPayment> innerPayments;

    /**
     * Holds the last tapped row index; the select dialog's callback reads it with getValue(), so
     * the index is always set before that dialog is opened.
     */
    private com.jakewharton.rxrelay2.BehaviorRelay<Integer> itemClickRelay = com.jakewharton.rxrelay2.BehaviorRelay.create();

    public ChangePaymentDialog(@NonNull Context context,
                               List<PayTypeItem> originalPayments,
                               List<PayTypeItem> paymentList) {
        super(context, R.style.pos_product_dialog);
        this.context = context;
        // keep the original payments for resetting
        this.originalPayments.addAll(originalPayments);
        // original payments and selected payments are equal at first.
        selectedPayments.addAll(originalPayments);
        innerPayments = toInnerPayments(paymentList);

        // Leaves amountHolders, paymentHolders and the window untouched; show() then only toasts
        // because selectedPayments is empty too.
        if (originalPayments.isEmpty()) {
            return;
        }

        // at most 99 rows
        itemCount = Math.min(99, originalPayments.size());

        initWindow();
        initViews();
    }

    private Dialog createPaymentDialog() {
        // Example: row 2 tapped, account X picked; row 2 shows X's name and selectedPayments[2]
        // becomes a new item with X's accountId, detailId and name plus row 2's previous
        // moneyDirection and amount.
        OptionDialog dialog = new ItemSelectDialog<>(getContext(), innerPayments, (dialog1, position, itemEntity) -> {
            int index = itemClickRelay.getValue();
            paymentHolders[index].valueView.setText(itemEntity.payment.accountName);
            PayTypeItem oldValue = selectedPayments.get(index);
            PayTypeItem newValue = PayTypeItem.ofWithAmount(
                    itemEntity.payment.accountId,
                    itemEntity.payment.detailId,
                    itemEntity.payment.accountName,
                    oldValue.moneyDirection,
                    oldValue.amount
            );
            selectedPayments.set(index, newValue);
        });
        // -1L: no item is preselected
        dialog.setSelectedItemId(-1L);
        return dialog;
    }

    private void buildItemViews() {
        amountHolders = new AmountHolder[itemCount];
        paymentHolders = new PaymentHolder[itemCount];
        // Rows are inserted at i*2 and i*2+1, so amount and payment views alternate at the start
        // of the grid; for i = 1 the amount goes to index 2 and the payment to 3.
        ViewGroup contentView = findViewById(com.ixsalia.rhodolite.R.id.gridContent);
        for (int i = 0; i < itemCount; ++i) {
            View amountView = getLayoutInflater()
                    .inflate(com.ixsalia.rhodolite.R.layout.top_strip_dialog_item_text,
                            contentView, false);
            View paymentView = getLayoutInflater()
                    .inflate(com.ixsalia.rhodolite.R.layout.top_strip_dialog_item_text,
                            contentView, false);
            contentView.addView(amountView, i * 2);
            contentView.addView(paymentView, i * 2 + 1);
            amountHolders[i] = new AmountHolder(amountView);
            paymentHolders[i] = new PaymentHolder(paymentView);
            // Only the payment view reacts to taps; the amount is display-only.
            amountHolders[i].get().setClickable(false);
            amountHolders[i].labelView.setText(com.ixsalia.rhodolite.R.string.change_payment_label_amount);
            amountHolders[i].valueView.setText(String.valueOf(selectedPayments.get(i).amount.getValue()));
            paymentHolders[i].labelView.setText(com.ixsalia.rhodolite.R.string.change_payment_label_payment);
            paymentHolders[i].valueView.setText(selectedPayments.get(i).accountName);
            paymentHolders[i].valueView.setTextColor(getContext().getResources().getColor(R.color.pos_text_brown));
            final int index = i;
            paymentHolders[i].get().setOnClickListener(v -> {
                TrackViewHelper.trackViewOnClick(v);
                itemClickRelay.accept(index);
            });
        }
    }

    @SuppressLint("CheckResult")
    private void initViews() {
        // child views
        setContentView(com.ixsalia.rhodolite.R.layout.top_strip_dialog);
        titleView = findViewById(R.id.tvTitle);
        // change title
        titleView.setText(com.ixsalia.rhodolite.R.string.pos_change_payment);
        okButton = findViewById(com.ixsalia.rhodolite.R.id.btnOk);
        cancelButton = findViewById(com.ixsalia.vip.R.id.btnCancel);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                confirmRelay.accept(new Pair<>(v, new ArrayList<>(selectedPayments)));
            }
        });
        cancelButton.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // hide() does not go through the dismiss() override, so the reset is done here
            // explicitly.
            hide();
            // reset all views
            resetPayments();
        });
        // Taps closer than 50 ms apart open only one select dialog; each accepted tap builds a
        // fresh ItemSelectDialog.
        itemClickRelay.throttleFirst(50L, TimeUnit.MILLISECONDS)
                .subscribe((Consumer<Integer>) index -> {
                    createPaymentDialog().show();
                });
        buildItemViews();
    }

    private void initWindow() {
        getWindow().setGravity(Gravity.TOP);
        getWindow().setWindowAnimations(R.style.dialog_top);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Texts and list are both restored from originalPayments. The list is cleared and refilled in
     * place; confirm listeners hold their own copy and are not affected.
     */
    public void resetPayments() {
        // Only the built rows are refreshed, while the list below is restored in full.
        for (int i = 0; i < itemCount; ++i) {
            amountHolders[i].valueView.setText(String.valueOf(originalPayments.get(i).amount.getValue()));
            paymentHolders[i].valueView.setText(originalPayments.get(i).accountName);
        }

        selectedPayments.clear();
        selectedPayments.addAll(originalPayments);
    }

    public void showLoading() {
        // The waiting dialog is created once, made non-cancelable, and reused on later calls.
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(context);
            loadingDialog.setCancelable(false);
        }
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Closing also removes the waiting dialog and restores original rows, so the next show()
        // starts from the originals.
        super.dismiss();
        hideLoading();
        resetPayments();
    }

    @Override
    public void show() {
        // selectedPayments is only changed by set() and by clear-then-refill from originals, so it
        // is empty exactly when the dialog was built with no originals.
        if (selectedPayments.isEmpty()) {
            ToastUtil.INSTANCE.showToast(getContext(), "Oops");
        } else {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to content,
            // applied on every show.
            getWindow().setLayout(-1, -2);
            super.show();
        }
    }

    /**
     * Backed by a PublishRelay, so a subscriber receives only confirms made after it subscribes.
     */
    public Observable<Pair<View, List<PayTypeItem>>> observeConfirm() {
        return confirmRelay;
    }

    private List<InnerPayment> toInnerPayments(List<PayTypeItem> paymentList) {
        // Item id equals list position, e.g. the third candidate gets id 2; the -1 preselection
        // therefore matches no item.
        List<InnerPayment> innerPayments = new ArrayList<>(paymentList.size());
        for (int i = 0; i < paymentList.size(); ++i) {
            PayTypeItem item = paymentList.get(i);
            InnerPayment payment = new InnerPayment(item, i);
            innerPayments.add(payment);
        }
        return innerPayments;
    }

    /**
     * Keeps the row view behind a SoftReference and caches its label and value TextViews at
     * construction, so later text updates go through the cached fields.
     */
    static class AmountHolder extends SoftReference<View> {
        TextView labelView;
        TextView valueView;

        public AmountHolder(View referent) {
            super(referent);
            labelView = get().findViewById(com.ixsalia.rhodolite.R.id.tvLabel);
            valueView = get().findViewById(com.ixsalia.rhodolite.R.id.tvText);
        }
    }

    static class PaymentHolder extends SoftReference<View> {
        TextView labelView;
        TextView valueView;

        public PaymentHolder(View referent) {
            super(referent);
            labelView = get().findViewById(com.ixsalia.rhodolite.R.id.tvLabel);
            valueView = get().findViewById(com.ixsalia.rhodolite.R.id.tvText);
        }
    }

    /**
     * Adapts a PayTypeItem for ItemSelectDialog, showing the account name both in the list and in
     * the text view.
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
        public CharSequence getTextOfDialogItem() {
            return payment.accountName;
        }

        @Override
        public CharSequence getTextOfTextView() {
            return payment.accountName;
        }
    }
}
