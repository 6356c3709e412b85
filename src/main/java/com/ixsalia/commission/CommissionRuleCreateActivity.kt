/*
 * Drives a screen that creates or edits a commission rule. It reads a rule and a create flag from
 * the launching intent and seeds the view model's originRuleRelay with that rule. Each input row
 * and dialog then pushes the user's choices into the view model's relays. The screen redraws its
 * rows from editableRuleRelay and reacts to result codes from messageRelay. Every subscriber is
 * attached before viewModel.bindSubscriptions() is called, and the view model is disposed in
 * onDestroy.
 */
package com.ixsalia.commission

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.container.LayoutLeftTextRightCheckbox
import com.ixsalia.ui.container.LayoutLeftTextRightEditText
import com.ixsalia.ui.container.LayoutLeftTextRightTextWithEntityDialog
import com.ixsalia.ui.dialog.ConfirmDialog
import com.ixsalia.ui.dialog.ItemActionDialog
import com.ixsalia.util.common.ToastUtil

class CommissionRuleCreateActivity : ActivityRoot() {
    /**
     * Built together with the screen object, before onCreate runs; onCreate feeds it and onDestroy
     * disposes it.
     */
    val viewModel = CommissionRuleViewModel(activity)
    /**
     * Lazy, so the dialog is only built on first use, which is the show-listener setup in
     * onCreate.
     */
    val commissionRatioDialog: CommissionRatioDialog by lazy { CommissionRatioDialog(activity) }
    val datePickerDialog by lazy { ItemActionDialog(activity) }
    /**
     * Assigned by initDeletableDialog during onCreate; the !! uses in the delete button handler
     * rely on that call having run first.
     */
    var deleteableDialog: ConfirmDialog? = null
    /**
     * Both the confirm and the delete callbacks call deleteRule, while cancel only closes the
     * dialog. The message joins the two strings with no separator.
     */
    private fun initDeletableDialog() {
        deleteableDialog = ConfirmDialog(activity, object : ConfirmDialog.ConfirmCallback {
            override fun onConfirm() = viewModel.deleteRule()
            override fun onCancel() = deleteableDialog!!.cancel()
            override fun onDelete() = viewModel.deleteRule()
        })
        deleteableDialog!!.setTitle(getString(R.string.printer_delete))
        deleteableDialog!!.setNegativeText(getString(R.string.if_cancel))
        deleteableDialog!!.setPositiveText(getString(R.string.confirm_delete))
        deleteableDialog!!.setMessage(getString(R.string.printer_delete) + getString(R.string.commission_rule_setting))
    }

