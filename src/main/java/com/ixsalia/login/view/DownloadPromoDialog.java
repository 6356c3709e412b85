/*
 * Full-screen translucent dialog that shows a fixed QR code drawable with a close button. The
 * dialog builds its whole layout in the constructor, so it is ready to show right after
 * construction.
 */
package com.ixsalia.login.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixsalia.db.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ViewFinder;

/**
 * Full-screen translucent dialog showing a QR code image with a close button.
 */
public class DownloadPromoDialog extends Dialog {

    /** close button */
    private ImageButton btnClose;
    private ImageView ivQrCode;

    public DownloadPromoDialog(Context context) {
        // The fullscreen translucent style sets the dialog's window look before any content is
        // added.
        super(context, com.ixsalia.db.R.style.dialog_fullscreenTranslucent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏
        View view = LayoutInflater.from(context).inflate(com.ixsalia.rhodolite.R.layout.dialog_download_promote, null);
        setContentView(view);
        btnClose = (ImageButton) ViewFinder.findView(view, com.ixsalia.vip.R.id.btn_close);
        // The close button only dismisses the dialog, after the click is reported to tracking.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                DownloadPromoDialog.this.dismiss();
            }
        });
        //显示二维码
        ivQrCode = (ImageView) ViewFinder.findView(view, com.ixsalia.vip.R.id.iv_qrcode);
        // The image is a fixed drawable and is not generated at runtime.
        ivQrCode.setImageResource(R.drawable.pos_mobile_website);

        // A transparent window background lets the translucent style show through around the
        // inflated layout.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

}
