/*
 * A dialog that cannot be cancelled and binds the authorization phone through an SmsCodeForm.
 * onCreate shows the expiry date in its message when one is known and prefills the phone from the
 * check. A successful bind dismisses the dialog and then calls onAuthorized. The cancel button
 * only dismisses, without the callback.
 */
package com.ixsalia.cloudservicefee.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixsalia.cloudservicefee.SmsCodeForm
import com.ixsalia.cloudservicefee.entity.CloudServiceCheck
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 云服务授权对话框
 * 店铺未绑定授权手机号时, 在对话框中验证手机号完成授权; 授权成功后关闭并回调 onAuthorized
 */
class CloudServiceFeeDialog(
        context: Context,
        private val check: CloudServiceCheck,
        private val onAuthorized: () -> Unit
) : Dialog(context) {

    private var form: SmsCodeForm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_cloud_service_fee)
        // Back and outside touches do not close it; only cancel or a successful bind does.
        setCancelable(false)

        val expireTime = check.expireTime.toLong()
        findViewById<TextView>(R.id.tv_auth_message)!!.text = if (expireTime > 0) {
            context.getString(R.string.cloud_auth_message_expire,
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expireTime)))
        } else {
            context.getString(R.string.cloud_auth_message)
        }
        val etPhone = findViewById<EditText>(R.id.et_auth_phone)!!
        etPhone.setText(check.phone ?: "")
        form = SmsCodeForm(etPhone,
                findViewById<Button>(R.id.btn_auth_send)!!,
                findViewById<EditText>(R.id.et_auth_code)!!,
                findViewById<Button>(R.id.btn_auth_confirm)!!,
                findViewById<TextView>(R.id.tv_auth_tip)!!) {
            dismiss()
            onAuthorized()
        }
        findViewById<Button>(R.id.btn_auth_cancel)!!.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            dismiss()
        }
    }

    override fun onStop() {
        // Dismissing leads here, which releases the form's timer and pending requests.
        form?.release()
        super.onStop()
    }
}
