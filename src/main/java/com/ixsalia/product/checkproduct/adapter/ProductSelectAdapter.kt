/*
 * Backs a picker dialog's list with product SKUs, one row per item, showing name, color, size and
 * an optional barcode in the left text view. Rows are recycled through a ViewHolder kept in each
 * view's tag. A tap reports the row position to the selection listener, then may dismiss a dialog
 * attached through setDialog.
 */
package com.ixsalia.product.checkproduct.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ixsalia.db.entity.ProductSku
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.dialog.AccountPickerDialog

/**
 * 产品选择适配器
 */
class ProductSelectAdapter(
    mContext: Context,
    mlist: MutableList<ProductSku>,
    selectListeners: AccountPickerDialog.AccountSelectListener
)
    : BaseAdapter() {

    private val context: Context = mContext
    private val items: MutableList<ProductSku> = mlist
    private val selectListener: AccountPickerDialog.AccountSelectListener = selectListeners
    private var showLeftText = true
    private var showRightText = false
    /**
     * Optional; while null, taps still reach the listener but nothing is dismissed.
     */
    private var dialog: AccountPickerDialog<ProductSku>? = null

    fun setDialog(accountPickerDialog: AccountPickerDialog<ProductSku>) {
        dialog = accountPickerDialog
    }

    inner class ViewHolder {
        var leftText: TextView? = null
        var rightText: TextView? = null
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        // A fresh row is inflated and its two text views are looked up once; recycled rows reuse
        // the holder from their tag instead of calling findViewById again.
        if (convertView == null) {
            holder = ViewHolder()
            convertView = LayoutInflater.from(context).inflate(R.layout.pos_product_select_item, null)
            holder.leftText = convertView!!.findViewById(R.id.leftText) as TextView
            holder.rightText = convertView.findViewById(R.id.RightText) as TextView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // Set on every bind, not only at inflation, because a recycled view now stands for a
        // different position and the listener captures this one.
        convertView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                TrackViewHelper.trackViewOnClick(view)
                selectListener.onSelected(position)
                // When dialog is null the condition holds but the safe call does nothing, so
                // dismissal happens only for an attached dialog whose isDismissOnSelect returns
                // true.
                if (dialog == null || dialog!!.isDismissOnSelect())
                    dialog?.dismiss()
            }
        })
        val info = items[position]
        // 仅产品
        val barcode = if (TextUtils.isEmpty(info.barcode)) {
            ""
        } else {
            "/${info.barcode}"
        }
        // For name Tee, color Red, size M and barcode 123 this gives Tee(Red/M/123); with an empty
        // barcode it gives Tee(Red/M).
        holder.leftText!!.text = "${info.name}" +
                "(${info.color.name}" +
                "/${info.size.name}" +
                "${barcode})"
        holder.leftText!!.visibility = if (showLeftText) View.VISIBLE else View.GONE
        holder.rightText!!.visibility = if (showRightText) View.VISIBLE else View.GONE
        return convertView
    }

    override fun getItem(position: Int): ProductSku {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return 0.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }
}
