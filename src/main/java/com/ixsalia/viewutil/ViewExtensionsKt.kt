/*
 * View shortcuts that resolve string resources and install click handlers which track each click
 * first.
 */
package com.ixsalia.viewutil

import android.view.View
import androidx.annotation.StringRes

fun View.getString(@StringRes res: Int): String = resources.getString(res)

fun View.setOnClick(listener: (View) -> Unit) {
    setOnClickListener(ViewClickListener(listener))
}
