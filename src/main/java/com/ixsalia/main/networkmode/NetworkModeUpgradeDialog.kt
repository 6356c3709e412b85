/*
 * Asks the user to switch to the online network mode and performs the switch in the background. A
 * tap on the switch button hides it behind a loading view and runs UpgradeTask on an IO thread.
 * The result arrives on the main thread: success keeps mode 1 and opens the Sync screen, while
 * failure or an exception restores mode 0 and clears the upgraded flag before showing the button
 * again. The upgrading flag is changed only through showLoading and is shared by the click handler
 * and the result callbacks. The subscription stays in disposables until dispose clears it.
 */
package com.ixsalia.main.networkmode

import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.TextView
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.R
import com.ixsalia.log.TrackLogger
import com.ixsalia.sync.view.Sync
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.dialog.CustomDialog
import com.ixsalia.util.ToastUtil
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

class NetworkModeUpgradeDialog(val activity: ActivityRoot) :
    CustomDialog(activity, R.style.dialog_fullscreenTranslucent) {

    private val disposables = CompositeDisposable()
    /**
     * True while an upgrade is running; the click handler returns early on it, so repeated taps
     * cannot start a second upgrade.
     */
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
        switchButton?.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)

            if (upgrading) return@setOnClickListener

            showLoading(true)
            performUpgrade()
        }

        bindContent()
    }

    private fun bindContent() {
        val content = context.getString(com.ixsalia.rhodolite.R.string.network_mode_upgrade_content)
        // Replace the named html font colours with explicit hex colours
        val coloredContent = content.replace("color=\"red\"", "color=\"#984d10\"").replace("color=\"blue\"", "color=\"#3974F6\"")

        // Html.fromHtml turns the font tags into coloured spans; for example, a color="blue" tag
        // now renders as #3974F6.
        contentText?.text = Html.fromHtml(coloredContent)
    }

    private fun performUpgrade() {
        loadingText?.text = "更新网络模式"

        disposables.add(Single.fromCallable(UpgradeTask)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ upgradeSuccess ->
                    TrackLogger.trackInfoLog("upgradeNetworkMode", if (upgradeSuccess) "上传成功" else "上传失败")
                    showLoading(false)
                    if (upgradeSuccess) {
                        // UpgradeTask already wrote mode 1 on the IO thread; it is written again
                        // here on the main thread before Sync is opened.
                        LQKConfiguration.getInstance().setNetworkMode(1)
                        ToastUtil.showToast(R.string.open_success_to_sync)
                        dismiss()
                        activity.startActivity(Intent(activity, Sync::class.java))
                    } else {
                        com.ixsalia.util.common.ToastUtil.instance.showToast(R.string.open_fail_to_check_network)
                        LQKConfiguration.getInstance().setNetworkMode(0)
                        LQKConfiguration.getInstance().setNetworkModeUpgraded(false)
                    }
                }, {
                    // On an exception, the mode and upgraded flag are set back along with the
                    // loading state.
                    TrackLogger.trackException(it)
                    com.ixsalia.util.common.ToastUtil.instance.showToast(R.string.open_fail_to_check_network)
                    LQKConfiguration.getInstance().setNetworkMode(0)
                    LQKConfiguration.getInstance().setNetworkModeUpgraded(false)
                    showLoading(false)
                }))
    }


    /**
     * Clearing disposes a pending upgrade subscription, so neither result handler runs afterwards
     * and the loading view and mode stay as they were.
     */
    fun dispose() {
        disposables.clear()
    }

    private fun showLoading(show: Boolean) {
        if (show) {
            upgrading = true
            loadingView?.visibility = View.VISIBLE
            switchButton?.visibility = View.GONE
        } else {
            upgrading = false
            loadingView?.visibility = View.GONE
            switchButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Writes mode 1 and the upgraded flag before the remote call, so those settings are already in
     * place while it runs; the caller's handlers undo them if the call returns false or throws.
     */
    private object UpgradeTask : Callable<Boolean> {
        override fun call(): Boolean {
            LQKConfiguration.getInstance().setNetworkMode(1)
            LQKConfiguration.getInstance().setNetworkModeUpgraded(true)
            return ToastUtil.upgradeNetworkMode()
        }
    }
}
