/*
 * Handles product save and delete requests from the product screen. The work goes to a
 * DefaultProductUploader, which reports back through this class as its ProductSaveListener. Those
 * callbacks are relayed to the ProductCreateListener, and a successful create also triggers a
 * broadcast. uploadBarcode hands the saved product to BarcodeService for its background upload.
 */
package com.ixsalia.product.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import com.ixsalia.db.R;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.entity.ProductDialogEntity;
import com.ixsalia.product.BarcodeService;
import com.ixsalia.product.inventory.ProductUploader;
import com.ixsalia.product.inventory.impl.DefaultProductUploader;
import com.ixsalia.product.listener.ProductSaveListener;
import com.ixsalia.product.ui2.ProductCreateListener;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.StringUtil;

public class ProductActionPresenter implements ProductSaveListener {
    private ProductUploader service;
    private Activity activity;
    private ProductCreateListener callback;
    private ConfirmDialog deleteDialog;
    private String deleteCode;

    public ProductActionPresenter(Activity origin, ProductCreateListener callback) {
        activity = origin;
        this.callback = callback;
        service = new DefaultProductUploader(activity, this);
    }

    /**
     * Exceptions from the uploader are printed and swallowed, so the caller gets no failure
     * signal; saveProduct behaves the same way.
     */
    public void saveProductWithFlag(boolean isProductChecked, ProductDialogEntity entity) {
        try {
            service.uploadWithFlag(isProductChecked, entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDeleteDialog(String code) {
        ConfirmDialog dialog = buildDeleteDialog(code);
        dialog.show();
    }

    /**
     * The dialog is built once and reused. deleteCode is overwritten on every call, so the
     * positive button acts on the code from the latest showDeleteDialog.
     */
    private ConfirmDialog buildDeleteDialog(String code) {
        deleteCode = code;
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(activity, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onPositive() {
                    try {
                        // The code is read when the button is pressed, not when the dialog was
                        // first built.
                        service.uploadByCode(deleteCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNeutral() {
                }

                @Override
                public void onNegative() {
                    deleteDialog.cancel();
                }
            });
            SpannableStringBuilder spannableStringBuilder = StringUtil.createSpannable(
                    activity.getString(R.string.pos_product_delete_content),
                    activity.getString(R.string.pos_product_delete_part));
            deleteDialog.setMessage(spannableStringBuilder);
        }
        return deleteDialog;
    }

    public void saveProduct(ProductDialogEntity model) {
        try {
            service.uploadProduct(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        //暂无加载提示必要
    }

    @Override
    public void onCreateProductSuccess(ProductEntity productEntity) {
        callback.onCreateProductSuccess(productEntity);
        // The broadcast is sent after the callback, so registered receivers of this action learn
        // that product data changed.
        activity.sendBroadcast(new Intent("pos_activity_change_data_product"));
    }

    @Override
    public void onAfterCreateBarcodeScaleAttribute(ProductDialogEntity result) {
        callback.onAfterCreateBarcodeScaleAttribute(result);
    }

    /**
     * Returns at once; the lookup and any upload run on BarcodeService's own thread.
     */
    public void uploadBarcode(ProductEntity productEntity) {
        BarcodeService.getInstance(activity)
                .uploadProductBarcode(productEntity);
    }
}
