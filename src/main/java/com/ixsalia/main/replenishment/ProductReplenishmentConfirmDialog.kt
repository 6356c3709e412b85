/*
 * Confirms receiving replenished goods. The caller runs resetView, then showSettlement with the
 * totals, which fills the summary line and shows the dialog. Confirm runs save, which copies those
 * totals and the two checkbox choices into a settlement and runs a ReplenishmentTask on the io
 * scheduler. The saving flag and the disabled button block a second save until the task reports an
 * error or finishes. On success the dialog closes and hands the saved settlement and the tag
 * choice to the listener.
 */
package com.ixsalia.main.replenishment

import android.widget.CheckBox
import android.widget.TextView
import com.ixsalia.basic.RootApplication
import com.ixsalia.entity.PosActivityProductEntity
import com.ixsalia.main.PosActivitySettementEntity
import com.ixsalia.main.SettlementDialogEntity
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.dialog.BaseDialog
import com.ixsalia.util.ToastUtil
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

/**
 * 补货确认收货：显示件数和进货金额，确认后在后台保存补货单（[ReplenishmentTask]），成功后通知补货界面
 */
class ProductReplenishmentConfirmDialog(
    private val activity: ActivityRoot,
    private val products: ArrayList<PosActivityProductEntity>,
    private val listener: OnSettleListener
) : BaseDialog(activity, R.layout.pos_replenishment_confirm_dialog) {

    interface OnSettleListener {
        fun onSettleSuccess(posActivityPayDataEntity: PosActivitySettementEntity, printed: Boolean)
    }

    private val summaryView: TextView = contentView.findViewById(R.id.replenishment_confirm_summary)
    private val printReceiptCheck: CheckBox = contentView.findViewById(R.id.replenishment_print_receipt)
    private val printTagCheck: CheckBox = contentView.findViewById(R.id.replenishment_print_tag)
    private val confirmButton: TextView = contentView.findViewById(R.id.replenishment_confirm)
    /**
     * This is null until showSettlement runs, and save does nothing without it.
     */
    private var entity: SettlementDialogEntity? = null
    private var saving = false

    init {
        contentView.findViewById<TextView>(R.id.replenishment_cancel).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            cancel()
        }
        confirmButton.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            save()
        }
    }

    /**
     * 打开前恢复初始状态：打印单据按设置，标签不打印
     */
    fun resetView() {
        saving = false
        confirmButton.isEnabled = true
        printReceiptCheck.isChecked = RootApplication.getDbHelper().isSettlementPrintEnabled()
        printTagCheck.isChecked = false
    }

    fun showSettlement(entity: SettlementDialogEntity) {
        this.entity = entity
        summaryView.text = context.getString(
            R.string.replenishment_confirm_summary,
            ToastUtil.format(entity.quantity),
            ToastUtil.formatMoney(context, entity.totalAmount, false)
        )
        // The entity can only turn receipt printing on, never off; otherwise the setting from
        // resetView stays.
        if (entity.print) {
            printReceiptCheck.isChecked = true
        }
        show()
    }

    private fun save() {
        // A repeated tap returns here while saving is still true.
        val cart = entity ?: return
        if (saving) return
        saving = true
        confirmButton.isEnabled = false
        // ArrayList(products) gives the settlement its own list, so later edits to the caller's
        // list do not change what is saved.
        val settlement = PosActivitySettementEntity(true, ArrayList(products), cart.totalAmount, cart.paidAmount)
        settlement.isReplenishment = true
        settlement.sumAmont = cart.receivableAmount
        // 单据上的商品合计金额
        settlement.oldSumAmountContainTaxOfAddPriceAndProductPromotion = cart.totalAmount
        settlement.orderRemark = cart.remark ?: ""
        // Both print flags are stored on the settlement, and the receipt choice is also passed to
        // the task.
        settlement.isOrderReceipts = printReceiptCheck.isChecked
        settlement.isPrintTag = printTagCheck.isChecked
        // 任务的 Handler 绑定主线程，保存在 io 线程进行
        val task = ReplenishmentTask(activity, settlement, printReceiptCheck.isChecked,
            object : ReplenishmentTask.ReplenishmentCallback {
                override fun onSuccess(settlementEntity: PosActivitySettementEntity, printTag: Boolean) {
                    // Dismiss runs before the listener, so the listener works with the dialog
                    // already closed.
                    dismiss()
                    listener.onSettleSuccess(settlementEntity, printTag)
                }

                override fun onError() {
                    saving = false
                    confirmButton.isEnabled = true
                }

                // Confirm is enabled again after the task ends, so another save can start.
                override fun onFinished() {
                    saving = false
                    confirmButton.isEnabled = true
                }
            })
        Schedulers.io().scheduleDirect(task)
    }
}
