/*
 * Builds the main screen's overflow menu as a full-screen dialog. The constructor inflates one
 * layout, shows or hides rows by brand type and a boolean resource, and attaches a listener to
 * each row. Most listeners record the click with TrackViewHelper, then either start an activity
 * directly or hand the action to MoreMenuCallback, and then dismiss the dialog, so choosing an
 * item closes the menu. The cash-box row is the only row whose visibility can change after
 * construction, through setOpenCashVisible.
 */
package com.ixsalia.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ixsalia.auth.PermissionChecker
import com.ixsalia.auth.ShiftActivity
import com.ixsalia.basic.LQKVersion
import com.ixsalia.basic.RootApplication
import com.ixsalia.brand.BrandManage
import com.ixsalia.cashflow.CashFlowReport
import com.ixsalia.db.constants.EventTracker
import com.ixsalia.reporter.HoldOrderReporter
import com.ixsalia.log.LogZipUtil
import com.ixsalia.network.diagnose.NetworkDiagnoseActivity
import com.ixsalia.report.ui.TransactionReport
import com.ixsalia.rhodolite.R
import com.ixsalia.setting.CustomerServiceActivity
import com.ixsalia.sync.view.Sync
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.dialog.CustomDialog
import com.ixsalia.ui.webview.SimpleWebViewActivity
import com.ixsalia.util.ActivityStartClickListener
import com.ixsalia.util.NetworkUtil
import com.ixsalia.util.common.ToastUtil

/**
 * The context must be an Activity when the has_cash_flow resource is true, because the cash-flow
 * row casts it to one. Actions that need the host screen, such as reprint, quit or feedback, go
 * through callback instead of being done here.
 */
