/*
 * Screen for importing products from a spreadsheet or a .lqk backup file, normally found on a USB
 * drive when the screen opens. ProductImportPresenter searches and imports. It reports through the
 * FileImportView callbacks, which update a path field, a status line and a blocking wait dialog.
 * The template button saves a blank import template next to the chosen path directly, without the
 * presenter.
 */
package com.ixsalia.product;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalia.product.importing.FileImportView;
import com.ixsalia.product.interactor.ProductTemplateExporter;
import com.ixsalia.product.ui.ProductImportPresenter;
import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.ToastUtil;

import java.io.File;
import java.util.Locale;

/**
 * 导入商品（商品管理右上角的导入/导出 → 导入）：打开时在 U 盘上找 Excel（.xls）或商品备份（.lqk）文件，
 * 也可以填写其他文件夹中的文件；导入后回到商品管理，列表重新加载。
 * 有问题的行不导入，写进与导入文件同一文件夹的错误表格中。
 */
public class ImportProductActivity extends ActivityRoot implements FileImportView {
    private ProductImportPresenter presenter;
    private EditText pathView;
    private TextView statusView;
    private WaitingDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_import_product);
        setTitleTextView(R.string.pos_import_product_title);
        pathView = findViewById(R.id.import_product_path);
        statusView = findViewById(R.id.import_product_status);
        waitingDialog = new WaitingDialog(this);
        waitingDialog.setCancelable(false);
        presenter = new ProductImportPresenter(this, this);
        findViewById(R.id.import_product_search).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            presenter.searchFile();
        });
        findViewById(R.id.import_product_start).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            importSelectedFile();
        });
        findViewById(R.id.import_product_template).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            exportTemplate();
        });
        // The search runs once on open, so the path field can be filled without a click.
        presenter.searchFile();
    }

    /**
     * Excel 文件按表格导入，.lqk 按商品备份导入
     */
    private void importSelectedFile() {
        String path = pathView.getText().toString().trim();
        // The path must be an existing regular file; a folder or an empty field shows the no-file
        // message instead.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            noFilesView(getString(com.ixsalia.db.R.string.pos_no_match_file));
            return;
        }
        // The extension check ignores case through Locale.ROOT, so "GOODS.LQK" matches in any
        // device language; any other file goes to the spreadsheet import.
        if (path.toLowerCase(Locale.ROOT).endsWith(".lqk")) {
            presenter.importLqk(this, path);
        } else {
            presenter.importFile(this, path);
        }
    }

    /**
     * 把导入模板存到所填文件所在的文件夹（或所填的文件夹）
     */
    private void exportTemplate() {
        File target = new File(pathView.getText().toString().trim());
        // A file path uses its parent folder. An empty field gives a null parent, which the next
        // check turns into a toast.
        String folder = target.isDirectory() ? target.getPath() : target.getParent();
        if (folder == null || !new File(folder).isDirectory()) {
            ToastUtil.showToast(getString(com.ixsalia.db.R.string.pos_please_manual_search));
            return;
        }
        // The exporter runs right here in the click handler, and its success flag picks the status
        // text shown.
        boolean saved = new ProductTemplateExporter().execute(new ProductTemplateExporter.RequestValues(folder)).getSuccess();
        statusView.setText(saved ? getString(R.string.pos_import_product_template_saved, folder)
                : getString(com.ixsalia.vip.R.string.pos_product_down_fail));
    }

    @Override
    public void queryFilesView() {
        statusView.setText(R.string.pos_import_product_searching);
    }

    @Override
    public void noFilesView(String path) {
        statusView.setText(path);
    }

    @Override
    public void queryFilesSuccess(String path) {
        pathView.setText(path);
        statusView.setText(R.string.pos_import_product_found);
    }

    @Override
    public void excelProcessingView() {
        // The message differs by import type, while the dialog itself is shared.
        waitingDialog.setMessage(getString(R.string.pos_import_product_excel_processing));
        waitingDialog.show();
    }

    @Override
    public void lqkProcessingView() {
        waitingDialog.setMessage(getString(R.string.pos_import_product_lqk_processing));
        waitingDialog.show();
    }

    @Override
    public void endImport() {
        waitingDialog.dismiss();
    }

    @Override
    public void updateWaitingDialogProgress(String progress) {
        // The progress text is appended to the spreadsheet-import message.
        waitingDialog.setMessage(getString(R.string.pos_import_product_excel_processing) + " " + progress);
    }

    @Override
    public void successfulView(String msg) {
        // Success and failure both end the import in the presenter and set RESULT_OK, so the
        // caller gets OK either way.
        presenter.finishImport();
        statusView.setText(msg);
        setResult(RESULT_OK);
    }

    @Override
    public void failureView(String msg) {
        presenter.finishImport();
        statusView.setText(msg);
        setResult(RESULT_OK);
    }
}
