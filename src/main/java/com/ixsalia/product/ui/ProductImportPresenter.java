/*
 * Drives importing products from a USB drive. searchFile lists drive paths and scans them for xls
 * or lqk files, asking the user through AccountPickerDialog when there are several drives or
 * files. The choice lands in selectedFile via fileListener and view.queryFilesSuccess. importFile
 * then runs queryStatus with RxJava and streams progress, while importLqk and exportProducts run
 * on plain threads and answer through handler. The selected folder, the file list and the last
 * picked indices are fields shared by these steps, and finishImport disposes the RxJava work.
 */
package com.ixsalia.product.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.ixsalia.backup.BackupFileScanner;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.importing.setup.ImportInitializer;
import com.ixsalia.product.importing.FileImportView;
import com.ixsalia.product.importing.UdiskChecker;
import com.ixsalia.product.models.ProductExcelManager;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.util.ToastUtil;
import com.ixsalia.vip.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductImportPresenter {
    /**
     * Extensions passed to BackupFileScanner whenever a folder is scanned.
     */
    public static final String[] SUPPORTED_FORMATS = new String[] {"xls", "lqk"};
    private FileImportView view;
    private Context context;
    private UdiskChecker service;
    private ActivityRoot activity;

    public ProductImportPresenter(FileImportView view, ActivityRoot activity) {
        this.view = view;
        this.context = activity;
        this.activity = activity;
        service = new ProductExcelManager(this.context);
        initBackup();
        disposables = new CompositeDisposable();
    }

    private void initBackup() {
        // The initializer is created and then dropped, so it is used only for what its constructor
        // does.
        new ImportInitializer(context);
    }

    private CompositeDisposable disposables;

    public void finishImport() {
        // clear disposes both import subscriptions but leaves the composite usable, so a later
        // importFile can add new ones.
        disposables.clear();
        view.endImport();
    }

    private Pair<Integer, Integer> progressPair = new Pair<>(0, 0);
    /**
     * A BehaviorSubject replays its latest pair to each new subscriber, starting at (0, 0). It is
     * shared by every import, so a later import can first show the last pair left by the previous
     * one.
     */
    private BehaviorSubject<Pair<Integer, Integer>> progressSubject = BehaviorSubject.createDefault(progressPair);

    public void importFile(final Context context, final String path) {
        view.excelProcessingView();
        // queryStatus runs on an io thread and receives the emitter cast to Pair<Boolean, String>,
        // so it can emit results itself. Its return value is emitted as well, followed by
        // completion.
        disposables.add(Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            emitter.onNext(service.queryStatus(context, path,
                    (ObservableEmitter<Pair<Boolean, String>>) (ObservableEmitter) emitter, progressSubject));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    // Each item is read as a Pair. A true first shows the success text and
                    // broadcasts a product-type data change; a false first shows second as the
                    // failure message.
                    if (((Pair<Boolean, String>) pair).first) {
                        view.successfulView(RootApplication.getInstance().getString(com.ixsalia.db.R.string.pos_product_import_success));
                        activity.sendBroadcast(new Intent("pos_activity_change_data_producttype"));
                    } else {
                        view.failureView(((Pair<Boolean, String>) pair).second);
                    }
                }, throwable -> {
                    // An error anywhere in the chain ends in the generic import-failure text.
                    throwable.printStackTrace();
                    view.failureView(RootApplication.getInstance().getString(com.ixsalia.db.R.string.pos_product_import_failed));
                }, () -> {
                }));

        disposables.add(progressSubject.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    // Shows progress as first/second, e.g. (3, 10) becomes 3/10.
                    view.updateWaitingDialogProgress(pair.first + "/" + pair.second);
                }, Throwable::printStackTrace, () -> {

                }));
    }

    public void importLqk(final Context context, final String path) {
        view.lqkProcessingView();
        // isSupported runs off the main thread, and its Boolean goes back to handler as what 1.
        new Thread(new Runnable() {
            public void run() {
                boolean isSuccess = service.isSupported(context, path);
                Message message = new Message();
                message.obj = isSuccess;
                message.what = 1;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Created without a Looper, so messages run on the thread that built the presenter. obj is
     * read through String.valueOf, so a null obj counts as false. what 1 reports an lqk import.
     * what 2 compares arg1 with the ProductExcelManager.RESULT codes, uses obj as failure text and
     * ignores other arg1 values. what 3 reports an export.
     */
    Handler handler =
            new Handler() {
                public void handleMessage(android.os.Message message) {
                    switch (message.what) {
                        case 1:
                            if (Boolean.parseBoolean(String.valueOf(message.obj))) {
                                view.successfulView(
                                        RootApplication.getInstance()
                                                .getString(com.ixsalia.db.R.string.pos_product_import_success));
                            } else {
                                view.failureView(
                                        RootApplication.getInstance().getString(com.ixsalia.db.R.string.pos_product_import_failed));
                            }
                            break;
                        case 2:
                            if (message.arg1== ProductExcelManager.RESULT.successCode()) {
                                view.successfulView(RootApplication.getInstance().getString(com.ixsalia.db.R.string.pos_product_import_success));
                            } else if (message.arg1 == ProductExcelManager.RESULT.failureCode()) {
                                view.failureView(String.valueOf(message.obj));
                            }
                            break;
                        case 3:
                            if (Boolean.parseBoolean(String.valueOf(message.obj))) {
                                view.successfulView(RootApplication.getInstance().getString(R.string.pos_product_down_success));
                            } else {
                                view.failureView(RootApplication.getInstance().getString(R.string.pos_product_down_fail));
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    AccountPickerDialog dialog;
    protected String selectedFolder = "";
    protected String selectedFile = "";
    protected ArrayList<String> folderList = null;
    protected ArrayList<HashMap<String, Object>> fileList = null;
    private int folderIndex = -1;
    private int fileIndex = -1;

    AccountPickerDialog.AccountSelectListener folderListener = new AccountPickerDialog.AccountSelectListener() {
        @Override
        public void onSelect(int index) {
            // Reached after picking one of several drives; the picked index is kept so the next
            // folder dialog preselects it.
            selectedFolder = folderList.get(index);
            folderIndex = index;
            // Scans the chosen folder with the same formats and flags that searchFile uses.
            fileList = BackupFileScanner.scan(selectedFolder, SUPPORTED_FORMATS, true, true);
            // Labels here are the files' path entries, whereas searchFile labels them by name.
            String[] files = new String[fileList.size()];
            for (int i = 0; i < fileList.size(); i++) {
                files[i] = String.valueOf(fileList.get(i).get("path"));
            }
            // When the folder has no matching file, no dialog opens and nothing is reported to the
            // view.
            if (files.length > 0) {
                dialog = new AccountPickerDialog(context, files, fileListener);
                dialog.setMaxHeight(500);
                // fileIndex starts at -1 and otherwise holds the last picked file index for
                // preselection.
                dialog.setSelectedIndex(fileIndex);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the file dialog without a pick shows the
                                // manual-search hint.
                                view.noFilesView(context.getString(com.ixsalia.db.R.string.pos_please_manual_search));
                            }
                        });
                dialog.show();
            }
        }
    };

    AccountPickerDialog.AccountSelectListener fileListener = new AccountPickerDialog.AccountSelectListener() {
        @Override
        public void onSelect(int index) {
            // Any index above -1 counts as a pick; -1 shows the manual-search hint.
            if (index > -1) {
                selectedFile = String.valueOf(fileList.get(index).get("path"));
                fileIndex = index;
                view.queryFilesSuccess(selectedFile);
            } else {
                view.noFilesView(context.getString(com.ixsalia.db.R.string.pos_please_manual_search));
            }
        }
    };

    public void searchFile() {
        view.queryFilesView();
        folderList = new ArrayList<>();
        folderList = ToastUtil.getUdiskPaths(activity, true);
        // With exactly one drive, the drive is scanned straight away, and exactly one matching
        // file is selected without a dialog.
        if (folderList.size() == 1) {
            selectedFolder = folderList.get(0);
            fileList = BackupFileScanner.scan(selectedFolder, SUPPORTED_FORMATS, true, true);
            System.out.println("arrayFileList=" + fileList);
            if (fileList.size() == 1) {
                selectedFile = String.valueOf(fileList.get(0).get("path"));
                view.queryFilesSuccess(selectedFile);
            } else if (fileList.size() > 1) {
                String[] files = new String[fileList.size()];
                for (int i = 0; i < fileList.size(); i++) {
                    files[i] = String.valueOf(fileList.get(i).get("name"));
                }
                dialog = new AccountPickerDialog(context, files, fileListener);
                dialog.setMaxHeight(500);
                dialog.setSelectedIndex(fileIndex);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                view.noFilesView(context.getString(com.ixsalia.db.R.string.pos_please_manual_search));
                            }
                        });
                dialog.show();
            } else {
                // A drive is present but holds no xls or lqk file.
                view.noFilesView(context.getString(com.ixsalia.db.R.string.pos_no_match_file));
            }
            System.out.println("sSelDevicePath=" + selectedFolder);
        } else if (folderList.size() >= 1) {
            String[] files = new String[folderList.size()];
            for (int i = 0; i < folderList.size(); i++) {
                files[i] = folderList.get(i);
            }
            dialog = new AccountPickerDialog(context, files, folderListener);
            dialog.setMaxHeight(500);
            dialog.setSelectedIndex(folderIndex);
            dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            view.noFilesView(context.getString(com.ixsalia.db.R.string.pos_please_manual_search));
                        }
                    });
            dialog.show();
        } else {
            // No drive was found.
            view.noFilesView(context.getString(com.ixsalia.db.R.string.pos_product_insert_udisk));
        }
    }

    public void exportProducts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. folderList is refreshed, but isFileExists gets
                // selectedFolder from the latest search or folder pick, and the result goes back
                // as what 3.
                folderList = ToastUtil.getUdiskPaths(activity, true);
                Message message = new Message();
                boolean isSuccess = service.isFileExists(activity, selectedFolder);
                message.what = 3;
                message.obj = isSuccess;
                handler.sendMessage(message);
            }
        }).start();

    }
}
