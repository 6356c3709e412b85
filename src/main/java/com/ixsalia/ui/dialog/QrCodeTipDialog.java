/*
 * Shows a fixed QR code image whose only control is a close button.
 */
package com.ixsalia.ui.dialog;

import android.content.Context;
import android.widget.ImageView;

import com.ixsalia.infrastructure.R;

/**
 * 扫码提示：显示手机版网址的二维码，提示用手机扫码。
 */
public class QrCodeTipDialog extends BaseDialog {

    public QrCodeTipDialog(Context context) {
        super(context, R.layout.ui_qrcode_tip_dialog);
        ImageView qrCode = contentView.findViewById(R.id.qrcode_tip_image);
        qrCode.setImageResource(com.ixsalia.db.R.drawable.pos_mobile_website);
        // The close button only dismisses the dialog.
        contentView.findViewById(R.id.qrcode_tip_close).setOnClickListener(v -> dismiss());
    }
}
