/*
 * Screen for exporting products to a folder, normally a USB drive found when the screen opens.
 * Clicks go to UdiskExportPresenter, which reports back through the UdiskImportView callbacks.
 * Those callbacks update a status line, a folder field and a blocking wait dialog. Both export
 * buttons first require the folder field to name an existing directory.
 */
package com.ixsalia.product;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.product.importing.UdiskImportView;
import com.ixsalia.product.ui.UdiskExportPresenter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.WaitingDialog;

import java.io.File;

/**
 * 导出商品（商品管理右上角的导入/导出 → 导出 → 导出到 U 盘）：打开时找插着的 U 盘，
 * 也可以填写其他文件夹；导出为 Excel 表格，或为加密的商品备份（.lqk，可在另一台收银机导入）。
 */
public class ExportProductActivity extends ActivityRoot implements UdiskImportView {
    private UdiskExportPresenter presenter;
    private EditText folderView;
    private TextView statusView;
    private TextView countView;
    private WaitingDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_export_product);
        setTitleTextView(R.string.pos_export_product_title);
        folderView = findViewById(R.id.export_product_folder);
        statusView = findViewById(R.id.export_product_status);
        countView = findViewById(R.id.export_product_count);
        waitingDialog = new WaitingDialog(this);
        // Not cancelable, so the dialog stays until successfulView or failureView dismisses it.
        waitingDialog.setCancelable(false);
        // The activity serves both as the context and as the view the presenter reports to.
        presenter = new UdiskExportPresenter(this, this);
        findViewById(R.id.export_product_search).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            presenter.searchUdisk();
        });
        findViewById(R.id.export_product_excel).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            if (checkFolder()) {
                presenter.exportToFile(this, folderView.getText().toString().trim());
            }
        });
        findViewById(R.id.export_product_backup).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            if (checkFolder()) {
                presenter.exportToExcel(this, folderView.getText().toString().trim());
            }
        });
        // The product count and the USB search both start as soon as the screen opens, without a
        // click.
        presenter.refreshCountView();
        presenter.searchUdisk();
    }

    private boolean checkFolder() {
        String folder = folderView.getText().toString().trim();
        // An empty field or a path that is not an existing directory stops the export and shows
        // only the insert-drive message.
        if (TextUtils.isEmpty(folder) || !new File(folder).isDirectory()) {
            statusView.setText(com.ixsalia.db.R.string.pos_product_insert_udisk);
            return false;
        }
        return true;
    }

    @Override
    public void queryUdiskView() {
        statusView.setText(R.string.pos_import_product_searching);
    }

    @Override
    public void noUdiskView(String udiskName) {
        // The given string goes to the status line, and the folder field keeps its current text.
        statusView.setText(udiskName);
    }

    @Override
    public void queryUdiskSuccess(String udiskName) {
        // Fills the folder field so the export buttons can use the found drive right away.
        folderView.setText(udiskName);
        statusView.setText(R.string.pos_import_product_found);
    }

    @Override
    public void excelProcessingView(boolean processing) {
        // The processing flag is not read here or in lqkProcessingView; both always set the same
        // message and show the dialog.
        waitingDialog.setMessage(getString(R.string.pos_export_product_processing));
        waitingDialog.show();
    }

    @Override
    public void lqkProcessingView(boolean processing) {
        waitingDialog.setMessage(getString(R.string.pos_export_product_processing));
        waitingDialog.show();
    }

    @Override
    public TextView getCountView() {
        return countView;
    }

    @Override
    public void successfulView(String msg) {
        waitingDialog.dismiss();
        statusView.setText(msg);
    }

    @Override
    public void failureView(String msg) {
        waitingDialog.dismiss();
        // An empty message falls back to the generic export-failed text.
        statusView.setText(TextUtils.isEmpty(msg) ? getString(R.string.pos_export_product_failed) : msg);
    }
}
