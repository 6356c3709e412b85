/*
 * Two TextView extensions that set a form label, either with a red asterisk in front or as plain
 * text.
 */
package com.ixsalia.product.retail.product.clothes

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/**
 * 必填项的标签：文字前加红色 "*"
 */
fun TextView.setPrefixText(label: String) {
    val text = SpannableString("*$label")
    // The span covers only index 0 to 1, the asterisk, so the label keeps the view's normal
    // colour.
    text.setSpan(ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    setText(text)
}

/**
 * 非必填项的标签
 */
fun TextView.setNormalText(label: String) {
    text = label
}
