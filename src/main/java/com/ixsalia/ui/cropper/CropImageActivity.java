/*
 * Lets the user confirm a fixed crop of one image and writes the result at up to three sizes.
 * onCreate decodes the source down-sampled, computes the crop rectangle once and lays a dimming
 * overlay over the image. The rectangle is never changed afterwards, so the overlay only displays
 * it. On confirm, saveAndFinish cuts the rectangle out of the decoded bitmap, scales it for each
 * output path present in the launching intent, and returns the written paths with a success flag.
 */
package com.ixsalia.ui.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.util.common.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片裁剪：显示 PHOTO_CROP_SAVEPATH 的图片和裁剪框（FIX_ASPECT_RATIO 为 true 时是居中的最大正方形，
 * 否则是整张图），确定后把裁剪结果缩放保存到 PHOTO_CROP_SAVEPATH_160 / _320 / _800
 * （较长边为 160 / 320 / 800 像素的 JPEG），结果中 PHOTO_CROP_RESULT 为 true 并带回这些路径。
 */
public class CropImageActivity extends ActivityRoot {
    public static final String EXTRA_SOURCE = "PHOTO_CROP_SAVEPATH";
    public static final String EXTRA_FIX_ASPECT_RATIO = "FIX_ASPECT_RATIO";
    public static final String EXTRA_PATH_160 = "PHOTO_CROP_SAVEPATH_160";
    public static final String EXTRA_PATH_320 = "PHOTO_CROP_SAVEPATH_320";
    public static final String EXTRA_PATH_800 = "PHOTO_CROP_SAVEPATH_800";
    public static final String EXTRA_RESULT = "PHOTO_CROP_RESULT";
    /** 裁剪完成的结果码（取消为 RESULT_CANCELED） */
    public static final int RESULT_CROPPED = 13;

    /**
     * 裁剪 path 的图片，结果（较长边最多 800 像素）存回 path。
     */
    public static Intent starter(Context context, String path, boolean fixAspectRatio) {
        // Only the 800 path is filled in, and it equals the source, so confirming an intent from
        // starter overwrites the source file with one JPEG and writes no 160 or 320 file.
        return new Intent(context, CropImageActivity.class)
                .putExtra(EXTRA_SOURCE, path)
                .putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio)
                .putExtra(EXTRA_PATH_800, path);
    }

    /** 载入时图片较长边最多这么多像素 */
    private static final int MAX_DECODE_SIZE = 1600;

    private Bitmap bitmap;
    private Rect cropRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetNoTitle(R.layout.ui_crop_image);
        String source = getIntent().getStringExtra(EXTRA_SOURCE);
        // A missing path, an unreadable file or a zero size all end here with a toast and
        // RESULT_CANCELED.
        bitmap = TextUtils.isEmpty(source) ? null : decode(source);
        if (bitmap == null) {
            ToastUtil.INSTANCE.showToast(R.string.ui_crop_load_failed);
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        // Fixed ratio is the default when the extra is absent.
        boolean fixAspectRatio = getIntent().getBooleanExtra(EXTRA_FIX_ASPECT_RATIO, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (fixAspectRatio) {
            int side = Math.min(width, height);
            // Centres the largest square: a 1200 x 900 bitmap gives side 900, left 150 and top 0,
            // so the rectangle is (150, 0, 1050, 900).
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            cropRect = new Rect(left, top, left + side, top + side);
        } else {
            cropRect = new Rect(0, 0, width, height);
        }

        ImageView imageView = findViewById(R.id.ui_crop_image);
        imageView.setImageBitmap(bitmap);
        FrameLayout container = findViewById(R.id.ui_crop_container);
        container.addView(new CropFrameView(this, imageView, cropRect),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.ui_crop_cancel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.ui_crop_confirm).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            saveAndFinish(source);
        });
    }

    private void saveAndFinish(String source) {
        // Cuts from the decoded, possibly down-sampled bitmap, so the crop has at most the
        // resolution of the decoded image.
        Bitmap cropped = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        Intent result = new Intent();
        result.putExtra(EXTRA_SOURCE, source);
        boolean success = true;
        String[] keys = {EXTRA_PATH_160, EXTRA_PATH_320, EXTRA_PATH_800};
        int[] sizes = {160, 320, 800};
        for (int i = 0; i < keys.length; i++) {
            String path = getIntent().getStringExtra(keys[i]);
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            if (save(cropped, sizes[i], path)) {
                result.putExtra(keys[i], path);
            } else {
                success = false;
            }
        }
        // False if any requested size failed. Sizes that did save still carry their paths, failed
        // ones are left out, and the result code is RESULT_CROPPED either way.
        result.putExtra(EXTRA_RESULT, success);
        setResult(RESULT_CROPPED, result);
        finish();
    }

    private static boolean save(Bitmap cropped, int longSide, String path) {
        // Scales the longer side to exactly longSide, up or down: 1000 x 500 at 800 gives scale
        // 0.8 and 800 x 400, while a 400 x 400 crop at 800 is doubled.
        float scale = longSide / (float) Math.max(cropped.getWidth(), cropped.getHeight());
        // Keeps each side at least 1 px; for a 2000 x 5 crop at 160, the height would otherwise
        // round from 0.4 to 0.
        int width = Math.max(1, Math.round(cropped.getWidth() * scale));
        int height = Math.max(1, Math.round(cropped.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, width, height, true);
        File file = new File(path);
        File parent = file.getParentFile();
        // If the parent folder is missing and cannot be made, nothing is written and this size
        // counts as failed.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A bounds-only decode reads the size without allocating pixels; a non-positive size means
        // the file could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while halving still leaves the longer side at 1600 or more: 5000 x
        // 3000 gives sample 2 and a 2500 x 1500 bitmap, while a 3100 px side stays at sample 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_DECODE_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** 把裁剪框以外的部分调暗，裁剪框画白边 */
    private static class CropFrameView extends View {
        private final ImageView imageView;
        private final Rect cropRect;
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CropFrameView(Context context, ImageView imageView, Rect cropRect) {
            super(context);
            this.imageView = imageView;
            this.cropRect = cropRect;
            dimPaint.setColor(0x99000000);
            framePaint.setColor(0xFFFFFFFF);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Matrix matrix = new Matrix(imageView.getImageMatrix());
            // The image matrix maps bitmap pixels into the ImageView's content area. Adding the
            // padding gives the frame in the ImageView's coordinates, and the overlay then draws
            // it in its own.
            matrix.postTranslate(imageView.getPaddingLeft(), imageView.getPaddingTop());
            RectF frame = new RectF(cropRect);
            matrix.mapRect(frame);
            // Draws four strips around the frame: full width above and below it, and on the left
            // and right only between frame.top and frame.bottom, so no area is dimmed twice.
            canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
            canvas.drawRect(frame, framePaint);
        }
    }
}
