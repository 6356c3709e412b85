/*
 * Builds a dialog where the user edits tiered bundle discounts, one row per quantity level, and
 * hands the checked list back through a callback. showWithRules fills the row container from the
 * given rules, or with three default rows at 100, and then shows the dialog; onCreate wires the
 * buttons. Each row keeps a BundleDiscountEntity in its view tag, but on confirm the values are
 * read back from the shown quantity text and the discount field. collectRules turns every row
 * after the container's first child into an entity and rejects empty, out-of-range or rising
 * discounts. Only a non-empty result reaches the callback and closes the dialog.
 */
package com.ixsalia.promotion.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.entity.BundleDiscountEntity
import com.ixsalia.promotion.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.dialog.BaseDialog
import com.ixsalia.ui.keybord.KeyboardController
import com.ixsalia.util.EditTextHelper
import com.ixsalia.util.ToastUtil
import com.ixsalia.util.common.ToastHelper

class BundleDiscountDialog(context: Context) : BaseDialog(context, R.layout.dialog_bundle_discount_create,
        R.style.dialog_fullscreenTranslucent) {
    /**
     * Set by showWithRules and read only by populateRules.
     */
    private var rules: List<BundleDiscountEntity>? = null
    private val ll_discount_rule by lazy { findViewById<LinearLayout>(R.id.ll_discount_rule) }
    private val tv_cancel by lazy { findViewById<TextView>(R.id.tv_cancel) }
    private val tv_confirm by lazy { findViewById<TextView>(R.id.tv_confirm) }
    private val btn_delete_item by lazy { findViewById<Button>(R.id.btn_delete_item) }
    private val btn_add_item by lazy { findViewById<Button>(R.id.btn_add_item) }
    /**
     * Set through setCallback. It is lateinit, so confirming valid rows before setCallback throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callback: (List<BundleDiscountEntity>) -> Unit
    override fun onCreate(savedInstanceState: Bundle?) {
        // The soft input mode is set on the window before super.onCreate so the keyboard starts
        // hidden.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        super.onCreate(savedInstanceState)
        KeyboardController.install(window)
        bindListeners()

    }
    fun setCallback(callback:(List<BundleDiscountEntity>)->Unit) {
        this.callback = callback
    }
    /**
     * Stores the rules and builds the rows before showing. The dialog cannot be closed by touching
     * outside it, only through cancel or a successful confirm.
     */
    fun showWithRules(rules: List<BundleDiscountEntity>?) {
        this.rules = rules
        populateRules()
        setCanceledOnTouchOutside(false)
        super.show()
    }

    @SuppressLint("SetTextI18n")
    private fun populateRules() {
        val rules = this.rules
        // A null list and an empty list both fall through to the three default rows below.
        if (rules != null && rules.isNotEmpty()) {
            val size = rules.size
            for (i in 0 until size) {
                val layoutInflater = LayoutInflater.from(context).inflate(R.layout.layout_bundle_discount_item, ll_discount_rule, false)
                // The row shows the entity's level, while the tag keeps the whole entity, whose
                // quantity is what findRuleView later matches.
                layoutInflater.findViewById<TextView>(R.id.tv_qty).text = rules[i].level.toString()
                layoutInflater.findViewById<EditText>(R.id.et_discount).setText(rules[i].discount.toString())
                layoutInflater.tag = rules[i]
                EditTextHelper.setupKeyboard(window, layoutInflater.findViewById(R.id.et_discount))
                // Every place that creates a row gives its discount field the same keyboard setup
                // and decimal filter.
                ToastUtil.setDecimalFilter(layoutInflater.findViewById(R.id.et_discount), 9, RootApplication.dbVersion)

                ll_discount_rule.addView(layoutInflater)
            }
            // Returning here keeps the given rules from being mixed with the default rows.
            return
        }

        // Default tiers are quantities 1, 2 and 3, each with a discount of 100, the upper bound
        // that collectRules accepts.
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_discount_item, ll_discount_rule, false).let {
            it.findViewById<TextView>(R.id.tv_qty).text = "1"
            it.findViewById<EditText>(R.id.et_discount).setText("100")
            it.tag = BundleDiscountEntity(1, 1, 100.0)
            EditTextHelper.setupKeyboard(window, it.findViewById(R.id.et_discount))
            ToastUtil.setDecimalFilter(it.findViewById(R.id.et_discount), 9, RootApplication.dbVersion)
            ll_discount_rule.addView(it)
        }
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_discount_item, ll_discount_rule, false).let {
            it.findViewById<TextView>(R.id.tv_qty).text = "2"
            it.findViewById<EditText>(R.id.et_discount).setText("100")
            it.tag = BundleDiscountEntity(2, 2, 100.0)
            EditTextHelper.setupKeyboard(window, it.findViewById(R.id.et_discount))
            ToastUtil.setDecimalFilter(it.findViewById(R.id.et_discount), 9, RootApplication.dbVersion)
            ll_discount_rule.addView(it)
        }
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_discount_item, ll_discount_rule, false).let {
            it.findViewById<TextView>(R.id.tv_qty).text = "3"
            it.findViewById<EditText>(R.id.et_discount).setText("100")
            it.tag = BundleDiscountEntity(3, 3, 100.0)
            EditTextHelper.setupKeyboard(window, it.findViewById(R.id.et_discount))
            ToastUtil.setDecimalFilter(it.findViewById(R.id.et_discount), 9, RootApplication.dbVersion)
            ll_discount_rule.addView(it)
        }
    }

    /**
     * Called once, from onCreate.
     */
    private fun bindListeners() {
        tv_cancel.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            dismiss()
        }
        tv_confirm.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            (collectRules()).let { entity ->
                if (!entity.isNullOrEmpty()) {
                    callback.invoke(entity)
                    dismiss()
                }
            }

        }
        btn_delete_item.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            // Removes only the last row and stops once four children remain, so this button never
            // deletes the first child or the three rows after it.
            if (ll_discount_rule.childCount > 4) {
                ll_discount_rule.removeViewAt(ll_discount_rule.childCount - 1)
            }
        }
        btn_add_item.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            // With only the first child left there is no row to copy, so a fresh row at quantity 1
            // with discount 100 is added.
            if (ll_discount_rule.childCount == 1) {
                LayoutInflater.from(context).inflate(R.layout.layout_bundle_discount_item, ll_discount_rule, false)
                        .let { inflate ->
                            inflate.findViewById<TextView>(R.id.tv_qty).text = "1"
                            inflate.findViewById<EditText>(R.id.et_discount).setText("100")
                            EditTextHelper.setupKeyboard(window, inflate.findViewById(R.id.et_discount))
                            ToastUtil.setDecimalFilter(inflate.findViewById(R.id.et_discount), 9, RootApplication.dbVersion)
                            inflate.tag = BundleDiscountEntity(1, 1, 100.0)
                            ll_discount_rule.addView(inflate)
                        }
            } else if (ll_discount_rule.childCount <= 10) {
                // The new row copies the last row: if that row shows 3 with discount "90", the
                // added row shows 4, is prefilled with "90" and is tagged (4, 4, 90.0). Both
                // numbers are parsed from the same text, so quantity and level are equal.
                ll_discount_rule.getChildAt(ll_discount_rule.childCount - 1).findViewById<TextView>(R.id.tv_qty).text.toString().toInt().let {
                    val quantity = it + 1
                    val level = ll_discount_rule.getChildAt(ll_discount_rule.childCount - 1).findViewById<TextView>(R.id.tv_qty).text.toString().toInt() + 1
                    val discount = ll_discount_rule.getChildAt(ll_discount_rule.childCount - 1).findViewById<TextView>(R.id.et_discount).text.toString()
                    if (TextUtils.isEmpty(discount)) {
                        ToastHelper.showToast(context, R.string.pos_promotion_discount_must_not_be_empty)
                        return@setOnClickListener
                    }
                    LayoutInflater.from(context)
                            .inflate(R.layout.layout_bundle_discount_item, ll_discount_rule, false).let { inflate ->
                                inflate.findViewById<TextView>(R.id.tv_qty).text = level.toString()
                                inflate.findViewById<EditText>(R.id.et_discount).setText(discount)
                                inflate.tag = BundleDiscountEntity(quantity, level, discount.toDouble())
                                // Focus moves to the new discount field so the user can edit the
                                // copied value at once.
                                inflate.findViewById<EditText>(R.id.et_discount).isFocusable = true
                                inflate.findViewById<EditText>(R.id.et_discount).isFocusableInTouchMode = true
                                inflate.findViewById<EditText>(R.id.et_discount).requestFocus()
                                inflate.findViewById<EditText>(R.id.et_discount).requestFocusFromTouch()
                                EditTextHelper.setupKeyboard(window, inflate.findViewById(R.id.et_discount))
                                ToastUtil.setDecimalFilter(inflate.findViewById(R.id.et_discount), 9, RootApplication.dbVersion)
                                ll_discount_rule.addView(inflate)
                            }
                }
            } else {
                // Reached only when the container already has more than ten children.
                ToastUtil.showToast("最多设置10行")
            }
        }
    }

    /**
     * 校验并收集当前数据
     */
    private fun collectRules(): List<BundleDiscountEntity>? {
        val data = mutableListOf<BundleDiscountEntity>()
        // Starts at index 1, so the container's first child never becomes a rule, in line with the
        // add and delete buttons.
        for (i in 1 until ll_discount_rule.childCount) {
            // Level and quantity are both parsed from the shown tv_qty text, not taken from the
            // view tag, so a non-numeric text throws NumberFormatException.
            val level = ll_discount_rule.getChildAt(i).findViewById<TextView>(R.id.tv_qty).text.toString().toInt()
            val qty = ll_discount_rule.getChildAt(i).findViewById<TextView>(R.id.tv_qty).text.toString().toInt()
            val et_discount = ll_discount_rule.getChildAt(i).findViewById<EditText>(R.id.et_discount)
            if (TextUtils.isEmpty(et_discount.text.toString())) {
                ToastHelper.showToast(context, R.string.pos_promotion_discount_must_not_be_empty)
                return null
            }
            val discount = et_discount.text.toString().toDouble()
            // Any discount outside 0 to 100 inclusive stops collection at the first such row.
            if (discount > 100 || discount < 0) {
                ToastHelper.showToast(context, R.string.pos_promotion_discount_must_not_be_out_of_range)
                return null
            }
            data.add(
                    BundleDiscountEntity(level, qty, discount)
            )
        }
        // Sorting by quantity lets the check below compare neighbouring tiers even when the rows
        // are out of order.
        if (data.size > 1) {
            data.sortBy { it.quantity }
        }

        for (i in data.indices) {
            // Each tier's discount must not exceed the one before it. Sorted discounts 100, 95, 97
            // fail at index 2 because 97 > 95, and that row's field is highlighted. Equal
            // neighbours pass.
            if (i != 0 && data[i].discount > data[i - 1].discount) {
                val findRuleView = findRuleView(data[i])
                ToastUtil.highlightError(findRuleView?.findViewById<EditText>(R.id.et_discount))
                ToastHelper.showToast(context, R.string.pos_promotion_discount_lower_than_before_level)
                return null
            }
        }

        return data
    }

    /**
     * Finds the row whose tag entity has the same quantity as the given entity, searching children
     * from index 1. On duplicates the first match wins, and it returns null when nothing matches.
     */
    private fun findRuleView(entity: BundleDiscountEntity): View? {
        var targetView: View? = null
        ll_discount_rule.let {
            val views = mutableListOf<View>()
            for (i in 1 until it.childCount) {
                views.add(it.getChildAt(i))
            }
            for (view in views) {
                // Every row gets its tag when it is created, so the cast reads the entity set at
                // that point rather than the current field values.
                val tag = view.tag as BundleDiscountEntity
                if (tag.quantity == entity.quantity) {
                    targetView = view
                    break
                }
            }
        }
        return targetView
    }
}
