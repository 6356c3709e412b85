/*
 * Shows a full-screen translucent dialog whose hint is HTML read from the database helper and
 * rendered with Html.fromHtml, with a single confirm button that logs the click before dismissing.
 */
package com.ixsalia.main.networklatency

import android.text.Html
import android.widget.TextView
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.ui.dialog.CustomDialog
import com.ixsalia.ui.dialog.WaitingDialog

class NetworkLatencyDialog(private val activity: ActivityRoot) :
    CustomDialog(activity, R.style.dialog_fullscreenTranslucent) {

    private var loadingDialog: WaitingDialog
    private var hintText: TextView? = null
    private var confirmButton: TextView? = null

    init {
        setContentView(com.ixsalia.rhodolite.R.layout.dialog_network_latency_solution)
        loadingDialog = WaitingDialog(activity).apply {
            setCancelable(false)
        }

        hintText = findViewById(com.ixsalia.rhodolite.R.id.tvNetworkHint)
        confirmButton = findViewById(com.ixsalia.rhodolite.R.id.tv_i_known)
        confirmButton?.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            dismiss()
        }
        // The hint is read once, in the constructor, so a later change to the stored hint only
        // appears in a newly created dialog.
        hintText?.text = Html.fromHtml(RootApplication.getDbHelper().networkLatencyHint)
    }
}