class MoreMenuDialog(
    context: Context,
    themeResId: Int,
    val callback: MoreMenuCallback
) : CustomDialog(context, themeResId) {
    /**
     * The layout is inflated with no parent, so its size comes from the layout params passed to
     * setContentView at the end of init.
     */
    private val layout: View
    /**
     * Written and read only by setOpenCashVisible. The row's real visibility is set on llOpenCash.
     */
    private var openCashVisible = false
    private var llOpenCash: LinearLayout? = null //开钱箱

    init {
        layout = LayoutInflater.from(context).inflate(R.layout.pos_main_more_10500, null)
        llOpenCash = layout.findViewById<LinearLayout>(R.id.ll_open_cash)
        llOpenCash?.setOnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            EventTracker.trackEvent(context, "开钱箱")
            callback.onOpenCashBox()
            dismiss()
        }
        val cashFlow = layout.findViewById<View>(R.id.cash_flow)
        // When the flag is false, the row is hidden and gets no listener. When it is true,
        // ActivityStartClickListener handles the tap, so this row skips the tracking and dismiss
        // calls the other rows make.
        if (context.resources.getBoolean(R.bool.has_cash_flow)) {
            cashFlow.setOnClickListener(ActivityStartClickListener(context as Activity, CashFlowReport::class.java))
        } else {
            cashFlow.visibility = View.GONE
        }

        // Admin brands lose the technical-support row. Every other brand routes it to
        // callback.onHelp.
        if (BrandManage.getInstance().isAdminBrand()) {
            val llTechnicalSupport = layout.findViewById<View>(R.id.ll_pos_technical_support) as LinearLayout
            llTechnicalSupport.visibility = View.GONE
        } else {
            (layout.findViewById(R.id.ll_pos_technical_support) as LinearLayout).setOnClickListener { v ->
                TrackViewHelper.trackViewOnClick(v)
                callback.onHelp()
                dismiss()
            }
        }


        (layout.findViewById(R.id.ll_pos_cloud_service) as LinearLayout).setOnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            EventTracker.trackEvent(context, "云服务")
            val intent = Intent(context, Sync::class.java)
            context.startActivity(intent)
            dismiss()
        }

        (layout.findViewById(R.id.ll_pos_send_log) as LinearLayout).setOnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            LogZipUtil.uploadLogInBackground()
            dismiss()
        }

        (layout.findViewById(R.id.ll_pos_network_diagnose) as LinearLayout).setOnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            context.startActivity(Intent(context, NetworkDiagnoseActivity::class.java))
            dismiss()
        }

        // A short tap on this row opens the transaction report. A long press, set up below, starts
        // a return flow instead.
        val orderAddingOrRefunding = layout.findViewById<View>(R.id.ll_pos_navigation_bar_sale_return)
        orderAddingOrRefunding.setOnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)

            context.startActivity(Intent(context, TransactionReport::class.java))
            dismiss()
        }
        orderAddingOrRefunding.setOnLongClickListener {
            // Chain brands save the returned-order info, and all other brands get a free return.
            if (BrandManage.getInstance().isChainBrand()) {
                callback.onSaveReturnedInfo()
            } else {
                callback.onFreeReturn()
            }

            dismiss()
            // Returning true consumes the long press, so the short-click listener does not also
            // open the report.
            true
        }

        // The help row is made visible only for admin brands. For other brands it keeps whatever
        // visibility the layout gives it and has no listener.
        if (BrandManage.getInstance().isAdminBrand()) {
            layout.findViewById<View>(R.id.ll_pos_help).visibility = View.VISIBLE
            layout.findViewById<View>(R.id.ll_pos_help).setOnClickListener { v ->
                TrackViewHelper.trackViewOnClick(v)
                val intent = Intent(context, SimpleWebViewActivity::class.java)
                // Only an environment value equal to "pre" selects the staging manual. Every other
                // value gets the production manual.
                intent.putExtra("url", if (LQKVersion.getEnvironment().equals("pre")) "https://cdn.posvendor.example/manual/web/staging/index.html#/?brand=2&industry=21" else "https://cdn.posvendor.example/manual/web/prod/index.html#/?brand=2&industry=1")
                intent.putExtra("title", RootApplication.getInstance().getString(R.string.main_menu_category_helper))
                context.startActivity(intent)
                dismiss()
            }
        }

        //重打小票
        (layout.findViewById(R.id.ll_pos_navigation_bar_reprint) as LinearLayout).setOnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            EventTracker.trackEvent(context, "重打小票")
            callback.onRePrint()
            dismiss()
        }
        //交接班
        (layout.findViewById(R.id.ll_pos_navigation_bar_shift) as LinearLayout).setOnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            EventTracker.trackEvent(context, "交接班")
            // The checker is released as soon as the flag is read, before any navigation happens.
            val permissionChecker = PermissionChecker(context)
            val isShiftAllowed = permissionChecker.isShiftAllowed
            permissionChecker.release()
            // With shift permission the shift screen opens here and the listener returns early.
            // Without it, callback.onShift decides what to do.
            if (isShiftAllowed) {
                val intent = Intent(context, ShiftActivity::class.java)
                context.startActivity(intent)
                dismiss()
                return@setOnClickListener
            }

            callback.onShift()
            dismiss()
        }
        //注销登陆
        (layout.findViewById(R.id.ll_pos_navigation_bar_quit_10500) as LinearLayout).setOnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            EventTracker.trackEvent(context, "注销登陆")
            // The held-order report is sent before onQuit is called.
            HoldOrderReporter.report(context)
            callback.onQuit()
            dismiss()
        }
        //联系客服
        val customerService = layout.findViewById(R.id.ll_pos_customer_service) as LinearLayout
        // The row is hidden here with no condition, so its listener only has an effect once
        // something makes the row visible.
        customerService.visibility = View.GONE
        customerService.setOnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            EventTracker.trackEvent(context, "客户服务")
            val intent = Intent(context, CustomerServiceActivity::class.java)
            context.startActivity(intent)
            dismiss()
        }
        (layout.findViewById(R.id.ll_pos_searche_product_stock) as LinearLayout).setOnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            EventTracker.trackEvent(context, "查询库存")
            val intent = Intent(context, PosActivityStockSearchActivity::class.java)
            context.startActivity(intent)
            dismiss()
        }

        val functionHint = layout.findViewById<View>(R.id.pos_main_more_function_hint)
        (layout.findViewById(R.id.ll_pos_navigation_user_feedback) as LinearLayout).setOnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            EventTracker.trackEvent(context, "用户反馈")
            // The hint disappears on any tap, whether or not the feedback can be sent.
            functionHint.visibility = View.GONE

            // Offline, the user gets a toast instead of the feedback flow, and the dialog still
            // closes.
            if (NetworkUtil.isNetworkAvailable(context)) {
                callback.onFeedback()
            } else {
                ToastUtil.showToast(context, context.getString(com.ixsalia.db.R.string.pos_feedback_network_not_ok))
            }
            dismiss()
        }
        if (BrandManage.getInstance().isAdminBrand()) {
            val llPosSystemHome = layout.findViewById<View>(R.id.ll_pos_system_home)
            llPosSystemHome.visibility = View.VISIBLE
            llPosSystemHome.setOnClickListener { v ->
                TrackViewHelper.trackViewOnClick(v)
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                // NEW_TASK starts the home screen in its own task, because the launch comes from a
                // dialog listener rather than from an activity of that task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                dismiss()
            }
        }

        // Rows with their own listeners consume their taps, so only taps on empty parts of the
        // root reach this listener. Those taps just close the menu.
        layout.findViewById<View>(com.ixsalia.db.R.id.ll_root).setOnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            dismiss()
        }
        // MATCH_PARENT in both directions makes the dialog fill its window, which lets the root's
        // tap-to-dismiss cover the whole screen.
        setContentView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * This can be called before or after show. If the layout has no cash-box row, llOpenCash is
     * null and only the flag changes.
     */
    fun setOpenCashVisible(openCashVisible: Boolean) {
        this.openCashVisible = openCashVisible
        if (!this.openCashVisible) {
            llOpenCash?.visibility = View.GONE
        } else {
            llOpenCash?.visibility = View.VISIBLE
        }
    }

    override fun show() {
        super.show()
    }
}
