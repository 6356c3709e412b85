/*
 * Screen for writing the local database to a backup folder and for restoring from files found
 * there. The folder comes from the editable path field, and reading it through folder() also
 * stores any non-empty path via saveFolder. backUp and restore call BackupFileHelper, and
 * showFiles refreshes the list after each backup. Subclasses change the title, the starting folder
 * and whether the folder is saved by overriding getTitleRes, loadFolder and saveFolder.
 */
package com.ixsalia.backup;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsalia.rhodolite.R;
import com.ixsalia.track.util.TrackViewHelper;
import com.ixsalia.ui.ActivityRoot;
import com.ixsalia.ui.dialog.ConfirmDialog;
import com.ixsalia.util.DataChangeNotifier;
import com.ixsalia.util.TemplateFileCopier;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 备份到 SD 卡: "备份"把本机数据库写成备份文件 (店铺ID_时间.backup) 放在备份目录中, 下面列出目录中的备份文件,
 * 点一个确认后用它恢复本机数据。备份目录可以修改, 记在偏好设置中 (从文件升级也在这个目录中找安装包)。
 */
public class BackUpSDCard extends ActivityRoot {

    private static final String EXTENSION = "backup";

    private EditText pathView;
    private TextView resultView;
    private ListView filesView;
    /**
     * This array is replaced together with the adapter in showFiles, so a clicked position indexes
     * the file name shown in that row.
     */
    private String[] fileNames = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewSetCustomTitle(R.layout.activity_backup_folder);
        setTitleTextView(getTitleRes());

        pathView = findViewById(R.id.et_backup_path);
        resultView = findViewById(R.id.tv_backup_result);
        filesView = findViewById(R.id.lv_backup_files);
        pathView.setText(loadFolder());
        findViewById(R.id.btn_backup_now).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            backUp();
        });
        findViewById(R.id.btn_backup_list).setOnClickListener(v -> {
            TrackViewHelper.trackViewOnClick(v);
            showFiles();
        });
        filesView.setOnItemClickListener((parent, view, position, id) -> confirmRestore(fileNames[position]));
        // Listing here also runs folder(), which writes the loaded path straight back through
        // saveFolder.
        showFiles();
    }

    protected int getTitleRes() {
        return R.string.backup_sd_title;
    }

    /** 打开页面时的备份目录 */
    protected String loadFolder() {
        return getIxsaliaPreferenceManager().getBackupPath();
    }

    /** 记下使用的备份目录 */
    protected void saveFolder(String path) {
        getIxsaliaPreferenceManager().setBackupPath(path);
    }

    private String folder() {
        String path = pathView.getText().toString().trim();
        if (!TextUtils.isEmpty(path)) {
            saveFolder(path);
        }
        return path;
    }

    private void backUp() {
        String folder = folder();
        if (TextUtils.isEmpty(folder)) {
            resultView.setText(com.ixsalia.db.R.string.backup_path_is_wrong);
            return;
        }
        // Locale.US keeps the timestamp in ASCII digits. This gives names of the form
        // shopId_yyyyMMdd_HHmmss.backup, which sort by time within one shop.
        String name = getIxsaliaPreferenceManager().getShopId() + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "." + EXTENSION;
        boolean written = BackupFileHelper.writeDatabase(this, new File(folder, name));
        resultView.setText(written ? getString(R.string.backup_done, name) : getString(R.string.backup_failed));
        showFiles();
    }

    private void showFiles() {
        // A null result from listFileNames is replaced by an empty array, which also empties the
        // list view.
        String[] names = TemplateFileCopier.listFileNames(folder(), EXTENSION);
        fileNames = names == null ? new String[0] : names;
        filesView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, fileNames));
    }

    private void confirmRestore(final String name) {
        ConfirmDialog dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                restore(name);
            }
        });
        dialog.setTitle(getString(R.string.backup_restore));
        dialog.setMessage(getString(R.string.backup_restore_confirm, name));
        dialog.show();
    }

    private void restore(String name) {
        // The file is resolved against the path field as it is now, not as it was when the list
        // was shown.
        int tables = BackupFileHelper.restoreDatabase(new File(folder(), name));
        // restoreDatabase returns -1 for a file without the SQLite header and 0 when no table is
        // shared. Both cases show the failure text, and only a positive count notifies other
        // screens.
        if (tables > 0) {
            DataChangeNotifier.notifyChanged(this);
            resultView.setText(getString(R.string.backup_restored, name));
        } else {
            resultView.setText(R.string.backup_restore_failed);
        }
    }
}
