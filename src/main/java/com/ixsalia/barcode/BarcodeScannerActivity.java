/*
 * Scans one barcode with the camera and then finishes. The intent extra ScanBarcodeType decides
 * whether the decoded text is saved as a barcode result or as a product barcode result, in the
 * preference manager returned by RootApplication.getDbHelper(). The camera runs only between
 * onResume and onPause, and a light button toggles the flash.
 */
package com.ixsalia.barcode;

import android.os.Bundle;
import android.view.View;

import com.google.zxing.Result;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.infrastructure.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeScannerActivity extends ActivityRoot {
    public static final String ScanBarcodeType = "ScanBarcodeType";

    /** 条形码 */
    public static final int BarcodeType = 1;
    /** 商品条形码 */
    public static final int ProductBarcodeType = 2;

    /**
     * Any value other than BarcodeType, not only ProductBarcodeType, sends the result to
     * setProductBarcodeResult.
     */
    public int type = BarcodeType;
    private ZXingScannerView mScannerView;
    /**
     * Starts false, so the first tap on the light button turns the flash on.
     */
    private boolean mFlash;
    private ZXingScannerView.ResultHandler mResultHandler = new ZXingScannerView.ResultHandler() {
        @Override
        public void handleResult(Result rawResult) {
            // Preview is resumed with the same handler before saving, but finish() then closes the
            // screen after the first decoded code.
            mScannerView.resumeCameraPreview(mResultHandler);
            if(type == BarcodeType) {
                RootApplication.getDbHelper().setBarcodeResult(rawResult.getText()); // store the barcode result
            } else {
                RootApplication.getDbHelper().setProductBarcodeResult(rawResult.getText());
            }
            finish();
        }
    };

    private void toggleFlash() {
        mFlash = !mFlash;
        mScannerView.setFlash(mFlash);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        type = getIntent().getIntExtra(ScanBarcodeType, BarcodeType);
        setContentViewSetNoTitle( R.layout.activity_barcode_scanner);

        mScannerView = (ZXingScannerView) findViewById(R.id.scannerView);
        mScannerView.setResultHandler(mResultHandler);
        findViewById(R.id.light).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                toggleFlash();
            }
        });

    }

    @Override public void onPause() {
        super.onPause();
        mScannerView.stopCamera(); // Stop camera on pause
    }

    @Override public void onResume() {
        super.onResume();
        // The handler is set again on every resume, before the camera starts.
        mScannerView.setResultHandler(mResultHandler);
        mScannerView.startCamera(); // Camera on resume
    }

}
