/*
 * Lets the user choose one of three cost-price modes, shown as three checkboxes that exclude one
 * another: 0 is fixed, 1 is first-in-first-out, and 3 is average. It stores the choice in
 * LQKConfiguration. originCostPriceMode keeps the value read when the activity was constructed,
 * and costPriceMode follows the current selection. Each checkbox listener clears the other two
 * boxes and sets costPriceMode, while setupView checks the box for a given mode. The title's right
 * button, and any attempt to close with a changed selection, both lead through a confirm dialog
 * into save(). save() writes the mode and then either finishes or rolls the stored value back.
 */
package com.ixsalia.pos.settings

import android.os.Bundle
import android.view.View
import android.view.Window
import com.ixsalia.db.LQKConfiguration
import com.ixsalia.db.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.ImageCheckBox
import com.ixsalia.ui.dialog.ConfirmDialog
import com.ixsalia.ui.layout.CheckBoxLayoutInMainSetting as CheckBoxLayout
import com.ixsalia.util.ToastUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 成本价模式选择
 */
class CostPriceModeActivity : ActivityRoot() {
    /**
     * Built lazily on the first first-in-first-out selection made while the opening mode is 3,
     * then reused for later selections.
     */
    var confirmDialog: ConfirmDialog? = null
    var saveDialog: ConfirmDialog? = null
    private var closeDialog: ConfirmDialog? = null
    /**
     * Compared against costPriceMode to detect unsaved changes. save() writes it back to the
     * configuration when the background check fails.
     */
    var originCostPriceMode: Int = LQKConfiguration.getInstance().costPriceMode
    var costPriceMode: Int = LQKConfiguration.getInstance().costPriceMode

    /**
     * Returns true once the dialog is shown for a changed selection. With no change, the result
     * comes from the base class.
     */
    override fun beforeCloseActivity(): Boolean {
        if (originCostPriceMode != costPriceMode) {
            // This path builds its own dialog once and reuses it: here negative finishes,
            // while the title button's dialog only puts the opening mode back on negative.
            if (closeDialog == null) {
                closeDialog = ConfirmDialog(activity, object : ConfirmDialog.ConfirmCallback {
                    override fun onPositive() {
                        save()
                    }

                    override fun onNegative() {
                        finish()
                    }

                    override fun onNeutral() {

                    }
                })
                closeDialog?.let {
                    it.setMessage(getString(R.string.pos_is_saved))
                }
            }
            closeDialog?.show()
            return true
        }
        return super.beforeCloseActivity()
    }

    fun initView() {
        setTitleTextView(R.string.cost_price_type)
        setTitleTextViewRight(getString(R.string.lqj_ok), View.OnClickListener { v ->
            TrackViewHelper.trackViewOnClick(v)
            // The dialog appears on every press, even when the selection still equals the opening
            // mode.
            if (saveDialog == null) {
                saveDialog = ConfirmDialog(activity, object : ConfirmDialog.ConfirmCallback {
                    override fun onPositive() {
                        save()
                    }

                    override fun onNegative() {
                        // setupView only checks the opening mode's box. Any clearing of the other
                        // boxes comes from that box's own checked listener.
                        costPriceMode = originCostPriceMode
                        setupView(originCostPriceMode)
                    }

                    override fun onNeutral() {

                    }
                })
                saveDialog?.let {
                    it.setMessage(getString(R.string.pos_is_saved))
                }
            }
            saveDialog?.show()
        })

        // Runs before setListeners in onCreate, so checking the initial box calls none of this
        // class's listeners: no toast, and no warning dialog.
        setupView(costPriceMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On Android, requestWindowFeature must come before setContentView. The custom title
        // layout can be set only after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)
        setContentView(com.ixsalia.rhodolite.R.layout.activity_cost_price_mode)
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.pos_title)
        initView()
        setListeners()
    }

