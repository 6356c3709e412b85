/*
 * Shows a dialog that asks the user to bind or upgrade an account, with a title, an HTML message
 * and a QR code for a page to open on a phone. Each helper creates one dialog lazily and reuses
 * it, so calling showUpgrade again while the dialog is open updates its content in place. dismiss
 * closes the dialog only if it exists and is showing.
 */
package com.ixsalia.binding;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.QrCodeUtil;

/**
 * 账户绑定 / 升级提示：标题、说明，以及要在手机上打开的办理页面的二维码。
 */
public class BindingHelper {
    /** 提示类：可以关闭 */
    public static final int TYPE_NOTICE = 0;
    /** 必须办理：不能关闭，只能扫码办理 */
    public static final int TYPE_REQUIRED = 1;

    private final Activity activity;
    private BaseDialog dialog;

    public BindingHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param type    TYPE_NOTICE 或 TYPE_REQUIRED
     * @param message 说明，可以带 HTML 格式
     * @param url     办理页面地址，显示为二维码；为空时不显示二维码
     */
    public void showUpgrade(int type, String title, String message, String url) {
        // Nothing is shown on an activity that is already finishing.
        if (activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new BaseDialog(activity, R.layout.ui_binding_upgrade_dialog);
        }
        ((TextView) dialog.findViewById(R.id.ui_binding_title)).setText(title == null ? "" : title);
        ((TextView) dialog.findViewById(R.id.ui_binding_message)).setText(message == null ? "" : Html.fromHtml(message));
        ImageView qrView = dialog.findViewById(R.id.ui_binding_qrcode);
        int size = activity.getResources().getDimensionPixelSize(R.dimen.ui_binding_qrcode_size);
        // The QR view is hidden whenever no bitmap is produced, which includes a null or empty
        // url.
        Bitmap qrCode = TextUtils.isEmpty(url) ? null : QrCodeUtil.encodeQrBitmap(url, size, size);
        qrView.setImageBitmap(qrCode);
        qrView.setVisibility(qrCode == null ? View.GONE : View.VISIBLE);
        View closeView = dialog.findViewById(R.id.ui_binding_close);
        // Every type other than TYPE_REQUIRED can be closed; a required prompt hides the close
        // button and ignores the back key, and touching outside never cancels either type.
        boolean closable = type != TYPE_REQUIRED;
        closeView.setVisibility(closable ? View.VISIBLE : View.GONE);
        closeView.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            dialog.dismiss();
        });
        dialog.setCancelable(closable);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown only if it is not already visible, so repeated calls refresh the
        // same dialog.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
