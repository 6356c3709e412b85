/*
 * Base screen for the details of one order. It reads the order number and time from the Intent,
 * starts TransactionDetailPresenter and the two subclass loaders, and fills the screen when
 * onLoaded is called. onLoaded fills the product rows, total, payment rows, remark, related-order
 * row and delete button. The presenter-facing setters only store the product document, head and
 * payment records, so whatever has not been set when onLoaded runs is shown as missing. After
 * that, the member record is looked up on an io thread. Delete and full-return work runs off the
 * main thread and ends in onDeleteSuc or onDeleteFail.
 */
package com.ixsalia.report.transactiondetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.chaininventory.BpartnerChargeDocModel;
import com.ixsalia.db.entity.BpartnerDocEntity;
import com.ixsalia.db.entity.PayTypeRecord;
import com.ixsalia.db.entity.PosActivityPayTypeItem;
import com.ixsalia.entity.OrderHeadEntity;
import com.ixsalia.entity.ReturnedInfoEntity;
import com.ixsalia.models.OrderQueryModel;
import com.ixsalia.report.models.ProductDocEntity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 订单明细：商品、金额、收款方式、会员、备注，以及删除订单、整单退货。
 * 数据由 {@link TransactionDetailPresenter} 读取；子类决定按哪种订单类型读取、每行商品的显示和底部按钮。
 */
public abstract class OrderDetailsRoot extends ActivityRoot implements TransactionDetailView {

    /**
     * Created in onCreate only when both extras are present, so it stays null after an early
     * finish; onDestroy checks for that.
     */
    protected TransactionDetailPresenter mPresenter;
    protected String mOrderNo;
    protected String mOrderTime;
    @Nullable
    protected ProductDocEntity productDocEntity;
    /**
     * Starts empty so that onLoaded and the payment helpers work before setOrderPayTypes supplies
     * records, or if it never does.
     */
    protected ArrayList<PayTypeRecord> payTypeItemArrayList = new ArrayList<>();
    @Nullable
    protected OrderHeadEntity orderHeadEntity;
    @Nullable
    protected BpartnerDocEntity bpartnerDocEntity;
    /** 退货时填写的原单信息 */
    @Nullable
    protected ReturnedInfoEntity returnedInfoEntity;
    /** 本次退货是否退现金 */
    protected boolean isUserCashReturn;