    /**
     * Both branches write costPriceMode to the configuration first. When stock inventory is
     * already enabled, the save counts as successful at once.
     */
    fun save() {
        if (LQKConfiguration.getInstance().isStockInventoryEnabled) {
            LQKConfiguration.getInstance().costPriceMode = costPriceMode
            ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_stock_inventory_submit_success)
            finish()
        } else {
            LQKConfiguration.getInstance().costPriceMode = costPriceMode
            // The availability check runs on an IO thread, and its Boolean result is handled on
            // the main thread. For example, with an opening mode of 0 and a chosen mode of 3, a
            // false result stores 0 again, re-checks the fixed box and shows the failure toast.
            Observable.fromCallable { ToastUtil.isStockInventoryAvailable() }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { isSaved ->
                        if (isSaved) {
                            ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_stock_inventory_submit_success)
                            finish()
                        } else {
                            LQKConfiguration.getInstance().costPriceMode = originCostPriceMode
                            setupView(originCostPriceMode)
                            ToastUtil.showToast(com.ixsalia.rhodolite.R.string.pos_stock_inventory_submit_fail)
                        }
                    }
        }
    }

    fun setListeners() {
        findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.first_in_first_out_cost_price_checkbox).setOnCheckedChangeListener { checkBox: ImageCheckBox?, isChecked: Boolean ->
            if (isChecked) {
                // A confirmation is asked only when moving from an opening mode of 3 to
                // first-in-first-out. Picking the fixed box from mode 3 needs no confirmation.
                if (originCostPriceMode == 3) {
                    if (confirmDialog == null) {
                        confirmDialog = ConfirmDialog(activity, object : ConfirmDialog.ConfirmCallback {
                            override fun onPositive() {
                                findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.fix_cost_price_checkbox).setChecked(false)
                                findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.average_cost_price_checkbox).setChecked(false)
                                costPriceMode = 1
                                ToastUtil.showToast(R.string.this_item_has_been_selected);
                            }

                            override fun onNegative() {
                                // Declining only unchecks this box. costPriceMode and the other
                                // boxes stay as they were before the tap.
                                findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.first_in_first_out_cost_price_checkbox).setChecked(false)
                            }

                            override fun onNeutral() {

                            }
                        })
                        confirmDialog?.setMessage(getString(R.string.switch_cost_price_warning))
                        confirmDialog?.setConfirmText(getString(R.string.sure_to_switch))
                    }
                    confirmDialog?.show()
                } else {
                    // Any other opening mode switches straight to mode 1 with no warning.
                    findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.fix_cost_price_checkbox).setChecked(false)
                    findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.average_cost_price_checkbox).setChecked(false)
                    costPriceMode = 1
                    ToastUtil.showToast(R.string.this_item_has_been_selected);
                }
            }
        }
        // Like the other listeners, this one acts only when its box becomes checked. Unchecking a
        // box never changes costPriceMode.
        findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.fix_cost_price_checkbox).setOnCheckedChangeListener { checkBox: ImageCheckBox?, isChecked: Boolean ->
            if (isChecked) {
                findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.first_in_first_out_cost_price_checkbox).setChecked(false)
                findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.average_cost_price_checkbox).setChecked(false)
                costPriceMode = 0
                ToastUtil.showToast(R.string.this_item_has_been_selected);
            }
        }
        findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.average_cost_price_checkbox).setOnCheckedChangeListener { checkBox: ImageCheckBox?, isChecked: Boolean ->
            if (isChecked) {
                findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.first_in_first_out_cost_price_checkbox).setChecked(false)
                findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.fix_cost_price_checkbox).setChecked(false)
                costPriceMode = 3
                ToastUtil.showToast(R.string.this_item_has_been_selected);
            }
        }
    }

    /**
     * The parameter shadows the field of the same name. Values other than 0, 1 and 3 check no box.
     */
    fun setupView(costPriceMode: Int) {
        when (costPriceMode) {
            1 -> findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.first_in_first_out_cost_price_checkbox).setChecked(true)
            3 -> findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.average_cost_price_checkbox).setChecked(true)
            0 -> findViewById<CheckBoxLayout>(com.ixsalia.rhodolite.R.id.fix_cost_price_checkbox).setChecked(true)
        }
    }
}
