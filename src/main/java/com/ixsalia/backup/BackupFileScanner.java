/*
 * Lists the files under a folder whose names end in one of the given suffixes, and returns each
 * one as a small map with its path and name. scan passes the folder to collect, which walks it
 * depth first and adds matches to one shared list. scan then sorts that list by modification time
 * if asked, and turns each file into a map.
 */
package com.ixsalia.backup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * 在文件夹（如 U 盘）中找可导入的文件
 */
public class BackupFileScanner {

    private BackupFileScanner() {
    }

    /**
     * @param suffixes  文件的后缀（不带点，不分大小写）
     * @param recursive 也找子文件夹
     * @param newestFirst 按修改时间从新到旧排列，否则按找到的顺序
     * @return 每个文件一项："path" 完整路径，"name" 文件名
     */
    public static ArrayList<HashMap<String, Object>> scan(String folder, String[] suffixes, boolean recursive, boolean newestFirst) {
        ArrayList<File> files = new ArrayList<>();
        // A folder that is missing, is not a directory or cannot be read gives an empty result
        // rather than an error, because collect stops when the listing is null.
        collect(new File(folder), suffixes, recursive, files);
        if (newestFirst) {
            // Comparing b against a puts the newest file first; files with equal times keep the
            // order they were found in, because Collections.sort is stable.
            Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        }
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        for (File file : files) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("path", file.getPath());
            item.put("name", file.getName());
            result.add(item);
        }
        return result;
    }

    private static void collect(File dir, String[] suffixes, boolean recursive, ArrayList<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive) {
                    collect(child, suffixes, true, out);
                }
                continue;
            }
            String name = child.getName().toLowerCase(Locale.ROOT);
            for (String suffix : suffixes) {
                // Both sides are lowercased and a dot is required, so "Sales.DB" matches the
                // suffix "db" but a file named just "db" does not; the break adds a file once even
                // when several suffixes match.
                if (name.endsWith("." + suffix.toLowerCase(Locale.ROOT))) {
                    out.add(child);
                    break;
                }
            }
        }
    }
}
