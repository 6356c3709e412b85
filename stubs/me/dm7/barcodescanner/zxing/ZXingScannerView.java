// Stands in for me.dm7 barcodescanner's ZXingScannerView (not served by any registry here): a camera
// preview that decodes the frames with the served ZXing core and hands the first code it reads to
// the result handler, then waits until resumeCameraPreview asks for the next one.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "ZXingScannerView";

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final SurfaceView surfaceView;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Camera camera;
    private ResultHandler resultHandler;
    private boolean flash;
    private boolean surfaceReady;

    public ZXingScannerView(Context context) {
        this(context, null);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        // Only the preview surface is added here, whereas the library also lays a viewfinder
        // overlay over it.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** Opens the back camera and starts decoding; a device without a camera shows nothing. */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            // The camera is opened on the calling thread and no focus mode is set, whereas the
            // library opens it on a background thread and autofocuses.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.w(TAG, "no camera", e);
            camera = null;
        }
        if (camera == null) {
            return;
        }
        applyFlash();
        if (surfaceReady) {
            startPreview();
        }
    }

    public void stopCamera() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /** After a result was handled: decode the next frames for this handler. */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    public void setFlash(boolean flag) {
        flash = flag;
        applyFlash();
    }

    private void applyFlash() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            String mode = flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "flash not set", e);
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "preview not started", e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (resultHandler == null || data == null) {
            return;
        }
        Result result = null;
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The whole frame is decoded as it comes, unrotated and without an inverted retry,
            // whereas the library crops to the viewfinder and rotates frames in portrait.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            // no code in this frame
        } catch (ReaderException | RuntimeException e) {
            Log.d(TAG, "frame not decoded", e);
        } finally {
            reader.reset();
        }
        if (result == null) {
            camera.setOneShotPreviewCallback(this);
            return;
        }
        final Result found = result;
        final ResultHandler handler = resultHandler;
        // Unlike the library, which clears the handler and stops the preview before calling it,
        // the preview keeps running here and only further frame requests stop.
        mainHandler.post(() -> handler.handleResult(found));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
