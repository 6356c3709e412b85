/*
 * Lets a user fill a grid with product pictures, each taken with the camera or picked from images,
 * then cropped and uploaded in three sizes. Tapping the add cell or a picture opens the shared
 * actionDialog with a ProductPicture attached, and that picture's index names both the local crop
 * directory and the remote object path. Each chosen source starts an activity for result, and the
 * host must pass results to onActivityResult. That method chains pick or capture (codes 11 and 12)
 * into crop (13), and crop into an io-thread upload. The upload result is inserted into
 * PictureAdapter on the main thread.
 */
package com.ixsalia.main.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.entity.ProductPicture;
import com.ixsalia.pos.WeChatProductPreview;
import com.ixsalia.pos.server.config.ImageServerConfig;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.cropper.CropImageActivity;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;
import com.ixsalia.util.AppLog;
import com.ixsalia.util.DeviceUtil;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.QrCodeUtil;
import com.ixsalia.util.TemplateFileCopier;
import com.ixsalia.util.common.ToastUtil;
import com.ixsalia.util.transform.RoundedCornersTransformation;
import com.ixsalia.vip.R;

import cloud.storage.oss.OssClient;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import io.reactivex.Maybe;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Needs a context that is an Activity, because every camera, picker and crop request is started
 * through it with startActivityForResult.
 */
public class PictureUploadViewX extends FrameLayout {
    /**
     * Decides whether the menus list the take-photo item, and therefore whether selected indices
     * must be shifted by one.
     */
    private boolean hasCamera = false;
    private long productId;
    /**
     * Absolute path of the file the camera was told to write; it is read back when the capture
     * result arrives without a URI.
     */
    private String cameraImagePath;
    private View placeHolderView;
    /**
     * On API 19 and later, picking uses ACTION_GET_CONTENT and may return document URIs; below
     * that it uses ACTION_PICK against MediaStore.
     */
    private boolean documentPickerSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    private PictureAdapter adapter = new PictureAdapter();
    /**
     * One dialog serves both the add menu and the per-picture menu. Its attached item must be a
     * ProductPicture set before any path is built, since its index selects the directories.
     */
    private AccountPickerDialog actionDialog;
    /**
     * Inflated once and reused as the grid's add cell, so loadingView, found inside it, is the
     * single indicator shown while uploading.
     */
    private View addView;
    private View loadingView;

    public PictureUploadViewX(@NonNull Context context) {
        this(context, null);
    }

    public PictureUploadViewX(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureUploadViewX(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_picture_upload_view_x, this);
        addView = LayoutInflater.from(getContext()).inflate(R.layout.item_layout_picture_upload_view_add, null);
        // 判断是否具备相机功能
        hasCamera = DeviceUtil.hasCamera();
        // Must be found before initViews attaches the adapter, because getView on the add cell
        // touches loadingView.
        loadingView = addView.findViewById(com.ixsalia.db.R.id.product_loading);
        // initViews creates actionDialog, which showPictureOptions then fills; calling them the
        // other way round would dereference a null dialog.
        initViews();
        showPictureOptions();
    }

    private void initViews() {
        // Before the view is attached, getRootView() resolves to this view itself, so these
        // lookups search the layout just inflated into it.
        placeHolderView = getRootView().findViewById(R.id.ll_upload_place_holder);
        ImageView imageView = (ImageView) placeHolderView.findViewById(R.id.iv_assistant_download_url);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // The QR bitmap is sized from the ImageView's layout params and is set only when encoding
        // returns a bitmap.
        Bitmap imageBitmap = QrCodeUtil.encodeQrBitmap(getContext().getString(R.string.assistant_download_url), layoutParams.width, layoutParams.height);
        if (imageBitmap != null) {
            imageView.setImageBitmap(imageBitmap);
        }
        actionDialog = new AccountPickerDialog<>(getContext());
        GridView gridView = (GridView) getRootView().findViewById(R.id.gv_upload_images);
        gridView.setAdapter(adapter);
    }

