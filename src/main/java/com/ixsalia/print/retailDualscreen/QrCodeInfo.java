/*
 * Lists the slideshow images in a folder and in its upload subfolder as two sorted lists, taken
 * once by fromPath and never changed afterwards. Files added or deleted later show up only in a
 * new instance.
 */
package com.ixsalia.print.retailDualscreen;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 副屏轮播的图片（收款码、广告图）：目录里的图片为默认的一组，子目录 upload 里为店家上传的一组。
 * 两组都按文件名排序，下标从 0 到各自的数量减一。
 */
public class QrCodeInfo {
    static final String UPLOAD_DIR = "upload";

    private final List<File> primaryFiles;
    private final List<File> secondaryFiles;

    private QrCodeInfo(List<File> primaryFiles, List<File> secondaryFiles) {
        this.primaryFiles = primaryFiles;
        this.secondaryFiles = secondaryFiles;
    }

    /**
     * 读目录里现有的图片；目录不存在时两组都为空。
     */
    public static QrCodeInfo fromPath(String path) {
        File dir = new File(path);
        return new QrCodeInfo(listImages(dir), listImages(new File(dir, UPLOAD_DIR)));
    }

    private static List<File> listImages(File dir) {
        List<File> images = new ArrayList<>();
        // listFiles returns null when the folder is missing, is not a folder or cannot be read,
        // and that gives an empty group.
        File[] files = dir.listFiles();
        if (files == null) {
            return images;
        }
        // Sorted before filtering, so the kept images stay in path order, which is by character:
        // 10.png comes before 2.jpg.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            // Keeps only regular files ending in .png, .jpg or .jpeg in any case, so the upload
            // subfolder itself never enters the primary group.
            if (file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
                images.add(file);
            }
        }
        return images;
    }

    public int getPrimaryCount() {
        return primaryFiles.size();
    }

    public File getPrimaryFile(int index) {
        // Throws IndexOutOfBoundsException outside 0 to getPrimaryCount() - 1.
        return primaryFiles.get(index);
    }

    public int getSecondaryCount() {
        return secondaryFiles.size();
    }

    public File getSecondaryFile(int index) {
        // Throws IndexOutOfBoundsException outside 0 to getSecondaryCount() - 1.
        return secondaryFiles.get(index);
    }
}