    /**
     * Set in onLoaded from the payment rows; false until the order has loaded.
     */
    private boolean isUseOnlineMember;
    private WaitingDialog waitingDialog;
    /**
     * Holds the member lookup and delete subscriptions; disposing it in onDestroy stops results
     * from reaching a destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Both extras are required, because onCreate closes the screen when either one is missing.
     */
    public static Intent obtainIntent(Context context, Class<? extends Activity> activityClass, String orderNo, String orderTime) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("orderNo", orderNo);
        intent.putExtra("orderTime", orderTime);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrderNo = getIntent().getStringExtra("orderNo");
        mOrderTime = getIntent().getStringExtra("orderTime");
        // 单号和时间都必须有，否则直接关闭
        if (mOrderNo == null || mOrderTime == null) {
            ToastUtil.showToast((CharSequence) getString(R.string.report4_order_not_found));
            finish();
            return;
        }
        // The presenter starts, and both subclass loaders are requested, only after the layout is
        // in place.
        setContentViewSetCustomTitle(R.layout.pos_report_transaction_detailed);
        mPresenter = new TransactionDetailPresenter(this, this);
        mPresenter.start(mOrderNo);
        getProductDoc(mOrderNo, mOrderTime);
        getPayTypes(mOrderNo, mOrderTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.dispose();
        }
        disposables.dispose();
        // Dismisses a waiting dialog that is still showing when the screen is destroyed in the
        // middle of an operation.
        showWaitingDialog(false);
    }

    /** 按订单类型读取收款记录 */
    public abstract void getPayTypes(String orderNo, String orderTime);

    /** 按订单类型读取商品流水 */
    public abstract void getProductDoc(String orderNo, String orderTime);

    /** 一行商品的视图 */
    protected abstract View obtainProductInfoItemView(ProductDocEntity.ProductDocItemEntity item);

    /** 一行商品视图上的附加内容（退货按钮等） */
    protected abstract void setProductOtherInfo(View view, ProductDocEntity.ProductDocItemEntity item);

    /**
     * 关联订单的入口：root 为整行，label 为其文字，默认隐藏
     */
    protected abstract void setNavigatingAssociatedOrderView(String orderNo, String orderTime, View root, TextView label);

    /**
     * 删除按钮；返回 true 时显示
     */
    protected abstract boolean setBottomButton(View btnDelete, boolean isHavingNetwork);

    protected abstract void onDeleteSuc();

    protected abstract void onDeleteFail(String error);

    /** 使用线上会员而没有网络 */
    protected abstract void noNetworkOnUseChainMember();

    @Override
    public void setOrderDoc(@Nullable ProductDocEntity productDocEntity) {
        this.productDocEntity = productDocEntity;
    }

    @Override
    public void setOrderHeadDoc(@Nullable OrderHeadEntity orderHeadEntity) {
        this.orderHeadEntity = orderHeadEntity;
    }

    @Override
    public void setOrderPayTypes(ArrayList<PayTypeRecord> payTypes) {
        this.payTypeItemArrayList = payTypes;
    }

    @Override
    public void onLoaded() {
        // The presenter can report after the user has left, and in that case nothing is drawn.
        if (isFinishing()) {
            return;
        }
        findViewById(R.id.first_load).setVisibility(View.GONE);
        // Without a product document only the empty view is shown; payment rows, remark, buttons
        // and member info are left unfilled.
        if (productDocEntity == null) {
            TextView empty = findViewById(R.id.no_data);
            empty.setVisibility(View.VISIBLE);
            return;
        }
        ((TextView) findViewById(R.id.orderNo)).setText(productDocEntity.getDisplayNo());
        ((TextView) findViewById(R.id.datetime)).setText(productDocEntity.timeText);

        ViewGroup products = findViewById(R.id.products);
        // Cleared first so that a repeated onLoaded does not duplicate rows.
        products.removeAllViews();
        for (ProductDocEntity.ProductDocItemEntity item : productDocEntity.items) {
            // Items with isShow false are left out of the list but remain in
            // productDocEntity.items.
            if (item.isShow) {
                products.addView(obtainProductInfoItemView(item));
            }
        }
        ((TextView) findViewById(R.id.total_value)).setText(moneySymbol + productDocEntity.getNetAmountStr());

        boolean containMember = setPayTypeViews();
        // Online member handling applies only when a payment row uses member balance and the app
        // is also in online member mode.
        isUseOnlineMember = containMember && RootApplication.getDbHelper().isOnlineMemberMode();

        TextView remark = findViewById(R.id.remark);
        String remarkText = orderHeadEntity == null ? null : orderHeadEntity.getText();
        // A missing head entity and an empty remark both hide the remark line.
        if (TextUtils.isEmpty(remarkText)) {
            remark.setVisibility(View.GONE);
        } else {
            remark.setVisibility(View.VISIBLE);
            remark.setText(getString(R.string.report4_order_remark, remarkText));
        }

        View relatedRoot = findViewById(R.id.related_order);
        // Hidden before the subclass hook runs, so the related-order row appears only if the
        // subclass makes it visible.
        relatedRoot.setVisibility(View.GONE);
        setNavigatingAssociatedOrderView(mOrderNo, mOrderTime, relatedRoot, (TextView) findViewById(R.id.related_order_label));

        View delete = findViewById(R.id.delete);
        // The subclass sees the current network state, and a false return hides the delete button.
        if (!setBottomButton(delete, NetworkUtil.isNetworkAvailable(this))) {
            delete.setVisibility(View.GONE);
        }
        // Started last, after the synchronous views are filled; the member block appears later,
        // when the io lookup returns.
        loadMember();
    }

    /**
     * 收款方式，每种一行；返回是否含会员余额支付（10006）
     */
    private boolean setPayTypeViews() {
        ViewGroup payTypeLayout = findViewById(R.id.pay_type_l);
        payTypeLayout.removeAllViews();
        boolean containMember = false;
        for (PayTypeRecord record : payTypeItemArrayList) {
            if (record.payTypeID == 10006) {
                containMember = true;
            }
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView name = new TextView(this);
            name.setText(record.name);
            // Zero width with weight 1 lets the name take all remaining space, which pushes the
            // amount to the end of the row.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView amount = new TextView(this);
            amount.setGravity(Gravity.END);
            // Records with isPositive false are negated before formatting, so an amount of 12.5 is
            // shown as -12.5.
            amount.setText(moneySymbol + ToastUtil.format(record.isPositive ? record.amount : -record.amount));
            row.addView(amount, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            payTypeLayout.addView(row);
        }
        return containMember;
    }

    /**
     * 订单的会员记录在后台读取，读到后显示会员信息
     */
    private void loadMember() {
        final long orderTime = StringUtil.parseLong(mOrderTime);
        disposables.add(Observable.fromCallable(() -> {
            BpartnerChargeDocModel model = new BpartnerChargeDocModel(this);
            try {
                BpartnerDocEntity doc = model.findDocByText(orderTime, mOrderNo);
                // An empty list stands for no member record, because an RxJava 2 callable may not
                // return null.
                return doc == null ? new ArrayList<BpartnerDocEntity>() : java.util.Collections.singletonList(doc);
            } finally {
                model.close();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(docs -> {
            // Also skipped when the screen is finishing, so a late result does not touch its
            // views.
            if (docs.isEmpty() || isFinishing()) {
                return;
            }
            bpartnerDocEntity = docs.get(0);
            View memberView = findViewById(R.id.member_info);
            memberView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.member_name)).setText(bpartnerDocEntity.name);
            ((TextView) findViewById(R.id.member_phone)).setText(bpartnerDocEntity.phone);
            ((TextView) findViewById(R.id.member_balance)).setText(moneySymbol + ToastUtil.format(bpartnerDocEntity.newAmount));
        }, Throwable::printStackTrace));
    }

    /**
     * 订单的收款中含会员余额支付且使用线上会员
     */
    protected boolean isUseOnlineMember() {
        return isUseOnlineMember;
    }

    /**
     * 收款方式不止一种
     */
    protected boolean isMultiplePayTypes() {
        // Counts distinct IDs over all records: two cash rows give one ID and return false, while
        // cash plus card returns true.
        Set<Integer> ids = new HashSet<>();
        for (PayTypeRecord record : payTypeItemArrayList) {
            ids.add(record.payTypeID);
        }
        return ids.size() > 1;
    }

    /**
     * 组合支付：收款记录不止一条
     */
    protected boolean isCombinationPaymentPayTypes() {
        // Counts only positive records, including repeats of one type, so two positive cash rows
        // give true even though isMultiplePayTypes gives false.
        int count = 0;
        for (PayTypeRecord record : payTypeItemArrayList) {
            if (record.isPositive) {
                count++;
            }
        }
        return count > 1;
    }

    /**
     * 删除订单的全部记录，商品数量加回库存
     */
    protected void deleteOrder() {
        runDelete(true);
    }

    /**
     * 只把订单标记为删除，等待同步；商品数量加回库存
     */
    protected void deleteOnlyMark() {
        runDelete(false);
    }

    /**
     * The result of deleteOrder decides the outcome: false calls onDeleteFail with null, and an
     * exception passes its message. The waiting dialog is hidden in every case.
     */
    private void runDelete(boolean physical) {
        disposables.add(Observable.fromCallable(() -> {
            OrderQueryModel model = new OrderQueryModel(this);
            try {
                return model.deleteOrder(mOrderNo, physical);
            } finally {
                model.close();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(success -> {
            showWaitingDialog(false);
            if (success) {
                onDeleteSuc();
            } else {
                onDeleteFail(null);
            }
        }, e -> {
            showWaitingDialog(false);
            onDeleteFail(e.getMessage());
        }));
    }

    /**
     * 整单退货，退到一种退款方式；payTypeItem 为空时原路退回
     *
     * @param returnMode 1 已线上退款，2 线下退款，3 团购券已撤销，5 退回会员余额
     */
    protected void returnFull(@Nullable PosActivityPayTypeItem payTypeItem, int returnMode) {
        returnFull(payTypeItem, returnMode, null);
    }

    /**
     * @param returnOrderNo 线上退款已使用的退货单号，为空时新生成
     */
    protected void returnFull(@Nullable PosActivityPayTypeItem payTypeItem, int returnMode, @Nullable String returnOrderNo) {
        // A null item leaves payTypes null, which ReturnOrderTask treats as refunding through the
        // original payment records.
        ArrayList<PosActivityPayTypeItem> payTypes = null;
        if (payTypeItem != null) {
            payTypes = new ArrayList<>();
            payTypes.add(payTypeItem);
        }
        returnFull(false, payTypes, returnMode, returnOrderNo);
    }

    /**
     * 整单退货（isCancel 为 true 时作废订单），在后台生成退货单；完成后回调 onDeleteSuc 或 onDeleteFail
     */
    protected void returnFull(boolean isCancel, @Nullable ArrayList<PosActivityPayTypeItem> payTypes, int returnMode, @Nullable String returnOrderNo) {
        // Without a product document the call returns silently, with no dialog and no callback.
        if (productDocEntity == null) {
            return;
        }
        showWaitingDialog(true);
        // Copied so that later changes to the caller's list do not reach the task.
        ArrayList<PosActivityPayTypeItem> items = payTypes == null ? null : new ArrayList<>(payTypes);
        // The original bill number from returnedInfoEntity is passed as the return reason and
        // becomes the return order's remark.
        String reason = returnedInfoEntity == null ? null : returnedInfoEntity.billNumber;
        // Built on the calling thread because the task prepares its settlement in its constructor;
        // only run is scheduled on io below.
        ReturnOrderTask task = new ReturnOrderTask(isCancel, items, returnMode, mOrderNo, reason, productDocEntity,
                isUseOnlineMember(), mOrderTime, true, bpartnerDocEntity, new TransactionReturnCallback() {
            @Override
            public void onResult(boolean isSuccess, String message) {
                // The task can report from a worker thread, so UI work is posted with
                // runOnUiThread.
                runOnUiThread(() -> {
                    showWaitingDialog(false);
                    if (isSuccess) {
                        // RESULT_OK is set only on success, which tells the caller that the order
                        // changed.
                        setResult(Activity.RESULT_OK);
                        onDeleteSuc();
                    } else {
                        onDeleteFail(message);
                    }
                });
            }

            @Override
            public void onNoNetwork() {
                runOnUiThread(() -> {
                    showWaitingDialog(false);
                    noNetworkOnUseChainMember();
                });
            }

            // Loading changes are ignored, because the waiting dialog shown above already covers
            // the whole task.
            @Override
            public void onLoading(boolean isLoading) {
            }
        }, returnOrderNo);
        Schedulers.io().scheduleDirect(task);
    }

    /**
     * 不可取消的等待框，建立一次后重复使用
     */
    protected void showWaitingDialog(boolean isShow) {
        // The dialog is created once, made not cancelable, and reused; hiding it before it exists
        // does nothing.
        if (isShow) {
            if (waitingDialog == null) {
                waitingDialog = new WaitingDialog(this);
                waitingDialog.setCancelable(false);
            }
            waitingDialog.show();
        } else if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }
}
