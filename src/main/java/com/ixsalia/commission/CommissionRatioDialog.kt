/*
 * Shows editable commission tiers, one row per child of ll_ratios, and hands the checked values
 * back to the caller. setRatios sorts the given ratios by level, fills each row's amount and ratio
 * fields, and stores the ratio as the row's tag. Confirm runs readRatios, which checks every row
 * and rebuilds ratios from tags with a positive id. It then sorts them by level and requires
 * amounts and ratios not to fall from one level to the next. A non-empty result goes to the
 * callback from setCallback, which must be set before confirm is tapped.
 */
package com.ixsalia.commission

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ixsalia.basic.RootApplication
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.dialog.BaseDialog
import com.ixsalia.ui.keybord.KeyboardController
import com.ixsalia.util.CommonUtils
import com.ixsalia.util.EditTextHelper
import com.ixsalia.util.common.ToastUtil

/**
 * 新增提成比例弹框
 */

class CommissionRatioDialog(context: Context) : BaseDialog(context, R.layout.dialog_commission_ratio_create, R.style.dialog_fullscreenTranslucent) {
    /**
     * Invoking this before setCallback throws UninitializedPropertyAccessException.
     */
    private lateinit var callback: (List<SpecificRatio>) -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps the soft keyboard hidden when the dialog first opens.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        super.onCreate(savedInstanceState)
        KeyboardController.install(window)
        bindButtons()
    }

    override fun show() {
        // Tapping outside does not close the dialog, so only the cancel and confirm buttons end
        // it.
        setCanceledOnTouchOutside(false)
        super.show()
    }

    fun setRatios(data: MutableList<SpecificRatio>) {
        if (data.isNotEmpty()) {
            // Sorts the caller's list in place, so row 0 gets the lowest level.
            if (data.size > 1) data.sortWith(LevelComparatorAlt())
            var et: EditText? = null
            // The loop follows the row count, so data needs at least as many entries as rows, and
            // extra entries are ignored.
            for (pos in 0 until findViewById<LinearLayout>(R.id.ll_ratios).childCount) {
                val specificRatio = data[pos]  // Try bind one child
                val et_price = findViewById<LinearLayout>(R.id.ll_ratios).getChildAt(pos).findViewById<EditText>(R.id.et_commission_amount)
                val et_commission = findViewById<LinearLayout>(R.id.ll_ratios).getChildAt(pos).findViewById<EditText>(R.id.et_commission_ratio)
                EditTextHelper.bindWindow(window, et_price)
                EditTextHelper.bindWindow(window, et_commission)
                CommonUtils.limitInputLength(et_price, 9, RootApplication.dbVersion)
                CommonUtils.limitInputLength(et_commission, 9, RootApplication.dbVersion)
                if (pos == 0) {
                    et = et_price
                }
                if (specificRatio != null) {
                    // The tag lets readRatios and findRowByLevel recover the id and level later.
                    findViewById<LinearLayout>(R.id.ll_ratios).getChildAt(pos).tag = specificRatio
                    et_price.setText(CommonUtils.formatString(specificRatio.amount, true, false))
                    et_commission.setText(CommonUtils.formatString(specificRatio.ratio, true, false))
                } else {
                    // The default has id -1, so readRatios leaves this row out.
                    findViewById<LinearLayout>(R.id.ll_ratios).getChildAt(pos).tag = SpecificRatio()
                }
            }
            // Selects the first row's amount so typing replaces it.
            et?.let { CommonUtils.selectAll(it) }
        }
    }

    /**
     * Shows a toast and returns null at the first row that fails a check, otherwise returns the
     * ratios sorted by level.
     */
    private fun readRatios(): List<SpecificRatio>? {
        val list = arrayListOf<SpecificRatio>()
        for (pos in 0 until findViewById<LinearLayout>(R.id.ll_ratios).childCount) {
            val s_price = findViewById<LinearLayout>(R.id.ll_ratios).getChildAt(pos).findViewById<EditText>(R.id.et_commission_amount)
            val s_commission = findViewById<LinearLayout>(R.id.ll_ratios).getChildAt(pos).findViewById<EditText>(R.id.et_commission_ratio)

            if (TextUtils.isEmpty(s_price.text.toString())) {
                ToastUtil.showToast(context, R.string.sale_amount_must_not_be_empty)
                return null
            }

            if (TextUtils.isEmpty(s_commission.text.toString())) {
                ToastUtil.showToast(context, R.string.commission_ratio_must_not_be_empty)
                return null
            }
            val comm = s_commission.text.toString().toDoubleOrNull()
            val price = s_price.text.toString().toDoubleOrNull()
            if (price == null) {
                ToastUtil.showToast(context, R.string.sale_amount_must_not_be_empty)
                return null
            }
            // The range is inclusive, so 0 and 100 pass while 100.5 or -1 fail.
            if (comm == null || comm > 100.00 || comm < 0.0) {
                ToastUtil.showToast(context, R.string.commission_ratio_must_not_be_out_of_range)
                return null
            }
            // Expects setRatios to have tagged every row, since an untagged row makes this cast
            // throw.
            val rowRatio = findViewById<LinearLayout>(R.id.ll_ratios).getChildAt(pos).tag as SpecificRatio

            // Rows whose id is not positive are checked but not returned.
            if (rowRatio.id > 0) {
                list.add(SpecificRatio(rowRatio.id, rowRatio.level,
                        CommonUtils.formatDouble(price, false, false, RootApplication.dbVersion),
                        CommonUtils.formatDouble(comm, false, false, RootApplication.dbVersion)))
            }
        }
        // Sorting by level lets each entry be compared with the level just below it.
        if (list.size > 1) list.sortWith(LevelComparator())
        for (pos in list.indices) {
            if (pos != 0) {
                // With level 1 at 500 and level 2 at 300, the check selects level 2's amount and
                // fails, while equal amounts pass.
                if (list[pos].amount.toDouble() < list[pos - 1].amount.toDouble()) {
                    CommonUtils.selectAll(findRowByLevel(list[pos])?.findViewById<EditText>(R.id.et_commission_amount))
                    ToastUtil.showToast(context, R.string.sale_amount_must_lower_than_before_level)
                    return null
                }

                if (list[pos].ratio.toDouble() < list[pos - 1].ratio.toDouble()) {
                    CommonUtils.selectAll(findRowByLevel(list[pos])?.findViewById<EditText>(R.id.et_commission_ratio))
                    ToastUtil.showToast(context, R.string.commission_ratio_must_lower_than_before_level)
                    return null
                }
            }
        }
        return list
    }

    private fun bindButtons() {
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            dismiss()
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            // A null or empty result does nothing, so the dialog stays open.
            readRatios()
                    .takeIf { it != null && it.isNotEmpty() }
                    ?.let {
                        callback(it)
                        dismiss()
                    }
        }
    }

    /**
     * Returns the first row whose tag level matches, or null if none does.
     */
    private fun findRowByLevel(ratio: SpecificRatio): View? {
        for (v in (0 until findViewById<LinearLayout>(R.id.ll_ratios).childCount).map { findViewById<LinearLayout>(R.id.ll_ratios).getChildAt(it) }) {
            val tag = v.tag as SpecificRatio
            if (tag.level == ratio.level) {
                return v
            }
        }
        return null
    }

    fun setCallback(callback: (List<SpecificRatio>) -> Unit) {
        this.callback = callback
    }
}
