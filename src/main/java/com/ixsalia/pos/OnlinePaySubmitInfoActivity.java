/*
 * Shows the submission URL from the bindUrl extra as a QR code and lets the user poll the online
 * payment binding status. refreshStatus runs WalletService.queryBindResult on an IO thread and
 * passes the result to onStatus on the main thread. A positive status, or the later button, opens
 * PosDownloaderAfterLogin and closes this screen. A zero status keeps the user here and redraws
 * the QR code if the server returns a different URL. All queries go into one CompositeDisposable
 * that is disposed on destroy.
 */
package com.ixsalia.pos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixsalia.pos.model.onlinepay.BindResult;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.wallet.WalletService;

import java.util.EnumMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 在线支付进件: 显示店铺资料提交地址的二维码, 用手机扫码提交资料。
 * 提交后刷新状态, 已提交则进入数据下载页面; 也可以稍后再提交。
 * 参数 bindUrl: 提交地址
 */
public class OnlinePaySubmitInfoActivity extends ActivityRoot {

    private ImageView ivQrCode;
    private TextView tvStatus;
    private Button btnRefresh;
    private String bindUrl;
    /**
     * Holds every status query so onDestroy can dispose them. A disposed query no longer delivers
     * results to the views of a finished activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_online_pay_submit_info);
        setTitleTextView(R.string.submit_info_title);

        ivQrCode = findViewById(R.id.iv_submit_info_qr);
        tvStatus = findViewById(R.id.tv_submit_info_status);
        btnRefresh = findViewById(R.id.btn_submit_info_refresh);

        bindUrl = getIntent().getStringExtra("bindUrl");
        showQrCode();

        btnRefresh.setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            refreshStatus();
        });
        findViewById(R.id.btn_submit_info_later).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            toNext();
        });
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    private void showQrCode() {
        // With no URL the image is hidden but keeps its layout space, and a notice takes the place
        // of the status text.
        if (TextUtils.isEmpty(bindUrl)) {
            ivQrCode.setVisibility(View.INVISIBLE);
            tvStatus.setText(R.string.submit_info_no_url);
            return;
        }
        try {
            // The QR bitmap is square, with a side equal to this dimension resource in pixels.
            int size = getResources().getDimensionPixelSize(R.dimen.submit_info_qr_size);
            ivQrCode.setImageBitmap(createQrBitmap(bindUrl, size));
            ivQrCode.setVisibility(View.VISIBLE);
        } catch (WriterException e) {
            e.printStackTrace();
            ivQrCode.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 重新查询进件状态: 0 未提交, 大于 0 已提交, -1 查询失败
     */
    private void refreshStatus() {
        // The button stays disabled until a result or error arrives, so queries cannot overlap.
        btnRefresh.setEnabled(false);
        tvStatus.setText(R.string.submit_info_checking);
        disposables.add(Observable.fromCallable(WalletService::queryBindResult)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onStatus, e -> {
                    // An exception from the query re-enables the button and shows the same failure
                    // text as a negative status.
                    btnRefresh.setEnabled(true);
                    tvStatus.setText(R.string.submit_info_check_failed);
                }));
    }

    private void onStatus(BindResult result) {
        btnRefresh.setEnabled(true);
        // Example: status 2 moves on, 0 stays on this screen, and -1 shows the failure text.
        if (result.getStatus() > 0) {
            tvStatus.setText(R.string.submit_info_submitted);
            toNext();
        } else if (result.getStatus() == 0) {
            tvStatus.setText(R.string.submit_info_not_submitted);
            // Only a non-empty URL that differs from the current one is adopted and redrawn.
            if (!TextUtils.isEmpty(result.getBindUrl()) && !result.getBindUrl().equals(bindUrl)) {
                bindUrl = result.getBindUrl();
                showQrCode();
            }
        } else {
            tvStatus.setText(R.string.submit_info_check_failed);
        }
    }

    private void toNext() {
        // finish removes this screen, so Back from the next page does not return here.
        startActivity(new Intent(this, PosDownloaderAfterLogin.class));
        finish();
    }

    private static Bitmap createQrBitmap(String content, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-ASCII characters in the URL encode correctly, and a margin of 1 keeps the
        // blank border around the code narrow.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        // Row-major pixel array in which pixel (x, y) sits at y * size + x. With size 200, pixel
        // (3, 2) is index 403.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
