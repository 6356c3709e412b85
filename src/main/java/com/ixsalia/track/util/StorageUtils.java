/*
 * Reports total and available space of the data directory, and of external storage when it is
 * mounted, as a JSON string in whole megabytes.
 */
package com.ixsalia.track.util;

import android.os.Environment;
import android.os.StatFs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 存储空间信息，单位 MB。
 */
public class StorageUtils {

    private StorageUtils() {
    }

    /**
     * 返回内部存储和外部存储的总空间、可用空间，例如
     * {"internal_total_mb":12000,"internal_free_mb":3000,"external_total_mb":...}。
     * 外部存储未挂载时没有 external_* 两项。
     */
    public static String getStorageInfo() {
        JSONObject json = new JSONObject();
        try {
            putSpace(json, "internal", Environment.getDataDirectory());
            // External storage is queried only when it is mounted; otherwise its keys are left
            // out.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                putSpace(json, "external", Environment.getExternalStorageDirectory());
            }
        } catch (JSONException | IllegalArgumentException e) {
            DebugUtil.logException(e);
        }
        return json.toString();
    }

    private static void putSpace(JSONObject json, String prefix, File dir) throws JSONException {
        StatFs statFs = new StatFs(dir.getPath());
        long mb = 1024L * 1024L;
        // Integer division truncates: 3,221,225,472 bytes gives 3072.
        json.put(prefix + "_total_mb", statFs.getTotalBytes() / mb);
        // getAvailableBytes counts the space usable by the app, which can be less than all free
        // blocks.
        json.put(prefix + "_free_mb", statFs.getAvailableBytes() / mb);
    }
}
