/*
 * Shows the cloud service status passed in by start, then loads the fee packages into a radio
 * group. Pay runs createOrder for the checked package and shows its pay URL as a QR code. Check
 * runs checkPaid for the last created order, and a paid order closes the screen with RESULT_OK.
 * Each network call runs on the io scheduler and reports back on the main thread. Every
 * subscription joins disposables, which onDestroy disposes.
 */
package com.ixsalia.cloudservicefee

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.ixsalia.cloudservicefee.entity.CloudServiceCheck
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 云服务费
 * 显示店铺云服务的状态和到期时间, 选择套餐续费: 生成支付二维码, 支付后点"我已支付"查询结果。
 * 只有服务器确认订单已支付才算续费成功。
 */
class CloudServiceFeeActivity : ActivityRoot() {

    private lateinit var tvStatus: TextView
    private lateinit var tvExpire: TextView
    private lateinit var rgPackages: RadioGroup
    private lateinit var btnPay: Button
    private lateinit var ivPayQr: ImageView
    private lateinit var tvPayTip: TextView
    private lateinit var btnCheckPaid: Button
    private lateinit var tvPayResult: TextView

    private val packages = ArrayList<CloudServiceApi.Package>()
    /**
     * Holds the latest created order, or null until the first success. A new createOrder replaces
     * it, so checkPaid always queries the most recent order.
     */
    private var order: CloudServiceApi.Order? = null
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewSetCustomTitle(R.layout.activity_cloud_service_fee)
        setTitleTextView(R.string.cloud_fee_title)

        tvStatus = findViewById<TextView>(R.id.tv_cloud_status)!!
        tvExpire = findViewById<TextView>(R.id.tv_cloud_expire)!!
        rgPackages = findViewById<RadioGroup>(R.id.rg_cloud_packages)!!
        btnPay = findViewById<Button>(R.id.btn_cloud_pay)!!
        ivPayQr = findViewById<ImageView>(R.id.iv_cloud_pay_qr)!!
        tvPayTip = findViewById<TextView>(R.id.tv_cloud_pay_tip)!!
        btnCheckPaid = findViewById<Button>(R.id.btn_cloud_check_paid)!!
        tvPayResult = findViewById<TextView>(R.id.tv_cloud_pay_result)!!

        // Missing extras give status -1, which shows as normal, and times of 0, which blank the
        // expiry line and fall back to the device clock.
        showStatus(intent.getIntExtra(EXTRA_STATUS, -1), intent.getLongExtra(EXTRA_EXPIRE_TIME, 0),
                intent.getLongExtra(EXTRA_CURRENT_TIME, 0))

