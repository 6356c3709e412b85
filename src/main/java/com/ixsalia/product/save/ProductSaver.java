/*
 * Saves products to the local database through RetailProductBusinessModel, and keeps the extension
 * data in ProductExtModel alongside it. When the barcode scale is enabled both globally and on the
 * product, it pushes a scale entity through ScaleManager and shows a confirm dialog if the push
 * fails. It reports progress and results to ProductSaveListener. When the network is available and
 * sync is enabled, it starts a ProductSyncThread per product. RemoteProductSaver calls these
 * methods after the server accepts a change, and LocalProductSaver calls them directly.
 */
package com.ixsalia.product.save;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.inventory.ProductUploader;
import com.ixsalia.product.listener.ProductSaveListener;
import com.ixsalia.product.models.ProductExtModel;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.setting.scale.activty.BarcodeScaleProductListActivity;
import com.ixsalia.setting.scale.entity.BarScaleProductEntity;
import com.ixsalia.setting.scalesync.ScaleSendCallback;
import com.ixsalia.setting.scalesync.ScaleManager;
import com.ixsalia.config.AppSettings;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.List;

public class ProductSaver implements ProductUploader {

    /**
     * Created on the first scale-send failure, then reused for later failures.
     */
    protected ConfirmDialog dialog;

    protected Activity activity;

    /**
     * Receives loading toggles, scale-attribute notices and the created product.
     */
    protected ProductSaveListener callback;

    public ProductSaver(Activity activity, ProductSaveListener callback) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public NetworkResponse3 uploadProducts(List<ProductDialogEntity> productEntityList, boolean isPrint) {
        RetailProductBusinessModel model = new RetailProductBusinessModel(activity);
        ProductExtModel productExtModel = new ProductExtModel(activity);
        boolean status = false;
        boolean status2 = false;
        // Extension rows are written only when the main save succeeds, and the response is a
        // success only if both writes succeed.
        status = model.saveProducts(productEntityList, isPrint);
        if (status) {
            status2 = productExtModel.batchInsertExt(productEntityList);
            if (LQKConfiguration.getInstance().isSyncEnabled()) {
                //上传商品图片
                model.uploadProductImages(productEntityList);
            }
            //有网络且需要同步时，后台同步商品
            if (NetworkUtil.isNetworkAvailable(activity)) {
                if (LQKConfiguration.getInstance().isSyncEnabled()) {
                    for (ProductDialogEntity entity : productEntityList) {
                        // One sync thread per entity, with flags {1, 1} as for a single add.
                        new RetailProductBusinessModel.ProductSyncThread(activity, entity.getsProductID(), new int[]{1, 1}).start();
                    }
                }
            }
        }
        // The error message is read before the model is closed.
        String message = model.getErrorMessage();
        model.close();
        productExtModel.close();
        return new NetworkResponse3(status && status2, 0, message);
    }

