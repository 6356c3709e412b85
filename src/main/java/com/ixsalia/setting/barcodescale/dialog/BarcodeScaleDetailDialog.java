/*
 * Edits the PLU number and hot key of one barcode-scale product. show() binds a product or, in
 * find mode, lets the user look one up by barcode. save() writes the values through
 * BarcodeScaleProductQuery, reports to the callback, closes the dialog and sends the product to
 * the scale through ScaleManager, recording the send state on either result. Each database step
 * opens its own query object and closes it in a finally block.
 */
package com.ixsalia.setting.barcodescale.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.print.usage.PrintTextFormat;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.barcodescale.model.BarcodeScaleProductQuery;
import com.ixsalia.setting.scale.entity.BarScaleProductEntity;
import com.ixsalia.setting.scalesync.ScaleSendCallback;
import com.ixsalia.setting.scalesync.ScaleManager;
import com.ixsalia.ui.dialog.BaseDialog;
import com.ixsalia.util.common.ToastUtil;

/**
 * 一个条码秤商品的 PLU 号和快捷键：保存到商品扩展表后下发到条码秤。
 * 没有给出商品时（新加），先按条码查找商品。
 */
public class BarcodeScaleDetailDialog extends BaseDialog {
    private final DialogCallback callback;
    private final View findLayout;
    private final EditText barcodeInput;
    private final TextView nameText;
    private final TextView priceText;
    private final EditText pluInput;
    private final EditText hotKeyInput;
    private BarScaleProductEntity product;

    public BarcodeScaleDetailDialog(Context context, DialogCallback callback) {
        super(context, R.layout.dialog_barcode_scale_detail);
        this.callback = callback;
        // Views come from the base dialog's contentView and the buttons are wired once here;
        // show() only refills them.
        findLayout = contentView.findViewById(R.id.scale_detail_find_layout);
        barcodeInput = contentView.findViewById(R.id.scale_detail_barcode);
        nameText = contentView.findViewById(R.id.scale_detail_name);
        priceText = contentView.findViewById(R.id.scale_detail_price);
        pluInput = contentView.findViewById(R.id.scale_detail_plu);
        hotKeyInput = contentView.findViewById(R.id.scale_detail_hot_key);
        contentView.findViewById(R.id.scale_detail_find).setOnClickListener(v -> find());
        contentView.findViewById(R.id.scale_detail_cancel).setOnClickListener(v -> dismiss());
        contentView.findViewById(R.id.scale_detail_save).setOnClickListener(v -> save());
    }

    /**
     * @param editing true 为列表里已有的商品；false 时可以按条码另找商品
     */
    public void show(BarScaleProductEntity product, boolean editing) {
        bind(product);
        barcodeInput.setText("");
        // The barcode search row is hidden only when editing an existing product; show(null)
        // always offers it.
        findLayout.setVisibility(editing && product != null ? View.GONE : View.VISIBLE);
        show();
    }

    public void show(BarScaleProductEntity product) {
        show(product, product != null);
    }

    private void bind(BarScaleProductEntity product) {
        this.product = product;
        nameText.setText(product == null ? "" : product.getName());
        priceText.setText(product == null ? "" : getContext().getString(R.string.scale_detail_price, product.getPrice()));
        // A stored 0 shows as a blank field for both PLU and hot key.
        pluInput.setText(product == null || product.getPlu() == 0 ? "" : String.valueOf(product.getPlu()));
        hotKeyInput.setText(product == null || product.getHotKey() == 0 ? "" : String.valueOf(product.getHotKey()));
    }

    private void find() {
        BarcodeScaleProductQuery query = new BarcodeScaleProductQuery(getContext());
        BarScaleProductEntity found;
        try {
            found = query.findByBarcode(barcodeInput.getText().toString().trim());
        } finally {
            query.close();
        }
        // A failed search also binds null, which clears the current product, so save() refuses
        // until a product is found.
        if (found == null) {
            ToastUtil.instance.showToast(getContext(), R.string.scale_detail_not_found);
        }
        bind(found);
    }

    private void save() {
        if (product == null) {
            ToastUtil.instance.showToast(getContext(), R.string.scale_detail_no_product);
            return;
        }
        product.setPlu((int) PrintTextFormat.toDouble(pluInput.getText().toString().trim()));
        product.setHotKey((int) PrintTextFormat.toDouble(hotKeyInput.getText().toString().trim()));
        BarcodeScaleProductQuery query = new BarcodeScaleProductQuery(getContext());
        int occupied;
        try {
            occupied = query.saveScaleAttributes(product);
        } finally {
            query.close();
        }
        // A non-zero return is the hot key taken from another product; it is reported before
        // onProductUpdated.
        if (occupied != 0) {
            callback.onHotKeyOccupied(occupied);
        }
        callback.onProductUpdated();
        dismiss();
        // The product is copied to a final local, so later show() calls, which replace the field,
        // do not change what the send callbacks save.
        final BarScaleProductEntity sent = product;
        ScaleManager.getInstance(getContext()).sendProduct(sent.getProductId(), sent, new ScaleSendCallback() {
            @Override
            protected void onSuccess(int msgId) {
                super.onSuccess(msgId);
                // The state is saved on success and on failure alike; only the flag passed to
                // onRequestFinished differs.
                saveState(sent);
                callback.onRequestFinished(true);
            }

            @Override
            protected void onFail(int msgId) {
                super.onFail(msgId);
                saveState(sent);
                callback.onRequestFinished(false);
            }
        });
    }

    private void saveState(BarScaleProductEntity sent) {
        BarcodeScaleProductQuery query = new BarcodeScaleProductQuery(getContext());
        try {
            // saveStates takes a list, so the single product is wrapped in one.
            java.util.List<BarScaleProductEntity> list = new java.util.ArrayList<>();
            list.add(sent);
            query.saveStates(list);
        } finally {
            query.close();
        }
    }

    public interface DialogCallback {
        /**
         * 商品的 PLU、快捷键已保存。
         */
        void onProductUpdated();

        /**
         * 这个快捷键原来属于别的商品，已从那个商品上清掉。
         */
        void onHotKeyOccupied(int hotkey);

        /**
         * 下发结束。
         */
        void onRequestFinished(boolean requestSuccess);
    }
}
