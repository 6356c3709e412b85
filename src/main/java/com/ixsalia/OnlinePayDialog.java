/*
 * Drives the scan-to-pay screen: it switches among scan, processing and result panels with
 * showOnly, hands the scanned code to a BarcodePayTask and turns each result code into icon, text
 * and buttons. Every result enters showResult, which filters by pay type, always runs handleResult
 * to end processing and report failures, then redraws unless the certification screen has locked
 * it. The current order number sits in resultCallback; confirm checks a tradeId against it and
 * clears it, so success is reported at most once per preparation. show always restarts at the scan
 * panel through preparePayment.
 */
package com.ixsalia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsalia.entity.OnlinePayEntity;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.MerchantCollectionAccountPaymentActivity;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.qrcode.encoder.QrCodeGenerator;

/**
 * 在线支付 (扫顾客付款码)
 * <p>
 * 收银员用扫码枪扫顾客手机上的付款码 (扫码枪把条码输入到付款码输入框并回车),
 * {@link BarcodePayTask} 把付款码提交给服务器并查询结果, 结果由 {@link #showResult} 显示。
 * 支付是否成功只由服务器决定; 结果不明 (网络中断、查询超时) 时由收银员确认是否已收到款项。
 * <p>
 * 结果码: 10000 成功; 4 服务器异常、-1 网络异常、6/7 查询超时 (结果不明);
 * 40004 失败; 90000/90001 回到扫码; 90002/90003 微信/支付宝商户未通过实名认证;
 * -6 收款账户被冻结; 20001 未开通在线收款。
 * <p>
 * 布局 (默认 R.layout.online_pay_dialog, 子类可换成自己的布局, 须含下列 id):
 * online_pay_status、online_pay_frame、online_pay_barcode_layout、online_pay_barcode_input、
 * online_pay_amount、online_pay_account_layout、online_pay_account_icon、online_pay_account_amount、
 * online_pay_qrcode_layout、online_pay_processing_layout、online_pay_result_layout
 * (内含 v_result_icon、tv_result、tv_qrcode_warning、online_pay_wechat_hint、online_pay_alipay_hint)、
 * online_pay_left_button、online_pay_right_button、online_pay_back。
 */
public class OnlinePayDialog extends BaseDialog {

    /** 收银员取消支付 */
    public static final int CODE_CANCELLED = -2;

    /**
     * 支付过程的通知
     */
    public interface PayCallback {
        void onPayFailed(int errorCode, String errorMessage);

        /** @param result 支付成功的订单号 */
        void onPaySuccess(String result);

        /** 随支付请求提交的订单备注, 没有时为 null */
        String getOrderRemark();

        void onOrderCreated(long saleOrderId, boolean isTryItOut);

        void onQrCodeReady(Bitmap codeBitmap);

        /** 本次支付使用的订单号 */
        void onOrderNoReady(String saleOrderId);
    }

    /**
     * 当前交易: 订单号 (结果只对当前订单号生效) 和支付方式
     */
    public interface PayResultCallback {
        void setOrderNo(String orderNo);

        String getOrderNo();

        void onPayTypeChanged(long payType, boolean vipPay);

        void showQrCode(Bitmap bitmap);
    }

    protected ActivityRoot activity;
    protected Context dialogContext;
    protected OnlinePayEntity<?> onlinePayEntity;
    protected PayCallback payCallback;
    protected PayResultCallback resultCallback;
    protected BarcodePayTask payController;
    protected PayMessageHelper payHelper;

    /** 本次支付已查询结果的次数 */
    protected int pollCount;
    /** 正在提交付款码或确认收款 */
    protected boolean isProcessing;
    /** 结果界面被锁定 (需要实名认证), 之后的结果不再刷新界面 */
    protected boolean resultLocked;
    /** 只收支付宝 */
    protected boolean isAlipayOnly;
    /**
     * Formatted total shown on both the scan panel and the account panel.
     */
    protected CharSequence amountDisplay;