    @Override
    public NetworkResponse3 uploadWithFlag(boolean isNetwork, ProductDialogEntity productDialogEntity) throws Exception {
        //本地保存
        RetailProductBusinessModel model = new RetailProductBusinessModel(activity);
        // Adds one product locally. The result of this add decides whether any further step runs.
        boolean status = model.addProduct(productDialogEntity);
        if (status) {
            boolean isBarcodeScale = productDialogEntity.isBarcodeScaleOpen();
            boolean isAddBarcodeScale = false;
            // A scale push needs both the global barcode-scale setting and the product's own scale
            // switch.
            if (LQKConfiguration.getInstance().isBarcodeScaleEnabled() && isBarcodeScale) {
                isAddBarcodeScale = true;
            }
            // The business model is closed here on success; the failure branch below closes it
            // only after reading its error message.
            model.close();
            ProductExtModel productExtModel = new ProductExtModel(activity);
            productExtModel.insertExtEntity(productDialogEntity);
            productExtModel.close();

            if (isAddBarcodeScale) {
                String plu = productDialogEntity.getPlu();
                String hotKey = productDialogEntity.getHotKey();

                BarScaleProductEntity scaleProductEntity;
                BarScaleProductEntity.Builder builder = new BarScaleProductEntity.Builder();
                builder.setBarcode(productDialogEntity.getsBarcode());
                builder.setName(productDialogEntity.getsProductName());
                // Price is formatted as text, while hot key, PLU and scale code are parsed to
                // numbers for the scale entity.
                String price = ToastUtil.formatNumber(productDialogEntity.getsPrice(), true, false);
                builder.setPrice(price);
                builder.setHotKey(ToastUtil.parseNumber(hotKey));
                builder.setPlu(ToastUtil.parseNumber(plu));
                builder.setScaleCode(ToastUtil.parseNumber(productDialogEntity.getScaleCode()));
                scaleProductEntity = builder.build();
                // Only failures are handled here: the overridden onFail passes msgId to the base
                // handler, then shows the scale-failure dialog.
                ScaleManager.getInstance(activity).sendProduct(productDialogEntity.getsProductID(), scaleProductEntity, new ScaleSendCallback() {
                    @Override
                    protected void onFail(int msgId) {
                        super.onFail(msgId);
                        showScaleDialog();
                    }
                });

                //创建条码秤属性，创建成功后回调
                callback.onAfterCreateBarcodeScaleAttribute(productDialogEntity);
            }

            if (status) {
                callback.onCreateProductSuccess(productDialogEntity.toProductEntity());
                //有网络且需要同步时，后台同步商品
                if (NetworkUtil.isNetworkAvailable(activity)) {
                    if (LQKConfiguration.getInstance().isSyncEnabled()) {
                        // Sync flags {1, 1} accompany an add, compared with {2, n} for an update.
                        new RetailProductBusinessModel.ProductSyncThread(activity, productDialogEntity.getsProductID(), new int[]{1, 1}).start();
                    }
                }
                return new NetworkResponse3(true, 0, "");
            }
            return  new NetworkResponse3(false, 0, "");
        } else {
            String message = model.getErrorMessage();
            model.close();
            return new NetworkResponse3(false, 0, message);
        }
    }

    @Override
    public NetworkResponse3 uploadByCode(String productid) throws Exception {
        RetailProductBusinessModel model = new RetailProductBusinessModel(activity);
        // The ID is parsed with Long.parseLong, so a non-numeric value such as "12a" throws
        // NumberFormatException to the caller before anything is deleted.
        boolean status = model.deleteProduct(Long.parseLong(productid));
        model.close();
        return new NetworkResponse3(status, 0, "");
    }

