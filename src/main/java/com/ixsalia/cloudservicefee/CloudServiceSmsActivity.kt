/*
 * Hosts an SmsCodeForm that binds the cloud service phone. start passes a prefilled phone and
 * whether the login flow opened the screen. onCreate wires the form to this layout's views. A
 * successful bind shows a toast, sets RESULT_OK and finishes. The fromLogin flag changes only the
 * message and toast text.
 */
package com.ixsalia.cloudservicefee

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixsalia.rhodolite.R
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.util.common.ToastUtil

/**
 * 云服务授权: 用短信验证码绑定授权手机号
 * 从登录页进入时, 绑定成功后回到登录页重新登录
 */
class CloudServiceSmsActivity : ActivityRoot() {

    /**
     * Nullable because the form is built in onCreate. onDestroy releases it to cancel the resend
     * countdown and pending requests.
     */
    private var form: SmsCodeForm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewSetCustomTitle(R.layout.activity_cloud_service_sms)
        setTitleTextView(R.string.cloud_sms_title)

        val fromLogin = intent.getBooleanExtra(EXTRA_FROM_LOGIN, false)
        val etPhone = findViewById<EditText>(R.id.et_sms_phone)!!
        etPhone.setText(intent.getStringExtra(EXTRA_PHONE) ?: "")
        findViewById<TextView>(R.id.tv_sms_message)!!.setText(
                if (fromLogin) R.string.cloud_sms_message_login else R.string.cloud_sms_message)
        form = SmsCodeForm(etPhone,
                findViewById<Button>(R.id.btn_sms_send)!!,
                findViewById<EditText>(R.id.et_sms_code)!!,
                findViewById<Button>(R.id.btn_sms_confirm)!!,
                findViewById<TextView>(R.id.tv_sms_tip)!!) {
            ToastUtil.showToast(this, if (fromLogin) R.string.cloud_sms_bound_relogin else R.string.cloud_sms_bound)
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        form?.release()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_PHONE = "phone"
        private const val EXTRA_FROM_LOGIN = "fromLogin"

        /**
         * @param phone     预先填入的手机号
         * @param fromLogin 是否由登录流程进入
         */
        fun start(context: Context, phone: String?, fromLogin: Boolean) {
            val intent = Intent(context, CloudServiceSmsActivity::class.java)
            // A null phone becomes an empty string, so the field starts blank.
            intent.putExtra(EXTRA_PHONE, phone ?: "")
            intent.putExtra(EXTRA_FROM_LOGIN, fromLogin)
            // Starting from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