    protected View layoutFrame;
    protected TextView statusTextView;
    protected View barcodePrepareLayout;
    protected EditText barcodeInput;
    protected View accountPrepareLayout;
    protected View qrcodePrepareLayout;
    protected View processingLayout;
    protected View resultLayout;
    protected View accountIconView;
    protected TextView amountTextView;
    protected TextView accountAmountTextView;
    protected TextView wechatHintView;
    protected TextView alipayHintView;
    protected Button leftButton;
    protected Button rightButton;
    protected View backView;

    /** 取消支付并关闭 */
    protected final View.OnClickListener cancelListener = v -> {
        TrackViewHelper.trackViewOnClick(v);
        // Stopping the task before dismissing means no later poll result reaches the closed
        // dialog.
        closeDialog();
        if (payCallback != null) {
            payCallback.onPayFailed(CODE_CANCELLED, getContext().getString(R.string.online_pay_cancelled));
        }
    };

    /** 重新扫码支付 (同一订单号) */
    protected final View.OnClickListener resultRetryListener = v -> {
        TrackViewHelper.trackViewOnClick(v);
        // Keeps the same order number, because preparePayment reloads it from onlinePayEntity.
        preparePayment();
    };

    /** 未开通在线收款: 去开通收款账户 */
    protected final View.OnClickListener authListener = v -> {
        TrackViewHelper.trackViewOnClick(v);
        closeDialog();
        activity.startActivity(new Intent(activity, MerchantCollectionAccountPaymentActivity.class));
    };

    /** 微信商户实名认证 */
    protected final View.OnClickListener wechatAuthListener = v -> {
        TrackViewHelper.trackViewOnClick(v);
        // The check dialog only appears if the merchant is still uncertified; its result is
        // ignored here.
        new AlipayWechatCheckCertificationDialog(activity, certified -> null).checkCertification(0);
    };

    /** 支付宝商户实名认证 */
    protected final View.OnClickListener alipayAuthListener = v -> {
        TrackViewHelper.trackViewOnClick(v);
        new AlipayWechatCheckCertificationDialog(activity, certified -> null).checkCertification(1);
    };

    public OnlinePayDialog(ActivityRoot activity, OnlinePayEntity<?> onlinePayEntity, PayCallback payCallback) {
        this(activity, R.layout.online_pay_dialog, onlinePayEntity, payCallback);
    }

    public OnlinePayDialog(ActivityRoot activity, int layoutId, OnlinePayEntity<?> onlinePayEntity, PayCallback payCallback) {
        super(activity, layoutId);
        this.activity = activity;
        this.dialogContext = activity;
        this.payCallback = payCallback;
        // Must exist before setOnlinePayEntity, which stores the order number in it.
        this.resultCallback = new OrderNoHolder();
        bindViews();
        // Not cancelable, so leaving goes through the buttons or the back view, which stop the
        // task first.
        setCancelable(false);
        setOnlinePayEntity(onlinePayEntity);
        // The task keeps this entity; after setOnlinePayEntity with another entity, only
        // resetPayment builds a task that uses it.
        payController = new BarcodePayTask(activity, this, onlinePayEntity);
    }

