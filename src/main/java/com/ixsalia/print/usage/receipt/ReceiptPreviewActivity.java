/*
 * Edits receipt print settings next to a live sample receipt, and forwards every load, change,
 * save and test print to ReceiptPreviewPresenter. The presenter reports values back through the
 * ReceiptPreviewView setters. Option rows open a picker and pass the chosen index on, text rows
 * forward each edit, and check boxes forward their state. Image rows either clear the image or
 * open a content picker; the picked file is copied into app storage and its path is given to the
 * presenter. Going back with unsaved changes asks whether to save first.
 */
package com.ixsalia.print.usage.receipt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;

import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.usage.receipt.model.ReceiptPrintSettings;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.SimpleTextWatcher;
import com.ixsalia.ui.container.EditContainer;
import com.ixsalia.ui.container.LayoutSlot;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.common.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 小票打印设置：左边是按当前设置排出的示例小票，右边逐项修改（纸宽、份数、间隔、顶部和底部图片、标题、税号、字号、
 * 单价、条码、地址、会员价、底部文字、走纸行数）。改动先只在预览里，保存后结算小票才按新设置打印；打印测试按当前改动打印。
 */
public class ReceiptPreviewActivity extends ActivityRoot implements ReceiptPreviewView {
    /**
     * Request codes tell onActivityResult whether the picked image is the top image or the bottom
     * image.
     */
    private static final int REQUEST_CODE_LOGO = 1;
    private static final int REQUEST_CODE_QR_CODE = 2;
    /**
     * Entries are parsed with Integer.parseInt before reaching changeWidth, so each entry must be
     * a plain number.
     */
    private static final String[] WIDTHS = {"58", "80"};
    /**
     * Each entry's index equals its value, so copies, delay and bottom lines pass the chosen index
     * straight through. Choosing "3" sends 3.
     */
    private static final String[] COUNTS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};

    private ReceiptPreviewLayout content;
    private ReceiptPreviewPresenter presenter;
    private String[] imageTypes;
    /**
     * Font size indexes are zero-based, while sizes are one-based: entry 0 is size 1.
     */
    private String[] fontSizes;
    private String[] priceTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_receipt_preview);
        setTitleTextView(R.string.printer_page_receipt);
        setTitleTextViewRight(com.ixsalia.meituan.R.string.pos_save, v -> {
            TrackViewHelper.trackViewOnClick(v);
            presenter.saveSettings();
            ToastUtil.INSTANCE.showToast(R.string.pos_toast_save_suc);
        });
        imageTypes = getResources().getStringArray(R.array.receipt_image_types);
        fontSizes = getResources().getStringArray(R.array.receipt_font_sizes);
        priceTypes = getResources().getStringArray(R.array.receipt_price_types);
        content = new ReceiptPreviewLayout(R.id.layout_receipt_preview);
        // The layout must be bound to its view before settingsLayout rows are read below.
        content.init(findViewById(R.id.layout_receipt_preview));
        ReceiptPreviewLayout.SettingsLayout settings = content.settingsLayout;
        settings.headerRow.label.getView().setText(R.string.receipt_setting_header);
        settings.rfcRow.label.getView().setText(R.string.receipt_setting_rfc);
        settings.footerRow.label.getView().setText(R.string.receipt_setting_footer);
        settings.barcodeRow.label.getView().setText(R.string.receipt_setting_barcode);
        settings.addressRow.label.getView().setText(R.string.receipt_setting_address);
        settings.memberPriceRow.label.getView().setText(R.string.receipt_setting_member_price);

        // loadSettings runs before setListeners, so values the presenter writes into the rows
        // while loading do not come back as change callbacks.
        presenter = new ReceiptPreviewPresenter(this, this);
        presenter.loadSettings();
        setListeners(settings);
    }

    private void setListeners(ReceiptPreviewLayout.SettingsLayout settings) {
        // Index 0 sends 58 and index 1 sends 80.
        pick(settings.widthRow, R.string.receipt_setting_width, WIDTHS, i -> presenter.changeWidth(Integer.parseInt(WIDTHS[i])));
        pick(settings.copiesRow, R.string.receipt_setting_copies, COUNTS, presenter::changeCopies);
        pick(settings.delayRow, R.string.receipt_setting_delay, COUNTS, presenter::changeDelay);
        // i + 1 converts the picker index into the one-based size that setTitleSize and
        // setFontSize read back with size - 1.
        pick(settings.titleSizeRow, R.string.receipt_setting_title_size, fontSizes, i -> presenter.changeTitleFontSize(i + 1));
        pick(settings.fontSizeRow, R.string.receipt_setting_font_size, fontSizes, i -> presenter.changeProductFontSize(i + 1));
        // The price type is the plain index, matching setShowPrice, which reads
        // priceTypes[showPrice].
        pick(settings.unitPriceRow, R.string.receipt_setting_price, priceTypes, presenter::changePriceType);
        pick(settings.bottomRow, R.string.receipt_setting_bottom_lines, COUNTS, presenter::changeBottomLines);
        settings.logoRow.label.getView().setText(R.string.receipt_setting_logo);
        settings.logoRow.getView().setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            // The dialog lists imageTypes, and the chosen position goes to the first-picker
            // listener.
            new AccountPickerDialog<>(this, imageTypes, new ReceiptPreviewFirstListener(this)).show();
        });
        settings.qrCodeRow.label.getView().setText(R.string.receipt_setting_qr_code);
        settings.qrCodeRow.getView().setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            new AccountPickerDialog<>(this, imageTypes, new ReceiptPreviewSecondListener(this)).show();
        });
        // Every text edit is sent to the presenter as soon as it happens, so the preview follows
        // typing.
        watch(settings.headerRow, presenter::changeHeader);
        watch(settings.rfcRow, presenter::changeRfc);
        watch(settings.footerRow, presenter::changeFooter);
        settings.barcodeRow.checkBox.getView().setOnCheckedChangeListener((b, checked) -> presenter.changeShowBarcode(checked));
        settings.addressRow.checkBox.getView().setOnCheckedChangeListener((b, checked) -> presenter.changeShowAddress(checked));
        settings.memberPriceRow.checkBox.getView().setOnCheckedChangeListener((b, checked) -> presenter.changeShowMemberPrice(checked));
        settings.testPrintButton.getView().setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            presenter.print();
        });
    }

    private interface Choice {
        void onChosen(int index);
    }

    // 点一行弹出选项，选中的下标交给 choice
    private void pick(LayoutSlot row, int label, String[] items, Choice choice) {
        row.label.getView().setText(label);
        row.getView().setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            new AccountPickerDialog<>(this, items, new AccountPickerDialog.AccountSelectListener() {
                @Override
                public void onSelected(int position) {
                    choice.onChosen(position);
                }
            }).show();
        });
    }

    private interface TextChange {
        void onChanged(String text);
    }

    private void watch(EditContainer row, TextChange change) {
        row.editText.getView().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // This also fires for text set by code, which is why setText below skips values
                // that are already shown.
                change.onChanged(s.toString());
            }
        });
    }

    /**
     * 顶部图片：不打印，或选一张图片。
     */
    void onFirstPickerSelected(int position) {
        // Position 0 means no image. Any other position opens a picker for image files, and the
        // result comes back under REQUEST_CODE_LOGO.
        if (position > 0) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_LOGO);
        } else {
            presenter.changeLogo(ReceiptPrintSettings.IMAGE_NONE, null);
        }
    }

    /**
     * 底部图片（如收款码）：不打印，或选一张图片。
     */
    void onSecondPickerSelected(int position) {
        if (position > 0) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE_QR_CODE);
        } else {
            presenter.changeQrCode(ReceiptPrintSettings.IMAGE_NONE, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result with no URI changes nothing, so the previous image setting
        // stays.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The file name prefix follows the request code. Any code other than the logo code is
        // named "qrcode", but only the two known codes reach the presenter below.
        String path = copyImage(data.getData(), requestCode == REQUEST_CODE_LOGO ? "logo" : "qrcode");
        if (path == null) {
            // Copying failed and a toast has already been shown, so the setting stays as it was.
            return;
        }
        if (requestCode == REQUEST_CODE_LOGO) {
            presenter.changeLogo(ReceiptPrintSettings.IMAGE_CUSTOM, path);
        } else if (requestCode == REQUEST_CODE_QR_CODE) {
            presenter.changeQrCode(ReceiptPrintSettings.IMAGE_CUSTOM, path);
        }
    }

    // 选的图片复制到应用目录 receipt 下，每次一个新文件
    private String copyImage(Uri uri, String name) {
        File dir = new File(getFilesDir(), "receipt");
        // The result of mkdirs is ignored. If the folder is still missing, FileOutputStream throws
        // an IOException, which is caught below.
        dir.mkdirs();
        // The millisecond suffix gives every pick a new file name. Files from earlier picks are
        // not deleted here.
        File target = new File(dir, name + System.currentTimeMillis() + ".png");
        // try-with-resources closes both streams. If openInputStream returns null, in.read throws
        // and the NullPointerException branch handles it.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are copied as they are, and the file keeps the .png name whatever the
            // source format was.
            return target.getPath();
        } catch (IOException | NullPointerException e) {
            ToastUtil.INSTANCE.showToast(R.string.dual_screen_image_failed);
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // With no unsaved changes, back behaves normally.
        if (!presenter.hasChanges()) {
            super.onBackPressed();
            return;
        }
        // Confirm saves and then leaves; cancel leaves without saving the changes.
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                presenter.saveSettings();
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
        dialog.setTitle(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_title));
        dialog.setMessage(getString(com.ixsalia.db.R.string.pos_quit_save_hint_dialog_msg));
        dialog.show();
    }

    // --- implement ReceiptPreviewView

    @Override
    public void setWidth(int width) {
        content.settingsLayout.widthRow.value.getView().setText(getString(R.string.receipt_setting_mm, width));
    }

    @Override
    public void setCopies(int copies) {
        content.settingsLayout.copiesRow.value.getView().setText(String.valueOf(copies));
    }

    @Override
    public void setPageHeader(String header) {
        setText(content.settingsLayout.headerRow, header);
    }

    @Override
    public void setRfc(String rfc) {
        setText(content.settingsLayout.rfcRow, rfc);
    }

    @Override
    public void setLogo(int logo) {
        // IMAGE_NONE shows the first entry, and any other image type shows the second.
        content.settingsLayout.logoRow.value.getView().setText(imageTypes[logo == ReceiptPrintSettings.IMAGE_NONE ? 0 : 1]);
    }

    @Override
    public void setQrCode(int qrCode) {
        content.settingsLayout.qrCodeRow.value.getView().setText(imageTypes[qrCode == ReceiptPrintSettings.IMAGE_NONE ? 0 : 1]);
    }

    @Override
    public void setPageFooter(String footer) {
        setText(content.settingsLayout.footerRow, footer);
    }

    // 只在文字不同时设置，免得输入时光标跳动
    private static void setText(EditContainer row, String text) {
        // A null value is treated as empty text.
        String value = text == null ? "" : text;
        // Setting equal text would also fire the watcher and send the same value back to the
        // presenter.
        if (!value.equals(row.editText.getView().getText().toString())) {
            row.editText.getView().setText(value);
        }
    }

    @Override
    public void setBottomMargin(int bottomLines) {
        content.settingsLayout.bottomRow.value.getView().setText(String.valueOf(bottomLines));
    }

    @Override
    public void setTitleSize(int titleSize) {
        // The size is one-based, so 0 or a size beyond the array throws
        // ArrayIndexOutOfBoundsException.
        content.settingsLayout.titleSizeRow.value.getView().setText(fontSizes[titleSize - 1]);
    }

    @Override
    public void setFontSize(int fontSize) {
        content.settingsLayout.fontSizeRow.value.getView().setText(fontSizes[fontSize - 1]);
    }

    @Override
    public void setShowPrice(int showPrice) {
        // The price type is used directly as a zero-based index.
        content.settingsLayout.unitPriceRow.value.getView().setText(priceTypes[showPrice]);
    }

    @Override
    public void setShowBarcode(boolean showBarcode) {
        content.settingsLayout.barcodeRow.checkBox.getView().setChecked(showBarcode);
    }

    @Override
    public void setPreview(PrintContent contents, int width) {
        // Only the content's text is shown in the preview pane.
        content.previewLayout.previewText.getView().setText(contents.getText());
    }

    @Override
    public void setShowAddress(boolean showAddress) {
        content.settingsLayout.addressRow.checkBox.getView().setChecked(showAddress);
    }

    @Override
    public void setDelay(int delay) {
        content.settingsLayout.delayRow.value.getView().setText(String.valueOf(delay));
    }

    @Override
    public void setShowMemberPrice(boolean showMemberPrice) {
        content.settingsLayout.memberPriceRow.checkBox.getView().setChecked(showMemberPrice);
    }
}
