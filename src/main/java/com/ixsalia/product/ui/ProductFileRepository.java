/*
 * Contract for product file work: checking and copying a file under a uuid, paging its products,
 * readiness, and uploading to a server.
 */
package com.ixsalia.product.ui;

import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.HashMap;
import java.util.List;

/**
 * description:处理本地文件创建，文件上传等等数据操作
 */

public interface ProductFileRepository {
    boolean isValid(String uuid);

    boolean copyFile(String path, String uuid);

    List<HashMap<String, String>> queryProducts(String uuid, int currentPage);

    boolean isReady();

    NetworkResponse3 uploadFile(String uuid, String serverUrl, String filePath, String fileType);
}
