/*
 * Shows a fullscreen prompt to switch members to online mode. Tapping the switch button shows the
 * loading row, then writes the multi-terminal and online-member settings on an io thread. On
 * success it broadcasts a data-change action to this app's own package, closes itself and opens
 * the Sync screen. On failure it logs, shows a toast and brings the button back so the user can
 * try again. The upgrading flag, set only through showLoading, blocks repeated taps while the
 * write runs, and dispose cancels a pending write.
 */
package com.ixsalia.main.onlinemember

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.R
import com.ixsalia.log.TrackLogger
import com.ixsalia.sync.view.Sync
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.dialog.CustomDialog
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * 会员功能升级后的提示：切换为在线会员（多终端共用会员数据）。切换后重新同步数据，收银界面重新载入会员。
 */
class OnlineMemberUpgradeDialog(val activity: ActivityRoot) :
    CustomDialog(activity, R.style.dialog_fullscreenTranslucent) {

    /**
     * Holds the running write so that dispose can cancel it before its callbacks reach a closed
     * dialog.
     */
    private val disposables = CompositeDisposable()
    private var upgrading = false

    private var loadingView: View? = null
    private var loadingText: TextView? = null
    private var contentText: TextView? = null
    private var switchButton: TextView? = null

    init {
        setContentView(com.ixsalia.rhodolite.R.layout.dialog_switch_online_network_tip)
        loadingView = findViewById(com.ixsalia.rhodolite.R.id.llLoad)
        loadingText = findViewById(com.ixsalia.rhodolite.R.id.tvLoadInfo)
        contentText = findViewById(com.ixsalia.rhodolite.R.id.tvContent)
        switchButton = findViewById(com.ixsalia.rhodolite.R.id.tv_switch_to_online_network)
        contentText?.setText(com.ixsalia.rhodolite.R.string.online_member_upgrade_content)
        switchButton?.setText(com.ixsalia.rhodolite.R.string.online_member_upgrade_switch)
        switchButton?.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            // 切换进行中时忽略重复点击
            if (upgrading) return@setOnClickListener
            showLoading(true)
            performUpgrade()
        }
    }

    private fun performUpgrade() {
        loadingText?.setText(com.ixsalia.rhodolite.R.string.online_member_upgrade_loading)
        // The callable returns true only to give the Single a value; an exception from either
        // setter goes to the error branch instead.
        disposables.add(Single.fromCallable {
            val preferences = RootApplication.getDbHelper()
            preferences.setMultiTerminalEnabled(true)
            preferences.setOnlineMember(true)
            true
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                TrackLogger.trackInfoLog("upgradeOnlineMember", "切换在线会员")
                showLoading(false)
                // 收银界面收到后清掉已选会员并重建会员选择框
                activity.sendBroadcast(Intent("pos_activity_change_data_vip_online").setPackage(activity.packageName))
                dismiss()
                activity.startActivity(Intent(activity, Sync::class.java))
            }, {
                TrackLogger.trackException(it)
                com.ixsalia.util.common.ToastUtil.instance.showToast(R.string.open_fail_to_check_network)
                showLoading(false)
            }))
    }

    /**
     * Disposes pending writes so their success or error callbacks do not run; clear, unlike
     * dispose, still lets later adds work.
     */
    fun dispose() {
        disposables.clear()
    }

    /**
     * This also sets upgrading, so the click guard reads the same state as the visible loading
     * row.
     */
    private fun showLoading(show: Boolean) {
        upgrading = show
        loadingView?.visibility = if (show) View.VISIBLE else View.GONE
        switchButton?.visibility = if (show) View.GONE else View.VISIBLE
    }
}
