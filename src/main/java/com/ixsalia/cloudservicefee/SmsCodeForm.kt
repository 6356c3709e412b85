/*
 * Drives a phone-and-code form built on views that its host supplies. Send checks the phone and
 * requests a code, then locks the send button for a 60-second countdown. Confirm checks phone and
 * code, asks the server to bind, and on success calls onBound with the phone. Requests run on the
 * io scheduler and answer on the main thread. The host must call release when its view goes away,
 * so the timer and pending callbacks stop.
 */
package com.ixsalia.cloudservicefee

import android.os.CountDownTimer
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * 手机号短信验证: 获取验证码(60秒后可重发), 验证通过后绑定为云服务授权手机号
 * 授权页面和授权对话框共用
 */
internal class SmsCodeForm(
        private val etPhone: EditText,
        private val btnSend: Button,
        private val etCode: EditText,
        private val btnConfirm: Button,
        private val tvTip: TextView,
        private val onBound: (phone: String) -> Unit
) {
    /**
     * The context comes from the phone field, so string lookups use the host's context.
     */
    private val context = etPhone.context
    private val disposables = CompositeDisposable()
    private var countDown: CountDownTimer? = null

    init {
        btnSend.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            sendCode()
        }
        btnConfirm.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            confirm()
        }
    }

    fun release() {
        countDown?.cancel()
        // Requests added to a disposed CompositeDisposable are disposed at once, so the form does
        // not work after release.
        disposables.dispose()
    }

    /**
     * Surrounding spaces are trimmed before the phone is checked and sent.
     */
    private fun phone() = etPhone.text.toString().trim()

    private fun sendCode() {
        val phone = phone()
        if (!PHONE.matches(phone)) {
            tvTip.setText(R.string.cloud_sms_phone_invalid)
            return
        }
        // On failure send is enabled again right away; on success it is enabled only when the
        // countdown finishes.
        btnSend.isEnabled = false
        disposables.add(Observable.fromCallable { CloudServiceApi.sendSmsCode(phone) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.success) {
                        tvTip.text = context.getString(R.string.cloud_sms_code_sent, phone)
                        startCountDown()
                    } else {
                        tvTip.text = context.getString(R.string.cloud_sms_failed, result.message)
                        btnSend.isEnabled = true
                    }
                }, {
                    tvTip.text = context.getString(R.string.cloud_sms_failed, it.message ?: "")
                    btnSend.isEnabled = true
                }))
    }

    private fun startCountDown() {
        // Cancelling the old timer first keeps two countdowns from writing to the button at once.
        countDown?.cancel()
        countDown = object : CountDownTimer(RESEND_MILLIS, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds, truncated: 45,300 ms left shows 45.
                btnSend.text = context.getString(R.string.cloud_sms_resend_after, millisUntilFinished / 1000)
            }

            override fun onFinish() {
                btnSend.setText(R.string.cloud_sms_send)
                btnSend.isEnabled = true
            }
        }.start()
    }

    private fun confirm() {
        val phone = phone()
        val code = etCode.text.toString().trim()
        if (!PHONE.matches(phone)) {
            tvTip.setText(R.string.cloud_sms_phone_invalid)
            return
        }
        if (code.isEmpty()) {
            tvTip.setText(R.string.cloud_sms_code_empty)
            return
        }
        // Confirm is disabled during the request and enabled again in every outcome, so a wrong
        // code can be retried.
        btnConfirm.isEnabled = false
        disposables.add(Observable.fromCallable { CloudServiceApi.bindPhone(phone, code) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    btnConfirm.isEnabled = true
                    if (result.success) {
                        tvTip.setText(R.string.cloud_sms_bound)
                        onBound(phone)
                    } else {
                        tvTip.text = context.getString(R.string.cloud_sms_failed, result.message)
                    }
                }, {
                    btnConfirm.isEnabled = true
                    tvTip.text = context.getString(R.string.cloud_sms_failed, it.message ?: "")
                }))
    }

    companion object {
        private const val RESEND_MILLIS = 60_000L
        /**
         * Matches exactly 11 digits starting with 1; "12345" fails, as does a number with a +
         * prefix.
         */
        private val PHONE = Regex("^1\\d{10}$")
    }
}