    private void bindViews() {
        layoutFrame = contentView.findViewById(R.id.online_pay_frame);
        statusTextView = contentView.findViewById(R.id.online_pay_status);
        barcodePrepareLayout = contentView.findViewById(R.id.online_pay_barcode_layout);
        barcodeInput = contentView.findViewById(R.id.online_pay_barcode_input);
        amountTextView = contentView.findViewById(R.id.online_pay_amount);
        accountPrepareLayout = contentView.findViewById(R.id.online_pay_account_layout);
        accountIconView = contentView.findViewById(R.id.online_pay_account_icon);
        accountAmountTextView = contentView.findViewById(R.id.online_pay_account_amount);
        qrcodePrepareLayout = contentView.findViewById(R.id.online_pay_qrcode_layout);
        processingLayout = contentView.findViewById(R.id.online_pay_processing_layout);
        resultLayout = contentView.findViewById(R.id.online_pay_result_layout);
        wechatHintView = contentView.findViewById(R.id.online_pay_wechat_hint);
        alipayHintView = contentView.findViewById(R.id.online_pay_alipay_hint);
        leftButton = contentView.findViewById(R.id.online_pay_left_button);
        rightButton = contentView.findViewById(R.id.online_pay_right_button);
        backView = contentView.findViewById(R.id.online_pay_back);

        // 扫码枪输入付款码后回车
        barcodeInput.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts IME Done or Go, or a hardware Enter on key down only, so a scanner that ends
            // with Enter submits once and not again on key up; event is null for IME actions.
            boolean enter = actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
            if (enter) {
                // Repeated submits are dropped by payWithBarcode while isProcessing is set.
                payWithBarcode(barcodeInput.getText().toString());
                return true;
            }
            return false;
        });
        // The back view may be absent from a layout.
        if (backView != null) {
            backView.setOnClickListener(cancelListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android calls onCreate during the first show, so initView and initData run before show
        // reaches preparePayment.
        initView();
        initData();
    }

    /** 第一次显示前取出子类布局中的其他控件 */
    protected void initView() {
    }

    /** 第一次显示前准备数据 */
    protected void initData() {
    }

    /**
     * 显示并准备收款: 每次显示都从扫码开始
     */
    @Override
    public void show() {
        super.show();
        preparePayment();
    }

    public void setOnlinePayEntity(OnlinePayEntity<?> onlinePayEntity) {
        this.onlinePayEntity = onlinePayEntity;
        long payment = onlinePayEntity.getPayment();
        isAlipayOnly = payment == 0 || payment == 1 || payment == 4;
        // A new helper per entity, bound to the entity's handler; BarcodePayTask and confirm use
        // it.
        payHelper = new PayMessageHelper(activity, onlinePayEntity.getHandler());
        resultCallback.setOrderNo(onlinePayEntity.getOrderNo());
    }

    /**
     * 准备一次收款: 停止上一次的查询, 显示金额和扫码提示
     */
    protected void preparePayment() {
        // Stopping first drops any result still coming from the previous attempt before the
        // counters and inputs are reset.
        payController.stop();
        clearPayment();
        resultLocked = false;
        // Restores the order number that confirm clears, so the next success can validate.
        resultCallback.setOrderNo(onlinePayEntity.getOrderNo());
        amountDisplay = getContext().getString(R.string.online_pay_amount, onlinePayEntity.getTotalAmount());
        amountTextView.setText(amountDisplay);
        accountAmountTextView.setText(amountDisplay);
        showBarcodePrepare();
        payController.updateStatus(0, getContext().getString(R.string.online_pay_status_waiting));
        if (payCallback != null) {
            payCallback.onOrderNoReady(onlinePayEntity.getOrderNo());
        }
        // The default OrderNoHolder ignores this call.
        resultCallback.onPayTypeChanged(onlinePayEntity.getPayment(), false);
    }

    /**
     * 清除上一次收款的输入和状态
     */
    protected void clearPayment() {
        barcodeInput.setText("");
        isProcessing = false;
        pollCount = 0;
        setButtonsEnabled(true);
        ((TextView) resultLayout.findViewById(com.ixsalia.vip.R.id.tv_result)).setText("");
        ((ImageView) resultLayout.findViewById(com.ixsalia.vip.R.id.v_result_icon)).setImageDrawable(null);
        wechatHintView.setText("");
        alipayHintView.setText("");
    }

    /**
     * 换一个新的查询任务 (丢弃上一个任务之后的结果)
     */
    protected void resetPayment() {
        // stop marks the old task so its late results are dropped even after it is replaced; the
        // new task reads the current onlinePayEntity.
        payController.stop();
        payController = new BarcodePayTask(activity, this, onlinePayEntity);
        pollCount = 0;
    }

    /**
     * 扫码界面: 等待扫顾客的付款码
     */
    protected void showBarcodePrepare() {
        showOnly(barcodePrepareLayout);
        layoutFrame.setVisibility(View.VISIBLE);
        leftButton.setText(com.ixsalia.db.R.string.lqj_cancel);
        leftButton.setOnClickListener(cancelListener);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
        // Focus goes to the input so the scanner's keystrokes land there.
        barcodeInput.requestFocus();
    }

    /**
     * 提交付款码
     */
    public void payWithBarcode(String authCode) {
        // Example: "  " trims to an empty string and is ignored; a code with a trailing space is
        // sent without it.
        String code = authCode == null ? "" : authCode.trim();
        if (isProcessing || TextUtils.isEmpty(code)) {
            return;
        }
        isProcessing = true;
        // Buttons stay disabled until a result calls finishProcessing.
        setButtonsEnabled(false);
        showOnly(processingLayout);
        payController.pay(code);
    }

    /**
     * 显示支付结果
     */
    public synchronized void showResult(int resultCode, String message, String tradeId, int payType) {
        // A result for another payment type is dropped entirely, handleResult included.
        if (!canHandle(payType)) {
            return;
        }
        // Runs even when locked, so isProcessing is cleared and failures are still reported while
        // the certification screen stays up.
        handleResult(resultCode, message, tradeId);
        if (resultLocked) {
            return;
        }
        showOnly(resultLayout);
        TextView resultText = resultLayout.findViewById(com.ixsalia.vip.R.id.tv_result);
        ImageView resultIcon = resultLayout.findViewById(com.ixsalia.vip.R.id.v_result_icon);
        resultText.setVisibility(View.VISIBLE);
        resultLayout.findViewById(com.ixsalia.vip.R.id.tv_qrcode_warning).setVisibility(View.GONE);
        switch (resultCode) {
            // For 10000 tradeId is the order number; confirm runs at once and, when the order
            // still matches, reports success and dismisses.
            case 10000:
                resultIcon.setBackgroundResource(com.ixsalia.vip.R.drawable.icon_success);
                resultText.setText(com.ixsalia.db.R.string.pos_alipay_pay_complete);
                leftButton.setText(com.ixsalia.db.R.string.pos_product_dialog_sure);
                leftButton.setOnClickListener(v -> {
                    TrackViewHelper.trackViewOnClick(v);
                    confirm(tradeId);
                });
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.GONE);
                confirm(tradeId);
                break;
            case 4:
            case -1:
            case 6:
            case 7:
                // 结果不明: 由收银员确认是否收到款项
                resultIcon.setBackgroundResource(com.ixsalia.vip.R.drawable.icon_warning);
                resultText.setText(com.ixsalia.db.R.string.pos_alipay_is_paid);
                leftButton.setText(com.ixsalia.vip.R.string.money_did_not_receive);
                // Not received returns to scanning with the same order; received confirms the
                // current order through confirmReceived.
                leftButton.setOnClickListener(resultRetryListener);
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setText(com.ixsalia.vip.R.string.money_has_been_received);
                rightButton.setOnClickListener(v -> {
                    TrackViewHelper.trackViewOnClick(v);
                    confirmReceived(payType);
                });
                rightButton.setVisibility(View.VISIBLE);
                break;
            case 90000:
            case 90001:
                // Returns to the scan panel without clearing the input; handleResult has already
                // ended processing.
                payController.stop();
                showBarcodePrepare();
                break;
            case 90002:
            case 90003:
                // Locked before drawing so later results, such as a late poll, do not replace the
                // certification screen; preparePayment unlocks it. For these codes tradeId carries
                // verify_url.
                resultLocked = true;
                showAuthorization(tradeId, message, resultCode == 90002);
                break;
            case -6:
                payController.stop();
                resultIcon.setBackgroundResource(com.ixsalia.vip.R.drawable.icon_error);
                resultText.setText(TextUtils.isEmpty(message)
                        ? getContext().getString(R.string.online_pay_account_blocked) : message);
                leftButton.setText(com.ixsalia.db.R.string.i_got_it);
                leftButton.setOnClickListener(cancelListener);
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.GONE);
                break;
            case 20001:
                // Leads to the collection-account setup screen through authListener.
                resultIcon.setBackgroundResource(com.ixsalia.vip.R.drawable.icon_warning);
                resultText.setText(message);
                leftButton.setText(com.ixsalia.vip.R.string.online_pay_auth);
                leftButton.setOnClickListener(authListener);
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.GONE);
                break;
            // Covers 40004 and every code not listed; retry keeps the order number.
            default:
                resultIcon.setBackgroundResource(com.ixsalia.vip.R.drawable.icon_error);
                resultText.setText(TextUtils.isEmpty(message)
                        ? getContext().getString(com.ixsalia.db.R.string.pos_alipay_pay_fails) : message);
                leftButton.setText(com.ixsalia.db.R.string.lqj_cancel);
                leftButton.setOnClickListener(cancelListener);
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setText(com.ixsalia.db.R.string.pay_retry);
                rightButton.setOnClickListener(resultRetryListener);
                rightButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 结果是否属于本对话框当前的支付方式
     */
    protected boolean canHandle(int payType) {
        // Compares as int, the same cast BarcodePayTask applies to the payType it passes.
        return payType == (int) onlinePayEntity.getPayment();
    }

    /**
     * 每个结果都先经过这里 (界面锁定时也是): 结束提交状态, 失败时通知调用方
     */
    protected void handleResult(int resultCode, String message, String tradeId) {
        // Success, result-unknown and back-to-scan codes only end processing; any other code,
        // including 90002, 90003 and -6, also calls onPayFailed, with a default text when the
        // message is empty.
        switch (resultCode) {
            case 10000:
            case 4:
            case -1:
            case 6:
            case 7:
            case 90000:
            case 90001:
                finishProcessing();
                break;
            default:
                finishProcessing();
                if (payCallback != null) {
                    payCallback.onPayFailed(resultCode, TextUtils.isEmpty(message)
                            ? getContext().getString(com.ixsalia.db.R.string.pos_alipay_pay_fails) : message);
                }
                break;
        }
    }

    /**
     * 商户未通过实名认证: 显示认证说明和认证二维码 (verifyUrl 为空时只显示说明)
     *
     * @param wechat true 微信, false 支付宝
     */
    protected void showAuthorization(String verifyUrl, String message, boolean wechat) {
        payController.stop();
        showOnly(resultLayout);
        TextView resultText = resultLayout.findViewById(com.ixsalia.vip.R.id.tv_result);
        ImageView resultIcon = resultLayout.findViewById(com.ixsalia.vip.R.id.v_result_icon);
        TextView hint = wechat ? wechatHintView : alipayHintView;
        String text = TextUtils.isEmpty(message)
                ? getContext().getString(wechat ? R.string.online_pay_wechat_verify : R.string.online_pay_alipay_verify)
                : message;
        resultText.setText(text);
        hint.setText(text);
        // An empty verifyUrl skips the QR code and shows the warning icon instead.
        Bitmap qrCode = TextUtils.isEmpty(verifyUrl) ? null : QrCodeGenerator.create(verifyUrl, 250);
        if (qrCode != null) {
            // The background is cleared so only the QR bitmap shows in the icon view.
            resultIcon.setBackground(null);
            resultIcon.setImageBitmap(qrCode);
            // resultCallback also receives the bitmap; the default holder does nothing with it.
            resultCallback.showQrCode(qrCode);
        } else {
            resultIcon.setBackgroundResource(com.ixsalia.vip.R.drawable.icon_warning);
        }
        leftButton.setText(com.ixsalia.db.R.string.i_got_it);
        leftButton.setOnClickListener(cancelListener);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setText(com.ixsalia.vip.R.string.wechat_authentication);
        // The action opens the check dialog for WeChat or Alipay to match the result code.
        rightButton.setOnClickListener(wechat ? wechatAuthListener : alipayAuthListener);
        rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * 收款成功 (或收银员确认已收到款项): 通知调用方并关闭。同一订单号只确认一次。
     */
    public void confirm(String orderNo) {
        payController.stop();
        // handleResult has already cleared isProcessing for 10000, so the first confirm passes;
        // setOrderNo(null) then makes validateOrder fail, so later calls such as the OK button do
        // nothing but finishProcessing.
        if (!isProcessing && validateOrder(orderNo)) {
            isProcessing = true;
            payHelper.notifyPaid(orderNo, (int) onlinePayEntity.getPayment());
            resultCallback.setOrderNo(null);
            if (payCallback != null) {
                payCallback.onPaySuccess(orderNo);
            }
            dismiss();
        }
        // Runs whether or not the order matched, so the buttons are enabled again.
        finishProcessing();
    }

    /**
     * 结果不明时收银员确认已收到款项
     */
    protected void confirmReceived(long payType) {
        // Uses the entity's order number, which matches resultCallback after preparePayment unless
        // a success has already cleared it.
        confirm(onlinePayEntity.getOrderNo());
    }

    /**
     * 订单号是当前交易的订单号
     */
    protected boolean validateOrder(String orderNo) {
        // A null stored number, as after a success, never matches.
        return orderNo != null && orderNo.equals(resultCallback.getOrderNo());
    }

    protected void finishProcessing() {
        isProcessing = false;
        setButtonsEnabled(true);
    }

    /**
     * 展开时显示收款账户和金额
     */
    protected void setExpanded(boolean expanded) {
        accountPrepareLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    protected void setBackVisible(boolean visible) {
        if (backView != null) {
            backView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setButtonsEnabled(boolean enabled) {
        leftButton.setEnabled(enabled);
        rightButton.setEnabled(enabled);
    }

    /**
     * 停止查询并关闭
     */
    protected void closeDialog() {
        payController.stop();
        dismiss();
    }

    /** 随支付请求提交的订单备注 */
    String getOrderRemark() {
        // Package-private; BarcodePayTask reads it when building the pay request.
        return payCallback == null ? null : payCallback.getOrderRemark();
    }

    private void showOnly(View layout) {
        // layoutFrame and the buttons are left alone here; callers set them.
        barcodePrepareLayout.setVisibility(layout == barcodePrepareLayout ? View.VISIBLE : View.GONE);
        accountPrepareLayout.setVisibility(layout == accountPrepareLayout ? View.VISIBLE : View.GONE);
        qrcodePrepareLayout.setVisibility(layout == qrcodePrepareLayout ? View.VISIBLE : View.GONE);
        processingLayout.setVisibility(layout == processingLayout ? View.VISIBLE : View.GONE);
        resultLayout.setVisibility(layout == resultLayout ? View.VISIBLE : View.GONE);
    }

    /**
     * 默认的当前交易: 只记订单号
     */
    private static class OrderNoHolder implements PayResultCallback {
        /**
         * Set by setOnlinePayEntity and preparePayment, cleared by confirm.
         */
        private String orderNo;

        @Override
        public void setOrderNo(String orderNo) {
            this.orderNo = orderNo;
        }

        @Override
        public String getOrderNo() {
            return orderNo;
        }

        @Override
        public void onPayTypeChanged(long payType, boolean vipPay) {
        }

        @Override
        public void showQrCode(Bitmap bitmap) {
        }
    }
}
