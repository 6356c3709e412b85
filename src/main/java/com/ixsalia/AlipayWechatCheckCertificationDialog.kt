/*
 * Asks the server, off the main thread, whether the shop's WeChat or Alipay collecting merchant is
 * certified, and shows itself only when it is not. checkCertification builds and sends the request
 * on an io thread and parses the data object. Back on the main thread it either fills and shows
 * the dialog through showUncertified or leaves it hidden, then passes the flag to callback.
 * Pending requests live in disposables, which are cleared when the dialog is dismissed, so a
 * result that arrives after dismissal is dropped.
 */
package com.ixsalia

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixsalia.network.NetworkRequester
import com.ixsalia.pos.config.ApiUrls
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.dialog.BaseDialog
import com.ixsalia.util.qrcode.encoder.QrCodeGenerator
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

/**
 * 收款商户实名认证检查
 *
 * checkCertification 向服务器查询本店微信 (0) 或支付宝 (1) 收款商户是否已完成实名认证:
 * 表单 POST 到 [ApiUrls.merchantCertificationUrl], 公共参数加 type ("wechat" / "alipay") 和 chain (连锁店 1);
 * 返回 {"result": true, "data": {"certified": true/false, "verify_url": 认证地址, "message": 说明}}。
 * 未认证时显示说明和认证二维码, 商户用手机扫码完成认证。查询结果 (是否已认证) 交给 callback;
 * 查询失败时不提示也不回调。
 */
open class AlipayWechatCheckCertificationDialog(
    context: Context,
    private val callback: (Boolean) -> Unit
) : BaseDialog(context, R.layout.dialog_merchant_certification) {

    private val titleView: TextView = contentView.findViewById(R.id.tv_certification_title)
    private val messageView: TextView = contentView.findViewById(R.id.tv_certification_message)
    private val qrCodeView: ImageView = contentView.findViewById(R.id.iv_certification_qr)
    /**
     * Holds the in-flight query; clear (not dispose) keeps it usable for a later
     * checkCertification on the same dialog.
     */
    private val disposables = CompositeDisposable()

    init {
        contentView.findViewById<View>(R.id.btn_certification_ok).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            dismiss()
        }
        setOnDismissListener { disposables.clear() }
    }

    /** 连锁店的收款商户由总部开通 */
    protected open val isChainShop: Boolean
        get() = false

    /**
     * @param type 0 微信, 1 支付宝
     */
    fun checkCertification(type: Int) {
        val wechat = type == 0
        disposables.add(Observable.fromCallable {
            val params = HashMap<String, Any>()
            params["type"] = if (wechat) "wechat" else "alipay"
            // isChainShop is evaluated here on the io thread, not on the main thread, so an
            // override runs off the UI thread.
            params["chain"] = if (isChainShop) 1 else 0
            val requester = NetworkRequester()
            val response = requester.send(requester.buildParams(params), ApiUrls.merchantCertificationUrl, 1)
            if (!response.isSuccess()) {
                throw IllegalStateException(response.getMessage())
            }
            // A missing data object becomes an empty one, so optBoolean yields false and the
            // merchant counts as uncertified: the fallback message is shown and the QR view is
            // hidden.
            JSONObject(response.getBody()).optJSONObject("data") ?: JSONObject()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                val certified = data.optBoolean("certified", false)
                if (!certified) {
                    showUncertified(wechat, data.optString("message"), data.optString("verify_url"))
                }
                // For the uncertified case the dialog is already on screen when callback runs; for
                // a certified merchant it is never shown.
                callback(certified)
            }, { it.printStackTrace() }))
    }

    private fun showUncertified(wechat: Boolean, message: String, verifyUrl: String) {
        titleView.setText(if (wechat) R.string.certification_wechat_title else R.string.certification_alipay_title)
        messageView.text = if (message.isNotEmpty()) message
        else context.getString(if (wechat) R.string.online_pay_wechat_verify else R.string.online_pay_alipay_verify)
        // An empty verify_url gives a null bitmap; setImageBitmap(null) also clears a QR code left
        // from an earlier call before the view is hidden.
        val qrCode = if (verifyUrl.isEmpty()) null
        else QrCodeGenerator.create(verifyUrl, context.resources.getDimensionPixelSize(R.dimen.certification_qr_size))
        qrCodeView.setImageBitmap(qrCode)
        qrCodeView.visibility = if (qrCode == null) View.GONE else View.VISIBLE
        // Repeating checkCertification while the dialog is open only refreshes its content instead
        // of calling show again.
        if (!isShowing) {
            show()
        }
    }
}
