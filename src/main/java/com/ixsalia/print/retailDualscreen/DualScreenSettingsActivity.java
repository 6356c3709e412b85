/*
 * Edits the customer-display settings kept in PosPreferenceManager and manages the uploaded
 * slideshow images. The two checkboxes write their preference on every change. The image grid is
 * refilled from disk by loadImages at creation, after a confirmed delete and after a picked image
 * is copied in. This way the list follows the upload folder instead of being patched in place.
 */
package com.ixsalia.print.retailDualscreen;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.preference.PosPreferenceManager;
import com.ixsalia.print.dualscreen.GridViewWithinScrollView;
import com.ixsalia.print.dualscreen.ImageDialog;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.ui.layout.CheckBoxLayoutInMainSetting;
import com.ixsalia.util.common.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 副屏设置：副屏标题、是否自动显示购物车商品和商品的第二名称，以及副屏轮播的图片
 * （存在副屏服务读取的目录 dualscreen/upload 里，点图片查看，长按删除）。
 */
public class DualScreenSettingsActivity extends ActivityRoot {
    private static final int REQUEST_CODE_IMAGE = 1;

    /**
     * The image files currently in the grid, in the order QrCodeInfo lists them.
     */
    private ArrayAdapter<File> imageAdapter;
    private File imageDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_dual_screen_settings);
        setTitleTextView(R.string.printer_page_screen);
        PosPreferenceManager preferences = new PosPreferenceManager(this);
        EditText titleEdit = findViewById(R.id.et_dual_screen_title);
        titleEdit.setText(preferences.getDualScreenTitle());
        // The title is trimmed and saved only here, so leaving the screen without tapping save
        // drops the edit.
        setTitleTextViewRight(com.ixsalia.meituan.R.string.pos_save, v -> {
            TrackViewHelper.trackViewOnClick(v);
            preferences.setDualScreenTitle(titleEdit.getText().toString().trim());
            ToastUtil.INSTANCE.showToast(R.string.pos_toast_save_suc);
        });
        CheckBoxLayoutInMainSetting autoShow = findViewById(R.id.cbl_dual_screen_auto_show);
        autoShow.setChecked(preferences.isAutoShowProducts());
        autoShow.setOnCheckedChangeListener((box, isChecked) -> preferences.setAutoShowProducts(isChecked));
        CheckBoxLayoutInMainSetting name2 = findViewById(R.id.cbl_dual_screen_name2);
        name2.setChecked(preferences.isShowProductName2());
        name2.setOnCheckedChangeListener((box, isChecked) -> preferences.setShowProductName2(isChecked));

        // files/dualscreen/upload, the subfolder of the service's image folder that QrCodeInfo
        // reads as its secondary group.
        imageDir = new File(new File(getFilesDir(), DualScreenService.IMAGE_DIR), QrCodeInfo.UPLOAD_DIR);
        int size = getResources().getDimensionPixelSize(R.dimen.dual_screen_image_size);
        // Layout id 0 is never inflated, because getView is overridden and builds or reuses a
        // plain ImageView.
        imageAdapter = new ArrayAdapter<File>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at a quarter of each side to save memory: a 1600x1200 photo becomes a
                // 400x300 bitmap, enough for a square thumbnail.
                options.inSampleSize = 4;
                try (InputStream in = new FileInputStream(getItem(position))) {
                    view.setImageBitmap(BitmapFactory.decodeStream(in, null, options));
                } catch (IOException e) {
                    view.setImageDrawable(null);
                }
                return view;
            }
        };
        GridViewWithinScrollView grid = findViewById(R.id.gv_dual_screen_images);
        grid.setAdapter(imageAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> new ImageDialog(this, imageAdapter.getItem(position)).show());
        // Returning true marks the long press as handled.
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(imageAdapter.getItem(position));
            return true;
        });
        findViewById(R.id.btn_dual_screen_add_image).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // The picked image comes back in onActivityResult under REQUEST_CODE_IMAGE.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_IMAGE);
        });
        loadImages();
    }

    // 副屏按文件名顺序轮播
    private void loadImages() {
        // QrCodeInfo gets the parent folder, and only its secondary (upload) group is shown; the
        // primary images in the parent cannot be edited here.
        QrCodeInfo info = QrCodeInfo.fromPath(imageDir.getParent());
        imageAdapter.clear();
        for (int i = 0; i < info.getSecondaryCount(); i++) {
            imageAdapter.add(info.getSecondaryFile(i));
        }
    }

    private void confirmDelete(File image) {
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // The list is rebuilt from disk right after, so the grid shows what is actually
                // left in the folder.
                image.delete();
                loadImages();
            }
        });
        dialog.setMessage(getString(R.string.dual_screen_image_delete));
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a content URI are ignored.
        if (requestCode == REQUEST_CODE_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            saveImage(data.getData());
            loadImages();
        }
    }

    private void saveImage(Uri uri) {
        // Creates files/dualscreen/upload on first use.
        imageDir.mkdirs();
        // Named by the current time in milliseconds with a .jpg suffix, so QrCodeInfo accepts it.
        // Timestamps of the same digit count sort by age, so new images go to the end of the
        // slideshow.
        File target = new File(imageDir, System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | NullPointerException e) {
            target.delete();
            ToastUtil.INSTANCE.showToast(R.string.dual_screen_image_failed);
        }
    }
}
