/*
 * Lets a user pick one product by search or several from a product list, previews a barcode tag
 * for the first chosen product, and sends one tag per chosen product to every configured tag
 * printer. Product lookups go through the BarCodeProductLookup presenter, which answers through
 * the BarcodeProductSelectView callbacks (setupData, showSelectDialog, clearView, showMsg). In
 * weigh mode a ScaleModel feeds weights into setPreview. setPreview rebuilds the preview and the
 * barcode that printing later reuses. The shared state in mTagEntities, barcode, mWeight, isWeight
 * and isMultilProduct is kept consistent by the search-field watcher, resetPreview and the
 * activity-result handler.
 */
package com.ixsalia.print.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.db.PosConfiguration;
import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.db.sync.DbSyncUtil;
import com.ixsalia.main.scale.ScaleModel;
import com.ixsalia.print.barcode.tag.BarCodeProductLookup;
import com.ixsalia.print.usage.PrintUsageHelper;
import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.monitor.PrintMonitor2;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSetting;
import com.ixsalia.print.usage.tag.model.BarCodeTagPrintSettingStore;
import com.ixsalia.print.util.UiThreadUtil;
import com.ixsalia.print.ProductListAdapter;
import com.ixsalia.product.clothessize.CheckProductReasonDialog;
import com.ixsalia.product.models.RetailProductBusinessModel;
import com.ixsalia.product.retail.RetailProductList;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.ViewFinder;
import com.ixsalia.ui.container.CheckContainer;
import com.ixsalia.ui.container.EditContainer;
import com.ixsalia.ui.container.ViewContainer;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.util.ActivityStartClickListener;
import com.ixsalia.util.BarcodeUtil;
import com.ixsalia.util.StringUtil;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.util.common.ToastHelper;
import com.orhanobut.logger.Logger;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Weigh mode and multi-select exclude each other: the weigh switch is refused while several
 * products are chosen, and the multi-select button is hidden while weighing.
 */
public class BarcodeTagActivity extends ActivityRoot implements BarcodeProductSelectView {

    /**
     * Price type value that makes setupData ask for the current price before previewing.
     */
    private static final int TEMPORARY_PRICE = 1;

    /**
     * View holder built in onCreate; every other method assumes it exists.
     */
    TagLayout content;
    BarCodeProductLookup mPresenter;

    /**
     * Latest scale reading, set by the scale listener and cleared to 0 by resetPreview; check()
     * refuses to print in weigh mode while it is not positive.
     */
    private double mWeight = 0;
    private String mWeightUnit;
    private ScaleModel scaleModel;
    /**
     * True only between onResume and onPause, so the USB receiver reconnects the scale only while
     * the screen is in the foreground.
     */
    private boolean resumed;
    private boolean needPause = true;
    /**
     * Mirrors the weigh switch and the saved preference; it selects the weighed price and scale
     * barcode in setPreview and in printing.
     */
    private boolean isWeight;
    /**
     * Set when the multi-select list returns products; cleared when the search text is emptied or
     * a single product is set.
     */
    private boolean isMultilProduct;
    private boolean isMemberDiscountOpen;
    /**
     * IDs returned by the multi-select list, passed back to it so its earlier selection is shown
     * again; emptied whenever the selection is reset.
     */
    private long[] productIDs = new long[0];
    private Context mContext;
    /**
     * Barcode shown in the preview, computed by setPreview; in weigh mode printing uses it instead
     * of each product's own barcode.
     */
    private String barcode;
    private BarCodeTagPrintSetting mPrintSetting;
    /**
     * Products to print, one tag each; the preview only renders the first entry.
     */
    private List<ProductEntity> mTagEntities = new ArrayList<ProductEntity>();

    // Request code for the multi-select product list
    private static final int SELECT_MULTIL_PRODUCT = 1002;

    // Request code for the tag print settings screen
    private static final int TAG_PRINT_SETTING = 1003;

    /**
     * Created by showSelectDialog; clearView dismisses it, so clearView needs showSelectDialog to
     * have run first.
     */
    AccountPickerDialog selectDialog;

