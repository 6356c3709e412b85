/*
 * Loads R.layout.pos_title into the custom title area, sets the title and the right-hand button
 * text, and returns the button so the page can attach its own click handler. bind is the only way
 * to create an instance.
 */
package com.ixsalia.commission

import android.app.Activity
import android.view.Window
import android.widget.TextView

/**
 * 提成规则列表的标题栏：装入窗口的自定义标题区（页面已 requestWindowFeature 并 setContentView），
 * 中间为标题，右边为"新增规则"按钮
 */
class CommissionRuleBinder private constructor(val createRuleButton: TextView) {

    companion object {
        fun bind(activity: Activity): CommissionRuleBinder {
            activity.window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.pos_title)
            activity.findViewById<TextView>(R.id.title_text).setText(R.string.commission_rule_setting)
            val button = activity.findViewById<TextView>(R.id.title_right_text)
            button.setText(R.string.add_commission_rule_setting)
            return CommissionRuleBinder(button)
        }
    }
}
