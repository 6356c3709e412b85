/*
 * Creates an empty file under a directory, making the directory first. When the file already
 * exists, it is handed back unchanged.
 */
package com.ixsalia.track.util;

import java.io.File;
import java.io.IOException;

/**
 * 埋点日志的文件工具。
 */
public class TrackFileUtil {

    private TrackFileUtil() {
    }

    /**
     * 在 dir 下建立空文件 name（目录不存在时先建目录）。已存在的文件保持不变。
     *
     * @return 文件；建立失败时返回 null
     */
    public static File createFile(String dir, String name) {
        File parent = new File(dir);
        // A directory that cannot be made gives null.
        if (!parent.exists() && !parent.mkdirs()) {
            return null;
        }
        File file = new File(parent, name);
        try {
            // createNewFile returning false or throwing both give null; an IOException is only
            // logged.
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            DebugUtil.logException(e);
            return null;
        }
        return file;
    }
}
