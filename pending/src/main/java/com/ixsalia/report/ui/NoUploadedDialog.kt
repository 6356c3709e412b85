/*
 * Shows orders that have not been uploaded in a top-anchored dialog, with a list of at most 50
 * rows, a title giving the full count, and Cancel and Retry buttons. Retry first checks for a
 * network connection, then calls RealTimeSync.uploadPendingAsync. The listener's onProgress posts
 * success and failure counts into a lazily created progress dialog. When onFinished fires, both
 * dialogs close, a toast reports the outcome and onFileUpload is called. Cancel only closes the
 * dialog and calls onCancelListener.
 */
package com.ixsalia.report.ui

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixsalia.basic.RootApplication
import com.ixsalia.db.entity.OrderUploadEntity
import com.ixsalia.main.RealTimeSync
import com.ixsalia.report.adapter.NoUploadAdapter
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.util.NetworkUtil
import com.ixsalia.util.common.ToastUtil

class NoUploadedDialog(
    val notUploadedData: ArrayList<OrderUploadEntity>,
    context: Context,
    onFileUpload: () -> Unit,
    onCancelListener: () -> Unit
) : Dialog(context, com.ixsalia.db.R.style.pos_product_dialog) {

    // Only the latest 50 records are displayed
    val noUploadAdapter: NoUploadAdapter by lazy {
        // subList returns a view of the first 50 entries in list order, not a copy. For example,
        // 120 records show indices 0 to 49.
        val displayData = if (notUploadedData.size > 50) {
            notUploadedData.subList(0, 50)
        } else {
            notUploadedData
        }
        NoUploadAdapter(displayData)
    }

    // region Progress Dialog
    val showProgressDialog: ProgressDialog by lazy {
        // ProgressDialog.show both creates and displays the dialog. Because the property is lazy,
        // nothing appears until first access, which is the first progress update or the finish
        // callback.
        ProgressDialog.show(
            context,
            context.getString(R.string.auto_upload_notification_title),
            context.getString(R.string.auto_upload_notification_title)
        )
    }
    // endregion

    init {
        setContentView(R.layout.no_uploaded_dialog)

        val listView = findViewById<RecyclerView>(R.id.lv_no_upload_recording)
        listView.apply {
            adapter = noUploadAdapter
            layoutManager = LinearLayoutManager(context)
        }

        // Over 50 records, the count still uses the full size, and a note in full-width
        // parentheses is added. For example, 120 records give the 120-count text plus the note.
        val title = if (notUploadedData.size > 50) {
            "${context.getString(R.string.not_uploaded_transaction_successfully, notUploadedData.size)}" +
                    "（${context.getString(R.string.currently_only_supports_displaying_the_latest)}）"
        } else {
            context.getString(R.string.not_uploaded_transaction_successfully, notUploadedData.size)
        }
        findViewById<TextView>(com.ixsalia.db.R.id.tv_title).text = title

        findViewById<Button>(com.ixsalia.db.R.id.btn_cancel).setOnClickListener { view ->
            TrackViewHelper.trackViewOnClick(view)
            dismiss()
            // The dialog is dismissed before the callback runs, so the caller sees it already
            // closed.
            onCancelListener.invoke()
        }

        findViewById<Button>(com.ixsalia.db.R.id.btn_retry).setOnClickListener { view ->
            TrackViewHelper.trackViewOnClick(view)

            // Without a network, the click shows a toast and returns. The dialog stays open and no
            // upload starts.
            if (!NetworkUtil.isNetworkAvailable(RootApplication.getInstance())) {
                ToastUtil.showToast(R.string.pos_um_save_no_network)
                return@setOnClickListener
            }

            RealTimeSync.uploadPendingAsync(object : RealTimeSync.ProgressListener {
                override fun onFinished(defeatedUploadOrder: ArrayList<Long>, isSuccess: Boolean) {
                    // Both branches close the dialogs and call onFileUpload, so the caller
                    // refreshes whether the upload succeeded or not. Only the toast differs.
                    if (isSuccess) {
                        ToastUtil.showToast(R.string.auto_upload_success_info)
                        dismiss()
                        showProgressDialog.dismiss()
                        onFileUpload.invoke()
                    } else {
                        dismiss()
                        showProgressDialog.dismiss()

                        // When the upload fails but no order ids are reported, a generic message
                        // is shown. Otherwise the number of failed ids is shown, for example 3.
                        if (defeatedUploadOrder.isEmpty()) {
                            ToastUtil.showToast(R.string.auto_upload_success_info_1)
                        } else {
                            ToastUtil.showToastText(
                                context.getString(
                                    R.string.transaction_records_failed_to_upload,
                                    defeatedUploadOrder.size
                                )
                            )
                        }
                        onFileUpload.invoke()
                    }
                }

                override fun onProgress(isFinish: Boolean, success: Int, fail: Int) {
                    // post runs the update on the list view's UI thread, because the listener may
                    // call back from another thread.
                    listView.post {
                        showProgressDialog.setCancelable(true)
                        // The message puts the success and failure counts on two lines. For
                        // example, success 4 and fail 1 give "label:4\r\nlabel:1".
                        showProgressDialog.setMessage(
                            String.format(
                                "%s:%s\r\n%s:%s",
                                this@NoUploadedDialog.context.getString(com.ixsalia.vip.R.string.sync_auto_uplaod_success),
                                success,
                                this@NoUploadedDialog.context.getString(com.ixsalia.vip.R.string.sync_auto_uplaod_fail),
                                fail
                            )
                        )
                    }
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // window may be null, so layout changes are applied only when a window exists. The dialog
        // wraps its content horizontally and fills the screen vertically from the top.
        window?.apply {
            setGravity(Gravity.TOP)
            attributes = attributes.apply {
                width = WindowManager.LayoutParams.WRAP_CONTENT
                height = WindowManager.LayoutParams.MATCH_PARENT
            }
            setWindowAnimations(com.ixsalia.db.R.style.dialog_top)
        }
    }
}