    @Override
    public NetworkResponse3 uploadProduct(ProductDialogEntity productDialogEntity) throws Exception {
        RetailProductBusinessModel model = new RetailProductBusinessModel(activity);
        ProductExtModel productExtModel = null;
        try {
            // A same-name product stops the update before any transaction or extension model is
            // opened, and returns the model's error message.
            boolean nameBoolean = model.hasSameNameProduct(productDialogEntity); // 存在同名商品

            if (nameBoolean) {
                return new NetworkResponse3(false, 0, model.getErrorMessage());
            } else {
                productExtModel = new ProductExtModel(activity);
                boolean status = false;
                boolean status2 = false;
                // Every later write runs inside this transaction. It is committed only if
                // setTransactionSuccessful is reached; the finally block ends it on every exit
                // path.
                model.beginTransaction();
                status = model.updateProduct(productDialogEntity);
                String productId = productDialogEntity.getsProductID();
                if (status) {
                    // 1 means the extension row was inserted and 2 means it was updated. It is
                    // sent to the sync thread as {2, productExtType}, so an existing row gives {2,
                    // 2}.
                    int productExtType = 1;
                    boolean isBarcodeScale = productDialogEntity.isBarcodeScaleOpen();
                    boolean isAddBarcodeScale = false;
                    if (LQKConfiguration.getInstance().isBarcodeScaleEnabled() && isBarcodeScale) {
                        isAddBarcodeScale = true;
                    }
                    //保存产品扩展信息
                    if (productExtModel.hasProductExt(productId)) {
                        status2 = productExtModel.updateExtFields(productDialogEntity);
                        productExtType = 2;
                    } else {
                        status2 = productExtModel.insertExtEntity(productDialogEntity);
                    }
                    if (isAddBarcodeScale) {
                        BarScaleProductEntity scaleProductEntity;
                        BarScaleProductEntity.Builder builder = new BarScaleProductEntity.Builder();
                        builder.setBarcode(productDialogEntity.getsBarcode());
                        builder.setName(productDialogEntity.getsProductName());
                        String price = ToastUtil.formatNumber(productDialogEntity.getsPrice(), true, false);
                        builder.setPrice(price);
                        builder.setHotKey(ToastUtil.parseNumber(productDialogEntity.getHotKey()));
                        builder.setPlu(ToastUtil.parseNumber(productDialogEntity.getPlu()));
                        builder.setScaleCode(ToastUtil.parseNumber(productDialogEntity.getScaleCode()));
                        scaleProductEntity = builder.build();

                        //创建条码秤属性，创建成功后回调
                        callback.setLoading(false);
                        // When sending is disabled in AppSettings, nothing goes to the scale, but
                        // onAfterCreateBarcodeScaleAttribute is still called.
                        if (!AppSettings.getInstance().isScaleSendDisabled()) {
                            ScaleManager.getInstance(activity).sendProduct(productId, scaleProductEntity, new ScaleSendCallback() {
                                @Override
                                protected void onFail(int msgId) {
                                    super.onFail(msgId);
                                    showScaleDialog();
                                }

                                @Override
                                protected void onFinish(int msgId) {
                                    super.onFinish(msgId);
                                    callback.setLoading(true);
                                }
                            });
                        }
                        callback.onAfterCreateBarcodeScaleAttribute(productDialogEntity);
                    } else {
                        //开启了条码秤时，更新数据库中商品的条码秤状态
                        if (LQKConfiguration.getInstance().isBarcodeScaleEnabled()) {
                            // With the scale enabled globally but off for this product, the
                            // extension fields are saved with "0" and 0. This result replaces
                            // status2. With the scale disabled globally, status2 keeps the result
                            // of the extension save above.
                            status2 = productExtModel.saveExtFieldsAndSync(productId, null, "0", 0);
                        }
                    }
                    // A false status2 skips the commit. The method then leaves the try block
                    // without returning and falls through to the failure response at the end.
                    if (status2) {
                        model.setTransactionSuccessful();
                        //有网络且需要同步时，后台同步商品
                        if (NetworkUtil.isNetworkAvailable(activity)) {
                            if (LQKConfiguration.getInstance().isSyncEnabled()) {
                                new RetailProductBusinessModel.ProductSyncThread(activity, productId, new int[]{2, productExtType}).start();
                            }
                        }
                        return new NetworkResponse3(true, 0, "");
                    }
                } else {
                    return new NetworkResponse3(false, 0, model.getErrorMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception becomes a failure response carrying the exception's message, and the
            // finally block still closes both models.
            return new NetworkResponse3(false, 0, e.getMessage());
        } finally {
            if (productExtModel != null) {
                productExtModel.close();
            }
            model.endTransaction();
            model.close();
        }
        // Reached only when the product update succeeded but the extension write did not.
        return new NetworkResponse3(false, 0, "");
    }

    protected void showScaleDialog() {
        // The dialog appears only when the database helper's scale-failure dialog flag is on.
        if (RootApplication.getDbHelper().isScaleFailDialogEnabled()) {
            if (dialog == null) {
                // Built with the application context rather than the activity, and given a
                // system-alert window type.
                dialog = new ConfirmDialog(activity.getApplicationContext(), 2, dialogListener);
                dialog.setTitleText(activity.getString(R.string.crash_m_dialog_t));
                dialog.setMessageText(activity.getString(com.ixsalia.rhodolite.R.string.pos_dialog_hint_send_fail_product_to_scale));
                dialog.setRightButtonText(activity.getString(com.ixsalia.rhodolite.R.string.pos_dialog_send_fail_product_to_scale_right_text));
                dialog.setLeftButtonText(activity.getString(com.ixsalia.rhodolite.R.string.pos_dialog_send_fail_product_to_scale_left_text));
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            dialog.show();
        }
    }

    /**
     * Confirming informs the database helper, then opens the barcode scale product list. Closing
     * or cancelling does nothing.
     */
    private ConfirmDialog.ConfirmCallback dialogListener = new ConfirmDialog.ConfirmCallback() {

        @Override
        public void onConfirm() {
            RootApplication.getDbHelper().onOpenScaleProductList();
            Intent intent = new Intent(activity, BarcodeScaleProductListActivity.class);
            activity.startActivity(intent);
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onCancel() {
        }
    };
}
