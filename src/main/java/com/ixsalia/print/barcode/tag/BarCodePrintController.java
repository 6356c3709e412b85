/*
 * Drives a barcode tag printing screen: it finds products by partial barcode, lets the user pick
 * one when several match, and asks for a current price on price-type-1 products. It then pushes
 * the chosen product and the latest scale weight into the TagPrintView preview. A ScaleModel is
 * created lazily in connectScale, and its listener writes each reading into the shared weight
 * field, which later product previews reuse. The host must call registerUsbReceiver before
 * onDestroy, because onDestroy unregisters the receiver without a check. onResume and onPause
 * toggle the resumed flag that gates USB reconnects.
 */
package com.ixsalia.print.barcode.tag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import com.ixsalia.db.PosConfiguration;
import com.ixsalia.db.R;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.main.scale.ScaleModel;
import com.ixsalia.print.ProductListAdapter;
import com.ixsalia.print.barcode.TagPrintView;
import com.ixsalia.print.selflabel.repository.TagTemplateReader;
import com.ixsalia.print.selflabel.repository.proxy.TagTemplateReaderProxy;
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSettingStore;
import com.ixsalia.product.clothessize.CheckProductReasonDialog;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.DialogHelper;
import com.ixsalia.util.ToastUtil;
import com.orhanobut.logger.Logger;

