/*
 * Exports product data to a USB drive. searchUdisk finds drive paths and, when there are several,
 * lets the user pick one through pathListener. The chosen path goes to
 * UdiskImportView.queryUdiskSuccess and is kept in sSelDevicePath. exportToFile and exportToExcel
 * then run a ProductExcelManager check on a new thread, and handler turns the Boolean result into
 * a success or failure view. refreshCountView shows the count from getSyncCount.
 */
package com.ixsalia.product.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.R;
import com.ixsalia.product.ExportProductActivity;
import com.ixsalia.product.models.ProductExcelManager;
import com.ixsalia.product.importing.FileImportView;
import com.ixsalia.product.importing.UdiskChecker;
import com.ixsalia.product.importing.UdiskImportView;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;

public class UdiskExportPresenter {

    private Context context;
    private Activity activity;
    private UdiskChecker exporter;
    private UdiskImportView callbackView;

    public UdiskExportPresenter(UdiskImportView view, Activity context) {
        callbackView = view;
        this.context = context;
        activity = context;
        exporter = new ProductExcelManager(this.context);
    }

    public void refreshCountView() {
        // Joins the two title parts around the count, e.g. a count of 25 gives part one, then 25,
        // then part two. getSyncCount runs on the calling thread.
        callbackView.getCountView().setText(this.context.getString(R.string.pos_product_title_part_one)
                + exporter.getSyncCount(this.context)
                + this.context.getString(R.string.pos_product_title_part_two));
    }

    public void exportToFile(final Context context, final String path) {
        callbackView.lqkProcessingView(true);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // canImport runs off the main thread, and its Boolean is the only thing
                        // the handler reads.
                        boolean isSuccess = exporter.canImport(context, path);
                        Message message = new Message();
                        message.obj = isSuccess;
                        handler.sendMessage(message);
                    }
                }).start();
    }

    public void exportToExcel(ExportProductActivity context, final String path) {
        callbackView.excelProcessingView(true);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Uses the presenter's own context rather than the activity passed in; the
                        // path is passed straight through.
                        boolean isSuccess = exporter.isFileExists(UdiskExportPresenter.this.context, path);
                        Message message = new Message();
                        message.obj = isSuccess;
                        handler.sendMessage(message);
                    }
                }).start();
    }

    /**
     * Created without a Looper, so it runs on the thread that built the presenter. Messages carry
     * no what code, so the two export kinds are not told apart. An obj of true shows the
     * export-success text; anything else, null included, shows failureView with no message text.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (Boolean.parseBoolean(String.valueOf(message.obj))) {
                callbackView.successfulView(RootApplication.getInstance().getString(R.string.pos_product_export_success));
            } else {
                callbackView.failureView("");
            }
        }
    };

    protected String sSelDevicePath = "";
    protected ArrayList<String> devicePaths = null;
    AccountPickerDialog udiskDialog;
    /**
     * Last picked drive index, -1 until a pick, used to preselect the drive dialog.
     */
    private int mSelectedIndex = -1;
    AccountPickerDialog.AccountSelectListener pathListener = new AccountPickerDialog.AccountSelectListener() {
        @Override
        public void onSelect(int index) {
            // -1 means no pick was made and shows the manual-search hint.
            if (index > -1) {
                sSelDevicePath = devicePaths.get(index);
                mSelectedIndex = index;
                callbackView.queryUdiskSuccess(sSelDevicePath);
            } else {
                callbackView.noUdiskView(context.getString(R.string.pos_please_manual_search));
            }
        }
    };
    private FileImportView view;

    public void searchUdisk() {
        callbackView.queryUdiskView();
        devicePaths = new ArrayList<>();
        devicePaths = ToastUtil.getUdiskPaths(activity, true);
        // A single drive is taken without asking, two or more open the picker, and none asks the
        // user to insert a drive.
        if (devicePaths.size() == 1) {
            sSelDevicePath = devicePaths.get(0);
            callbackView.queryUdiskSuccess(sSelDevicePath);
            System.out.println("sSelDevicePath=" + sSelDevicePath);
        } else if (devicePaths.size() >= 1) {
            String[] files = new String[devicePaths.size()];
            for (int i = 0; i < devicePaths.size(); i++) {
                files[i] = devicePaths.get(i);
            }
            udiskDialog = new AccountPickerDialog(context, files, pathListener);
            udiskDialog.setMaxHeight(500);
            udiskDialog.setSelectedIndex(mSelectedIndex);
            udiskDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the picker shows the manual-search hint.
                            callbackView.noUdiskView(context.getString(R.string.pos_please_manual_search));
                        }
                    });
            udiskDialog.show();
        } else {
            callbackView.noUdiskView(context.getString(R.string.pos_product_insert_udisk));
        }
    }
}