    /**
     * Builds <external storage>/shopapp/crop_upload/<crop dir name>/<productId>/<picture index>/
     * and creates it if missing. It deletes any earlier _160, _320 and _800 files so old crops are
     * not taken as new output, then returns the paths keyed 160, 320 and 800. Example: product 42
     * with index 3 gives .../42/3/_160.jpg.
     */
    private Map<Integer, String> prepareCropPaths(String productId) {
        ProductPicture productPicture = (ProductPicture) actionDialog.getAttachedItem();
        String cropDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/shopapp/crop_upload/" + RootApplication.getDbHelper().getCropUploadDirName() + "/" + productId + "/" + productPicture.getIndex() + "/";
        File dir = new File(cropDirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String p160Path = cropDirPath + "_160.jpg";
        File file160 = new File(p160Path);
        if (file160.exists()) {
            file160.delete();
        }
        String p320Path = cropDirPath + "_320.jpg";
        File file320 = new File(p320Path);
        if (file320.exists()) {
            file320.delete();
        }
        String p800Path = cropDirPath + "_800.jpg";
        File file800 = new File(p800Path);
        if (file800.exists()) {
            file800.delete();
        }
        Map<Integer, String> cropPaths = new HashMap<>();
        cropPaths.put(160, p160Path);
        cropPaths.put(320, p320Path);
        cropPaths.put(800, p800Path);
        return cropPaths;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    /**
     * Copies the entries into the adapter's own list and refreshes the grid.
     */
    public void setPictures(List<ProductPicture> pictures) {
        adapter.replacePictures(pictures);
    }

    /**
     * Returns the adapter's live list; changes made through it do not trigger a grid refresh.
     */
    public List<ProductPicture> getPictures() {
        return adapter.pictures;
    }

    /**
     * Handles the add-menu choice. Without a network it only shows a toast, since the picture
     * could not be uploaded afterwards.
     */
    public void openPictureSource(int fromSource) {
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            ToastUtil.INSTANCE.showToast(getContext(), getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_upload_fail_network));
            return;
        }

        // 没有相机时选项中没有拍摄项
        if (!hasCamera) {
            // Maps the lone pick item from 0 to 1, so case 0 always means camera and case 1 always
            // means picking.
            fromSource++;
        }
        switch (fromSource) {
            case 0:
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // The camera writes to _origin.jpg in the attached picture's directory; the path
                // is kept because the result Intent may carry no URI.
                File file = new File(getOriginPath(productId + ""));
                cameraImagePath = file.getAbsolutePath();
                Uri uri = Uri.fromFile(file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // When DeviceUtil.isIntentAvailable reports false, a no-capture toast is shown
                // instead of starting the camera.
                if (DeviceUtil.isIntentAvailable(getContext(), intent)) {
                    ((Activity) getContext()).startActivityForResult(intent, 12);
                } else {
                    DeviceUtil.showToast(com.ixsalia.db.R.string.pos_no_capture);
                }
                break;
            case 1:
                // Both picker variants use request code 11; onActivityResult resolves the returned
                // URI either as a document or as a plain content URI. A failure to start the
                // picker is printed and swallowed.
                if (documentPickerSupported) {
                    try {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        ((Activity) getContext()).startActivityForResult(i, 11);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Intent i = new Intent(Intent.ACTION_PICK, null);
                        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        ((Activity) getContext()).startActivityForResult(i, 11);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    // 裁剪图片
    private void startCrop(String filePath) {
        // Launches CropImageActivity on the copied source file under request code 13, with a fixed
        // aspect ratio and three freshly cleared target paths. onActivityResult reads the same
        // extra names from the crop result.
        Intent intent = new Intent();
        intent.setClass(getContext(), CropImageActivity.class);

        Map<Integer, String> cropPaths = prepareCropPaths(productId + "");
        intent.putExtra("PHOTO_CROP_SAVEPATH", filePath);
        intent.putExtra("FIX_ASPECT_RATIO", true);
        intent.putExtra("PHOTO_CROP_SAVEPATH_160", cropPaths.get(160));
        intent.putExtra("PHOTO_CROP_SAVEPATH_320", cropPaths.get(320));
        intent.putExtra("PHOTO_CROP_SAVEPATH_800", cropPaths.get(800));
        ((Activity) getContext()).startActivityForResult(intent, 13);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns on cancel, or on any other non-OK result with no Intent. RESULT_CANCELED with
        // data returns, while RESULT_OK with null data continues, which the camera case relies on.
        if (resultCode != Activity.RESULT_OK && (data == null || resultCode == Activity.RESULT_CANCELED)) {
            return;
        }
        switch (requestCode) {
            case 11:
                //调用相册裁剪图片
                Uri imageUri = data.getData();
                // The picked image is first copied to the local origin file so cropping works on a
                // plain path; an empty return skips the crop.
                String filePath = copyImageFromUri(imageUri);
                if (!TextUtils.isEmpty(filePath)) {
                    startCrop(filePath);
                }
                break;
            case 12:
                //调用相机裁剪图片
                String path;
                // A camera given EXTRA_OUTPUT may return no URI, so the saved cameraImagePath is
                // used. When a URI is present, it is resolved to a file path the same way as a
                // picked image.
                if (data == null || data.getData() == null) {//拍照裁剪
                    if (TextUtils.isEmpty(cameraImagePath)) {
                        return;
                    }
                    path = cameraImagePath;
                } else {  //从相册选择裁剪
                    if (documentPickerSupported && DocumentsContract.isDocumentUri(getContext(), data.getData())) {
                        path = TemplateFileCopier.getDocumentPath(getContext(), data.getData());
                    } else {
                        path = TemplateFileCopier.getPath(getContext(), data.getData());
                    }
                }
                startCrop(path);
                break;
            case 13:
                //取得裁剪后的图片
                if (data.getAction() != null || data.getExtras() != null) {
                    boolean isSuccess = data.getBooleanExtra("PHOTO_CROP_RESULT", false);
                    String imgPath = data.getStringExtra("PHOTO_CROP_SAVEPATH");
                    String path160 = data.getStringExtra("PHOTO_CROP_SAVEPATH_160");
                    String path320 = data.getStringExtra("PHOTO_CROP_SAVEPATH_320");
                    String path800 = data.getStringExtra("PHOTO_CROP_SAVEPATH_800");

                    // Taken on the main thread before the upload starts; its index becomes the
                    // index of the inserted entry.
                    ProductPicture productPicture = (ProductPicture) actionDialog.getAttachedItem();
                    // Runs on an io thread. Each crop file that exists is uploaded, and when the
                    // client returns a non-empty URL the map stores the image host plus the object
                    // name, not the returned URL. Missing files or empty results leave that size's
                    // key out, and exceptions become onError.
                    Maybe.create((MaybeOnSubscribe<Map<Integer, String>>) s -> {
                                try {
                                    Map<Integer, String> map = new HashMap();
                                    OssClient client = new OssClient(getContext());
                                    ProductPicture attachedPicture = (ProductPicture) actionDialog.getAttachedItem();
                                    String url;
                                    // Example: product 42 with index 3 gives products/<upload
                                    // dir>/42/3/, so the 160 object is products/<upload
                                    // dir>/42/3/_160.jpg.
                                    String objectPath = "products/" + RootApplication.getDbHelper().getProductUploadDirName() + "/" + productId + "/" + attachedPicture.getIndex() + "/";
                                    if (!TextUtils.isEmpty(path160) && new File(path160).exists()) {
                                        String objectName = objectPath + "_160.jpg";
                                        url = client.upload(OssClient.BUCKET, objectName, path160);
                                        if (!TextUtils.isEmpty(url)) {
                                            map.put(160, ImageServerConfig.CURRENT.getImageHost() + objectName);
                                        }
                                    }
                                    if (!TextUtils.isEmpty(path320) && new File(path320).exists()) {
                                        String objectName = objectPath + "_320.jpg";
                                        url = client.upload(OssClient.BUCKET, objectName, path320);
                                        if (!TextUtils.isEmpty(url)) {
                                            map.put(320, ImageServerConfig.CURRENT.getImageHost() + objectName);
                                        }
                                    }
                                    if (!TextUtils.isEmpty(path800) && new File(path800).exists()) {
                                        String objectName = objectPath + "_800.jpg";
                                        url = client.upload(OssClient.BUCKET, objectName, path800);
                                        if (!TextUtils.isEmpty(url)) {
                                            map.put(800, ImageServerConfig.CURRENT.getImageHost() + objectName);
                                        }
                                    }
                                    s.onSuccess(map);
                                } catch (Exception e) {
                                    s.onError(e);
                                }
                            }
                    ).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe((Consumer<Disposable>) disposable -> {
                        loadingView.setVisibility(VISIBLE);
                    })
                            .doFinally(() -> {
                                loadingView.setVisibility(INVISIBLE);
                            })
                            .subscribe(cropPathMap -> {
                                        // A size that is missing or empty becomes an empty string.
                                        String url160 = cropPathMap.containsKey(160) && !TextUtils.isEmpty(cropPathMap.get(160)) ? cropPathMap.get(160) : "";
                                        String url320 = cropPathMap.containsKey(320) && !TextUtils.isEmpty(cropPathMap.get(320)) ? cropPathMap.get(320) : "";
                                        String url800 = cropPathMap.containsKey(800) && !TextUtils.isEmpty(cropPathMap.get(800)) ? cropPathMap.get(800) : "";
                                        // 有可用的图片地址
                                        if (!TextUtils.isEmpty(url160)) {
                                            // Inserts only when a 160 URL exists; the 320 and 800
                                            // URLs may be empty. insertPicture first drops any
                                            // entry with the same index, so a replaced picture
                                            // moves to the front: [A#5, B#7] with B replaced
                                            // becomes [B'#7, A#5].
                                            adapter.insertPicture(new ProductPicture(productId, productPicture.getIndex(), url160, url320, url800), 0);
                                        }
                                    },
                                    throwable -> {
                                        throwable.printStackTrace();
                                        // Any upload exception ends here with the network-failure
                                        // toast; nothing is added to the grid.
                                        ToastUtil.INSTANCE.showToast(getContext(), getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_upload_fail_network));
                                    }
                            );

                }
                break;
        }
    }

    /**
     * Resolves the URI to a file path and copies that file to the origin path. Returns the origin
     * path on success, or an empty string that tells the caller to skip cropping.
     */
    private String copyImageFromUri(Uri imageUri) {
        String filename;
        if (documentPickerSupported && DocumentsContract.isDocumentUri(getContext(), imageUri)) {
            filename = TemplateFileCopier.getDocumentPath(getContext(), imageUri);
        } else {
            filename = TemplateFileCopier.getPath(getContext(), imageUri);
        }
        AppLog.log("filename", "filename_uri->" + filename);
        String newPath = getOriginPath(productId + "");
        // 文件本身存在，并且文件复制成功
        if (filename != null && new File(filename).exists() && TemplateFileCopier.copyFile(filename, newPath)) {
            return newPath;
        } else if (filename == null) { // 文件不存在
            InputStream input;
            try {
                input = getContext().getContentResolver().openInputStream(imageUri);
                if (TemplateFileCopier.copyFile(input, newPath)) {// 直接通过imageUri复制文件成功，返回路径;
                    return newPath;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    @NonNull
    private String getOriginPath(String productId) {
        ProductPicture productPicture = (ProductPicture) actionDialog.getAttachedItem();
        String originPathDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/shopapp/crop_upload/" + RootApplication.getDbHelper().getCropUploadDirName() + "/" + productId + "/" + productPicture.getIndex() + "/";
        File dir = new File(originPathDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String originPath = originPathDir + "_origin.jpg";
        File originFile = new File(originPath);
        if (originFile.exists()) {
            originFile.delete();
        }
        return originPath;
    }

    /**
     * Restores the add-cell menu: two items with a camera, one without, plus a listener that
     * routes choices to openPictureSource. It is called again on each add tap because
     * PictureClickListener replaces the items and listener on the shared dialog.
     */
    private void showPictureOptions() {
        actionDialog.setTitleText(getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_title));
        if (hasCamera) {
            actionDialog.setItems(new String[]{getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_take),
                    getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_sel)});
        } else {
            actionDialog.setItems(new String[]{getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_sel)});
        }
        actionDialog.setOnItemSelectListener(new PictureUploadListener(this));
    }

    class ContentViewHolder {
        ImageView imageView;
    }

    class AddViewHolder {
        TextView textView;
    }

    /**
     * Shows the pictures, then one add cell while fewer than maxCount are present. The two view
     * types stop recycled cells from mixing: type 0 is the add cell and type 1 a picture.
     */
    class PictureAdapter extends BaseAdapter {
        private List<ProductPicture> pictures = new ArrayList<>();
        /**
         * Once the list reaches this size the add cell disappears; replacePictures does not
         * enforce it.
         */
        private int maxCount = 3;

        @Override
        public int getCount() {
            // Example: two pictures give three cells, the last being the add cell; three pictures
            // give three cells and no add cell.
            return isFull() ? pictures.size() : pictures.size() + 1;
        }

        @Override
        public ProductPicture getItem(int position) {
            // Returns null for the add cell, so callers must check the view type before using the
            // result.
            return getItemViewType(position) == 0 ? null : pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 occurs only at position pictures.size(), and only while the list is not full.
            return isFull() || position != pictures.size() ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ContentViewHolder contentViewHolder = null;
            AddViewHolder addViewHolder = null;

            if (convertView == null) {
                if (type == 0) {
                    // The add cell is always the single addView instance; its holder is created
                    // and its loading indicator hidden only when no recycled view is offered.
                    convertView = addView;
                    addViewHolder = new AddViewHolder();
                    addViewHolder.textView = convertView.findViewById(R.id.tv_pic_upload_view_add);
                    loadingView.setVisibility(INVISIBLE);
                    convertView.setTag(addViewHolder);
                } else {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_layout_picture_upload_view_content, null);
                    contentViewHolder = new ContentViewHolder();
                    contentViewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_pic_upload_view_content);
                    convertView.setTag(contentViewHolder);
                }
            } else {
                if (type == 0) {
                    addViewHolder = (AddViewHolder) convertView.getTag();
                } else {
                    contentViewHolder = (ContentViewHolder) convertView.getTag();
                }
            }

            if (type == 0) {
                addViewHolder.textView.setOnClickListener((v) -> {
                    TrackViewHelper.trackViewOnClick(v);
                    // A new entry uses the current time in milliseconds as its index, and that
                    // index then names its crop directory and object path.
                    ProductPicture productPicture = new ProductPicture(productId, System.currentTimeMillis(), "", "", "");
                    // Runs first because an earlier picture tap may have left the preview/delete
                    // menu on the shared dialog. The attached item is then set before show, so
                    // openPictureSource builds paths from it.
                    showPictureOptions();
                    actionDialog.setAttachedItem(productPicture);
                    actionDialog.show();
                });
            } else {
                String viewUrl = "";
                ProductPicture productPicture = getItem(position);
                // Local crop paths come from the picture's index and are used only when offline.
                Map<Integer, String> cropPaths = getCropPaths(productId + "", productPicture.getIndex());
                // Online loads the remote 160 URL; offline loads the local _160.jpg crop. Both
                // skip the memory and disk caches and use a random signature, so each bind reloads
                // the image instead of reusing a cached file at the same path.
                if (NetworkUtil.isNetworkAvailable(getContext())) {
                    String url = productPicture.getP160();
                    Glide.with(RootApplication.getInstance())
                            .load(url).transform(new RoundedCornersTransformation(RootApplication.getInstance(), 8)).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .signature(new ObjectKey(UUID.randomUUID().toString())).dontAnimate()
                            .placeholder(R.drawable.product_place_holder).into(contentViewHolder.imageView);
                    viewUrl = productPicture.getP800();
                } else {
                    Glide.with(RootApplication.getInstance())
                            .load(new File(cropPaths.get(160)))
                            .transform(new RoundedCornersTransformation(RootApplication.getInstance(), 8)).skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .signature(new ObjectKey(UUID.randomUUID().toString())).dontAnimate()
                            .placeholder(R.drawable.product_place_holder).into(contentViewHolder.imageView);
                    viewUrl = productPicture.getP800();
                }

                // Each bind gives the image a listener holding this picture and its 800 URL for
                // preview; hasCamera decides the menu's shape.
                contentViewHolder.imageView.setOnClickListener(new PictureClickListener(getItem(position).getProductId() + "", productPicture, viewUrl, contentViewHolder.imageView, hasCamera));
            }
            return convertView;
        }

        /**
         * Also toggles the empty-state placeholder: visible with no pictures, hidden otherwise.
         * Because getCount and getItemViewType call this, the placeholder follows every grid
         * refresh.
         */
        public boolean isFull() {
            if (pictures.isEmpty()) {
                placeHolderView.setVisibility(VISIBLE);
            } else {
                placeHolderView.setVisibility(GONE);
            }
            return pictures.size() >= maxCount;
        }

        public void replacePictures(List<ProductPicture> pictures) {
            this.pictures.clear();
            this.pictures.addAll(pictures);
            this.notifyDataSetChanged();
        }

        /**
         * Removes the first entry with the same index, not necessarily the same object. break
         * leaves the for-each loop before its iterator sees the changed list. A null argument is
         * ignored, and the grid is refreshed even when nothing matched.
         */
        public void removePicture(ProductPicture picture) {
            if (picture == null) return;
            for (ProductPicture pic : pictures) {
                if (pic.getIndex() == picture.getIndex()) {
                    pictures.remove(pic);
                    break;
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Ignored when the 160 URL is empty. Otherwise every entry with the same index is removed
         * through the iterator before inserting, so that index appears once afterwards; position
         * must be valid for the shortened list.
         */
        public void insertPicture(ProductPicture picture, int position) {
            if (!TextUtils.isEmpty(picture.getP160())) {
                Iterator<ProductPicture> iterator = pictures.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getIndex() == picture.getIndex()) {
                        iterator.remove();
                    }
                }
                pictures.add(position, picture);
                this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the menu for a tapped picture: take, pick, preview and delete with a camera, or pick,
     * preview and delete without one. It retargets the shared dialog to this picture.
     */
    class PictureClickListener implements OnClickListener {
        String productId = "0";
        Object pictureItem;
        String previewUrl;
        /**
         * Holds the hasCamera flag passed in; it decides whether the take item is listed and
         * whether indices shift.
         */
        boolean showPreview;

        public PictureClickListener(String productId, Object pictureItem, String previewUrl, ImageView ivContent, boolean hasCamera) {
            this.productId = productId;
            this.previewUrl = previewUrl;
            this.pictureItem = pictureItem;
            this.showPreview = hasCamera;
        }

        @Override
        public void onClick(View v) {
            TrackViewHelper.trackViewOnClick(v);
            actionDialog.setTitleText(getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_title));
            if (showPreview) {
                actionDialog.setItems(new String[]{getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_take),
                        getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_sel),
                        getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_preview),
                        getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_del)});
            } else {
                actionDialog.setItems(new String[]{getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_sel),
                        getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_preview),
                        getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_del)});
            }

            actionDialog.setOnItemSelectListener(new AccountPickerDialog.AccountSelectListener() {
                @Override
                public void onItemSelected(int item) {
                    if (!showPreview) {
                        // Without the take item, indices 0 to 2 become 1 to 3, so each case keeps
                        // one meaning across both menu shapes.
                        item++;
                    }
                    switch (item) {
                        case 0:// 拍摄
                            if (!NetworkUtil.isNetworkAvailable(getContext())) {
                                ToastUtil.INSTANCE.showToast(getContext(), getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_upload_fail_network));
                                return;
                            }

                            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                            // The origin path is built under this listener's productId string and
                            // the attached picture's index.
                            File file = new File(getOriginPath(productId));
                            cameraImagePath = file.getAbsolutePath();
                            Uri uri = Uri.fromFile(file);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            if (DeviceUtil.isIntentAvailable(getContext(), intent)) {
                                ((Activity) getContext()).startActivityForResult(intent, 12);
                            } else {
                                DeviceUtil.showToast(com.ixsalia.db.R.string.pos_no_capture);
                            }
                            break;
                        case 1: // 从相册中挑选
                            if (!NetworkUtil.isNetworkAvailable(getContext())) {
                                ToastUtil.INSTANCE.showToast(getContext(), getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_upload_fail_network));
                                return;
                            }

                            if (documentPickerSupported) {
                                //调用相册裁剪
                                try {
                                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                                    i.addCategory(Intent.CATEGORY_OPENABLE);
                                    i.setType("image/*");
                                    ((Activity) getContext()).startActivityForResult(i, 11);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                //调用相册裁剪
                                try {
                                    Intent i = new Intent(Intent.ACTION_PICK, null);
                                    i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                    ((Activity) getContext()).startActivityForResult(i, 11);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 2: // 预览
                            Intent it = new Intent();
                            it.setClass(getContext(), WeChatProductPreview.class);
                            // Preview opens the 800 URL chosen when the cell was bound.
                            it.putExtra("sImageExtraName", previewUrl);
                            getContext().startActivity(it);
                            break;
                        case 3: // 删除
                            // Removes by the attached item, which is the tapped picture set just
                            // before show.
                            adapter.removePicture((ProductPicture) actionDialog.getAttachedItem());
                            ToastUtil.INSTANCE.showToast(getContext(), getContext().getString(com.ixsalia.db.R.string.wechat_product_photo_del_success));
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onShowChanged(boolean isShowing) {
                    DialogHelper.onShowChanged(this, isShowing);
                }
            });
            // Attached before show so the chosen action's paths, crop target and deletion all use
            // this picture's index.
            actionDialog.setAttachedItem(pictureItem);
            actionDialog.show();
        }
    }

    /**
     * Same layout as prepareCropPaths, but for an explicit index and without creating directories
     * or deleting files; getView uses it only to read local crops.
     */
    private Map<Integer, String> getCropPaths(String productId, long index) {
        String p160Path;
        String p320Path;
        String p800Path;
        String cropDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/shopapp/crop_upload/" + RootApplication.getDbHelper().getCropUploadDirName() + "/" + productId + "/" + index + "/";
        p160Path = cropDirPath + "_160.jpg";
        p320Path = cropDirPath + "_320.jpg";
        p800Path = cropDirPath + "_800.jpg";

        Map<Integer, String> cropPaths = new HashMap<>();
        cropPaths.put(160, p160Path);
        cropPaths.put(320, p320Path);
        cropPaths.put(800, p800Path);
        return cropPaths;
    }
}
