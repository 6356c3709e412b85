/*
 * Runs a rapid checkout that takes payment by scanning the customer's payment code, on top of
 * OnlinePayDialog. showPayment starts each attempt: it makes a trade number, feeds the order into
 * SettlementCalculator, builds an OnlinePayEntity that routes messages to this dialog's handler,
 * checks the amount range, then shows the dialog and starts the barcode task. Pay results arrive
 * in showResult, which rebuilds the result layout by result code. On success it calls confirm,
 * which posts MESSAGE_PAYMENT. The handler acts on that message only when its order number equals
 * tradeNo, and then asks the calculator to settle. The calculator's finish callback reports to
 * SettlementCallback, dismisses the dialog and clears tradeNo, so later messages for that trade
 * are dropped.
 */
package com.ixsalia.main

import android.graphics.Bitmap
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixsalia.BarcodePayTask
import com.ixsalia.OnlinePayDialog
import com.ixsalia.OnlinePayReporter
import com.ixsalia.PayMessageHelper
import com.ixsalia.basic.RootApplication
import com.ixsalia.brand.BrandManage
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.db.entity.VipEntity
import com.ixsalia.db.prefs.IxsaliaPreferenceManager
import com.ixsalia.db.util.PayTypeSpecific
import com.ixsalia.entity.OnlinePayEntity
import com.ixsalia.main.settlement.SettlementCalculator
import com.ixsalia.main.settlement.SettlementCallback
import com.ixsalia.pos.api.PosApiUrls
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.dialog.ConfirmDialog
import com.ixsalia.ui.dialog.RobRepeat
import com.ixsalia.util.CommonUtil
import com.ixsalia.util.TextHelper
import com.ixsalia.util.common.NumberUtils
import com.ixsalia.util.common.StringUtil
import com.ixsalia.util.common.ToastUtil
import com.ixsalia.util.log.AppLogger as PosLogger
import com.ixsalia.util.qrcode.encoder.QrCodeGenerator
import com.ixsalia.util.voice.PayVoicePlayer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject
import com.ixsalia.db.R as DbR
import com.ixsalia.rhodolite.R
import com.ixsalia.vip.R as VipR
import com.ixsalia.wallet.R as WalletR
import com.ixsalia.meituan.R as MeituanR

