package com.ixsalia.backup;

import androidx.core.content.ContextCompat;

import com.ixsalia.rhodolite.R;

import java.io.File;

/**
 * 备份到 U 盘: 同备份到 SD 卡, 备份目录默认在插入的可移动存储 (U 盘) 上, 没有时需填写; 目录不记入偏好设置。
 */
public class BackUpUsb extends BackUpSDCard {

    @Override
    protected int getTitleRes() {
        return R.string.backup_usb_title;
    }

    @Override
    protected String loadFolder() {
        File[] dirs = ContextCompat.getExternalFilesDirs(this, "backup");
        return dirs.length > 1 && dirs[1] != null ? dirs[1].getAbsolutePath() : "";
    }

    @Override
    protected void saveFolder(String path) {
    }
}
