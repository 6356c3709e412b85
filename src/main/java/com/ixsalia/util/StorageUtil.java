/*
 * Reports, in kilobytes, the free space available to the app at a path using StatFs, returning 0
 * if the query fails.
 */
package com.ixsalia.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {

    static {
        String dir = Environment.getExternalStorageDirectory().getPath() + "/crash/";
    }

    public static double getAvailableSpace(String path) {
        double availableKB = 0;
        try {
            StatFs sf = new StatFs(path);
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // The division is done on longs before widening to double, so 3 blocks of 512 bytes
            // give 1.0, not 1.5.
            availableKB = (blockSize * availCount) / 1024;
            AppLog.debug("存储器剩余大小", availableKB + "K");
        }catch (Exception e){
            e.printStackTrace();
        }
        return availableKB;
    }

}
