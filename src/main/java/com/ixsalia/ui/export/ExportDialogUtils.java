/*
 * Lets the user pick a storage location and writes an Exportable's data there as a file. show()
 * gets the candidate directories from findExportDirs, lists them in a picker, and passes the
 * chosen one to export. export shows a waiting dialog that cannot be cancelled, then creates the
 * directory and calls exportTo on an IO thread. Back on the main thread it closes the dialog and
 * toasts either the saved path or a failure.
 */
package com.ixsalia.ui.export;

import android.app.Activity;
import android.os.Environment;

import com.ixsalia.rhodolite.R;
import com.ixsalia.ui.dialog.AccountPickerDialog;
import com.ixsalia.ui.dialog.WaitingDialog;
import com.ixsalia.util.common.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 导出：show() 列出可以保存的位置（本机存储和插入的 U 盘 / 存储卡），选一个后在后台把数据导出成文件，
 * 完成后提示保存的路径或失败。
 */
public class ExportDialogUtils {
    /**
     * Name of the subdirectory created under each storage root; the exported file is written
     * inside it.
     */
    private static final String EXPORT_DIR = "export";

    private final Activity activity;
    private final Exportable exportable;

    public ExportDialogUtils(Activity activity, Exportable exportable) {
        this.activity = activity;
        this.exportable = exportable;
    }

    public void show() {
        final List<File> dirs = findExportDirs();
        if (dirs.isEmpty()) {
            ToastUtil.INSTANCE.showToast(R.string.ui_export_no_storage);
            return;
        }
        // The first entry is labelled as local storage and each later one as removable, following
        // the order that findExportDirs returns.
        String[] names = new String[dirs.size()];
        for (int i = 0; i < dirs.size(); i++) {
            names[i] = i == 0
                    ? activity.getString(R.string.ui_export_local, dirs.get(i).getAbsolutePath())
                    : activity.getString(R.string.ui_export_removable, dirs.get(i).getAbsolutePath());
        }
        AccountPickerDialog<String> dialog = new AccountPickerDialog<>(activity, names, new AccountPickerDialog.AccountSelectListener() {
            @Override
            public void onItemSelected(int position) {
                export(dirs.get(position));
            }
        });
        dialog.setTitleText(activity.getString(R.string.ui_export_title));
        dialog.show();
    }

    /** 第一个是本机存储，其余是可移除的存储（U 盘、存储卡） */
    private List<File> findExportDirs() {
        List<File> dirs = new ArrayList<>();
        // Index 0 of getExternalFilesDirs is the primary storage and is used whenever it is
        // non-null. Later entries are secondary volumes, kept only when their state is
        // MEDIA_MOUNTED. A null entry is a volume that is not available right now, so it is
        // skipped.
        File[] external = activity.getExternalFilesDirs(null);
        if (external != null) {
            for (int i = 0; i < external.length; i++) {
                File dir = external[i];
                if (dir == null) {
                    continue;
                }
                if (i > 0 && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                    continue;
                }
                dirs.add(new File(dir, EXPORT_DIR));
            }
        }
        // When no external directory qualifies, the app's internal files directory is used
        // instead, so the returned list is never empty.
        if (dirs.isEmpty()) {
            dirs.add(new File(activity.getFilesDir(), EXPORT_DIR));
        }
        return dirs;
    }

    private void export(File dir) {
        WaitingDialog waitingDialog = new WaitingDialog(activity);
        waitingDialog.setCancelable(false);
        waitingDialog.show();
        // Runs on Schedulers.io(). A directory that does not exist and cannot be created, or any
        // exception thrown by exportTo, goes to the error callback below.
        Single.fromCallable(() -> {
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("cannot create " + dir);
            }
            File file = new File(dir, exportable.getExportFileName());
            exportable.exportTo(file);
            return file;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    dismiss(waitingDialog);
                    ToastUtil.INSTANCE.showToast(activity.getString(R.string.ui_export_success, file.getAbsolutePath()));
                }, error -> {
                    dismiss(waitingDialog);
                    error.printStackTrace();
                    ToastUtil.INSTANCE.showToast(R.string.ui_export_failed);
                });
    }

    /**
     * Skips the dismiss when the activity is already finishing or the dialog is no longer showing,
     * because the result can arrive after the page has closed.
     */
    private void dismiss(WaitingDialog dialog) {
        if (!activity.isFinishing() && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
