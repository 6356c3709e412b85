/*
 * Static notice that reuses the certification layout with a fixed title and message, hides the QR
 * image and only dismisses on OK; it makes no network request.
 */
package com.ixsalia

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.dialog.BaseDialog

/**
 * 连锁店未开通移动支付时的提示: 收款账户由总部统一开通
 */
class ChainMobilePayBindHintDialog(context: Context) : BaseDialog(context, R.layout.dialog_merchant_certification) {

    init {
        contentView.findViewById<TextView>(R.id.tv_certification_title).setText(R.string.chain_pay_bind_title)
        contentView.findViewById<TextView>(R.id.tv_certification_message).setText(R.string.chain_pay_bind_message)
        // Hidden because this notice has no certification address to encode.
        contentView.findViewById<View>(R.id.iv_certification_qr).visibility = View.GONE
        contentView.findViewById<View>(R.id.btn_certification_ok).setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            dismiss()
        }
    }
}