    /**
     * Emptying the search text drops the whole selection (IDs, multi-select flag, entities,
     * weight), so setting the text to "" from code also resets the state.
     */
    TextWatcher product_query_Watcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (content.searchEdit.getText().toString().trim().length() == 0) {
                productIDs = new long[0];
                isMultilProduct = false;
                content.cleanButton.setVisibility(View.GONE);
                resetPreview();
            } else {
                content.cleanButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Only device-attached events act; detach events, which regUsbReceiver also subscribes to, are
     * only logged.
     */
    BroadcastReceiver USBReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d("USBReceiver %s", action);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (PosConfiguration.getInstance().isUsbScaleEnabled()) {
                    Logger.d("\u91cd\u65b0\u8fde\u63a5\u901a\u8baf\u79e4");
                    needPause = false;
                    // Skips the reconnect when no scale has been created yet or the activity is
                    // paused; onResume connects again in weigh mode.
                    if (BarcodeTagActivity.this.scaleModel != null && resumed) {
                        BarcodeTagActivity.this.scaleModel.connect("pos-USBReceiver");
                    }
                }
            }
        }
    };

    /**
     * Runs its checks in order and shows a toast for the first that fails: at least one product, a
     * positive weight in weigh mode, a copies count from 1 to 100, and at least one printer. For
     * example "3" passes the count check, while "0", "150" or an empty field show the copies
     * message.
     */
    private boolean check() {
        if (mTagEntities.size() == 0) {
            ToastUtil.showToast(R.string.pos_please_select_product_to_print);
            return false;
        }
        if (content.barcodeSwitch.checkBox.getView().isChecked() && mWeight <= 0) {
            ToastUtil.showToast(R.string.pos_product_no_weight);
            return false;
        }
        String copiesString = content.copiesLayout.editText.getView().getText().toString().trim();
        if (!TextUtils.isEmpty(copiesString)) {
            int copies = ToastUtil.parseInt(copiesString);
            if (copies != 0 && 100 >= ToastUtil.parseInt(copiesString)) {
                // This printer check reads PrintersProvider, while the print button sends jobs to
                // the printers listed in BarCodeTagPrintSettingStore.
                List<PrinterInfo> usedPrinters = PrintersProvider.getInstance(this).getPrinters();
                if (usedPrinters.size() == 0) {
                    ToastUtil.showMessage(getString(com.ixsalia.vip.R.string.printer_notify_usb_print_failed));
                    return false;
                }
                return true;
            }
        }
        ToastUtil.showMessage(getString(com.ixsalia.db.R.string.input_print_copies));
        return false;
    }

    /**
     * Creates the scale model on first use and starts weighing: a scale that is already polling is
     * restarted; otherwise the Bluetooth setting wins, then the USB setting; with neither enabled
     * nothing connects.
     */
    @DebugLog
    private void clickWeighButton() {
        // Apply default scale settings on first use
        if (!PosConfiguration.getInstance().isScaleDefaultsSet()) {
            PosConfiguration.getInstance().setScaleDefaultsSet(true);
            PosConfiguration.getInstance().setScaleBarcodePrefix("99");
            PosConfiguration.getInstance().setScaleBarcodeFormat("ddssssszzzzzeeeeec");
            PosConfiguration.getInstance().setScaleWeightDecimals(2);
            PosConfiguration.getInstance().setScalePriceDecimals(2);
        }
        if (scaleModel == null) {
            // The listener re-runs setPreview on every weight change, so the weighed price, weight
            // text and scale barcode follow the scale.
            scaleModel =new ScaleModel(this);
            scaleModel.setListener(new ScaleModel.ScaleModelListener() {

                @Override
                public void onWeightChanged(double mWeight) {
                    BarcodeTagActivity.this.mWeight = mWeight;
                    setPreview();
                }

                @Override
                public void onScaleError(int resultCode) {

                }
            });
        }

        boolean needAutoConnect = PosConfiguration.getInstance().isUsbScaleEnabled();
        boolean autoConnect = PosConfiguration.getInstance().isBluetoothScaleEnabled();
        if (!scaleModel.isPolling()) {
            if (autoConnect) {
                scaleModel.connect("clickWeighButton");
            } else {
                if (needAutoConnect) {
                    // Marks the USB scale active before connecting, which the Bluetooth path does
                    // not do.
                    PosConfiguration.getInstance().setUsbScaleActive(true);
                    scaleModel.connect("clickWeighButton");
                }
            }
        } else {
            scaleModel.start();
        }
    }

    /**
     * Switches between the tag preview and the no-data text depending on whether any product is
     * selected.
     */
    private void preview() {
        if (mTagEntities.size() == 0) {
            content.previewLayout.setVisibility(View.GONE);
            content.noDataText.setVisibility(View.VISIBLE);
        } else {
            content.previewLayout.setVisibility(View.VISIBLE);
            content.noDataText.setVisibility(View.GONE);
        }
    }

    private void regUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(USBReceiver, filter);
    }

    /**
     * Clears the selection and weight but keeps barcode and the preview texts; they are rebuilt on
     * the next setPreview.
     */
    private void resetPreview() {
        content.previewLayout.setVisibility(View.GONE);
        content.noDataText.setVisibility(View.VISIBLE);
        content.noBarcodeView.setVisibility(View.GONE);
        mWeight = 0;
        mTagEntities.clear();
    }

    private void setListener() {
        content.searchEdit.addTextChangedListener(product_query_Watcher);
        content.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Wraps the typed text in % on both sides, so "milk" is sent as "%milk%", together
                // with the weigh flag.
                mPresenter.searchProducts("%" + content.searchEdit.getText().toString() + "%", isWeight);
            }
        });
        content.cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                // Setting the text to "" also fires the search watcher, which resets the preview
                // again and clears the multi-select state.
                resetPreview();
                content.searchEdit.setText("");

            }
        });
        content.barcodeSwitch.checkBox.getView().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TrackViewHelper.trackViewOnCheckedChanged(buttonView, isChecked);
                // While several products are chosen the switch is forced back off and nothing else
                // changes.
                if (isMultilProduct) {
                    ToastUtil.showToast(R.string.pos_multiSelect_not_open_weigh);
                    content.barcodeSwitch.checkBox.getView().setChecked(false);
                    return;
                }
                content.weightText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                content.multiSelectButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                isWeight = isChecked;
                // Saves the choice so setupViews restores weigh mode the next time the screen
                // opens.
                RootApplication.getPreferences().setBarcodeTagWeigh(isChecked);
                setPreview();
                if (isChecked) {
                    clickWeighButton();
                } else {
                    scaleModel.releaseScale();
                }
            }
        });

        content.multiSelectButton.setOnClickListener(new ActivityStartClickListener(this, RetailProductList.class, SELECT_MULTIL_PRODUCT) {
            @Override
            protected boolean beforeStartActivity(Intent intent) {
                intent.putExtra("productIDs", productIDs);
                intent.putExtra("selectProduct", true);
                intent.putExtra("singleProduct", false);
                intent.putExtra("isGetProductList", true);
                return false;
            }
        });

        // Builds one PrintContent per selected product from the enabled print options, then for
        // each configured printer runs testConnection and queues a job containing all the tags.
        content.printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcodeTemp;
                TrackViewHelper.trackViewOnClick(v);
                if (!check()) {
                    return;
                }
                PrintManager manager = PrintManager.INSTANCE;
                List<PrinterInfo> usedPrinters = BarCodeTagPrintSettingStore.getInstance(BarcodeTagActivity.this).getPrinters();

                ArrayList<PrintContent> cons = new ArrayList<>();
                final PrintMonitor2 monitor = PrintMonitor2.getInstance();

                // Each tag uses a 40-character width and two columns, 2 and 40 wide, aligned right
                // and left.
                for (ProductEntity product : mTagEntities) {
                    PrintContent.PrintContentBuilder contentBuilder = new PrintContent.PrintContentBuilder();
                    PrintUsageHelper helper = new PrintUsageHelper(contentBuilder);
                    helper.setWidth(40);
                    helper.setColumnWidths(new int[]{2, 40});
                    helper.setColumnAlignments(new int[]{PrintContent.ALIGN_RIGHT, PrintContent.ALIGN_LEFT});

                    barcodeTemp = product.getBarcode();
                    if (isWeight) {
                        // In weigh mode every tag carries the scale barcode computed by
                        // setPreview, not the product's own barcode.
                        barcodeTemp = barcode;
                    }
                    if (mPrintSetting.isPrintProductName()) {
                        helper.addRow(new String[]{product.getName()});
                    }
                    if (mPrintSetting.isPrintPrice()) {
                        // getPriceString holds the weighed total set by setPreview in weigh mode;
                        // the non-weigh branch sets it to null.
                        helper.addLine(String.format("%s  %s", BarcodeTagActivity.this.getString(R.string.pos_price_no_title), product.getPriceString()));
                    }
                    // The member-price line follows the same three conditions as the member-price
                    // visibility in setPreview.
                    if (!isMemberDiscountOpen && !isWeight && mPrintSetting.isPrintVipPrice()) {
                        helper.addLine(String.format("%s  %s", BarcodeTagActivity.this.getString(R.string.product_member), product.getMemberPriceString()));
                    }
                    if (isWeight) {
                        helper.addLine(content.weightText.getText().toString());
                    }
                    // Prints the barcode as a Code 128 graphic followed by its digits as text,
                    // only when the barcode is non-empty and barcode printing is enabled.
                    if (!TextUtils.isEmpty(barcodeTemp) && mPrintSetting.isPrintBarcode()) {
                        contentBuilder.addBarcode(barcodeTemp, "128", 50, 2, 3);
                        helper.addLine(barcodeTemp);
                    }
                    helper.addLine(content.remarkEdit.getText().toString().trim());
                    // A product that produces no items ends the whole click, so no job is sent to
                    // any printer.
                    if (contentBuilder.build().getItems().size() == 0) {
                        return;
                    }
                    // Every tag gets the copies count that check() has already limited to 1 to
                    // 100.
                    contentBuilder.setCopies(StringUtil.toInt(content.copiesLayout.editText.getView().getText().toString().trim()));
                    contentBuilder.setOptions(false, true);

                    cons.add(contentBuilder.build());
                }

                for (PrinterInfo printer : usedPrinters) {
                    testConnection(printer, cons);
                    // Every printer gets the same list of tags; the callback shows a failure toast
                    // for a completed job whose status is not success.
                    final PrintJob printJob = manager.getPrinter(printer).createJob(cons);
                    printJob.setStatusCallback(new PrintJob.StatusCallback() {
                        @Override
                        public void onStatusChanged(PrintJob printJobI, int status) {
                            // A finished job that did not end in STATUS_SUCCESS reports a connection
                            // failure on the UI thread.
                            if (printJob.isCompleted() && status != PrintJob.STATUS_SUCCESS) {
                                UiThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.instance.showToast(BarcodeTagActivity.this, R.string.printer_notify_connected_failed);
                                    }
                                });
                            }
                            // Hands the job to the shared print monitor on each status change the
                            // job reports.
                            monitor.addJob(printJob);
                        }
                    });
                    manager.print(printJob);
                }
            }
        });

        content.remarkEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the remark into the preview as the user types; printing reads the remark
                // field directly.
                content.dateText.setText(s.toString());
            }
        });

        content.printOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackViewHelper.trackViewOnClick(v);
                Intent it = new Intent(mContext, BarcodeTagSettingActivity.class);
                BarcodeTagActivity.this.startActivityForResult(it, TAG_PRINT_SETTING);
            }
        });
    }

    /**
     * Renders the first selected product into the preview and computes barcode. In weigh mode the
     * price is unit price times weight: a price of 12.5 at a weight of 0.4 passes 5.0 to
     * buildPrintStrings, which returns the scale barcode and the price text. Does nothing when no
     * product is selected.
     */
    private void setPreview() {
        if (mTagEntities.size() > 0) {
            ProductEntity entity = mTagEntities.get(0);
            content.nameText.setText(entity.name);
            String sPrice;
            if (isWeight) {
                double fSalePrice;

                // A product without a scale code gets the next one from the stored seed; the code
                // is saved to the database, the product is synced only when the save succeeds, and
                // the seed moves on.
                if (ToastUtil.isZero(entity.getnSpareField3())) {
                    int nSortID = PosConfiguration.getInstance().getScaleCodeSeed();
                    RetailProductBusinessModel model = new RetailProductBusinessModel(mContext);
                    nSortID = model.nextScaleCode(nSortID);
                    boolean isSuc = model.updateScaleCode(entity.getID(), "" + nSortID);
                    model.close();
                    if (isSuc) {
                        DbSyncUtil.Companion.syncProduct(entity.getID());
                    }
                    PosConfiguration.getInstance().setScaleCodeSeed(nSortID);
                    entity.setnSpareField3(nSortID);
                }
                fSalePrice = entity.getPrice();

                String[] strings = BarcodeFormatUtil.buildPrintStrings(entity, mWeight, fSalePrice * mWeight);
                barcode = strings[0];
                sPrice = RootApplication.getCurrencySymbol() + ToastUtil.formatMoney(null, strings[1], true, true);
                // Stores the weighed total as the entity's price text, which the print button then
                // prints as the price.
                entity.setPriceString(sPrice);
                content.weightText.setText(String.format("%s %s%s", getString(R.string.pos_product_weight), mWeight, mWeightUnit));
                // Weigh mode keeps only the first product in the list, so one tag is printed.
                mTagEntities.clear();
                mTagEntities.add(entity);
            } else {
                String memberPrice = entity.getMemberPriceString();
                sPrice = RootApplication.getCurrencySymbol() + ToastUtil.formatMoney(null, entity.getPrice(), true, true);
                barcode = entity.barcode;
                // Put the unit price back, replacing any weighed total left from weigh mode.
                entity.setPriceString(null);
                // In member discount mode the member price text is left unchanged; the visibility
                // check below hides it.
                if (!isMemberDiscountOpen) {
                    content.vipPriceText.setText(String.format("%s %s", getString(R.string.product_member), memberPrice));
                }
            }

            content.barcodeText.setText(barcode);
            // No barcode image is drawn for an empty or invalid barcode or when barcode printing
            // is off; otherwise a 400 by 100 Code 128 bitmap is drawn.
            if (TextUtils.isEmpty(barcode) || StringUtil.isInvalidBarcode(barcode) || !mPrintSetting.isPrintBarcode()) {
                content.barcodeImage.setBackground(null);
            } else {
                Bitmap bitmap = BarcodeUtil.createCode128Bitmap(mContext, barcode, 400, 100, false);
                Drawable barcodeDrawable = new BitmapDrawable(bitmap);
                content.barcodeImage.setBackground(barcodeDrawable);
            }
            content.priceText.setText(String.format("%s %s", getString(R.string.pos_price_no_title), sPrice));
            content.dateText.setText(content.remarkEdit.getText().toString().trim());
            preview();
            // The no-barcode hint appears only for an empty barcode, not for an invalid one.
            content.noBarcodeView.setVisibility(TextUtils.isEmpty(barcode) ? View.VISIBLE : View.GONE);
            content.nameText.setVisibility(mPrintSetting.isPrintProductName() ? View.VISIBLE : View.GONE);
            content.priceText.setVisibility(mPrintSetting.isPrintPrice() ? View.VISIBLE : View.GONE);
            content.vipPriceText.setVisibility(!isMemberDiscountOpen && !isWeight && mPrintSetting.isPrintVipPrice() ? View.VISIBLE : View.GONE);
            content.barcodeText.setVisibility(mPrintSetting.isPrintBarcode() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lists the enabled print options joined by a separator character; barcode comes last without
     * a trailing separator, so with only name and price enabled the text ends in a separator.
     */
    private void setPrintSettingResult() {
        StringBuilder sb = new StringBuilder("");
        if (mPrintSetting.isPrintProductName()) {
            sb.append(mContext.getString(R.string.pos_barcode_setting_productName));
            sb.append("\u3001");
        }
        if (mPrintSetting.isPrintPrice()) {
            sb.append(mContext.getString(R.string.pos_barcode_setting_productPrice));
            sb.append("\u3001");
        }
        if (mPrintSetting.isPrintVipPrice()) {
            sb.append(mContext.getString(R.string.pos_barcode_setting_productVipPrice));
            sb.append("\u3001");
        }
        if (mPrintSetting.isPrintBarcode()) {
            sb.append(mContext.getString(R.string.pos_barcode_setting_productBarcode));
        }

        content.resultText.setText(sb.toString());
    }

    /**
     * Restores weigh mode from preferences before setListener attaches the switch listener, so
     * restoring the state starts no scale; onResume starts it.
     */
    private void setupViews() {
        content.searchEdit.requestFocus();
        ((TextView) findViewById(com.ixsalia.db.R.id.title_text)).setText(R.string.printer_usage_barcode);
        content.barcodeSwitch.label.getView().setText(R.string.pos_product_weight_switch);
        content.copiesLayout.label.getView().setText(com.ixsalia.vip.R.string.printer_usage_copies);
        content.barcodeSwitch.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rectangle_only_click);

        content.copiesLayout.getView().setBackgroundResource(com.ixsalia.db.R.drawable.shape_rounded_rectangle_down);
        // Defaults to one copy, which passes the 1 to 100 range that check() requires.
        content.copiesLayout.editText.getView().setText("1");
        content.copiesLayout.editText.getView().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        content.vipPriceText.setVisibility(isMemberDiscountOpen ? View.GONE : View.VISIBLE);
        isWeight = RootApplication.getPreferences().isBarcodeTagWeigh();
        content.barcodeSwitch.checkBox.getView().setChecked(isWeight);
        content.weightText.setVisibility(isWeight ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks the print manager to connect to the printer and records the result on the PrinterInfo:
     * connected on success, disconnected with a toast on failure. The job it creates is only used
     * to carry this status callback and is not passed to print.
     */
    private void testConnection(final PrinterInfo printerInfo, ArrayList<PrintContent> cons) {
        PrintJob usbPrintJob = PrintManager.INSTANCE.getPrinter(printerInfo).createJob(cons);
        usbPrintJob.setStatusCallback(new PrintJob.StatusCallback() {
            @Override
            public void onStatusChanged(PrintJob printJob, int status) {
                if (status == PrintJob.STATUS_SUCCESS) {
                    printerInfo.setConnected(true);
                } else if (status == PrintJob.STATUS_FAILED) {
                    printerInfo.setConnected(false);
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.instance.showToast(BarcodeTagActivity.this, R.string.printer_notify_connected_failed);
                        }
                    });
                }
            }
        });
        PrintManager.INSTANCE.connect(printerInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen leaves the current state unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Rebuilds the selection from the returned map; the product name is used for both
                // name arguments of the builder.
                case SELECT_MULTIL_PRODUCT:
                    // Products picked in the multi-select list, keyed by product ID
                    HashMap<Long, Map<String, String>> productList = (HashMap<Long, Map<String, String>>) data.getSerializableExtra("checkedProductList");
                    mTagEntities.clear();
                    if (!productList.isEmpty()) {
                        isMultilProduct = true;
                        for (long lProductId : productList.keySet()) {
                            Map<String, String> product = productList.get(lProductId);
                            if (product != null) {
                                ProductEntity.ProductEntityBuilder builder = new ProductEntity.ProductEntityBuilder(lProductId, product.get("sProductName"), product.get("sProductName"));
                                builder.vipPrice(Double.parseDouble(product.get("fDiscountSalePrice")));
                                builder.price(Double.parseDouble(product.get("fSalePrice")));
                                builder.barcode(product.get("sBarcode"));
                                ProductEntity entity = builder.build();
                                mTagEntities.add(entity);
                            }
                        }
                        // A non-empty quantity text leaves the watcher's reset untriggered, so the
                        // entities just built survive.
                        content.searchEdit.setText(String.format(getString(R.string.pos_barcode_tag_quantity_product), productList.size()));
                        setPreview();
                    } else {
                        resetPreview();
                        // Clearing the text fires the watcher's reset; productIDs is assigned
                        // after it so the returned IDs are not wiped.
                        content.searchEdit.setText("");
                    }
                    productIDs = data.getLongArrayExtra("IDs");
                    break;
                case TAG_PRINT_SETTING:
                    // Replaces the whole setting, then refreshes the option summary and the
                    // preview to match.
                    mPrintSetting = (BarCodeTagPrintSetting) data.getSerializableExtra("setting");
                    setPrintSettingResult();
                    setPreview();
                    break;
            }
        }

    }

    /**
     * Order matters: the view holder must exist before any view is touched, and the print setting
     * must be loaded before setPrintSettingResult reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        content = TagLayout.create(this);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, com.ixsalia.db.R.layout.pos_title);
        mContext = this;
        isMemberDiscountOpen = LQKConfiguration.getInstance().isVipDiscountMode();
        mWeightUnit = LQKConfiguration.getInstance().getWeightUnit();
        regUsbReceiver();
        setupViews();
        preview();
        setListener();
        mPresenter = new BarCodeProductLookup(this, this);
        mPrintSetting = mPresenter.getPrintSetting();
        setPrintSettingResult();
        Intent receiverIntent = new Intent();
        receiverIntent.setAction("BARCODE_RECEIVER");
        // Sends a broadcast with the action BARCODE_RECEIVER each time the screen is created.
        sendBroadcast(receiverIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the scale only if weighing was ever started, and unregisters the receiver added
        // in onCreate.
        if (scaleModel != null) {
            scaleModel.releaseScale();
        }
        unregisterReceiver(USBReceiver);
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        needPause = true;
        // Reconnects the scale each time the screen returns in weigh mode and keeps multi-select
        // hidden.
        if (isWeight) {
            clickWeighButton();
            content.multiSelectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the given product the only selection and previews it. A temporary-price product also
     * opens the price dialog, but the selection and preview do not wait for it; the preview first
     * shows the stored price, and a submitted price updates the product and refreshes the preview.
     */
    @Override
    public void setupData(final ProductEntity product) {
        // Products with a temporary price ask for the current price first
        if (product.getPriceType() == TEMPORARY_PRICE) {
            final CheckProductReasonDialog reasonDialog = new CheckProductReasonDialog(mContext, String.valueOf(product.getPrice()), R.layout.dialog_barcode_tag_product);

            reasonDialog.setTitle(getString(R.string.current_price));
            reasonDialog.showDialog();
            reasonDialog.setListener(new CheckProductReasonDialog.ReasonListener() {
                // The dialog calls onSubmit only for a non-empty price; an empty one goes to
                // onEmptyInput alone and keeps the dialog open.
                @Override
                public boolean onSubmit(String[] values) {
                    // Changes the price on this entity only, the same object held in mTagEntities,
                    // so the refreshed preview and printing use it.
                    product.setPrice(ToastUtil.parseDouble(values[0]));
                    ToastUtil.showToast(mContext, com.ixsalia.db.R.string.pos_product_updated);
                    setPreview();
                    return true;
                }

                @Override
                public void onEmptyInput() {
                    ToastUtil.showToast(R.string.pos_current_price_not_allow_empty);
                }
            });
        }
        isMultilProduct = false;
        productIDs = new long[0];
        mTagEntities.clear();
        mTagEntities.add(product);
        // An empty product name would fire the search watcher's reset and clear the product just
        // added.
        content.searchEdit.setText(product.getName());
        setPreview();
    }

    public void setupWeightData(HashMap<String, String> map) {
    }

    @Override
    public void showMsg(String msg) {
        // Empty messages are dropped without a toast.
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil.showMessage(msg);
        }
    }

    @Override
    public void showSelectDialog(List<Map<String, Object>> proInfo, AccountPickerDialog.AccountSelectListener mListener) {
        // Each row shows the "name" value as its main text and "code" as its secondary text.
        ProductListAdapter adapter = new ProductListAdapter(mContext, proInfo, mListener);
        adapter.setPrimaryKey("name");
        adapter.setSecondaryKey("code");
        selectDialog = new AccountPickerDialog(mContext);
        selectDialog.setWidthRatio(0.4);
        selectDialog.setAdapter(adapter);
        selectDialog.show();
    }

    @Override
    public void clearView() {
        selectDialog.dismiss();
    }

    /**
     * Holds every view the activity uses; the checkbox and copies containers are created with
     * their layout IDs and the rest are looked up in the constructor.
     */
    public static class TagLayout extends ViewContainer<ViewGroup> {
        public ImageView barcodeImage;
        public TextView vipPriceText;
        public TextView barcodeText;
        public TextView nameText;
        public TextView priceText;
        public TextView noDataText;
        public View previewLayout;
        public Button printButton;
        public View noBarcodeView;
        public TextView dateText;
        public TextView weightText;
        // Weighing switch
        public CheckContainer barcodeSwitch = new CheckContainer(R.id.layout_barcode_switch);
        public EditText searchEdit;
        public Button multiSelectButton;
        public Button confirmButton;
        public View cleanButton;
        public EditContainer copiesLayout = new EditContainer(R.id.layout_copies);
        public EditText remarkEdit;
        // Opens the tag print settings
        public View printOptionLayout;
        public TextView resultText;

        public TagLayout(int containerId, View view) {
            super(containerId);
            barcodeImage = (ImageView) ViewFinder.find(view, R.id.iv_barcode);
            vipPriceText = (TextView) ViewFinder.find(view, R.id.tv_vip_price);
            barcodeText = (TextView) ViewFinder.find(view, R.id.tv_barcode);
            nameText = (TextView) ViewFinder.find(view, com.ixsalia.takeaway.R.id.tv_name);
            priceText = (TextView) ViewFinder.find(view, R.id.tv_price);
            noDataText = (TextView) ViewFinder.find(view, R.id.tv_nodata);
            previewLayout = ViewFinder.find(view, R.id.ll_preview);
            printButton = (Button) ViewFinder.find(view, R.id.btn_print);
            noBarcodeView = ViewFinder.find(view, R.id.tv_no_barcode);
            dateText = (TextView) ViewFinder.find(view, R.id.tv_date);
            weightText = (TextView) ViewFinder.find(view, R.id.tv_weight);
            searchEdit = (EditText) ViewFinder.find(view, com.ixsalia.vip.R.id.et_search);
            multiSelectButton = (Button) ViewFinder.find(view, R.id.tv_multi_select);
            confirmButton = (Button) ViewFinder.find(view, com.ixsalia.db.R.id.tv_confirm);
            cleanButton = ViewFinder.find(view, com.ixsalia.meituan.R.id.btn_clean);
            remarkEdit = (EditText) ViewFinder.find(view, R.id.et_barcode_remark);
            printOptionLayout = ViewFinder.find(view, R.id.rl_print_option);
            resultText = (TextView) ViewFinder.find(view, com.ixsalia.vip.R.id.tv_result);
        }

        /**
         * Inflates the layout, makes it the activity's content view, builds the holder on the
         * content root and runs init so the containers can bind, in that order.
         */
        public static TagLayout create(Activity activity) {
            View view = LayoutInflater.from(activity).inflate(R.layout.activity_barcode_tag, null);
            activity.setContentView(view);
            TagLayout tag = new TagLayout(android.R.id.content, view);
            tag.init(view);
            return tag;
        }
    }
}