import hugo.weaving.DebugLog;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarCodePrintController {
    TagPrintView preview;
    ActivityRoot activity;
    private ScaleModel scaleManager;
    /**
     * True between onResume and onPause; the USB receiver reconnects the scale only while this is
     * set.
     */
    private boolean resumed;
    /**
     * Also passed to buildDialogItems, where it decides whether the picker's code column shows the
     * barcode or nSpareField3.
     */
    private boolean pendingWeigh;
    /**
     * Last weight the scale reported; it stays 0.0 until the first reading, and each product
     * preview uses whatever value it holds at that moment.
     */
    private double weight;
    private TagTemplateReader templateProvider;

    public BarCodePrintController(ActivityRoot context, TagPrintView preview) {
        this.preview = preview;
        this.activity = context;
        // The returned store is not kept here.
        BarCodeTagPrintSettingStore.getInstance(this.activity);
        templateProvider = new TagTemplateReaderProxy(activity);
    }

    public void onResume() {
        resumed = true;
        // connectScale runs on every resume while pendingWeigh is true, even if the scale is
        // already polling; in that case connectScale calls start() instead of connect.
        if (pendingWeigh) {
            connectScale();
        }
    }

    /**
     * onDestroy calls unregisterReceiver unconditionally, and Android throws
     * IllegalArgumentException for a receiver that was never registered, so this must run first.
     */
    public void registerUsbReceiver() {

        IntentFilter usbAttFilter = new IntentFilter();
        usbAttFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbAttFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        activity.registerReceiver(usbReceiver, usbAttFilter);
    }

    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Logger.d("USBReceiver %s", action);
            // Detach events pass the filter but fall through without any action here.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (PosConfiguration.getInstance().isUsbScaleEnabled()) {
                    Logger.d("重新连接通讯秤");
                    // An attach only reconnects if connectScale has already created the manager
                    // and the screen is resumed; otherwise the event is dropped.
                    if (scaleManager != null) {
                        if (resumed) {
                            scaleManager.connect("pos-USBReceiver");
                        }
                    }

                }
            }
        }
    };
    @DebugLog
    public void connectScale() {
        // The first call ever seeds the scale barcode settings: prefix "99", the format string,
        // and two weight and two price decimals. The flag makes every later call leave those
        // values as they are.
        if(!PosConfiguration.getInstance().isScaleDefaultsSet()) {
            PosConfiguration.getInstance().setScaleDefaultsSet(true);
            PosConfiguration.getInstance().setScaleBarcodePrefix( "99");
            PosConfiguration.getInstance().setScaleBarcodeFormat("ddssssszzzzzeeeeec");
            PosConfiguration.getInstance().setScaleWeightDecimals(2);
            PosConfiguration.getInstance().setScalePriceDecimals(2);
        }
        // The manager and its listener are built once, and every later call reuses them.
        if (scaleManager == null) {
            scaleManager = new ScaleModel(activity);
            scaleManager.setListener(new ScaleModel.ScaleModelListener() {
                @Override
                public void onScaleError(int status) {

                }

                @Override
                public void onWeightChanged(double weight) {
                    // Storing the reading here lets later onProductSelected calls preview with it,
                    // while refreshWeigh updates the preview right away.
                    BarCodePrintController.this.weight = weight;
                    preview.refreshWeigh(BarCodePrintController.this.weight);
                }

            });
        }
        boolean isUsbScalePresent = PosConfiguration.getInstance().isUsbScaleEnabled();
        boolean isBluetoothScalePresent = PosConfiguration.getInstance().isBluetoothScaleEnabled();
        // When not polling, Bluetooth wins if both scale types are enabled, and nothing connects
        // if neither is enabled. When already polling, start() is called instead of connect.
        if (!scaleManager.isPolling()) {
            if (isBluetoothScalePresent) {
                scaleManager.connect("clickWeighButton");
            } else if (isUsbScalePresent) {
                // Only the USB path marks the USB scale active in the configuration before
                // connecting.
                PosConfiguration.getInstance().setUsbScaleActive(true);
                scaleManager.connect("clickWeighButton");
            }
        } else {
            scaleManager.start();
        }
    }

    /**
     * Does nothing if connectScale never ran.
     */
    public void stopScale() {
        if (scaleManager != null) {
            scaleManager.releaseScale();
        }
    }

    public void onDestroy() {
        stopScale();
        activity.unregisterReceiver(usbReceiver);


    }

    public void onPause() {
        resumed = false;
    }

    public void setPendingWeigh(boolean weitForScale) {
        this.pendingWeigh = weitForScale;
    }

    public void searchProducts(String code) {
        //根据搜索进行查询
        RetailProductBusinessModel businessModel = new RetailProductBusinessModel(activity);
        // This replaces the products field on each search, and dialogListener maps a picked row
        // position to the same index here. For example, with three matches, row 2 selects
        // products.get(2).
        products = businessModel.queryByBarcodeLike(code, 0, 0, true);
        // Zero matches only shows a toast. One match is selected directly without a dialog, and
        // more open the picker.
        if (products.size() == 0) {
            //不存在产品
            ToastUtil.showShort(R.string.pos_product_code_no_product);
        } else if (products.size() == 1) {
            onProductSelected(products.get(0));
        } else {
            // pendingWeigh is passed as searchSpareField3, so in weigh mode the code column shows
            // nSpareField3 instead of the barcode.
            List<Map<String, Object>> dialogItems = buildDialogItems(products, pendingWeigh);

            ProductListAdapter price_list_adapter = new ProductListAdapter(activity, dialogItems, dialogListener);
            price_list_adapter.setPrimaryKey("name");
            price_list_adapter.setSecondaryKey("code");
            selectDialog = new AccountPickerDialog(activity);
            selectDialog.setWidthRatio(.4);
            selectDialog.setAdapter(price_list_adapter);
            selectDialog.setCancelableOutside(true);
            selectDialog.show();
        }
    }


    AccountPickerDialog selectDialog;
    AccountPickerDialog.AccountSelectListener dialogListener = new AccountPickerDialog.AccountSelectListener() {
        @Override
        public void onSelected(int position) {
            selectDialog.dismiss();
            onProductSelected(products.get(position));
        }

        @Override
        public void onDismiss(boolean byKeydown) {
            DialogHelper.applyDefault(this, byKeydown);
        }
    };
    ArrayList<ProductEntity> products;

    public void loadDefaultTemplate(){
        // The template is read on the io scheduler and delivered on the main thread. If none comes
        // back, the preview keeps its current default template.
        Maybe.fromCallable(() -> templateProvider.getTemplateById(PosConfiguration.getInstance().getDefaultTagTemplateId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(templateItem -> {
                    if(templateItem != null) {
                        preview.setDefaultTemplate(templateItem.entity);
                    }
                });

    }

    public void onProductSelected(ProductEntity product) {
        // For price type 1, the dialog opens prefilled with the current price. The lines after
        // this block still run at once with the old price, and onSubmit refreshes the preview
        // again with the new one.
        if (product.getPriceType() == 1) {
            CheckProductReasonDialog productDialog = new CheckProductReasonDialog(activity, String.valueOf(product.getPrice()), com.ixsalia.rhodolite.R.layout.dialog_barcode_tag_product);
            productDialog.showQty(activity.getString(com.ixsalia.rhodolite.R.string.current_price));
            productDialog.showDialog();
            productDialog.setListener(new CheckProductReasonDialog.ReasonListener() {
                // The dialog calls onSubmit only for a non-empty price; an empty one goes to
                // onEmptyInput alone and keeps the dialog open.
                @Override
                public boolean onSubmit(String[] inputNumbers) {
                    // The parsed price is written onto the passed entity, and the next line
                    // rebuilds the preview from it using the current weight.
                    product.setPrice(ToastUtil.parsePrice(inputNumbers[0]));
                    ToastUtil.show(activity, R.string.pos_product_updated);
                    preview.refreshNewProductPreview(weight, product);
                    return true;
                }

                @Override
                public void onEmptyInput() {
                    ToastUtil.showShort(com.ixsalia.rhodolite.R.string.pos_current_price_not_allow_empty);
                }
            });
        }
        // Runs for every product, whatever its price type, before any price is entered.
        preview.setSearchViewText(product.getName());
        preview.refreshNewProductPreview(weight, product);
    }

    /**
     * Builds one map per product with keys "name" and "code", matching the adapter keys set in
     * searchProducts. For barcode 6901, color Red and size M, the code is "6901 (Red/M)". Every
     * product needs clothes size info with a color and a size, or the chained getters throw a
     * NullPointerException.
     */
    private List<Map<String, Object>> buildDialogItems(ArrayList<ProductEntity> products, boolean searchSpareField3) {
        final List<Map<String, Object>> listTip = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < products.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            ProductEntity productEntity = products.get(i);
            map.put("name", productEntity.name);
            if (!searchSpareField3) {
                map.put("code", String.format("%s (%s/%s)", products.get(i).barcode, productEntity.getClothesSizeInfo().getColor().getName(),
                        productEntity.getClothesSizeInfo().getSize().getName()));
            } else {
                map.put("code", String.format("%s (%s/%s)", String.valueOf(productEntity.getnSpareField3()), productEntity.getClothesSizeInfo().getColor().getName(),
                        productEntity.getClothesSizeInfo().getSize().getName()));
            }
            listTip.add(map);
        }

        return listTip;
    }
}