class PosActivityRapidSettlementDialog(
    activity: ActivityRoot,
    productData: ArrayList<PosActivityProductEntity>,
    private val mCallback: SettlementCallback
) : OnlinePayDialog(
    activity,
    R.layout.pos_activity_rapid_settlement,
    OnlinePayEntity.OnlinePayEntityBuilder<Any>().build(),
    null
) {
    /**
     * Set by showPayment. When the brand is not special, it picks which of the two scan layouts
     * showBarcodePrepare builds.
     */
    private var scanToolEnabled: Boolean = false

    /**
     * Order number of the current attempt. showPayment creates it, the handler compares incoming
     * message objects against it, and it is reset to null once a settlement finishes or a
     * pay-success message is handled.
     */
    private var tradeNo: String? = null

    /**
     * Volatile so other threads see the latest value. confirm sets it after posting the payment
     * message, and showPayment clears it for each new attempt.
     */
    @Volatile
    var isPaymentSent = false
        private set
    private var barcodeBottomView: View? = null
    private lateinit var handler: Handler
    var purchaseInstrumentsView: View? = null
        private set
    val settlementManager: SettlementCalculator
    /**
     * Swaps the scan frame for the purchase-instruments panel and turns the left button into a
     * cancel that also hides scan payment in the caller. The right button becomes a skip button
     * only when CommonUtil.isSkipEnabled returns true; otherwise it keeps whatever
     * showBarcodePrepare set.
     */
    private val scanToolListener = View.OnClickListener {
        TrackViewHelper.trackViewOnClick(it)
        purchaseInstrumentsView?.visibility = View.VISIBLE
        layoutFrame?.visibility = View.GONE
        statusTextView?.setText(VipR.string.pos_sweep_code_payment)
        leftButton?.setText(R.string.pay_using_qr_code)
        leftButton?.setOnClickListener(cancelPaymentListener)
        if (CommonUtil.isSkipEnabled()) {
            rightButton?.setText(R.string.pos_downloader_after_skip)
            rightButton?.setOnClickListener(skipListener)
        }
    }
    /**
     * Closes the dialog and then lets the caller hide its scan-code payment UI.
     */
    private val cancelPaymentListener = View.OnClickListener {
        TrackViewHelper.trackViewOnClick(it)
        closeDialog()
        mCallback.hideScanCodePayment()
    }
    private var scanHintView: TextView? = null
    /**
     * Writes false to the rapid-settlement preference before closing, then asks the caller to open
     * the regular settlement dialog instead.
     */
    private val skipListener = View.OnClickListener {
        TrackViewHelper.trackViewOnClick(it)
        val preferenceManager = RootApplication.getIxsaliaPreferenceManager()
        preferenceManager.setRapidSettlementEnabled(false)
        closeDialog()
        mCallback.openSettlementDialog()
    }

    /**
     * Lets the base dialog read and write the order number through tradeNo. Pay-type changes and
     * QR bitmaps from the base class are ignored here.
     */
    private val paymentResultCallback = object : OnlinePayDialog.PayResultCallback {
        override fun setOrderNo(orderNo: String?) {
            setTradeNo(orderNo)
        }

        override fun getOrderNo(): String? {
            return getTradeNo()
        }

        override fun onPayTypeChanged(payType: Long, vipPay: Boolean) = Unit

        override fun showQrCode(bitmap: Bitmap?) = Unit
    }

    /**
     * The window starts at the collapsed width; setExpanded switches it later.
     */
    init {
        window?.run {
            attributes = attributes.apply {
                width = getDialogWidth(false)
                height = dialogHeight
            }
        }

        // The finish lambda reports the entity and paid flag, dismisses the dialog and clears
        // tradeNo. The waiting lambda just forwards the busy state to the caller.
        settlementManager = SettlementCalculator(
            dialogContext,
            productData,
            { settlementEntity, isPaid ->
                mCallback.onSettlementFinished(settlementEntity, isPaid)
                dismiss()
                setTradeNo(null)
            },
            { waiting ->
                mCallback.showWaiting(waiting)
            }
        )
        purchaseInstrumentsView = contentView.findViewById(R.id.ll_purchase_payment_instruments)
        scanHintView = contentView.findViewById(VipR.id.tv_scan_customer_payment_code_hint)
        // Must be set before any markPaymentPending call, which invokes
        // resultCallback.onPayTypeChanged.
        resultCallback = paymentResultCallback
        // The no-argument Handler binds to the looper of the thread running this constructor, so
        // every message below is handled on that thread.
        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // Posted by confirm: obj carries the order number and arg1 the payment type.
                    MESSAGE_PAYMENT -> {
                        // only handle results that belong to the current trade
                        if (getTradeNo() != null && msg.obj.toString() == getTradeNo()) {
                            onPaymentMessage(msg)
                        }
                    }
                    // Builds the entity from the pay entity's order number and finishes with
                    // isPaid false. It then cancels the dialog and clears tradeNo.
                    MESSAGE_PAY_SUCCESS -> {
                        mCallback.onSettlementFinished(settlementManager.buildSettlementEntity(onlinePayEntity.getOrderNo()), false)
                        cancel()
                        setTradeNo(null)
                    }
                    // obj is taken as the order number to cancel; nothing happens once the dialog
                    // is no longer showing.
                    MESSAGE_AUTO_CANCEL_ORDER -> {
                        if (isShowing) {
                            settlementManager.cancelSettlement(msg.obj.toString())
                        }
                    }
                    // Shows the message text in an error dialog and sends an analytics event
                    // carrying a type label and the raw message object; a JSON failure only prints
                    // the stack trace and the event is still sent.
                    MESSAGE_ERROR -> {
                        ConfirmDialog(dialogContext, ConfirmDialog.TYPE_THREE_BUTTONS, null).run {
                            setTitleText(dialogContext.getString(DbR.string.pos_dialog_title_error))
                            setMessage("" + msg.obj.toString())
                            setPositiveText(dialogContext.getString(DbR.string.pos_dialog_button_ok))
                            show()
                        }
                        val jsonObject = JSONObject()
                        try {
                            jsonObject.put("type", "支付之前")
                            jsonObject.put("message", msg.obj)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        com.zhuge.analysis.stat.ZhugeSDK.getInstance().track(dialogContext, "扫码支付错误", jsonObject)
                    }
                }
            }
        }
    }

    /**
     * Re-applies the width for the new state after the base class handles expansion; the height
     * stays fixed.
     */
    override fun setExpanded(expanded: Boolean) {
        super.setExpanded(expanded)
        window?.run {
            attributes = attributes.apply {
                width = getDialogWidth(expanded)
                height = dialogHeight
            }
        }
    }

    /**
     * Returns the expanded or collapsed width dimension, converted to pixels.
     */
    private fun getDialogWidth(expanded: Boolean): Int {
        val layout =
            if (expanded) R.dimen.rapid_settlement_dialog_width_expanded else R.dimen.rapid_settlement_dialog_width_collapsed
        return context.resources.getDimensionPixelSize(layout)
    }

    /**
     * 获取扫码支付弹窗高度
     */
    private val dialogHeight: Int
        get() = context.resources.getDimensionPixelSize(R.dimen.rapid_settlement_dialog_height)

    /**
     * Passing null detaches the dialog from its trade, so the handler ignores payment messages
     * until showPayment sets a new one.
     */
    fun setTradeNo(tradeNo: String?) {
        this.tradeNo = tradeNo
    }

    /**
     * Builds the scan-waiting view in one of three ways. A special brand gets only the barcode
     * panel with cancel on the left. Otherwise, without the scan tool, the scan frame and hint are
     * shown with cancel on the left. With the scan tool, cancel moves to the right and the left
     * button opens the scan-tool panel. In every case the other panels are hidden.
     */
    override fun showBarcodePrepare() {
        PosLogger.info(
            "OnlinePayDialog",
            "showBarcodePrepare | " + onlinePayEntity.getPayment()
        )
        val brandManage = BrandManage.getInstance()
        if (brandManage.isSpecialBrand()) {
            barcodePrepareLayout.visibility = View.VISIBLE
            accountPrepareLayout.visibility = View.GONE
            qrcodePrepareLayout.visibility = View.GONE
            processingLayout.visibility = View.GONE
            resultLayout.visibility = View.GONE
            leftButton.setText(DbR.string.lqj_cancel)
            leftButton.setOnClickListener(cancelListener)
            leftButton.visibility = View.VISIBLE
            rightButton.visibility = View.GONE
        } else if (!scanToolEnabled) {
            barcodePrepareLayout.visibility = View.VISIBLE
            accountPrepareLayout.visibility = View.GONE
            qrcodePrepareLayout.visibility = View.GONE
            processingLayout.visibility = View.GONE
            resultLayout.visibility = View.GONE
            leftButton.setText(DbR.string.lqj_cancel)
            leftButton.setOnClickListener(cancelListener)
            leftButton.visibility = View.VISIBLE
            rightButton.visibility = View.GONE
            purchaseInstrumentsView?.visibility = View.GONE
            layoutFrame?.visibility = View.VISIBLE
            statusTextView?.setText(VipR.string.pos_sweep_code_payment)
            // The hint string is parsed as HTML, so its markup is rendered rather than shown as
            // text.
            scanHintView?.text = Html.fromHtml(context.getString(VipR.string.scan_customer_payment_code_hint))
        } else {
            barcodePrepareLayout.visibility = View.VISIBLE
            accountPrepareLayout.visibility = View.GONE
            qrcodePrepareLayout.visibility = View.GONE
            processingLayout.visibility = View.GONE
            resultLayout.visibility = View.GONE
            rightButton.setText(DbR.string.lqj_cancel)
            rightButton.setOnClickListener(cancelListener)
            rightButton.visibility = View.VISIBLE
            leftButton.setText(R.string.code_scanning_tool)
            leftButton.setOnClickListener(scanToolListener)
            leftButton.visibility = View.VISIBLE
            purchaseInstrumentsView?.visibility = View.GONE
            layoutFrame?.visibility = View.VISIBLE
            statusTextView?.setText(VipR.string.pos_sweep_code_payment)
            scanHintView?.text = Html.fromHtml(context.getString(VipR.string.scan_customer_payment_code_hint))
        }
    }

    /**
     * No data to load; all setup happens in showPayment.
     */
    override fun initData() = Unit

    /**
     * Delegates to markPaymentPending; setupOnlinePayment calls it after choosing the pay
     * controller.
     */
    override fun preparePayment() {
        markPaymentPending()
    }

    /**
     * Payment 9 gets a new BarcodePayTask with pollCount reset to 0; any other payment value goes
     * through resetPayment. showPayment builds its entity with payment 9. It then resets the view
     * and reports out_trade_no, total_amount, shop_id and pay_type "bar_code" through
     * OnlinePayReporter. Finally it sets the account icon and the highlighted amount text.
     */
    protected fun setupOnlinePayment() {
        PosLogger.debug("支付类型：", "" + onlinePayEntity.getPayment())
        isProcessing = false
        if (onlinePayEntity.getPayment() == 9L) {
            payController = BarcodePayTask(activity, this, onlinePayEntity)
            PosApiUrls.barcodePayUrl
            PosApiUrls.barcodeQueryUrl
            pollCount = 0
        } else {
            resetPayment()
        }
        preparePayment()
        val params = HashMap<String, String>()
        params["out_trade_no"] = onlinePayEntity.getOrderNo()
        params["total_amount"] = onlinePayEntity.getTotalAmount()
        // This preference manager is opened only to read the shop id and is closed after the
        // report call.
        val preferenceManager = IxsaliaPreferenceManager(activity)
        params["shop_id"] = preferenceManager.getShopId()
        params["pay_type"] = "bar_code"
        OnlinePayReporter.report(params)
        preferenceManager.close()
        accountIconView.background = if (isAlipayOnly) {
            activity.resources.getDrawable(VipR.drawable.icon_account_alipay_pay)
        } else {
            activity.resources.getDrawable(VipR.drawable.icon_account_wechat_pay)
        }
        payHelper = PayMessageHelper(activity, onlinePayEntity.getHandler())
        // Formats the amount into the pay_amount string and highlights the amount part at size 18
        // in the red color; the same text goes to both amount views.
        amountDisplay = StringUtil.highlightText(
            String.format(activity.getString(DbR.string.pay_amount), onlinePayEntity.getTotalAmount()),
            onlinePayEntity.getTotalAmount(),
            18,
            activity.resources.getColor(DbR.color.red_color_10500)
        )
        amountTextView.text = amountDisplay
        accountAmountTextView.text = amountDisplay
    }

    /**
     * Stops any running pay controller before clearing state, so an earlier poll cannot update the
     * reset view. It then shows the scan prompt, sets the pending status, and tells resultCallback
     * the payment type and whether a member is attached.
     */
    fun markPaymentPending() {
        payController?.stop()
        barcodeBottomView?.visibility = View.VISIBLE
        clearPayment()
        showBarcodePrepare()
        payController.updateStatus(0, activity.getString(WalletR.string.pay_status_pending))
        val payCallback = resultCallback
        payCallback.onPayTypeChanged(
            onlinePayEntity.getPayment(),
            settlementManager.getVip() != null
        )
    }

    /**
     * Fetches the rebind data on an IO thread and handles it on the main thread. It reads "url"
     * from the JSON response and draws it as a QR code in the result icon. It also shows the
     * account-blocked warning at text size 20, hides the result text and leaves only an
     * acknowledge button. An empty response or empty url changes nothing, and JSON or rendering
     * errors are only printed.
     */
    fun loadRebindQrCode() {
        Observable.fromCallable(RebindUrlLoader)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<String> { response ->
                if (!TextHelper.isEmpty(response)) {
                    try {
                        val url = JSONObject(response).getString("url")
                        if (!TextHelper.isEmpty(url)) {
                            val bitmap = QrCodeGenerator.create(url, 250)
                            resultLayout.findViewById<ImageView>(VipR.id.v_result_icon).setImageBitmap(bitmap)
                            resultLayout.findViewById<TextView>(VipR.id.tv_qrcode_warning).visibility = View.VISIBLE
                            resultLayout.findViewById<TextView>(VipR.id.tv_qrcode_warning).textSize = 20.0f
                            resultLayout.findViewById<TextView>(VipR.id.tv_qrcode_warning).text =
                                Html.fromHtml(activity.getString(VipR.string.pay_online_account_blocked_message))
                            resultLayout.findViewById<TextView>(VipR.id.tv_result).visibility = View.GONE
                            leftButton.setText(DbR.string.i_got_it)
                            leftButton.visibility = View.VISIBLE
                            rightButton.visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Synchronized on the dialog, the same monitor onPaymentMessage uses. Results for a pay type
     * that canHandle rejects are logged and dropped. handleResult always runs before the layout
     * check, so the base class sees the result even when resultLocked later stops the layout
     * update.
     */
    @Synchronized
    override fun showResult(
        resultCode: Int,
        message: String?,
        tradeId: String?,
        payType: Int
    ) {
        PosLogger.info(
            "OnlinePayDialog",
            "showResult | $payType | " + onlinePayEntity.getPayment()
        )
        if (!canHandle(payType)) {
            PosLogger.info("OnlinePayDialog", "不处理")
            return
        }

        handleResult(resultCode, message, tradeId)

        // Set by codes 90002 and 90003 and cleared only in showPayment, so after either of those
        // codes later results no longer change the layout.
        if (resultLocked) {
            return
        }
        barcodePrepareLayout.visibility = View.GONE
        accountPrepareLayout.visibility = View.GONE
        qrcodePrepareLayout.visibility = View.GONE
        processingLayout.visibility = View.GONE
        resultLayout.visibility = View.VISIBLE
        // Hidden on each result so the warning appears only after the -6 path fills it in.
        resultLayout.findViewById<View>(VipR.id.tv_qrcode_warning)!!.visibility = View.GONE
        // Codes 4, -1, 6 and 7 show the same paid warning with received and not-received buttons,
        // and -1 also opens RobRepeat. 40001 and 40002 do the same with the server message as
        // text. Other codes are handled in the branches below.
        when (resultCode) {
            -6 -> {
                // Stops polling before the rebind QR is loaded asynchronously into the result
                // layout.
                payController.stop()
                loadRebindQrCode()
            }
            4 -> {
                resultLayout.findViewById<ImageView>(VipR.id.v_result_icon)!!
                    .setBackgroundResource(VipR.drawable.icon_warning)
                resultLayout.findViewById<TextView>(VipR.id.tv_result)!!
                    .setText(DbR.string.pos_alipay_is_paid)
                leftButton.setOnClickListener(resultRetryListener)
                leftButton.setText(VipR.string.money_did_not_receive)
                leftButton.visibility = View.VISIBLE
                rightButton.visibility = View.VISIBLE
                // Confirms with the reported pay type, not the entity's payment value.
                rightButton.setOnClickListener {
                    TrackViewHelper.trackViewOnClick(
                        it
                    )
                    confirmReceived(payType.toLong())
                }
                rightButton.setText(VipR.string.money_has_been_received)
                rightButton.setTextColor(activity.resources.getColor(DbR.color.red_color_10500))
            }
            -1 -> run {
                RobRepeat(activity).show()
                resultLayout.findViewById<ImageView>(VipR.id.v_result_icon)!!
                    .setBackgroundResource(VipR.drawable.icon_warning)
                resultLayout.findViewById<TextView>(VipR.id.tv_result)!!
                    .setText(DbR.string.pos_alipay_is_paid)
                leftButton.setOnClickListener(resultRetryListener)
                leftButton.setText(VipR.string.money_did_not_receive)
                leftButton.visibility = View.VISIBLE
                rightButton.visibility = View.VISIBLE
                rightButton.setOnClickListener {
                    TrackViewHelper.trackViewOnClick(
                        it
                    )
                    confirmReceived(payType.toLong())
                }
                rightButton.setText(VipR.string.money_has_been_received)
                rightButton.setTextColor(activity.resources.getColor(DbR.color.red_color_10500))
            }
            6, 7 -> {
                run {
                    resultLayout.findViewById<ImageView>(VipR.id.v_result_icon)!!
                        .setBackgroundResource(VipR.drawable.icon_warning)
                    resultLayout.findViewById<TextView>(VipR.id.tv_result)!!
                        .setText(DbR.string.pos_alipay_is_paid)
                    leftButton.setOnClickListener(resultRetryListener)
                    leftButton.setText(VipR.string.money_did_not_receive)
                    leftButton.visibility = View.VISIBLE
                    rightButton.visibility = View.VISIBLE
                    rightButton.setOnClickListener {
                        TrackViewHelper.trackViewOnClick(
                            it
                        )
                        confirmReceived(payType.toLong())
                    }
                    rightButton.setText(VipR.string.money_has_been_received)
                    rightButton.setTextColor(activity.resources.getColor(DbR.color.red_color_10500))
                }
            }
            40001, 40002 -> run {
                resultLayout.findViewById<ImageView>(VipR.id.v_result_icon)!!
                    .setBackgroundResource(VipR.drawable.icon_warning)
                resultLayout.findViewById<TextView>(VipR.id.tv_result)!!.text = message
                leftButton.setOnClickListener(resultRetryListener)
                leftButton.setText(VipR.string.money_did_not_receive)
                leftButton.visibility = View.VISIBLE
                rightButton.visibility = View.VISIBLE
                rightButton.setOnClickListener {
                    TrackViewHelper.trackViewOnClick(
                        it
                    )
                    confirmReceived(payType.toLong())
                }
                rightButton.setText(VipR.string.money_has_been_received)
                rightButton.setTextColor(activity.resources.getColor(DbR.color.red_color_10500))
            }
            // confirm is called right away, so the payment message goes out without a tap. The
            // button only calls confirm again, and the isProcessing and validateOrder checks in
            // confirm decide whether anything more is posted.
            10000 -> run {
                resultLayout.findViewById<ImageView>(VipR.id.v_result_icon)!!
                    .setBackgroundResource(VipR.drawable.icon_success)
                resultLayout.findViewById<TextView>(VipR.id.tv_result)!!
                    .setText(DbR.string.pos_alipay_pay_complete)
                leftButton.setText(DbR.string.pos_product_dialog_sure)
                leftButton.setOnClickListener {
                    TrackViewHelper.trackViewOnClick(
                        it
                    )
                    confirm(tradeId)
                }
                rightButton.visibility = View.GONE
                confirm(tradeId)
            }
            // A blank message falls back to the generic failure text; retry is the only button
            // offered.
            40004 -> {
                run {
                    resultLayout.findViewById<ImageView>(VipR.id.v_result_icon)!!
                        .setBackgroundResource(VipR.drawable.icon_error)
                    resultLayout.findViewById<TextView>(VipR.id.tv_result)!!.text =
                        if (StringUtil.isBlankOrNull(message)) activity.getString(
                            DbR.string.pos_alipay_pay_fails
                        ) else message
                    leftButton.visibility = View.GONE
                    rightButton.visibility = View.VISIBLE
                    rightButton.setOnClickListener(resultRetryListener)
                    rightButton.setText(DbR.string.pay_retry)
                    rightButton.setTextColor(activity.resources.getColor(DbR.color.red_color_10500))
                }
            }
            // Offers only the authorization action; the message text comes straight from the
            // result.
            20001 -> run {
                resultLayout.findViewById<ImageView>(VipR.id.v_result_icon)!!
                    .setBackgroundResource(VipR.drawable.icon_warning)
                resultLayout.findViewById<TextView>(VipR.id.tv_result)!!.text = message
                leftButton.setText(VipR.string.online_pay_auth)
                leftButton.setOnClickListener(authListener)
                leftButton.visibility = View.VISIBLE
                rightButton.visibility = View.GONE
            }
            // Stops the controller and goes back to the scan prompt so a new code can be scanned
            // in the same attempt.
            90000, 90001 -> run {
                payController.stop()
                showBarcodePrepare()
            }
            // When a tradeId is present, it hands over to showAuthorization with true and skips
            // the rest of the branch. Otherwise it shows the message, or the default failure text
            // with an empty hint, plus a WeChat authentication button.
            90002 -> run {
                resultLocked = true
                if (!StringUtil.isBlankOrNull(tradeId)) {
                    showAuthorization(tradeId, message, true)
                    return@run
                } else if (!StringUtil.isBlankOrNull(message)) {
                    resultLayout.findViewById<TextView>(VipR.id.tv_result)!!.text = message
                    wechatHintView.text = message
                } else {
                    resultLayout.findViewById<TextView>(VipR.id.tv_result)!!
                        .setText(DbR.string.pos_alipay_pay_fails)
                    wechatHintView.text = ""
                }
                resultLayout.findViewById<ImageView>(VipR.id.v_result_icon)!!
                    .setBackgroundResource(VipR.drawable.icon_error)
                leftButton.visibility = View.GONE
                rightButton.visibility = View.VISIBLE
                rightButton.setOnClickListener(wechatAuthListener)
                rightButton.setText(VipR.string.wechat_authentication)
                rightButton.setTextColor(activity.resources.getColor(DbR.color.red_color_10500))
            }
            // Same flow as 90002, but passes false to showAuthorization and writes to the Alipay
            // hint and listener; the button reuses the same label string.
            90003 -> run {
                resultLocked = true
                if (!StringUtil.isBlankOrNull(tradeId)) {
                    showAuthorization(tradeId, message, false)
                    return@run
                } else if (!StringUtil.isBlankOrNull(message)) {
                    resultLayout.findViewById<TextView>(VipR.id.tv_result)!!.text = message
                    alipayHintView.text = message
                } else {
                    resultLayout.findViewById<TextView>(VipR.id.tv_result)!!
                        .setText(DbR.string.pos_alipay_pay_fails)
                    alipayHintView.text = ""
                }

                resultLayout.findViewById<ImageView>(VipR.id.v_result_icon)!!
                    .setBackgroundResource(VipR.drawable.icon_error)
                leftButton.visibility = View.GONE
                rightButton.visibility = View.VISIBLE
                rightButton.setOnClickListener(alipayAuthListener)
                rightButton.setText(VipR.string.wechat_authentication)
                rightButton.setTextColor(activity.resources.getColor(DbR.color.red_color_10500))
            }
        }
    }

    fun getTradeNo(): String? {
        return tradeNo
    }

    /**
     * Only the bottom barcode view is looked up here; markPaymentPending makes it visible.
     */
    override fun initView() {
        barcodeBottomView = contentView.findViewById(VipR.id.tv_barcode_bottom)
    }

    /**
     * Starts a new attempt. It clears the sent flag and the result lock, creates a tradeNo from
     * the order prefix and the current time, and rebuilds the settlement from orderInfo (the cart
     * totals). The discount starts at 0.
     */
    fun showPayment(
        orderInfo: SettlementDialogEntity?,
        payType: Int,
        scanToolEnabled: Boolean
    ) {
        // Each attempt clears the sent flag and the result lock so results from the new trade are
        // shown again.
        this.scanToolEnabled = scanToolEnabled
        isPaymentSent = false
        resultLocked = false
        statusTextView.setText(VipR.string.pos_sweep_code_payment)
        statusTextView.setTextColor(activity.resources.getColor(DbR.color.pay_blue_color))
        tradeNo = CommonUtil.createOrderNo(settlementManager.getOrderPrefix(), Date())
        settlementManager.setRoundingType(LQKConfiguration.getInstance().getRoundingType())
        settlementManager.setDiscountAmount(0.0)
        // Detaches any amount-change listener from a previous attempt; the cast selects the
        // Runnable overload.
        settlementManager.setOnAmountChanged(null as Runnable?)
        settlementManager.setOrderInfo(orderInfo)
        // calculateAmounts must run before getReceivedAmountText, or the entity would carry the previous total.
        settlementManager.calculateAmounts()
        setBackVisible(false)
        setButtonsEnabled(false)
        TextView(context).text = settlementManager.getReceivedAmountText()
        // The builder routes results to this dialog's handler and carries the new tradeNo, payment
        // 9 and the received amount as text. That amount goes both as a string and on a separate
        // TextView.
        val builder = OnlinePayEntity.OnlinePayEntityBuilder<Any>()
        builder.withHandler(handler)
        builder.withOrderNo(tradeNo)
        builder.withUseType(payType)
        builder.withPayment(9L)
        builder.withTotalAmount(settlementManager.getReceivedAmountText())
        val amountView = TextView(context)
        amountView.text = settlementManager.getReceivedAmountText()
        builder.withTotalAmountView(amountView)
        builder.withEntity(settlementManager.buildSettlementEntity(tradeNo!!))
        this.onlinePayEntity = builder.build()
        setOnlinePayEntity(this.onlinePayEntity)
        // A null amount counts as 0.0. For example, "0.015" is refused for a special brand (below
        // 0.02) but accepted for others, and "0.005" is refused for all. Either refusal shows a
        // toast and returns before show. The tradeNo and entity built above are still kept.
        val totalAmount = settlementManager.getReceivedAmountText()
        val total = if (totalAmount != null) {
            NumberUtils.parseDoubleOrZero(totalAmount)
        } else {
            0.0
        }

        val brandManage = BrandManage.getInstance()
        if (brandManage.isSpecialBrand() && total < 0.02) {
            ToastUtil.showToast(MeituanR.string.minimum_payment_amount_needs_to_be_greater_than_zero_point_zero_one)
            return
        }
        if (total < 0.01 || total > 100000000) {
            ToastUtil.showToast(DbR.string.pos_alipay_AMOUNT_IS_OUT_RANG)
            return
        }

        // The dialog is shown first, then the pay task starts, then the calculator's onShow runs.
        super.show()
        setupOnlinePayment()
        settlementManager.onShow()
    }

    /**
     * Stops the pay controller first. The isProcessing flag and validateOrder let only one payment
     * message through per processing cycle. The message carries the order number, which the
     * handler matches against tradeNo, and the payment type, which is used for the voice prompt.
     * finishProcessing runs whether or not anything was posted.
     */
    override fun confirm(orderNo: String?) {
        payController?.stop()
        if (!isProcessing && validateOrder(orderNo)) {
            isProcessing = true
            val message = Message()
            message.what = MESSAGE_PAYMENT
            message.obj = orderNo
            message.arg1 = onlinePayEntity.getPayment().toInt()
            onlinePayEntity.getHandler().sendMessage(message)
            isPaymentSent = true
        }
        finishProcessing()
    }

    /**
     * The member set here changes the vip flag that markPaymentPending reports.
     */
    fun setCustomer(vip: VipEntity?) {
        settlementManager.setVipEntity(vip)
    }

    /**
     * Pushes and refreshes the calculator's presentation each time the dialog starts; onStop
     * clears it again.
     */
    override fun onStart() {
        super.onStart()
        settlementManager.updatePresentation()
        settlementManager.refreshPresentation()
    }

    override fun onStop() {
        super.onStop()
        settlementManager.clearPresentation()
    }

    /**
     * Plays the voice prompt, then settles under tradeNo. The handler has already checked that
     * tradeNo is not null before calling this.
     */
    private fun onPaymentMessage(msg: Message) {
        synchronized(this) {
            reportPaymentType(msg.arg1)
            settlementManager.requestSettlement(tradeNo!!)
        }
    }

    /**
     * Speaks only when voice broadcast is on in the configuration and the brand does not disable
     * voice; the payment type decides the Alipay-or-not flag passed with the amount.
     */
    private fun reportPaymentType(paymentType: Int) {
        val configuration = LQKConfiguration.getInstance()
        if (configuration.isVoiceBroadcastEnabled()) {
            val brandManage = BrandManage.getInstance()
            if (!brandManage.isVoiceDisabled()) {
                PayVoicePlayer.getInstance(dialogContext.applicationContext)
                    .play(
                        PayTypeSpecific.isAlipay(paymentType),
                        onlinePayEntity?.getTotalAmount()
                    )
            }
        }
    }

    /**
     * what codes used on the handler; MESSAGE_PAYMENT is the one confirm posts.
     */
    companion object {
        private const val MESSAGE_AUTO_CANCEL_ORDER = 4
        private const val MESSAGE_ERROR = 987654
        private const val MESSAGE_PAYMENT = 1
        private const val MESSAGE_PAY_SUCCESS = 2
    }
}