    /**
     * Turns an rxbinding event into a plain string so it can be fed into the String relay for the
     * rule name.
     */
    private fun TextViewTextChangeEvent.stringValue() = text().toString()
    private fun toast(message: Int) = ToastUtil.showToast(activity, message)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewSetCustomTitle(R.layout.activity_commision_rule_create)
        // The caller must put a CommissionRuleInfo under COMMISSION_RULE_INFO; if the extra is
        // missing, this non-null cast throws.
        val ruleInfo = intent.getSerializableExtra(COMMISSION_RULE_INFO) as CommissionRuleInfo
        // A missing flag defaults to create mode, which hides the delete button and uses the "add"
        // title.
        val create = intent.getBooleanExtra(COMMISSION_CREATE, true)
        val deleteButton = findViewById<Button>(R.id.commission_rule_setting_delete)
        deleteButton.visibility = if (create) View.GONE else View.VISIBLE
        setTitleTextView(if (create) R.string.add_commission_rule_setting else R.string.edit_commission_rule_setting)
        // Seeded before any later line reads originRuleRelay.value, such as the staff preselection
        // and the time dialog callback.
        viewModel.originRuleRelay.accept(ruleInfo)
        // Saving only calls the view model. The outcome comes back as a code on messageRelay,
        // which is handled further down.
        setTitleTextViewRight(getString(R.string.save), false, {
            TrackViewHelper.trackViewOnClick(it)
            viewModel.saveRule()
        })
        commissionRatioDialog.setOnShowListener {
            // Refilled on every show with a new mutable list of the current editable rule's
            // ratios, so edits made in the dialog reach the rule only through the callback below.
            commissionRatioDialog.setRatios(viewModel.editableRuleRelay.value.specificRatios.toMutableList())
        }
        commissionRatioDialog.setCallback { ratios ->
            viewModel.specificRatiosRelay.accept(ratios)
            ratios.forEach { Log.i(COMMISSION_RULE_INFO, it.toString()) }
        }
        // The range picked in the date dialog is wrapped into a ValidateTime and pushed as the
        // rule's validity period.
        datePickerDialog.setListener { entity -> viewModel.validateTimeRelay.accept(ValidateTime(entity.startTime, entity.endTime)) }
        val ruleNameEditText = findViewById<LayoutLeftTextRightEditText>(R.id.commission_rule_setting_name)
        // rxbinding emits the current text when subscribed and again on every change, including
        // the setText call in the editable-rule observer.
        RxTextView.textChangeEvents(ruleNameEditText.editText).map { it.stringValue() }.subscribe(viewModel.commissionNameRelay)
        initDeletableDialog()
        findViewById<LayoutLeftTextRightTextWithEntityDialog>(R.id.commission_rule_setting_staff)
                .initDialog(true, true, viewModel.allUsers.value, { _, _, items -> viewModel.toApplicableStaffs(items) })
        findViewById<LayoutLeftTextRightTextWithEntityDialog>(R.id.commission_rule_setting_staff)
                .setSelectedItems(viewModel.toStaffIds(viewModel.originRuleRelay.value.applicableStaffs))
        findViewById<LayoutLeftTextRightTextWithEntityDialog>(R.id.commission_rule_setting_time)
                .initDialog(false, false, viewModel.cashierItems.value, { _, integers, items ->
                    // Position 0 applies the default time range at once; any other position opens the date picker
                    if (integers[0] != 0) {
                        // The picker is pre-filled with the original rule's start and end only
                        // when the rule has a validity period that is not unlimited; otherwise it
                        // keeps its own times.
                        viewModel.originRuleRelay.run {
                            if (value != null && value.validateTime != null && !CommissionRuleManager.isValidateTimeUnlimited(value)) {
                                datePickerDialog.setStartTime(value.validateTime.startTime)
                                datePickerDialog.setEndTime(value.validateTime.endTime)
                            }
                        }
                        // The chosen position is passed to the picker as its date type.
                        datePickerDialog.setDateType(integers[0])
                        datePickerDialog.show()
                    } else {
                        CommissionRuleManager.createDefaultDateSelectEntity().run { viewModel.validateTimeRelay.accept(ValidateTime(startTime, endTime)) }
                    }
                })
        findViewById<LayoutLeftTextRightTextWithEntityDialog>(R.id.commission_rule_setting_rule)
                .initDialog(true, false, viewModel.allRules.value, { _, _, items -> viewModel.calculateRuleRelay.accept(items[0] as CalculationRule) })
        findViewById<LinearLayout>(R.id.commission_rule_setting_ratio).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            commissionRatioDialog.show()
        }
        findViewById<LayoutLeftTextRightCheckbox>(R.id.commsision_rule_setting_enable).setOnCheckedChangeListener { button, isChecked ->
            TrackViewHelper.trackViewOnCheckedChanged(button, isChecked)
            // Toggling the checkbox pushes the new state; the observer below then shows or hides
            // the content block.
            viewModel.settingEnableRelay.accept(isChecked)
        }
        findViewById<Button>(R.id.commission_rule_setting_delete).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            deleteableDialog!!.show()
        }
        // Looked up once, as the right-hand text view inside the ratio row.
        val ratioTextView = findViewById<LinearLayout>(R.id.commission_rule_setting_ratio).run { findViewById<TextView>(R.id.item_layout_tv_right) }
        viewModel.editableRuleRelay
                .distinctUntilChanged { t1, t2 -> t1 == t2 }
                .subscribe {
                    if (it.enable) {
                        findViewById<LayoutLeftTextRightCheckbox>(R.id.commsision_rule_setting_enable).setChecked(true)
                        findViewById<LinearLayout>(R.id.commission_rule_setting_content).visibility = View.VISIBLE
                        findViewById<LayoutLeftTextRightEditText>(R.id.commission_rule_setting_name).setText(it.ruleName)
                        findViewById<LayoutLeftTextRightTextWithEntityDialog>(R.id.commission_rule_setting_staff).setRightText(CommissionRuleManager.getApplicableStaffNames(activity, it))
                        findViewById<LayoutLeftTextRightTextWithEntityDialog>(R.id.commission_rule_setting_time).setRightText(CommissionRuleManager.getValidateTimeText(activity, it))
                        findViewById<LayoutLeftTextRightTextWithEntityDialog>(R.id.commission_rule_setting_rule).setRightText(it.calculateRule.name)
                        ratioTextView.text = CommissionRuleManager.getRatioDescription(it, 1)
                    } else {
                        findViewById<LayoutLeftTextRightCheckbox>(R.id.commsision_rule_setting_enable).setChecked(false)
                        findViewById<LinearLayout>(R.id.commission_rule_setting_content).visibility = View.GONE
                    }
                }
        viewModel.applicableStaffsRelay.subscribe {
            // Keeps the staff dialog's preselection in step with the staff list held by the view
            // model.
            findViewById<LayoutLeftTextRightTextWithEntityDialog>(R.id.commission_rule_setting_staff).setSelectedItems(viewModel.toStaffIds(it))
        }
        viewModel.messageRelay.subscribe {
            with(viewModel) {
                // An unchanged rule closes the screen without a toast, and a successful save or
                // delete shows a toast and then closes it. Failures and name errors show a toast
                // and leave the screen open; codes not listed here are ignored.
                when (it.what) {
                    unchangedCode -> finish()
                    emptyNameCode -> toast(R.string.commission_name_can_not_be_empty)
                    duplicateNameCode -> toast(R.string.commission_name_already_be_existed)
                    saveSuccessCode -> {
                        toast(R.string.pos_save_success)
                        finish()
                    }
                    saveFailedCode -> toast(R.string.save_settings_failed)
                    deleteSuccessCode -> {
                        toast(R.string.pos_promotion_delete_success)
                        finish()
                    }
                    deleteFailedCode -> toast(R.string.pos_promotion_delete_fail)
                }
            }
        }
        // Called only after every subscriber above is attached.
        viewModel.bindSubscriptions()
        // In create mode this runs last, so the rule label shows the first entry of allRules. allRules must not
        // be empty, or this indexing throws.
        if (create) findViewById<LayoutLeftTextRightTextWithEntityDialog>(R.id.commission_rule_setting_rule).setRightText(viewModel.allRules.value[0].getTextOfDialogItem().toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the view model's subscriptions once the screen is destroyed.
        viewModel.dispose()
    }

    companion object {
        /**
         * Intent extra keys; COMMISSION_RULE_INFO also serves as the log tag for the ratio log
         * lines.
         */
        val COMMISSION_CREATE: String = "COMMISSION_CREATE"
        val COMMISSION_RULE_INFO: String = "COMMISSION_RULE_INFO"
    }
}