        btnPay.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            createOrder()
        }
        btnCheckPaid.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            checkPaid()
        }
        loadPackages()
    }

    override fun onDestroy() {
        // Disposing first stops pending callbacks from touching the views of a destroyed screen.
        disposables.dispose()
        super.onDestroy()
    }

    private fun showStatus(status: Int, expireTime: Long, currentTime: Long) {
        tvStatus.text = getString(when (status) {
            0 -> R.string.cloud_fee_status_expired
            1 -> R.string.cloud_fee_status_expiring
            else -> R.string.cloud_fee_status_normal
        })
        if (expireTime > 0) {
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expireTime))
            // The server time from the check is used when present; 0 falls back to the device
            // clock.
            val now = if (currentTime > 0) currentTime else System.currentTimeMillis()
            // Days are rounded up: 1.5 days left shows 2 and 0.2 days shows 1. At or past expiry
            // the count is 0 or less, so only the date is shown.
            val days = Math.ceil((expireTime - now) / DAY_MILLIS.toDouble()).toLong()
            tvExpire.text = if (days > 0) getString(R.string.cloud_fee_expire_days, date, days)
            else getString(R.string.cloud_fee_expire_date, date)
        } else {
            tvExpire.text = ""
        }
    }

    private fun loadPackages() {
        // Pay stays disabled until packages arrive, and stays disabled if the list is empty or
        // loading fails.
        btnPay.isEnabled = false
        disposables.add(Observable.fromCallable { CloudServiceApi.loadPackages() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    packages.clear()
                    packages.addAll(list)
                    rgPackages.removeAllViews()
                    for (item in list) {
                        val radio = RadioButton(this)
                        // Generated ids let the group track the checked button, and let
                        // createOrder find it through checkedRadioButtonId.
                        radio.id = View.generateViewId()
                        radio.text = getString(R.string.cloud_fee_package, item.name, item.price)
                        // The tag carries the Package so that createOrder can read it back from
                        // the checked view.
                        radio.tag = item
                        rgPackages.addView(radio)
                    }
                    if (rgPackages.childCount > 0) {
                        // The first package is preselected, so pay works without the user making a
                        // choice.
                        rgPackages.check(rgPackages.getChildAt(0).id)
                    }
                    btnPay.isEnabled = list.isNotEmpty()
                }, {
                    tvPayResult.text = getString(R.string.cloud_fee_load_failed, it.message ?: "")
                }))
    }

    private fun createOrder() {
        // With nothing checked the id is -1 and findViewById returns null, so the click does
        // nothing.
        val checked = rgPackages.findViewById<View>(rgPackages.checkedRadioButtonId) ?: return
        val item = checked.tag as CloudServiceApi.Package
        // Pay is disabled while the request runs, so a double tap cannot create a second order;
        // both outcomes enable it again.
        btnPay.isEnabled = false
        tvPayResult.text = ""
        disposables.add(Observable.fromCallable { CloudServiceApi.createOrder(item.id) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    order = it
                    btnPay.isEnabled = true
                    val size = resources.getDimensionPixelSize(R.dimen.cloud_fee_qr_size)
                    // The pay URL is drawn into a square bitmap whose side is the dimension's
                    // pixel size.
                    ivPayQr.setImageBitmap(createQrBitmap(it.payUrl, size))
                    ivPayQr.visibility = View.VISIBLE
                    tvPayTip.text = getString(R.string.cloud_fee_pay_tip, item.name, item.price)
                    btnCheckPaid.visibility = View.VISIBLE
                }, {
                    btnPay.isEnabled = true
                    tvPayResult.text = getString(R.string.cloud_fee_order_failed, it.message ?: "")
                }))
    }

    private fun checkPaid() {
        val current = order ?: return
        // Check stays disabled for one query at a time and is enabled again in both outcomes.
        btnCheckPaid.isEnabled = false
        disposables.add(Observable.fromCallable { CloudServiceApi.isOrderPaid(current.orderNo) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ paid ->
                    btnCheckPaid.isEnabled = true
                    if (paid) {
                        tvPayResult.setText(R.string.cloud_fee_paid)
                        // RESULT_OK tells the caller the renewal is confirmed before the screen
                        // closes.
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        tvPayResult.setText(R.string.cloud_fee_unpaid)
                    }
                }, {
                    btnCheckPaid.isEnabled = true
                    tvPayResult.text = getString(R.string.cloud_fee_query_failed, it.message ?: "")
                }))
    }

    companion object {
        private const val EXTRA_STATUS = "status"
        private const val EXTRA_EXPIRE_TIME = "expireTime"
        private const val EXTRA_CURRENT_TIME = "currentTime"
        /**
         * 86,400,000 milliseconds per day.
         */
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

        fun start(context: Context, check: CloudServiceCheck) {
            val intent = Intent(context, CloudServiceFeeActivity::class.java)
            intent.putExtra(EXTRA_STATUS, check.status.toInt())
            intent.putExtra(EXTRA_EXPIRE_TIME, check.expireTime.toLong())
            intent.putExtra(EXTRA_CURRENT_TIME, check.currentTime.toLong())
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
            // not an Activity.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
